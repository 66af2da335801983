/*
 * Shows a conversation's detail screen backed by two models, one for the channel's own fields and
 * members and one for its shared files, each created once per channel id and observed as
 * lifecycle-aware state. On entering a channel id, members load (channels only) and the first page
 * of files loads. Later actions, such as saving a field, switching file type, loading more or
 * leaving, are launched in the screen's coroutine scope. Topic and description are edited through
 * EditableField, whose open or closed mode lives in a nullable string held by the screen.
 */
package com.fenraro.app.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.chat.media.AttachmentUrls
import com.fenraro.app.feature.chat.media.LocalMediaEnv
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.media.formatBytes
import kotlinx.coroutines.launch

/**
 * A conversation's details: topic and description (editable in channels), members, the shared
 * files by type (paged), and leaving the channel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelInfoScreen(
    api: ApiClient,
    channelId: String,
    channel: Channel?,
    title: String,
    isDM: Boolean,
    onOpenImages: (List<ViewerImage>, Int) -> Unit,
    /** After leaving: closes the conversation too. */
    onDismiss: () -> Unit,
    onClose: () -> Unit,
) {
    // Both models are rebuilt only when channelId changes, so recompositions and a new channel
    // object for the same id keep the already loaded state.
    val info = remember(channelId) { ChannelInfoModel(api, channelId, channel) }
    val files = remember(channelId) { SharedFilesModel(api, channelId) }
    val state by info.state.collectAsStateWithLifecycle()
    val filesState by files.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Null means the topic is shown read-only; any string is the draft currently in the text
    // field.
    val editingTopic = remember { mutableStateOf<String?>(null) }
    val editingDescription = remember { mutableStateOf<String?>(null) }
    // Without a media environment the base URL is the empty string, and image previews below are
    // resolved against it.
    val baseUrl = LocalMediaEnv.current?.baseUrl().orEmpty()
    BackHandler(onBack = onClose)
    // Runs once per channel id; a DM has no member list to fetch, so only its files load.
    LaunchedEffect(channelId) {
        if (!isDM) info.loadMembers()
        files.load()
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            // A model error is listed first, above every other item.
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (!isDM) {
                item {
                    // EditableField never resets the editing state on Save, so the field stays
                    // open until editingTopic is set back to null by the launched save step.
                    EditableField("Topic", state.topic, editingTopic) { v ->
                        scope.launch { SaveTopicAndClose(info, v, editingTopic)(this) }
                    }
                    EditableField("Description", state.description, editingDescription) { v ->
                        scope.launch { SaveDescriptionAndClose(info, v, editingDescription)(this) }
                    }
                    Text("Members", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 16.dp))
                }
                val members = state.members
                // Null members means the fetch has not finished; an empty list renders no rows at
                // all. Member keys are prefixed so they cannot collide with the file keys further
                // down the same LazyColumn.
                if (members == null) item { Text("Loading…") }
                else items(members, key = { "m-" + it.userId }) { m -> Text(m.displayName.ifBlank { m.userId }, Modifier.padding(vertical = 4.dp)) }
            }
            item {
                Text("Shared files", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 16.dp))
                Row {
                    // One chip per label and type pair; a chip shows as selected when its type
                    // equals the type currently loaded.
                    SharedFilesModel.FILTERS.forEach { (label, t) ->
                        FilterChip(
                            selected = filesState.type == t,
                            onClick = { scope.launch { LoadSharedFilesOfType(files, t)(this) } },
                            label = { Text(label) },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
            }
            // The viewer gets only the image files that have a preview URL, in list order. For
            // files [a.pdf, b.png, c.jpg] with both images previewable, images is [b, c]; tapping
            // c opens index 1, while a.pdf finds index -1 and its row is not clickable.
            val images = filesState.files.filter { it.mimeType?.startsWith("image/") == true }
                .mapNotNull { f -> AttachmentUrls.preview(f, baseUrl)?.let { ViewerImage(f.id, it, f.fileName, f.mimeType) } }
            items(
                filesState.files,
                key = { "f-" + it.id },
                contentType = { NullContentType(it) },
            ) { f ->
                val imageIndex = images.indexOfFirst { it.id == f.id }
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = imageIndex >= 0) { onOpenImages(images, imageIndex) }.padding(vertical = 6.dp),
                ) {
                    Text(f.fileName, Modifier.weight(1f))
                    // The size is shown only when the file carries one.
                    f.fileSize?.let { Text(formatBytes(it), style = MaterialTheme.typography.labelSmall) }
                }
            }
            filesState.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // The button appears only when more pages exist, no load is running and at least one
            // file is already listed, so an empty first page offers no Load more.
            if (filesState.hasMore && !filesState.isLoading && filesState.files.isNotEmpty()) {
                item { TextButton(onClick = { scope.launch { LoadMoreSharedFiles(files)(this) } }) { Text("Load more") } }
            }
            if (!isDM) {
                item {
                    // Leaving is offered for channels only; the dismiss callback goes along with
                    // the model to the launched leave step.
                    TextButton(onClick = { scope.launch { LeaveChannel(info, onDismiss)(this) } }) {
                        Text("Leave channel", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/** A label with its value; "Edit" turns it into a field with Save and Cancel. */
@Composable
private fun EditableField(label: String, value: String, editing: androidx.compose.runtime.MutableState<String?>, onSave: (String) -> Unit) {
    // The caller's MutableState is the whole mode switch: null shows the value with an Edit
    // button, non-null shows a text field holding that draft.
    Column(Modifier.padding(top = 12.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        val draft = editing.value
        if (draft == null) {
            Row {
                // A blank value renders as a dash so the row never looks empty.
                Text(value.ifBlank { "—" }, Modifier.weight(1f))
                // Entering edit mode seeds the draft with the current value.
                TextButton(onClick = { editing.value = value }) { Text("Edit $label") }
            }
        } else {
            // Each keystroke writes straight into the caller's state, so the draft lives with the
            // caller rather than inside this field.
            OutlinedTextField(draft, { editing.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
            Row {
                // Save passes the draft but leaves the state as it is; closing the editor is up to
                // the caller.
                TextButton(onClick = { onSave(draft) }) { Text("Save") }
                // Cancel discards the draft by returning the state to null.
                TextButton(onClick = { editing.value = null }) { Text("Cancel") }
            }
        }
    }
}
