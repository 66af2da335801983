/*
 * Supplies a suspending callback that does nothing and returns immediately when invoked.
 */
package com.fenraro.app.core.auth

internal val DefaultBeforeSignOut: suspend () -> Unit = {}
