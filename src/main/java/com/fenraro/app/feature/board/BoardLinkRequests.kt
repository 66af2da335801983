package com.fenraro.app.feature.board

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * The board link waiting for the Board page: published by a deep link or a chat artifact before
 * the page opens, and taken once by the page (or taken back when the page did not open).
 */
object BoardLinkRequests {
    private val _pending = MutableStateFlow<BoardLink?>(null)
    val pending: StateFlow<BoardLink?> = _pending.asStateFlow()

    fun request(link: BoardLink) {
        _pending.value = link
    }

    /** Takes the waiting link, so it is handled once. */
    fun consume(): BoardLink? = _pending.getAndUpdate { null }
}
