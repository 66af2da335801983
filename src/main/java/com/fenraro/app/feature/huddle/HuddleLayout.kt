/*
 * Turns call data into display text: initials from a name, a status label, an audio route label
 * and an elapsed-time string. Each function is pure and independent of the others.
 */
package com.fenraro.app.feature.huddle

internal fun participantInitials(name: String): String {
    // Two or more words use the first letter of each of the first two, so "ada b lovelace" gives
    // "AB"; one word uses its first two letters; a blank name gives "?".
    val words = name.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
    return when {
        words.size >= 2 -> "${words[0].take(1)}${words[1].take(1)}".uppercase()
        words.size == 1 -> words[0].take(2).uppercase()
        else -> "?"
    }
}

fun participantStatus(p: CallParticipant): String = when {
    // Speaking wins over the microphone flag, so a speaking participant is never shown as muted.
    p.isSpeaking -> "Speaking"
    p.micEnabled -> "Microphone on"
    else -> "Muted"
}

fun audioRouteLabel(route: AudioRoute?): String = when (route?.kind) {
    AudioRoute.Kind.SPEAKER -> "Speaker"
    AudioRoute.Kind.EARPIECE -> "Phone"
    AudioRoute.Kind.WIRED -> "Headset"
    AudioRoute.Kind.BLUETOOTH -> route.name.ifBlank { "Bluetooth" }
    AudioRoute.Kind.OTHER -> route.name.ifBlank { "Audio" }
    null -> "Audio"
}

fun callDuration(elapsedMillis: Long): String {
    // A negative time is clamped to zero; for example, 3725000 ms gives "1:02:05" and 65000 ms
    // gives "1:05".
    val totalSeconds = maxOf(0L, elapsedMillis / 1000)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%d:%02d".format(minutes, seconds)
    }
}
