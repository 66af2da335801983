/*
 * Draws the mail feature from one MailViewModel state stream. It shows the composer, else an
 * opened message with its thread, else the folder's list with search, picked in that order. User
 * actions go back either as direct model calls or as action objects passed to vm.launch, and the
 * new state returns through vm.state. Error and notice bars sit above the page. Attachment preview
 * and save-location flows are driven by state fields and drawn over whichever page shows. Picking
 * files to attach and choosing where to save both go through system document activities.
 */
package com.fenraro.app.feature.mail

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.IOException
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * The mail area: the folder's message list (with search), an opened thread, the composer, and the
 * attachment preview and save flows on top.
 */
@Composable
fun MailScreen(vm: MailViewModel, onBack: () -> Unit) {
    // With the lifecycle-aware collect, updates stop while the screen is below STARTED and resume
    // with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    Surface(modifier = Modifier.fillMaxSize()) {
        // Keeps the bars and pages clear of system bars and the on-screen keyboard.
        Column(modifier = Modifier.safeDrawingPadding().imePadding()) {
            state.error?.let { MessageBar(it, error = true, onClose = vm::clearError) }
            state.notice?.let { MessageBar(it, error = false, onClose = vm::clearNotice) }
            when {
                state.isComposing -> ComposePage(vm, state)
                state.selectedEmail != null -> EmailPage(vm, state)
                else -> ListPage(vm, state, onBack)
            }
        }
    }
    // Drawn after the Surface, so the preview dialog and the save picker run over any page. Each
    // appears while its state field is non-null.
    state.preview?.let { AttachmentPreviewDialog(vm, it) }
    state.pendingSave?.let { SaveAttachmentPicker(vm, it) }
}

/**
 * A dismissible one-line bar whose text takes the free width; error bars use the error colour.
 */
@Composable
private fun MessageBar(text: String, error: Boolean, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        TextButton(onClick = onClose) { Text("✕") }
    }
}

/**
 * Header with back, folder menu, refresh and compose, then either a fatal error with Retry or the
 * search field and the message list.
 */
@Composable
private fun ListPage(vm: MailViewModel, state: MailState, onBack: () -> Unit) {
    var foldersOpen by remember { mutableStateOf(false) }
    // Keyed on Unit, so InitializeMail runs each time ListPage enters composition, including on
    // return from a message or the composer.
    LaunchedEffect(Unit) { vm.launch(InitializeMail()) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Column(modifier = Modifier.weight(1f)) {
                Text(state.selectedMailbox?.name ?: "Mail", style = MaterialTheme.typography.titleLarge)
                state.userMailAddress?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Box {
                TextButton(onClick = { foldersOpen = true }, content = MailScreenComposables.foldersButtonLabel)
                DropdownMenu(expanded = foldersOpen, onDismissRequest = { foldersOpen = false }) {
                    // Each folder row reads name, unread and total, for example "Inbox  3/120".
                    // Picking one closes the menu before selecting.
                    state.sortedMailboxes.forEach { box ->
                        DropdownMenuItem(
                            text = { Text("${box.name}  ${box.unreadEmails}/${box.totalEmails}") },
                            onClick = {
                                foldersOpen = false
                                vm.launch(SelectMailbox(box))
                            },
                        )
                    }
                }
            }
            TextButton(onClick = { vm.launch(RefreshMailbox()) }) { Text("↻") }
            IconButton(onClick = { vm.startCompose() }, content = MailScreenComposables.composeIconLabel)
        }
        val fatal = state.fatalError
        // A fatal error replaces the search field and list; return@Column skips the rest of the
        // page until Retry initializes again.
        if (fatal != null) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(fatal, color = MaterialTheme.colorScheme.error)
                Button(
                    onClick = { vm.launch(InitializeMail()) },
                    content = MailScreenComposables.retryButtonLabel,
                )
            }
            return@Column
        }
        // Typing only updates the query through SetSearchQuery. The search itself runs when the
        // keyboard's search action fires.
        OutlinedTextField(
            value = state.search,
            onValueChange = SetSearchQuery(vm),
            placeholder = MailScreenComposables.searchPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.launch { search() } }),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        )
        // Any of the three loading flags shows one shared progress bar.
        val busy = state.isLoading || state.loadingList || state.isSearching
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        val emails = state.displayedEmails
        // The empty text waits until not busy and initialized, so it does not flash before the
        // first load. In search mode it names searchedQuery, the query that was run, which can
        // differ from the field.
        if (emails.isEmpty() && !busy && state.isInitialized) {
            Text(
                if (state.isShowingSearch) "No results for “${state.searchedQuery}”" else "No messages",
                modifier = Modifier.padding(24.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        val row = EmailListRow(emails, vm)
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keys are email ids, and LazyColumn rejects duplicate keys, so ids must be unique in
            // displayedEmails. The key function gets the item untyped, hence the cast.
            items(
                count = emails.size,
                key = EmailKeyAt({ (it as Email).id }, emails),
                contentType = EmailContentTypeAt(
                    NoEmailContentType,
                    emails,
                ),
            ) { row(this, it) }
        }
    }
}

/** One message row: tap opens it, long press opens its menu, swipe left deletes, swipe right toggles read. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeableEmailRow(vm: MailViewModel, email: Email) {
    // Swipe state is remembered per row composition. The coroutine scope is needed because reset
    // is a suspending call.
    val dismiss = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    SwipeToDismissBox(
        state = dismiss,
        backgroundContent = {
            val text = if (dismiss.dismissDirection == SwipeToDismissBoxValue.EndToStart) "Delete"
            else if (email.isRead) "Mark unread" else "Mark read"
            Box(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                Text(text)
            }
        },
        onDismiss = { value ->
            when (value) {
                // After a delete swipe the box is left dismissed; no reset is made.
                SwipeToDismissBoxValue.EndToStart -> vm.launch(SwipeDelete(email))
                SwipeToDismissBoxValue.StartToEnd -> {
                    vm.launch(SwipeToggleRead(email))
                    // Reset slides the row back after the read toggle, so the row is not left
                    // swiped away.
                    scope.launch { dismiss.reset() }
                }
                SwipeToDismissBoxValue.Settled -> Unit
            }
        },
    ) {
        // The opaque surface background hides the swipe label behind the row until it is dragged.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = { vm.launch(OpenEmail(email)) },
                    onLongClick = { menuOpen = true },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            val weight = if (email.isRead) FontWeight.Normal else FontWeight.Bold
            // Unread mail gets a dot. A space keeps the text of read rows aligned with unread
            // ones.
            Text(if (email.isRead) " " else "●", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(email.senderName, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    if (email.isFlagged) Text("★", color = MaterialTheme.colorScheme.primary)
                    Text(shortDate(email), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp))
                }
                Text(email.subject, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(email.preview, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The Box anchors the long-press menu to this row.
            Box { EmailMenu(vm, email, menuOpen) { menuOpen = false } }
        }
    }
}

/**
 * Row and header menu for one message. Each item closes the menu first, then launches its action.
 * The read and flag labels flip with the message's current state.
 */
@Composable
private fun EmailMenu(vm: MailViewModel, email: Email, expanded: Boolean, onDismiss: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(text = MailScreenComposables.replyMenuItemLabel, onClick = {
            onDismiss(); vm.launch(MenuReply(email))
        })
        DropdownMenuItem(text = MailScreenComposables.replyAllMenuItemLabel, onClick = {
            onDismiss(); vm.launch(MenuReplyAll(email))
        })
        DropdownMenuItem(text = MailScreenComposables.forwardMenuItemLabel, onClick = {
            onDismiss(); vm.launch(MenuForward(email))
        })
        HorizontalDivider()
        DropdownMenuItem(text = { Text(if (email.isRead) "Mark as unread" else "Mark as read") }, onClick = {
            onDismiss(); vm.launch(MenuToggleRead(email))
        })
        DropdownMenuItem(text = { Text(if (email.isFlagged) "Unflag" else "Flag") }, onClick = {
            onDismiss(); vm.launch(MenuToggleFlag(email))
        })
        DropdownMenuItem(text = MailScreenComposables.archiveMenuItemLabel, onClick = {
            onDismiss(); vm.launch(MenuArchive(email))
        })
        DropdownMenuItem(text = MailScreenComposables.deleteMenuItemLabel, onClick = {
            onDismiss(); vm.launch(MenuDelete(email))
        })
    }
}

/** The opened message with its thread. */
@Composable
private fun EmailPage(vm: MailViewModel, state: MailState) {
    // Returns nothing if the selection is cleared while this page is still composed.
    val email = state.selectedEmail ?: return
    var menuOpen by remember { mutableStateOf(false) }
    // Back closes the message and returns to the list instead of leaving the mail screen.
    BackHandler { vm.closeEmail() }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.closeEmail() }) { Text("←") }
            Text(
                email.subject,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Box {
                TextButton(onClick = { menuOpen = true }, content = MailScreenComposables.moreButtonLabel)
                EmailMenu(vm, email, menuOpen) { menuOpen = false }
            }
        }
        if (state.detailLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.bodyError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp)) }
        // When no thread is loaded, the selected message alone is shown.
        val thread = state.threadEmails.ifEmpty { listOf(email) }
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Thread messages are keyed by id. Each gets its own inline-image map, empty when it
            // has none.
            items(thread, key = { it.id }) { message ->
                ThreadMessage(vm, message, state.inlineImages[message.id].orEmpty(), state.downloadingBlobId)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}

/**
 * One thread message: sender, recipients, date, body, any attachments not shown inline, and reply,
 * reply-all and forward buttons.
 */
@Composable
private fun ThreadMessage(vm: MailViewModel, email: Email, inline: Map<String, String>, downloadingBlobId: String?) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(email.senderName, style = MaterialTheme.typography.titleSmall)
        // The Cc part is added only when cc is non-empty, for example "To: a, b · Cc: c".
        Text(
            "To: " + email.to.joinToString(", ") { it.displayName } +
                email.cc.orEmpty().takeIf { it.isNotEmpty() }?.joinToString(", ", prefix = " · Cc: ") { it.displayName }.orEmpty(),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(shortDate(email), style = MaterialTheme.typography.bodySmall)
        val html = email.bodyHtml
        // HTML is preferred. Otherwise plain text is shown, and the preview when there is no text
        // body either.
        if (html != null) HtmlBody(email.id, html, inline) else Text(email.bodyText ?: email.preview)
        // Attachments whose cid is in the inline map are already in the HTML, so they are left
        // out. Those without a cid are always listed.
        val files = email.attachments.orEmpty().filter { it.cid == null || it.cid !in inline }
        if (files.isNotEmpty()) AttachmentList(vm, files, downloadingBlobId)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { vm.launch(ThreadReply(email)) },
                content = MailScreenComposables.replyButtonLabel,
            )
            OutlinedButton(
                onClick = { vm.launch(ThreadReplyAll(email)) },
                content = MailScreenComposables.replyAllButtonLabel,
            )
            OutlinedButton(
                onClick = { vm.launch(ThreadForward(email)) },
                content = MailScreenComposables.forwardButtonLabel,
            )
        }
    }
}

/** The HTML body in a WebView without scripts; `cid:` images come inline, remote images only on request. */
@Composable
private fun HtmlBody(emailId: String, html: String, inline: Map<String, String>) {
    var showRemote by remember(emailId) { mutableStateOf(false) }
    val hasRemote = remember(html) { REMOTE_IMG.containsMatchIn(html) }
    // Each `cid:` reference is swapped, ignoring case, for the URI mapped to it. For example,
    // cid:logo becomes the URI stored under "logo".
    val page = remember(html, inline) {
        inline.entries.fold(html) { acc, (cid, uri) -> acc.replace("cid:$cid", uri, ignoreCase = true) }
    }
    // The banner shows only while remote images exist and are still blocked.
    if (hasRemote && !showRemote) {
        TextButton(onClick = { showRemote = true }, content = bannerText)
    }
    // The WebView is created once with JavaScript off. update runs again when page or showRemote
    // changes, setting the image blocking before it reloads the page with no base URL.
    AndroidView(
        factory = { context -> WebView(context).apply { settings.javaScriptEnabled = false } },
        update = { view ->
            view.settings.blockNetworkImage = !showRemote
            view.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
    )
}

private val REMOTE_IMG = Regex("""<img\b[^>]*\bsrc\s*=\s*["']https?:""", RegexOption.IGNORE_CASE)

@Composable
private fun AttachmentList(vm: MailViewModel, attachments: List<EmailAttachment>, downloadingBlobId: String?) {
    Column {
        attachments.forEach { att ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(att.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(formatBytes(att.size), style = MaterialTheme.typography.bodySmall)
                }
                // The spinner appears only on the attachment whose blob is downloading.
                if (downloadingBlobId == att.blobId) CircularProgressIndicator(modifier = Modifier.size(20.dp))
                // View is offered only for images. Save is offered for every listed attachment and
                // starts the flow that ends in the save picker.
                if (att.isImage) {
                    TextButton(
                        onClick = { vm.launch(PreviewAttachment(att)) },
                        content = MailScreenComposables.viewAttachmentLabel,
                    )
                }
                TextButton(
                    onClick = { vm.launch(PrepareAttachmentSave(att)) },
                    content = MailScreenComposables.saveAttachmentLabel,
                )
            }
        }
    }
}

@Composable
private fun AttachmentPreviewDialog(vm: MailViewModel, preview: AttachmentPreview) {
    // Tapping outside and Done both close the preview through the model.
    AlertDialog(
        onDismissRequest = { vm.closePreview() },
        title = { Text(preview.attachment.displayName) },
        text = { Image(preview.image.asImageBitmap(), contentDescription = preview.attachment.displayName) },
        confirmButton = {
            TextButton(
                onClick = CloseAttachmentPreview(vm),
                content = MailScreenComposables.doneButtonLabel,
            )
        },
    )
}

/** Asks where to save the downloaded attachment, then writes it there. */
@Composable
private fun SaveAttachmentPicker(vm: MailViewModel, pending: PendingSave) {
    val resolver = LocalContext.current.contentResolver
    // The create-document picker is offered the attachment's MIME type. Its uri is null when the
    // user cancels, and it is passed on unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(pending.attachment.type)) { uri ->
        vm.launch(CompleteAttachmentSave(uri, resolver))
    }
    // Keyed on pending, so the picker opens once for each new pending save, not on every
    // recomposition.
    LaunchedEffect(pending) { picker.launch(pending.attachment.displayName) }
}

/**
 * Composer bound to state.draft. Each field edit copies the draft through updateDraft. It also
 * handles attachment import and a discard check on close.
 */
@Composable
private fun ComposePage(vm: MailViewModel, state: MailState) {
    val draft = state.draft
    var confirmDiscard by remember { mutableStateOf(false) }
    // Closing a draft with content asks first; an empty one is dropped at once. Back and ✕ share
    // this.
    val close = { if (draft.hasContent) confirmDiscard = true else vm.cancelCompose() }
    BackHandler(onBack = close)
    val resolver = LocalContext.current.contentResolver
    // Several documents can be picked at once. Cancelling returns an empty list, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) vm.launch(ImportPickedAttachments(uris.map { attachmentSource(resolver, it) }))
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = close) { Text("✕") }
            Text(state.composeMode?.title.orEmpty(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Send is blocked until the draft can send, and while sending or still importing
            // attachments.
            Button(
                onClick = { vm.launch(SendDraft()) },
                enabled = draft.canSend && !state.isSending && !state.isImportingAttachments,
            ) {
                if (state.isSending) CircularProgressIndicator(modifier = Modifier.size(18.dp)) else Text("Send")
            }
        }
        OutlinedTextField(
            value = draft.to,
            onValueChange = { v -> vm.updateDraft { copy(to = v) } },
            label = MailScreenComposables.toFieldLabel,
            modifier = Modifier.fillMaxWidth(),
        )
        // Cc and Bcc are hidden until asked for. Nothing in this screen hides them again.
        if (draft.showCcBcc) {
            OutlinedTextField(
                value = draft.cc,
                onValueChange = { v -> vm.updateDraft { copy(cc = v) } },
                label = MailScreenComposables.ccFieldLabel,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = draft.bcc,
                onValueChange = { v -> vm.updateDraft { copy(bcc = v) } },
                label = MailScreenComposables.bccFieldLabel,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            TextButton(onClick = { vm.updateDraft { copy(showCcBcc = true) } }, content = MailScreenComposables.ccBccToggleLabel)
        }
        OutlinedTextField(
            value = draft.subject,
            onValueChange = { v -> vm.updateDraft { copy(subject = v) } },
            label = MailScreenComposables.subjectFieldLabel,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = draft.body,
            onValueChange = { v -> vm.updateDraft { copy(body = v) } },
            minLines = 8,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any MIME type can be picked. Attach is disabled while an import runs.
            TextButton(
                onClick = { picker.launch(arrayOf("*/*")) },
                enabled = !state.isImportingAttachments,
                content = MailScreenComposables.attachButtonLabel,
            )
            if (state.isImportingAttachments) CircularProgressIndicator(modifier = Modifier.size(18.dp))
            // Shows the running total against the overall limit, for example "1.2 MB of 25 MB".
            Text(
                "${formatBytes(state.attachmentsBytes)} of ${formatBytes(MailAttachmentReader.MAX_TOTAL_BYTES)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.pendingAttachments.forEach { att ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(att.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The size shown is the length of the bytes already read into memory.
                Text(formatBytes(att.data.size.toLong()), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { vm.removeAttachment(att.id) }, content = MailScreenComposables.removeAttachmentLabel)
            }
        }
        (state.attachmentError ?: state.sendError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = MailScreenComposables.discardDialogTitle,
            text = MailScreenComposables.discardDialogText,
            confirmButton = {
                TextButton(
                    onClick = { confirmDiscard = false; vm.cancelCompose() },
                    content = MailScreenComposables.discardConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }, content = MailScreenComposables.keepEditingLabel)
            },
        )
    }
}

/** A picked document as an attachment source: its name, type and size from the provider. */
private fun attachmentSource(resolver: ContentResolver, uri: Uri): AttachmentSource {
    // The fallback name is the URI's last path segment, else "attachment". The size stays unknown
    // unless the provider reports it.
    var name = uri.lastPathSegment ?: "attachment"
    var size: Long? = null
    // A failing query is swallowed, so the defaults stand.
    runCatching {
        // The projection order fixes the columns: 0 is the display name, 1 is the size. Only the
        // first row is read.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { name = it }
                // A null size column leaves declaredSize null, not zero.
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
    }
    return AttachmentSource(
        name = name,
        type = resolver.getType(uri) ?: "application/octet-stream",
        declaredSize = size,
        open = { resolver.openInputStream(uri) ?: throw IOException("The file could not be read.") },
    )
}

/**
 * Localized short date and time in the device's zone, or empty when the message has no received
 * time.
 */
private fun shortDate(email: Email): String =
    email.receivedInstant?.let {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(it)
    }.orEmpty()
