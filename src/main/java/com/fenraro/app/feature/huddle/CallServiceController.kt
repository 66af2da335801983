/*
 * Declares a contract of two parameterless calls, start and stop, returning nothing.
 */
package com.fenraro.app.feature.huddle

interface CallServiceController {
    fun start()
    fun stop()
}
