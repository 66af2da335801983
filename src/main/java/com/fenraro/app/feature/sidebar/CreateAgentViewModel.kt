package com.fenraro.app.feature.sidebar

/**
 * Provider value used for the Server LLM tier.
 */
const val SERVER_PROVIDER = "__server__"
