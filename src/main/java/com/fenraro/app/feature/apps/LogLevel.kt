package com.fenraro.app.feature.apps

// Log-row severity.
enum class LogLevel { ERROR, WARN, INFO, DEBUG, PLAIN }
