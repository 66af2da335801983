package com.fenraro.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Workspace invites: the owner creates, lists and revokes invite links, and a redeemer previews
 * and joins a workspace from a pasted link or code or a scanned QR code.
 *
 * - [create] `POST /workspaces/{id}/invite`, then reloads the list.
 * - [refresh] `GET /workspaces/{id}/invites`, keeping only active invites.
 * - [revoke] `DELETE /workspaces/{id}/invites/{code}/`.
 * - [preview] parses the input with [Companion.extractInviteCode], resolves it with
 *   `GET /invites/{code}/` and stages a [PendingJoin] so the UI can ask for confirmation first.
 * - [confirmJoin] `POST /invites/{code}/accept`; [cancelJoin] drops the staged join instead.
 *
 * State is a single immutable StateFlow.
 */
class WorkspaceInviteViewModel(
    private val api: ApiClient,
    private val workspaceId: String?,
    private val baseUrl: () -> String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val _state = MutableStateFlow(InviteState())
    val state: StateFlow<InviteState> = _state.asStateFlow()

    /** Build the canonical shareable invite URL for [invite]. */
    fun inviteUrl(invite: WorkspaceInvite): String {
        val provided = invite.inviteUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        if (provided != null) {
            return provided
        }
        val base = baseUrl().trimEnd('/')
        return "$base/invite/${invite.code}"
    }

    // --- Owner actions --------------------------------------------------------------------

    /** Reload the workspace's active invites; no-op without a workspace id. */
    fun refresh(): Job =
        viewModelScope.launch {
            fetchInvites()
        }

    suspend fun fetchInvites() {
        val wid = workspaceId ?: return
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            // The invites come wrapped in an {"invites":[...]} envelope.
            val path = "/workspaces/$wid/invites"
            val response = api.request("GET", path, InvitesResponse.serializer())
            // Drop any that are already spent or expired so the list shows only live links.
            val fresh = response.invites.filter { invite -> isActive(invite) }
            _state.update { it.copy(invites = fresh, isLoading = false) }
        } catch (e: ApiException) {
            _state.update { it.copy(isLoading = false, error = e.userMessage) }
        }
    }

    /**
     * Create an invite link with [maxUses] (clamped to 0–100) and an [expiresInDays] lifetime
     * (clamped to 1–365), then reload the list so the new link shows.
     */
    fun create(maxUses: Int, expiresInDays: Int): Job =
        viewModelScope.launch {
            createInvite(maxUses, expiresInDays)
        }

    suspend fun createInvite(maxUses: Int, expiresInDays: Int): Boolean {
        val wid = workspaceId ?: return false
        if (_state.value.isLoading) return false
        _state.update { it.copy(isLoading = true, error = null, message = null) }
        return try {
            val body = nzeroJson.encodeToJsonElement(
                CreateInviteRequest.serializer(),
                CreateInviteRequest(maxUses.coerceIn(0, 100), expiresInDays.coerceIn(1, 365)),
            )
            val path = "/workspaces/$wid/invite"
            api.request(
                "POST",
                path,
                WorkspaceInvite.serializer(),
                body,
            )
            _state.update { it.copy(isLoading = false, message = "Invite created successfully") }
            fetchInvites()
            true
        } catch (e: ApiException) {
            _state.update { it.copy(isLoading = false, error = e.userMessage) }
            false
        }
    }

    /** Revoke (delete) one of the owner's invites by [code], then refresh the list. */
    fun revoke(code: String): Job =
        viewModelScope.launch {
            revokeInvite(code)
        }

    suspend fun revokeInvite(code: String): Boolean {
        val wid = workspaceId ?: return false
        _state.update { it.copy(error = null, message = null) }
        return try {
            val encodedCode = URLEncoder.encode(code, "UTF-8")
            val path = "/workspaces/$wid/invites/$encodedCode/"
            api.send("DELETE", path)
            // Optimistically drop it from the visible list; refresh re-syncs authoritative state.
            _state.update { state1 ->
                state1.copy(invites = state1.invites.filter { it.code != code }, message = "Invite revoked")
            }
            fetchInvites()
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
            false
        }
    }

    // --- Redeemer (paste link/code / scan QR) --------------------------------------------

    /**
     * Resolve a pasted or scanned invite [raw] and stage a [PendingJoin] for the UI to confirm
     * before any join. Nothing is created yet; on success `state.pendingJoin` is set, on failure
     * `state.error` is set instead.
     *
     * Scanned input must be a link on the logged-in server; a bare code is rejected with a
     * QR-specific message. Pasted input may be such a link or a bare code.
     */
    fun preview(raw: String, fromScanner: Boolean): Job =
        viewModelScope.launch {
            previewInvite(raw, fromScanner)
        }

    suspend fun previewInvite(raw: String, fromScanner: Boolean): Boolean {
        if (_state.value.isLoading) return false
        val host = serverHost()
        val code = extractInviteCode(raw, host, allowBareCode = !fromScanner, allowCleartext = baseUrl().startsWith("http://"))
        if (code == null) {
            // Parse failure: report a mode-specific message without a network call.
            _state.update {
                it.copy(
                    // Surface a friendly message without echoing the raw input.
                    error = if (fromScanner) {
                        "That QR code isn't an invite for this server."
                    } else {
                        "That doesn't look like an invite link for this server."
                    },
                    message = null,
                    pendingJoin = null,
                )
            }
            return false
        }
        _state.update { it.copy(isLoading = true, error = null, message = null, pendingJoin = null) }
        return try {
            val encodedCode = URLEncoder.encode(code, "UTF-8")
            val path = "/invites/$encodedCode/"
            val detail = api.request(
                "GET",
                path,
                InviteDetail.serializer(),
            )
            if (detail.exhausted == true) {
                // An invite with no uses remaining must not reach the join confirmation; report
                // that no seats are left instead.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = "This invite to ${detail.workspaceName} has no seats left.",
                    )
                }
                false
            } else {
                // Never show the raw invite code in the UI—use the resolved workspace name as the
                // label, with a generic "this workspace" fallback.
                val workspaceName = detail.workspaceName.ifBlank { "this workspace" }
                val description = detail.createdByName?.takeIf { it.isNotBlank() }
                _state.update {
                    it.copy(
                        isLoading = false,
                        pendingJoin = PendingJoin(code, workspaceName, description),
                    )
                }
                true
            }
        } catch (e: ApiException) {
            // An unknown code (404) gets its own message; other failures use the friendly message.
            val message = when (e) {
                is ApiException.Http if e.status == 404 -> "Invite not found."
                else -> e.userMessage
            }
            _state.update { it.copy(isLoading = false, error = message) }
            false
        }
    }

    /**
     * Confirm and join the staged [PendingJoin]: on a successful accept, [InviteState.joined] is
     * set so the UI can move on. No-op if there is no pending join.
     */
    fun confirmJoin(): Job =
        viewModelScope.launch {
            val pending = _state.value.pendingJoin ?: return@launch
            _state.update { it.copy(pendingJoin = null) }
            acceptInvite(pending.code)
        }

    /** Decline the staged [PendingJoin] — drop the preview without joining. */
    fun cancelJoin() {
        _state.update { it.copy(pendingJoin = null) }
    }

    /** Clear the [InviteState.joined] navigation flag once the UI has consumed it. */
    fun consumeJoined() {
        _state.update { it.copy(joined = false) }
    }

    /** `POST /invites/{code}/accept` → join the workspace. */
    internal suspend fun acceptInvite(code: String): Boolean {
        if (_state.value.isLoading) return false
        _state.update { it.copy(isLoading = true, error = null, message = null, joined = false) }
        return try {
            val encodedCode = URLEncoder.encode(code, "UTF-8")
            val path = "/invites/$encodedCode/accept"
            api.request(
                "POST",
                path,
                WorkspaceMember.serializer(),
            )
            _state.update {
                it.copy(
                    isLoading = false,
                    message = "Successfully joined workspace!",
                    joined = true,
                )
            }
            true
        } catch (e: ApiException) {
            // Specific friendly messaging for known failure modes
            val message = when (e) {
                is ApiException.Http if e.status == 409 -> "You're already a member of this workspace."
                else -> e.userMessage
            }
            _state.update { it.copy(isLoading = false, error = message) }
            false
        }
    }

    /**
     * The host of the server currently logged in — the trust boundary for an invite link.
     * Derived from [baseUrl]; a link only resolves through [extractInviteCode] when its host
     * matches this, so a QR/pasted code is never sent to a look-alike domain.
     */
    private fun serverHost(): String =
        baseUrl().substringAfter("://").substringBefore('/')

    /** Surface a transient, friendly UI-facing error on the group header. */
    fun reportError(message: String) {
        _state.update { it.copy(error = message, message = null) }
    }

    /** False for an invite that is already used up or expired. */
    fun isActive(invite: WorkspaceInvite): Boolean {
        if (invite.maxUses > 0 && invite.useCount >= invite.maxUses) return false
        val expires = invite.expiresAt?.let { parseInstant(it) }
        if (expires != null && expires.toEpochMilli() <= nowMillis()) return false
        return true
    }

    companion object {
        /** Pattern for a well-formed bare invite code. */
        private val CODE = Regex("^[A-Za-z0-9_-]{4,64}$")

        /**
         * Parse an invite code from pasted or scanned input, requiring the link's origin to match
         * the logged-in [trustedHost].
         *
         * Accepted on the matching origin (the host plus any non-default port, or its `app.`
         * mirror) is an `https` link whose path contains `/invite/<code>`; `http` is accepted only
         * when [allowCleartext] is true.
         *
         * A bare code is accepted only when [allowBareCode] is true; otherwise a valid bare code
         * is rejected, not resolved against the logged-in server.
         *
         * A link on any other host, with userinfo, or with another scheme yields null.
         */
        fun extractInviteCode(
            raw: String,
            trustedHost: String,
            allowBareCode: Boolean,
            allowCleartext: Boolean = false,
        ): String? {
            val text = raw.trim()
            if (text.isEmpty()) return null

            // Bare-code form, accepted only where allowed.
            if (CODE.matches(text)) return if (allowBareCode) text else null

            // Parse it as a URI so query strings, fragments, and path segments can never trick a
            // `host` prefix or include check into matching a look-alike domain.
            val uri = runCatching { URI(text) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "https" && (scheme != "http" || !allowCleartext)) return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null

            // The code is a clean path segment following `invite`, pulled straight from the
            // parsed URI, never substring-scanned.
            fun codeFromPath(rawPath: String?): String? {
                val parts = (rawPath ?: "").split('/').filter { it.isNotEmpty() }
                val inviteAt = parts.indexOf("invite")
                if (inviteAt < 0 || inviteAt + 1 >= parts.size) return null
                val candidate = parts[inviteAt + 1]
                return candidate.takeIf { CODE.matches(it) }
            }

            // Compare the host with any non-default port against the trusted host or its
            // `app.` mirror.
            val defaultPort = if (scheme == "https") 443 else 80
            val portSuffix = if (uri.port != -1 && uri.port != defaultPort) ":${uri.port}" else ""
            val trusted = trustedHost.lowercase(Locale.ROOT)
            val origin = host + portSuffix
            val trustedMatch = origin == trusted || origin == "app.$trusted"
            if (!trustedMatch) return null
            // Authority must not smuggle a different effective origin through userinfo.
            if (uri.userInfo != null) return null

            return codeFromPath(uri.path)
        }

        /** Parse an offset date-time or a plain instant; null if neither form fits. */
        internal fun parseInstant(value: String): Instant? =
            runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
                ?: runCatching { Instant.parse(value) }.getOrNull()

        /** Factory for a view model bound to [workspaceId] on the server at [baseUrl]. */
        fun factory(
            api: ApiClient,
            workspaceId: String?,
            baseUrl: () -> String,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WorkspaceInviteViewModel(api, workspaceId, baseUrl) as T
        }
    }
}
