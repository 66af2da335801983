package com.fenraro.app.feature.chat.media

import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.nzeroJson
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/** The wire attachments on [Message]; entries that fail to decode are skipped. */
public val Message.attachments: List<NzeroFile>
    get() =
        files.orEmpty().mapNotNull { element: JsonElement ->
            runCatching { nzeroJson.decodeFromJsonElement(NzeroFile.serializer(), element) }.getOrNull()
        }

/**
 * The link previews worth rendering below [Message]:
 * successful fetches only, excluding a preview whose [LinkPreview.url] duplicates an image
 * already rendered inline, and dropping previews with no displayable title/description/image.
 */
internal fun Message.visibleLinkPreviews(): List<LinkPreview> {
    // Computed once, outside the filters, rather than per preview.
    val inlineImageUrl = InlineImageLink.url(content)
    return linkPreviews.orEmpty()
        .mapNotNull { element ->
            runCatching { nzeroJson.decodeFromJsonElement(LinkPreview.serializer(), element) }
                .getOrNull()
        }
        .filter { it.fetchStatus == "success" }
        .filter { inlineImageUrl == null || it.url != inlineImageUrl }
        .filter {
            // Kept when at least one of title, description or image is non-blank.
            !it.title.isNullOrBlank() ||
                !it.description.isNullOrBlank() ||
                !it.imageUrl.isNullOrBlank()
        }
}

/** Human-readable byte size for attachment file cards. */
public fun formatBytes(bytes: Long): String = when {
    // Negative values also fall here and print as bytes.
    bytes < 1024L -> "$bytes B"
    // Rounds to whole KB: 1536 bytes prints "2 KB", 1048575 prints "1024 KB". Locale.US keeps "."
    // as the decimal separator on every device.
    bytes < 1024L * 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
    bytes < 1024L * 1024L * 1024L ->
        String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
}
