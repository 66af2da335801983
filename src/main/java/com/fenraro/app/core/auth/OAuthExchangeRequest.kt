package com.fenraro.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON body for the OAuth code exchange: the one-time `code` from the
 * redirect and the PKCE `code_verifier`.
 */
@Serializable
internal data class OAuthExchangeRequest(
  val code: String,
  @SerialName("code_verifier") val codeVerifier: String,
)
