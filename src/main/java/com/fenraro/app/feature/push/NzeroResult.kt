package com.fenraro.app.feature.push

/** Outcome of an action run from a notification. */
sealed interface NzeroResult {
    data object Success : NzeroResult
    data class Failure(val message: String) : NzeroResult
}
