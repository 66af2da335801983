/*
 * Serializable JMAP login data: server URL, mail address, password and an optional account id,
 * mapped to snake_case JSON keys.
 */
package com.fenraro.app.feature.mail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JmapCredentials(
    @SerialName("jmap_url")
    val jmapUrl: String,
    @SerialName("mail_address")
    val mailAddress: String,
    val password: String,
    @SerialName("account_id")
    val accountId: String? = null,
) {
    /**
     * The password is replaced with a placeholder so that printing the object does not reveal it;
     * accountId is left out.
     */
    override fun toString(): String =
        "JmapCredentials(jmapUrl=$jmapUrl, mailAddress=$mailAddress, password=<redacted>)"
}
