package com.fenraro.app.feature.chat.agent

/** Where a WebView navigation target falls for the preview: load in-app, hand off externally, or block. */
internal enum class PreviewNav { ALLOW, EXTERNAL, BLOCK }
