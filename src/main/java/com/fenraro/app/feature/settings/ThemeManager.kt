package com.fenraro.app.feature.settings

import com.fenraro.app.core.config.KeyValueStore
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.decodeEnvelope
import com.fenraro.app.ui.theme.ThemePalettes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class ThemeManager(
    private val store: KeyValueStore,
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val isSignedIn: () -> Boolean,
    private val currentUserId: () -> String? = { null },
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val saveDebounceMs: Long = 500,
) {
    /** Unknown `theme` keys, echoed back on every write. */
    @Volatile
    private var extras: Map<String, JsonElement> = emptyMap()

    // extras is declared above this line on purpose: property initializers run in order, and
    // loadLocal() assigns extras, so moving this line above extras would let the later initializer
    // reset extras to empty.
    private val _state = MutableStateFlow(resolved(ThemeState(prefs = loadLocal())))
    val state: StateFlow<ThemeState> = _state.asStateFlow()

    private var saveJob: Job? = null

    fun setActiveWorkspace(slug: String?) {
        // When the slug is unchanged, the state is left as it is, with no re-resolve.
        _state.update { s -> if (s.activeWorkspaceSlug == slug) s else resolved(s.copy(activeWorkspaceSlug = slug)) }
    }

    fun setMode(mode: AppearanceMode) = mutate { it.copy(mode = mode.wire) }

    fun setTheme(id: String) {
        val known = ThemePalettes.all.any { it.id == id }
        // Ids that are not in the palette list are dropped silently and never stored.
        if (!known) return
        // The key "*" holds the choice made when no workspace is active.
        val workspace = _state.value.activeWorkspaceSlug ?: NO_WORKSPACE
        mutate { it.copy(themeByWorkspace = it.themeByWorkspace + (workspace to id)) }
    }

    /** Drops the active workspace's override, falling back to the workspace default. */
    fun resetTheme() {
        val workspace = _state.value.activeWorkspaceSlug ?: NO_WORKSPACE
        mutate { it.copy(themeByWorkspace = it.themeByWorkspace - workspace) }
    }

    private fun mutate(change: (ThemePrefs) -> ThemePrefs) {
        // Every local change gets a fresh timestamp, which syncWithServer compares against the
        // server's to pick the latest write.
        val next = change(_state.value.prefs).copy(updatedAt = nowMillis().toDouble())
        _state.update { resolved(it.copy(prefs = next)) }
        saveLocally(next)
        scheduleServerSave(next)
    }

    /** Pulls the account's theme and reconciles by last write (updatedAt); the server wins ties. */
    suspend fun syncWithServer() {
        if (!isSignedIn()) return
        // Stamp the local owner from the session.
        currentUserId()?.let(::onAccount)
        try {
            val root = fetchRemoteTheme()
            val remote = root?.let { runCatching { PrefsJson.decodeFromJsonElement(ThemePrefs.serializer(), it) }.getOrNull() }
            val local = _state.value.prefs
            // Only version 2 payloads are reconciled; anything else falls through and is
            // overwritten by the local choice.
            if (root != null && remote != null && remote.v == 2) {
                extras = root.filterKeys { it !in KNOWN_KEYS }
                if (remote == local) {
                    saveLocally(local) // in sync — still adopt the echoed extras
                    return
                }
                // The comparison is >= so the server wins when both timestamps are equal.
                if (remote.updatedAt >= local.updatedAt) {
                    _state.update { resolved(it.copy(prefs = remote)) }
                    saveLocally(remote)
                    return
                }
            }
            // updatedAt is 0 only when no choice was ever made here, so untouched default prefs
            // never overwrite the account's server copy.
            if (local.updatedAt > 0) put(local) // server older or unreadable: heal it with our choice
        } catch (_: ApiException) {
            // keep the local choice — not worth surfacing a settings-sync failure
        }
    }

    private suspend fun fetchRemoteTheme(): JsonObject? {
        val body = api.send("GET", PATH)
        return runCatching {
            decodeEnvelope(body, JsonObject.serializer())["theme"] as? JsonObject
        }.getOrNull()
    }

    private suspend fun push(prefs: ThemePrefs) {
        // Re-reads the server's unknown keys just before writing, so keys that another client
        // added since the last sync are echoed back instead of dropped.
        fetchRemoteTheme()?.let { extras = it.filterKeys { k -> k !in KNOWN_KEYS } }
        put(prefs)
    }

    private suspend fun put(prefs: ThemePrefs) {
        val body = buildJsonObject { put("theme", withExtras(prefs)) }
        api.send("PUT", PATH, body)
    }

    /** Call with the signed-in account id so one account's choices never leak to another on the device. */
    fun onAccount(userId: String) {
        val owner = store.getString(OWNER_KEY)
        if (owner == userId) return
        // A null owner means this is the first account seen on the device, so any existing local
        // choice is kept and simply stamped with this id.
        if (owner != null) {
            // A pending debounced save still holds the previous account's prefs, so it is
            // cancelled before it can push them under the new session.
            saveJob?.cancel()
            extras = emptyMap()
            store.putString(STORAGE_KEY, null)
            _state.update { resolved(it.copy(prefs = ThemePrefs())) }
        }
        store.putString(OWNER_KEY, userId)
    }

    private fun scheduleServerSave(prefs: ThemePrefs) {
        // Each call cancels the previous job, so with a 500 ms debounce, three picks 100 ms apart
        // produce a single push of the last one.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(saveDebounceMs) // coalesce rapid picks
            if (!isSignedIn()) return@launch
            // the local cache already holds the choice; the next sync re-pushes
            runCatching { push(prefs) }
        }
    }

    private fun loadLocal(): ThemePrefs {
        val raw = store.getString(STORAGE_KEY) ?: return ThemePrefs()
        val root = runCatching { PrefsJson.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return ThemePrefs()
        val parsed = runCatching { PrefsJson.decodeFromJsonElement(ThemePrefs.serializer(), root) }.getOrNull()
        return if (parsed?.v == 2) {
            extras = root.filterKeys { it !in KNOWN_KEYS }
            parsed
        } else {
            ThemePrefs() // a future (or corrupt) shape we can't honor — start clean
        }
    }

    private fun saveLocally(prefs: ThemePrefs) {
        store.putString(STORAGE_KEY, withExtras(prefs).toString())
    }

    private fun withExtras(prefs: ThemePrefs): JsonObject {
        val known = PrefsJson.encodeToJsonElement(ThemePrefs.serializer(), prefs).jsonObject
        // With map +, the right-hand map wins on duplicate keys, so modeled fields override stale
        // copies kept in extras.
        return JsonObject(extras + known) // known fields win: the names we modeled are authoritative
    }

    /**
     * Resolve the active palette: the chosen theme id for the workspace (only if still
     * allowed there), else the workspace default. Returns the same instance when the
     * palette is unchanged.
     */
    private fun resolved(state: ThemeState): ThemeState {
        val workspace = state.activeWorkspaceSlug
        val chosen = state.prefs.themeByWorkspace[workspace ?: NO_WORKSPACE]
        // A theme limited to the lunarrails workspace is ignored elsewhere, and that workspace's
        // default is used instead.
        val id = chosen.takeIf { it != null && isAllowed(it, workspace) } ?: defaultTheme(workspace)
        // Falls back to Ink if the default id is missing from the palette list.
        val palette = ThemePalettes.all.firstOrNull { it.id == id } ?: ThemePalettes.ink
        // Returns the same instance when the palette has not changed, so equal states are not
        // copied.
        return if (palette == state.palette) state else state.copy(palette = palette)
    }

    private fun isAllowed(id: String, workspace: String?): Boolean {
        val palette = ThemePalettes.all.firstOrNull { it.id == id } ?: return false
        return !palette.lunarRailsOnly || workspace == LUNAR_RAILS_SLUG
    }

    private fun defaultTheme(workspace: String?): String =
        if (workspace == LUNAR_RAILS_SLUG) "lr-house" else DEFAULT_THEME_ID

    companion object {
        const val STORAGE_KEY = "clovr_theme"
        const val OWNER_KEY = "clovr_theme_owner"
        private const val PATH = "/users/me/preferences"
        const val NO_WORKSPACE = "*"
        const val DEFAULT_THEME_ID = "ink"
        const val LUNAR_RAILS_SLUG = "lunarrails"
    }
}
