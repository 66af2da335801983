package com.fenraro.app.feature.apps

/**
 * Secrets-Bereich: die Anforderung und das lokale Eingabe-Modell.
 */
data class SecretsState(
    val appId: String,
    val response: AppSecretsResponse? = null,
    /** groupName -> (envKey -> eingetragener Wert). */
    val values: Map<String, Map<String, String>> = emptyMap(),
    val isLoading: Boolean = false,
) {
    /** Speichern ist freigegeben, sobald mindestens ein Wert gesetzt ist. */
    val canSave: Boolean
        get() = values.values.any { group -> group.values.any { it.isNotEmpty() } }
}
