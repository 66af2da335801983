package com.fenraro.app.feature.apps

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.SocketEvent
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** Hosted apps of one workspace: the hub list, the catalog and the admin pages. */
class AppsViewModel(val repo: AppsRepository) : ViewModel() {
    private val _state = MutableStateFlow(AppsState())
    val state: StateFlow<AppsState> = _state.asStateFlow()
    private var attachJob: Job? = null

    fun launch(block: suspend AppsViewModel.() -> Unit) {
        viewModelScope.launch(block = RunAppsViewModelBlock(block, this))
    }

    fun attach(events: Flow<SocketEvent>) {
        // Cancel any earlier collector first, so two event streams never refresh the list at once.
        detach()
        attachJob = viewModelScope.launch(block = RefreshAppsOnEvents(events, this))
    }

    fun detach() {
        attachJob?.cancel()
        attachJob = null
    }

    /** An app event of this workspace (or one without a workspace id) once the list has loaded. */
    fun isAppListTrigger(event: SocketEvent): Boolean {
        val current = _state.value
        // Events before the first load are ignored, since loadApps fetches everything anyway.
        if (!current.hasLoaded || event.type !in LIVE_EVENTS) return false
        // A missing or non-primitive workspace_id counts as a match.
        val wid = (event.data["workspace_id"] as? JsonPrimitive)?.content ?: return true
        return wid == current.workspaceId
    }

    /** Reloads the app list quietly (no spinner, no error). */
    suspend fun refreshAppList() {
        val wid = _state.value.workspaceId ?: return
        val apps = runCatching { repo.apps(wid) }.getOrNull() ?: return
        // The workspace check drops the result if the workspace changed while the request ran;
        // failures leave the list as it was.
        _state.update { if (it.workspaceId == wid) it.copy(apps = apps) else it }
    }

    fun setWorkspace(id: String, myRole: String?) {
        val admin = myRole == "owner" || myRole == "admin"
        _state.update {
            // The same id keeps the loaded data and updates only the role; another id starts from
            // a fresh state.
            if (it.workspaceId == id) it.copy(isWorkspaceAdmin = admin)
            else AppsState(workspaceId = id, isWorkspaceAdmin = admin)
        }
    }

    suspend fun loadApps() {
        val wid = _state.value.workspaceId ?: return
        _state.update { it.copy(isLoading = true) }
        try {
            // Only a failure here fails the whole load; definitions and members fall back to their
            // previous values.
            val apps = repo.apps(wid)
            val definitions = runCatching { repo.definitions(wid) }.getOrDefault(_state.value.definitions)
            val members = runCatching { repo.members(wid) }.getOrDefault(_state.value.members)
            _state.update {
                it.copy(
                    apps = apps,
                    definitions = definitions,
                    catalog = definitions.map { d -> d.toCatalogEntry() },
                    members = members,
                    isLoading = false,
                    hasLoaded = true,
                )
            }
        } catch (e: Exception) {
            // hasLoaded is set even on failure, so later live events can still refresh the list
            // quietly.
            _state.update { it.copy(isLoading = false, hasLoaded = true, error = AppsRepository.message(e, "Couldn't load apps.")) }
        }
    }

    fun setSearch(query: String) = _state.update { it.copy(search = query) }
    fun clearError() = _state.update { it.copy(error = null) }
    fun clearNotice() = _state.update { it.copy(notice = null) }

    /** Runs [block] with the workspace id as one action; false (with the server's message) on failure. */
    private suspend fun perform(fallback: String, block: suspend (String) -> Unit): Boolean {
        // With no workspace this returns false without setting an error.
        val wid = _state.value.workspaceId ?: return false
        _state.update { it.copy(isPerformingAction = true) }
        return try {
            block(wid)
            true
        } catch (e: Exception) {
            _state.update { it.copy(error = AppsRepository.message(e, fallback)) }
            false
        } finally {
            // Runs on success, failure and cancellation, so the busy flag never sticks.
            _state.update { it.copy(isPerformingAction = false) }
        }
    }

    /** Loads one page's data with the workspace id into the state; on failure [failed] and the server's message. */
    private fun <T> loadPage(
        fallback: String,
        fetch: suspend (String) -> T,
        failed: (AppsState) -> AppsState,
        loaded: (AppsState, T) -> AppsState,
    ) {
        launch {
            // The workspace is read when the coroutine runs, not when the page opens.
            val wid = _state.value.workspaceId ?: return@launch
            try {
                val value = fetch(wid)
                _state.update { s -> loaded(s, value) }
            } catch (e: Exception) {
                _state.update { s -> failed(s).copy(error = AppsRepository.message(e, fallback)) }
            }
        }
    }

    /**
     * A known id keeps its position in the list; an unknown id is appended.
     */
    private fun replace(app: HostedApp) = _state.update { s ->
        s.copy(apps = if (s.apps.any { it.id == app.id }) s.apps.map { if (it.id == app.id) app else it } else s.apps + app)
    }

    suspend fun install(type: String, sub: String): Boolean {
        // Normalized before validation and before sending, so " MyApp " is checked and sent as
        // "myapp".
        val subdomain = sub.trim().lowercase()
        if (!isValidSubdomain(subdomain)) {
            _state.update { it.copy(error = "Use lowercase letters, digits and hyphens for the subdomain.") }
            return false
        }
        return perform("Couldn't install the app.") { wid ->
            replace(repo.install(wid, type, subdomain))
            _state.update { it.copy(notice = "Installing $subdomain") }
        }
    }

    suspend fun uninstall(id: String) {
        perform("Couldn't uninstall the app.") { wid ->
            repo.uninstall(wid, id)
            _state.update { s -> s.copy(apps = s.apps.filterNot { it.id == id }, notice = "App uninstalled") }
        }
    }

    suspend fun start(id: String) {
        perform("Couldn't start the app.") { wid -> replace(repo.start(wid, id)) }
    }

    suspend fun stop(id: String) {
        perform("Couldn't stop the app.") { wid -> replace(repo.stop(wid, id)) }
    }

    suspend fun redeploy(id: String) {
        perform("Couldn't redeploy the app.") { wid -> replace(repo.redeploy(wid, id)) }
    }

    suspend fun importDefinition(repoUrl: String): Boolean {
        val trimmed = repoUrl.trim()
        // Empty input returns false without setting an error.
        if (trimmed.isEmpty()) return false
        val nameRef = AtomicReference<String?>(null)
        val ok = perform("Couldn't import the app.", ImportDefinitionAndReload(nameRef, this, trimmed))
        // A blank or unset name falls back to the trimmed URL in the notice.
        if (ok) _state.update { it.copy(notice = "Imported ${nameRef.get()?.ifBlank { null } ?: trimmed}") }
        return ok
    }

    suspend fun removeDefinition(slug: String) {
        perform("Couldn't remove the definition.") { wid ->
            repo.removeDefinition(wid, slug)
            // Reloads so the catalog no longer lists the removed definition.
            loadApps()
        }
    }

    // Logs

    fun openLogs(id: String) {
        _state.update { it.copy(logs = LogsState(appId = id)) }
        launch { loadLogs() }
    }

    /**
     * Defaults to the open view's tail, or 200 when no log view is open.
     */
    suspend fun loadLogs(tail: Int = _state.value.logs?.tail ?: 200) {
        val wid = _state.value.workspaceId ?: return
        val appId = _state.value.logs?.appId ?: return
        _state.update { s -> s.copy(logs = s.logs?.copy(tail = tail, isLoading = true)) }
        try {
            val text = repo.logs(wid, appId, tail)
            // The text is dropped if the log view was closed or switched to another app meanwhile.
            _state.update { s -> s.copy(logs = s.logs?.takeIf { it.appId == appId }?.copy(logs = text, isLoading = false)) }
        } catch (e: Exception) {
            _state.update { s ->
                s.copy(logs = s.logs?.copy(isLoading = false), error = AppsRepository.message(e, "Couldn't load logs."))
            }
        }
    }

    fun setLogQuery(query: String) = _state.update { s -> s.copy(logs = s.logs?.copy(query = query)) }
    fun closeLogs() = _state.update { it.copy(logs = null) }

    // Secrets

    fun openSecrets(id: String) {
        _state.update { it.copy(secrets = SecretsState(appId = id, isLoading = true)) }
        // On failure the pane stays open with loading cleared; if it was closed meanwhile, it
        // stays closed.
        loadPage("Couldn't load secrets.", { wid -> repo.secrets(wid, id) }, { s -> s.copy(secrets = s.secrets?.copy(isLoading = false)) }) { s, response ->
            s.copy(secrets = s.secrets?.copy(response = response, isLoading = false))
        }
    }

    fun setSecret(service: String, key: String, value: String) = _state.update { s ->
        val sec = s.secrets ?: return@update s
        // Replaces only this key within the service group; other keys and services stay.
        val group = (sec.values[service] ?: emptyMap()) + (key to value)
        s.copy(secrets = sec.copy(values = sec.values + (service to group)))
    }

    /** Fills the field with a random 32-byte hex value. */
    fun generateSecret(service: String, key: String) {
        // 32 bytes give 64 lowercase hex characters; a byte of -1 formats as "ff".
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        setSecret(service, key, bytes.joinToString("") { "%02x".format(it) })
    }

    suspend fun saveSecrets(): Boolean {
        val sec = _state.value.secrets ?: return false
        return perform("Couldn't save secrets.") { wid ->
            val saved = repo.saveSecrets(wid, sec.appId, sec.values)
            _state.update { it.copy(notice = saved.message ?: "Secrets saved") }
        }
    }

    fun closeSecrets() = _state.update { it.copy(secrets = null) }

    // Access

    fun openAccess(id: String) {
        _state.update { it.copy(access = AccessState(appId = id)) }
        loadPage("Couldn't load access.", { wid -> repo.access(wid, id) }, { s -> s.copy(access = s.access?.copy(isLoading = false)) }) { s, a ->
            s.copy(
                access = s.access?.copy(
                    level = a.accessLevel,
                    savedLevel = a.accessLevel,
                    allowedUserIds = a.allowedUserIds.toSet(),
                    isLoading = false,
                ),
            )
        }
    }

    fun setAccessLevel(level: AppAccessLevel) = _state.update { s -> s.copy(access = s.access?.copy(level = level.wire)) }

    fun toggleAllowedUser(id: String) = _state.update { s ->
        val a = s.access ?: return@update s
        // Removes the id if present, otherwise adds it.
        s.copy(access = a.copy(allowedUserIds = if (id in a.allowedUserIds) a.allowedUserIds - id else a.allowedUserIds + id))
    }

    suspend fun saveAccess(): Boolean {
        val a = _state.value.access ?: return false
        return perform("Couldn't save access.") { wid ->
            replace(repo.saveAccess(wid, a.appId, a.level, a.allowedUserIds.toList()))
            // Uses the level from the snapshot taken before the request, not any edit made during
            // it.
            _state.update { s -> s.copy(access = s.access?.copy(savedLevel = a.level), notice = "Access saved") }
        }
    }

    fun closeAccess() = _state.update { it.copy(access = null) }

    // Public routes

    fun openRoutes(id: String) {
        _state.update { it.copy(routes = RoutesState(appId = id, isLoading = true)) }
        loadPage("Couldn't load routes.", { wid -> repo.publicRoutes(wid, id) }, { s -> s.copy(routes = s.routes?.copy(isLoading = false)) }) { s, paths ->
            s.copy(routes = s.routes?.copy(paths = paths, isLoading = false))
        }
    }

    /**
     * The new row starts blank; blank rows are dropped on save.
     */
    fun addRoute() = _state.update { s -> s.copy(routes = s.routes?.let { it.copy(paths = it.paths + "") }) }

    /**
     * An index out of range changes nothing.
     */
    fun setRoute(index: Int, value: String) = _state.update { s ->
        s.copy(routes = s.routes?.let { r -> r.copy(paths = r.paths.mapIndexed { i, p -> if (i == index) value else p }) })
    }

    fun removeRoute(index: Int) = _state.update { s ->
        s.copy(routes = s.routes?.let { r -> r.copy(paths = r.paths.filterIndexed { i, _ -> i != index }) })
    }

    /** Saves the non-blank paths, trimmed. */
    suspend fun saveRoutes(): Boolean {
        val r = _state.value.routes ?: return false
        // For example, [" /api ", "", "  "] is sent as ["/api"]; the edited list itself is not
        // rewritten.
        val paths = r.paths.map { it.trim() }.filter { it.isNotEmpty() }
        return perform("Couldn't save routes.") { wid ->
            repo.savePublicRoutes(wid, r.appId, paths)
            _state.update { it.copy(notice = "Public routes saved") }
        }
    }

    fun closeRoutes() = _state.update { it.copy(routes = null) }

    override fun onCleared() {
        detach()
    }

    companion object {
        /**
         * One generator shared by all instances.
         */
        private val random = SecureRandom()

        /** Socket events that change the app list. */
        val LIVE_EVENTS: Array<String> = arrayOf(
            "app.installed",
            "app.updated",
            "app.status_changed",
            "app.uninstalled",
            "workspace.resync",
        )

        fun factory(api: ApiClient): ViewModelProvider.Factory = AppsViewModelFactory(api)
    }
}
