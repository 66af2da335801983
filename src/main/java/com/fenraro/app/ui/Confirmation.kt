package com.fenraro.app.ui

/** A request awaiting a confirmation dialog. */
class Confirmation(
    val title: String,
    val text: String,
    val confirmLabel: String,
    val destructive: Boolean = false,
    val onConfirm: () -> Unit,
)
