package com.fenraro.app.feature.huddle

/**
 * An audio output route a call can be played through, described by its
 * [kind] and a display [name].
 */
data class AudioRoute(
    val kind: Kind,
    /** The route's display name. */
    val name: String,
) {
    /** Coarse route classification for rendering a control and picking an icon. */
    enum class Kind { SPEAKER, EARPIECE, WIRED, BLUETOOTH, OTHER }
}
