package com.fenraro.app.core.realtime

/** Connection lifecycle exposed to the UI. */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
}
