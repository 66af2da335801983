/*
 * Declares a checked-style exception that carries only a text message.
 */
package com.fenraro.app.core.auth

class OAuthCallbackException(message: String) : Exception(message)
