package com.fenraro.app.feature.chat.text

/** Minimal channel identity needed to render a channel reference. */
data class ChannelLabel(val id: String, val name: String, val slug: String? = null)
