package com.fenraro.app.feature.settings

import kotlinx.serialization.json.Json

/** JSON for the theme document: defaults are written (so `v` always goes out), unknown keys are kept aside as extras. */
internal val PrefsJson: Json = Json {
    // Without this, any key outside [KNOWN_KEYS] would make decoding throw.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** The `theme` keys [ThemePrefs] models; every other key is an extra echoed back untouched. */
internal val KNOWN_KEYS: Set<String> = setOf("v", "themeByWorkspace", "mode", "fontSize", "compact", "updatedAt")
