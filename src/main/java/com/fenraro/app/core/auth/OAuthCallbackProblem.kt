package com.fenraro.app.core.auth

/** Why an OAuth callback was rejected. */
enum class OAuthCallbackProblem { NOT_OUR_CALLBACK, STATE_MISMATCH, MISSING_CODE }
