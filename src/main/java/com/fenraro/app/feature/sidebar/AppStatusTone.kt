package com.fenraro.app.feature.sidebar

/**
 * Tone for the app's status indicator.
 */
enum class AppStatusTone { OK, WARN, DANGER, MUTED }
