package com.fenraro.app.feature.mail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de la boîte mail JMAP.
 *
 * Maintient un [MailState] unique exposé via un [StateFlow] : chaque mutation passe
 * par un `update { … }` atomique, ce qui évite les pertes d'écritures entre coroutines
 * concurrentes.
 *
 * Les erreurs sont exposées via [fail], sauf [CancellationException] qu'on relance pour
 * préserver la structured concurrency.
 */
class MailViewModel(
    private val jmap: JmapClient,
    private val jmapPrefs: JmapPrefs
) : ViewModel() {

    private val _state = MutableStateFlow(MailState())
    val state: StateFlow<MailState> = _state.asStateFlow()

    // Régénéré à chaque requête : garantit qu'une recherche obsolète (plus lente) ne peut pas
    // écraser les résultats d'une requête plus récente.
    private var searchGeneration = 0

    /**
     * Inverse le mot-clé `$flagged` (favori / étoile) d'un e-mail. Mise à jour optimiste via
     * [patchEmail], annulée si le serveur renvoie une erreur.
     */
    fun toggleFlag(email: Email) {
        // The flag is computed from the email as passed in, not from current state, and applied
        // locally before the server answers.
        val next = !email.flagged
        patchEmail(email.id) { it.withKeyword("\$flagged", next) }
        viewModelScope.launch {
            runCatching { withJmap { jmap.keywordEmail(email.id, "\$flagged", next) } }
                .onFailure {
                    if (it is CancellationException) throw it
                    // Rollback restores the original value (!next), keeping the list consistent
                    // with the server after a failure.
                    patchEmail(email.id) { it.withKeyword("\$flagged", !next) }
                }
        }
    }

    /**
     * Suppression : déplace l'e-mail dans le dossier `trash`. L'e-mail est
     * retiré de la liste + résultats de recherche + sélection. Si la corbeille est absente
     * dans l'état local, retourne `false` avec un message d'erreur explicite.
     */
    suspend fun delete(email: Email): Boolean = moveToRole(email, "trash", "Trash folder not found")

    /** Archive : déplace l'e-mail dans le dossier `archive`. */
    suspend fun archive(email: Email): Boolean = moveToRole(email, "archive", "Archive folder not found")

    /**
     * Déplace l'e-mail vers le dossier identifié par role (`trash`, `archive`, …). Met à jour
     * la liste locale et recharge les boîtes. Retourne `false`
     * (et positionne [MailState.error] ou passe par [fail]) si le dossier cible est introuvable ou en cas
     * d'échec serveur.
     */
    private suspend fun moveToRole(email: Email, role: String, missingMsg: String): Boolean {
        // The target is looked up only in local state: if mailboxes are not loaded yet, no server
        // call is made and the move fails with missingMsg.
        val target = _state.value.mailboxes.find { it.role == role }
        if (target == null) {
            _state.update { it.copy(error = missingMsg) }
            return false
        }
        return try {
            withJmap { jmap.moveEmail(email.id, target.id) }
            // Local removal happens only after the server accepted the move, so a failure leaves
            // the list intact.
            _state.update { s ->
                s.copy(
                    emails = s.emails.filterNot { it.id == email.id },
                    searchResults = s.searchResults.filterNot { it.id == email.id },
                    selectedEmail = s.selectedEmail?.takeUnless { it.id == email.id },
                    threadEmails = if (s.selectedEmail?.id == email.id) emptyList() else s.threadEmails,
                )
            }
            // A mailbox reload failure does not turn a completed move into a failure, so the
            // method still returns true.
            runCatching { loadMailboxes() }
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
            false
        }
    }

    /** Met à jour un e-mail dans la liste + résultats de recherche + sélection + fil (immuable). */
    private fun patchEmail(id: String, change: (Email) -> Email) {
        // The same email can appear in several lists at once; each copy is patched so views don't
        // disagree.
        _state.update { s ->
            s.copy(
                emails = s.emails.map { if (it.id == id) change(it) else it },
                searchResults = s.searchResults.map { if (it.id == id) change(it) else it },
                selectedEmail = s.selectedEmail?.let { if (it.id == id) change(it) else it },
                threadEmails = s.threadEmails.map { if (it.id == id) change(it) else it },
            )
        }
    }

    /** Met à jour la chaîne de recherche saisie. */
    fun setSearch(text: String) {
        // Whitespace-only text counts as empty and clears the results as well.
        if (text.isBlank()) {
            // Invalide toute recherche en vol avant d'effacer : sinon sa réponse tardive
            // réafficherait des résultats.
            searchGeneration++
            _state.update {
                it.copy(search = text, searchResults = emptyList(), searchedQuery = null, searching = false)
            }
        } else {
            // Typing alone does not start a search; search() must be called.
            _state.update { it.copy(search = text) }
        }
    }

    /** Lance une recherche serveur et alimente [MailState.searchResults]. */
    suspend fun search(query: String = _state.value.search) {
        // The counter is bumped before the blank check, so even an empty query invalidates any
        // search still in flight and its late reply is dropped.
        val generation = ++searchGeneration
        if (query.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), searchedQuery = null, searching = false) }
            return
        }
        _state.update { it.copy(searching = true) }
        try {
            // The query is trimmed both for the server and for searchedQuery, so "  foo " is
            // stored as "foo" while the typed text stays untouched in search.
            val results = withJmap { jmap.searchEmails(query.trim()) }
            // Results are only written if no newer search or clear happened meanwhile. For
            // example, generation 3 returning after generation 4 started is ignored.
            if (generation == searchGeneration) {
                _state.update { it.copy(searchResults = results, searchedQuery = query.trim()) }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e)
        } finally {
            // Seule la recherche courante reste « en cours » : sans ce garde, une requête
            // obsolète laisserait ce finally écraser l'état de la requête qui l'a remplacée.
            if (generation == searchGeneration) {
                _state.update { it.copy(searching = false) }
            }
        }
    }

    /**
     * Attachments and the compose error are reset so nothing carries over from a previous draft.
     */
    fun startCompose(mode: ComposeMode = ComposeMode.New) {
        _state.update {
            it.copy(
                composeMode = mode,
                composeDraft = ComposeDraft.prefill(mode, it.userMailAddress),
                attachments = emptyList(),
                composeError = null,
            )
        }
    }

}
