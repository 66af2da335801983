package com.fenraro.app.core.auth

/** Carries the [OAuthCallbackProblem] that rejected a callback; the message is its name. */
class OAuthCallbackRejected(val problem: OAuthCallbackProblem) : Exception(problem.name)
