package com.fenraro.app.feature.mail

/**
 * Immutable screen state; every change produces a copy, and the derived properties are recomputed
 * from the fields on each access.
 */
data class MailState(
    val mailboxes: List<Mailbox> = emptyList(),
    val selectedMailboxId: String? = null,
    val emails: List<Email> = emptyList(),
    val selectedEmail: Email? = null,
    // Wątek wiadomości otwartego e-maila.
    val threadEmails: List<Email> = emptyList(),
    val isInitialized: Boolean = false,
    val isLoading: Boolean = false,
    val loadingList: Boolean = false,
    val detailLoading: Boolean = false,
    val bodyError: String? = null,
    val error: String? = null,
    // Błąd krytyczny; null = brak.
    val fatalError: String? = null,
    // Informacyjny komunikat (nie błąd).
    val notice: String? = null,
    val search: String = "",
    // Wyniki wyszukiwania, pokazywane gdy isShowingSearch.
    val searchResults: List<Email> = emptyList(),
    // Zapytanie faktycznie odpytane — tryb wyników wyszukiwania wymaga
    // non-blank search + searchedQuery != null. Null = brak odpytania.
    val searchedQuery: String? = null,
    val isSearching: Boolean = false,

    // Compose — composeMode != null = otwarty formularz; draft trzyma treść.
    val composeMode: ComposeMode? = null,
    val draft: ComposeDraft = ComposeDraft(),
    val pendingAttachments: List<PendingAttachment> = emptyList(),
    // Trwa wczytywanie bajtów załączników.
    val isImportingAttachments: Boolean = false,
    val isSending: Boolean = false,
    // Błąd wysyłki.
    val sendError: String? = null,
    val attachmentError: String? = null,
    val userMailAddress: String? = null,

    // blobId aktualnie pobieranego załącznika.
    val downloadingBlobId: String? = null,

    // Cache obrazów inline.
    val inlineImages: Map<String, Map<String, String>> = emptyMap(),

    // Nie-null = oczekujący zapis.
    val pendingSave: PendingSave? = null,

    // Nie-null = otwarty podgląd załącznika.
    val preview: AttachmentPreview? = null,
) {
    /**
     * Sorted by sortPriority, then sortOrder, then name; the result is rebuilt on every read, so
     * callers should avoid reading it repeatedly in a loop.
     */
    val sortedMailboxes: List<Mailbox>
        get() = mailboxes.sortedWith(compareBy({ it.sortPriority }, { it.sortOrder }, { it.name }))

    /**
     * Null when nothing is selected or when the selected id no longer appears in mailboxes.
     */
    val selectedMailbox: Mailbox?
        get() = mailboxes.firstOrNull { it.id == selectedMailboxId }

    /**
     * Taken from the first mailbox whose role is "inbox"; zero when there is no such mailbox, not
     * the sum across all mailboxes.
     */
    val unreadCount: Int
        get() = mailboxes.firstOrNull { it.role == "inbox" }?.unreadEmails ?: 0

    // Tryb wyników wyszukiwania: niepuste zapytanie, które zostało już odpytane.
    val isShowingSearch: Boolean
        get() = search.isNotBlank() && searchedQuery != null

    // Ekran pokazuje wyniki wyszukiwania zamiast listy mailboxa.
    val displayedEmails: List<Email>
        get() = if (isShowingSearch) searchResults else emails

    val isComposing: Boolean get() = composeMode != null
    /**
     * Counts the bytes already loaded into memory for every pending attachment; widened to Long
     * before summing so that large totals cannot overflow Int.
     */
    val attachmentsBytes: Long get() = pendingAttachments.sumOf { it.data.size.toLong() }
}
