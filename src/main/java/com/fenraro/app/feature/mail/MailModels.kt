package com.fenraro.app.feature.mail

import java.util.Locale

/** Raw comma-separated recipient text -> list of trimmed, non-empty entries. */
fun parseRecipients(input: String): List<String> =
    input.split(",").map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Human-readable byte size for mail chrome. Uses decimal units
 * ("3.2 MB", "450 KB"): 1 KB = 1000 B, 1 MB = 1,000,000 B, 1 GB = 1,000,000,000 B.
 */
fun formatBytes(bytes: Long): String =
    when {
        // Negative sizes also land here, so -5 prints "-5 bytes".
        bytes < 1_000 -> "$bytes bytes"
        // Rounding happens after the unit is chosen, so 999,500 B prints as "1000 KB" instead of
        // moving up to MB.
        bytes < 1_000_000 -> "${"%.0f".format(Locale.ROOT, bytes / 1_000.0)} KB"
        // Locale.ROOT keeps the decimal point as "." whatever the device locale.
        bytes < 1_000_000_000 -> "${"%.1f".format(Locale.ROOT, bytes / 1_000_000.0)} MB"
        else -> "${"%.1f".format(Locale.ROOT, bytes / 1_000_000_000.0)} GB"
    }
