package com.fenraro.app.feature.sidebar

/** Sections of the sidebar's chat list. */
enum class ChatSection { DMS, CHANNELS }
