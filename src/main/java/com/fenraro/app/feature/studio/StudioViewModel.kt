package com.fenraro.app.feature.studio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.apps.AppStatus
import com.fenraro.app.feature.apps.AppsRepository
import com.fenraro.app.feature.apps.AutoApproveTool
import com.fenraro.app.feature.apps.DeployRecord
import com.fenraro.app.feature.apps.HostedApp
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the Studio screen: the selected hosted app, its build agent, and the
 * deploy / preview / collaborator / auto-approve / branding / log-curl surfaces.
 * State is held in one [StateFlow]. HTTP work is delegated to [AppsRepository]
 * and [StudioAgentService]; this ViewModel only sequences calls, tracks
 * loading/error/notice state, and exposes UI-safe messages.
 */
class StudioViewModel(
    private val repo: AppsRepository,
    private val agents: StudioAgentService,
    /** Uploads a branding JPEG for an app. */
    private val uploader: BrandingUploader,
    /**
     * Optional scope for agent work and [launch]; [viewModelScope] is used when null.
     */
    private val backgroundScope: CoroutineScope? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(StudioState())
    val state: StateFlow<StudioState> = _state.asStateFlow()

    private val currentWorkspaceId: String?
        get() = _state.value.workspaceId

    /** Runs [block] on the background scope, or on [viewModelScope] when none was given. */
    fun launch(block: suspend StudioViewModel.() -> Unit) {
        (backgroundScope ?: viewModelScope).launch { block(this@StudioViewModel) }
    }

    fun setWorkspace(id: String, slug: String) {
        _state.update {
            // Choosing the same workspace keeps the current state; a different one drops the open
            // app and every loaded list.
            if (it.workspaceId == id) it
            else StudioState(workspaceId = id, workspaceSlug = slug)
        }
    }

    // --- App list / detail routing --------------------------------------------

    fun openApp(app: HostedApp) {
        _state.update {
            // Opening an app builds a fresh state so lists from the previous app never show; any
            // cached agent for the app is shown at once.
            StudioState(
                workspaceId = it.workspaceId, workspaceSlug = it.workspaceSlug,
                selectedAppId = app.id, app = app,
                agent = agents.cached(app.id),
            )
        }
    }

    fun closeApp() {
        _state.update {
            StudioState(workspaceId = it.workspaceId, workspaceSlug = it.workspaceSlug)
        }
    }

    fun selectTab(tab: StudioTab) = _state.update { it.copy(tab = tab) }

    private fun message(e: Throwable, fallback: String): String =
        when (e) {
            is ApiException -> AppsRepository.message(e, fallback)
            is StudioAgentException -> e.message ?: fallback
            else -> fallback
        }

    // --- Agent chat -----------------------------------------------------------

    /** Agent requests currently in flight. */
    private val agentRequests = AtomicInteger(0)
    /** Bumped on every agent request so stale results can be recognised. */
    private val agentGeneration = AtomicInteger(0)
    /** The [agentGeneration] of the most recent reset; an in-flight create older than this is stale. */
    private val lastReset = AtomicInteger(0)

    /**
     * Ensures the app's build agent is available. With [create] = false an existing
     * agent is only looked up; with [create] = true it may be created.
     */
    suspend fun ensureAgent(create: Boolean): StudioAgentInfo? {
        val workspaceId = currentWorkspaceId ?: return null
        val app = _state.value.app
        // The generation is taken before the counter rises and before any suspension, so every
        // later request, including a reset, gets a strictly larger number.
        val myGen = agentGeneration.incrementAndGet()
        agentRequests.incrementAndGet()
        // A create clears the previous agent error because it retries the setup; a plain lookup
        // keeps whatever error is already shown.
        _state.update { it.copy(isResolvingAgent = true, agentError = if (create) null else it.agentError) }
        try {
            val info = agents.ensureAgent(workspaceId, _state.value.workspaceSlug, app, create, backgroundScope ?: viewModelScope)
            _state.update { st ->
                if (st.selectedAppId != app?.id) return@update st
                if (create) {
                    // Apply only if no reset happened after this request started.
                    if (myGen > lastReset.get()) st.copy(agent = info) else st
                } else {
                    // A lookup applies only if no newer agent request has started.
                    if (info != null && myGen == agentGeneration.get()) st.copy(agent = info) else st
                }
            }
            // A create that a reset overtook returns null even though the agent exists, so callers
            // such as sendToAgent never send through an agent the reset is replacing.
            return if (create && myGen <= lastReset.get()) null else info
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so it is never turned into an
            // agent error; the finally block still releases the busy count.
            throw e
        } catch (e: Exception) {
            // Surface the error for a create not superseded by a reset, or for the latest request.
            if (create && myGen > lastReset.get() || myGen == agentGeneration.get()) {
                _state.update { st ->
                    if (st.selectedAppId != app?.id) st else st.copy(agentError = message(e, "Couldn't set up the build agent"))
                }
            }
            return null
        } finally {
            agentRequestEnded()
        }
    }

    /**
     * Recreate the app's build agent from scratch. Every agent request started
     * before the reset is treated as stale.
     */
    suspend fun resetAgent(): StudioAgentInfo? {
        val workspaceId = currentWorkspaceId ?: return null
        val app = _state.value.app
        // Invalidate any in-flight agent request first.
        val myGen = agentGeneration.incrementAndGet()
        // Raise the watermark before any suspension so an in-flight create can't
        // install its agent after this reset.
        lastReset.set(myGen)
        agentRequests.incrementAndGet()
        _state.update { it.copy(agent = null, isResolvingAgent = true, agentError = null) }
        try {
            // The agent is cleared before this call, so the screen shows no agent while the
            // recreate runs; a concurrent lookup with an older generation cannot put the old one
            // back.
            val info = agents.recreateAgent(workspaceId, _state.value.workspaceSlug, app, backgroundScope ?: viewModelScope)
            // Applied only while the same app is open, as in ensureAgent.
            _state.update { if (it.selectedAppId != app?.id) it else it.copy(agent = info, notice = "Build agent reset") }
            return info
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unlike ensureAgent, the failure is written regardless of which app is open now,
            // because a reset is not generation-checked.
            _state.update { it.copy(agentError = message(e, "Couldn't set up the build agent")) }
            return null
        } finally {
            agentRequestEnded()
        }
    }

    /** Marks one agent request finished; the busy flag stays set while others remain. */
    private fun agentRequestEnded() {
        agentRequests.decrementAndGet()
        // The flag is derived from the counter rather than set false directly, so with two
        // overlapping requests the first to finish leaves agentRunning true until the second ends.
        _state.update { it.copy(isResolvingAgent = agentRequests.get() > 0) }
    }

    /** Send the user's message to the build agent (create it first if needed). */
    suspend fun sendToAgent(text: String): StudioAgentInfo? {
        if (text.isBlank()) return null
        // Sending always goes through a create-capable ensure, so the message only goes out once
        // an agent exists and is not stale after a reset.
        val info = ensureAgent(create = true) ?: return null
        try {
            // Only ApiException is caught here; any other failure from sendMessage propagates to
            // the caller.
            agents.sendMessage(text.trim(), info.dmChannelId)
        } catch (e: ApiException) {
            _state.update { it.copy(agentError = e.userMessage) }
            return null
        }
        return info
    }

    /** Closes the open app and sends a new-app request to the build agent. */
    suspend fun startNewApp(name: String, prompt: String): StudioAgentInfo? {
        if (prompt.isBlank()) return null
        // The open app is closed first so the agent is ensured with no app and the request is not
        // tied to the previously selected one.
        closeApp()
        return sendToAgent(StudioAgentService.newAppMessage(name, prompt))
    }

    // --- Deploys + logs -------------------------------------------------------

    suspend fun loadDeploy() {
        val workspaceId = currentWorkspaceId ?: return
        val appId = _state.value.selectedAppId ?: return
        _state.update { it.copy(isLoadingHistory = true) }
        val history = runCatching { repo.deployHistory(workspaceId, appId) }.getOrNull()
        val commitList = runCatching { repo.commits(workspaceId, appId) }.getOrNull()
        // The three loads run one after another; a failed history keeps the old list, but failed
        // commits or previews clear theirs to empty.
        val previewList = runCatching { repo.previews(workspaceId, appId) }.getOrNull() ?: emptyList()
        _state.update {
            // If another app was opened during the loads, the result is discarded and
            // deployLoading stays true for the new app until its own load clears it.
            if (it.selectedAppId != appId) return@update it
            it.copy(
                isLoadingHistory = false,
                deployHistory = history ?: it.deployHistory,
                commits = commitList?.commits ?: emptyList(),
                commitsRepo = commitList?.repo ?: "",
                previews = previewList,
            )
        }
    }

    suspend fun refreshApp() {
        val workspaceId = currentWorkspaceId ?: return
        val appId = _state.value.selectedAppId ?: return
        val refreshed = runCatching { repo.app(workspaceId, appId) }.getOrNull() ?: return
        _state.update {
            if (it.selectedAppId != appId) it else it.copy(app = refreshed)
        }
    }

    // --- Deploy / lifecycle actions -------------------------------------------

    suspend fun redeploy(imageTag: String? = null) =
        appAction(fallback = "Failed to redeploy app.", success = "Redeploy started.") { ws, id ->
            val updated = repo.redeploy(ws, id, imageTag = imageTag)
            // loadDeploy runs inside the action block, so processing stays set until the refreshed
            // history has loaded.
            loadDeploy()
            updated
        }

    suspend fun rollback(record: DeployRecord) =
        appAction(fallback = "Failed to roll back.", success = "Rollback started.") { ws, id ->
            val updated = repo.redeploy(ws, id, recordId = record.id)
            loadDeploy()
            updated
        }

    suspend fun stop() = appAction(fallback = "Failed to stop app.", success = "App stopped.") { ws, id -> repo.stop(ws, id) }
    suspend fun start() = appAction(fallback = "Failed to start app.", success = "App started.") { ws, id -> repo.start(ws, id) }

    suspend fun delete(): Boolean {
        val workspaceId = currentWorkspaceId ?: return false
        val appId = _state.value.selectedAppId ?: return false
        _state.update { it.copy(isPerformingAction = true, error = null) }
        try {
            repo.uninstall(workspaceId, appId)
            // closeApp rebuilds the state from scratch, so the notice is set after it, otherwise
            // it would be wiped.
            closeApp()
            _state.update { it.copy(notice = "App deleted.") }
        } catch (e: ApiException) {
            _state.update { it.copy(error = message(e, "Failed to uninstall app.")) }
            return false
        } finally {
            _state.update { it.copy(isPerformingAction = false) }
        }
        return true
    }

    suspend fun promote(preview: HostedApp): Boolean {
        val workspaceId = currentWorkspaceId ?: return false
        _state.update { it.copy(isPerformingAction = true, error = null) }
        try {
            repo.promotePreview(workspaceId, preview.id)
            _state.update { it.copy(notice = "Preview promoted to production.") }
            // Promotion is addressed by preview id, so the production app is refetched rather than
            // taking a returned app.
            refreshApp()
            loadDeploy()
        } catch (e: ApiException) {
            _state.update { it.copy(error = message(e, "Failed to promote preview.")) }
            return false
        } finally {
            _state.update { it.copy(isPerformingAction = false) }
        }
        return true
    }

    // --- Collaborators --------------------------------------------------------

    suspend fun loadCollaborators() {
        val workspaceId = currentWorkspaceId ?: return
        val appId = _state.value.selectedAppId ?: return
        val result = runCatching { repo.collaborators(workspaceId, appId) }.getOrNull() ?: emptyList()
        _state.update { if (it.selectedAppId != appId) it else it.copy(collaborators = result) }
    }

    /** Replace the full collaborator set. */
    suspend fun setCollaborators(userIds: List<String>): Boolean {
        val workspaceId = currentWorkspaceId ?: return false
        val appId = _state.value.selectedAppId ?: return false
        _state.update { it.copy(isPerformingAction = true, error = null) }
        try {
            // Duplicates are removed before sending, so adding an id that is already present does
            // not send it twice.
            val result = repo.setCollaborators(workspaceId, appId, userIds.distinct())
            _state.update {
                it.copy(notice = "Collaborators updated.", collaborators = if (it.selectedAppId == appId) result else it.collaborators)
            }
            refreshApp()
        } catch (e: ApiException) {
            _state.update { it.copy(error = message(e, "Failed to update collaborators.")) }
            return false
        } finally {
            _state.update { it.copy(isPerformingAction = false) }
        }
        return true
    }

    suspend fun addCollaborator(userId: String): Boolean =
        setCollaborators((_state.value.collaborators.map { it.id } + userId))

    suspend fun removeCollaborator(userId: String): Boolean =
        setCollaborators((_state.value.collaborators.map { it.id } - userId))

    // --- Auto-approve tools ---------------------------------------------------

    suspend fun toggleAutoApprove(toolId: String): Boolean {
        val current = _state.value.app?.autoApproveTools ?: emptyList()
        // "*" means every tool. Toggling "*" switches between all and none; turning off one tool
        // while "*" is set expands it to the explicit list of all tools minus that one.
        val next: List<String> = when {
            toolId == "*" ->
                if (current.contains("*")) emptyList() else listOf("*")
            current.contains("*") ->
                AutoApproveTool.all.map { it.id } - toolId
            // The list minus operator removes every occurrence of the id, not just the first.
            current.contains(toolId) -> current - toolId
            else -> current + toolId
        }
        return appAction(fallback = "Failed to save auto-approve settings.", success = null) { ws, id ->
            repo.saveAutoApproveTools(ws, id, next)
        }
    }

    // --- Branding -------------------------------------------------------------

    /** Upload a branding JPEG via [BrandingUploader] and apply the returned app. */
    suspend fun uploadBranding(kind: String, jpeg: ByteArray): Boolean {
        // The limit is checked before any network call; exactly MAX_BRANDING_BYTES, 5 * 1024 *
        // 1024 = 5,242,880 bytes, is still accepted.
        if (jpeg.size > MAX_BRANDING_BYTES) {
            _state.update { it.copy(error = "Choose an image smaller than 5 MB.") }
            return false
        }
        return appAction(
            fallback = "Failed to upload image.",
            success = if (kind == "icon") "Icon updated." else "Cover updated.",
        ) { ws, id -> uploader.upload(ws, id, kind, jpeg) }
    }

    suspend fun removeBranding(kind: String) =
        appAction(fallback = "Failed to remove image.", success = if (kind == "icon") "Icon removed." else "Cover removed.") { ws, id ->
            repo.removeBranding(ws, id, kind)
        }

    // --- Log-token curl -------------------------------------------------------

    /** Mint a log token and return the `curl` command to copy. */
    suspend fun createLogCurl(): String? {
        val workspaceId = currentWorkspaceId ?: return null
        val appId = _state.value.selectedAppId ?: return null
        return try {
            val curl = repo.createLogToken(workspaceId, appId).curl
            // The notice appears only when a command was returned; a null curl yields null with no
            // error shown.
            curl?.let { _state.update { st -> st.copy(notice = "curl command copied — valid for 1 hour.") } }
            curl
        } catch (e: ApiException) {
            _state.update { it.copy(error = message(e, "Failed to create a log token.")) }
            null
        }
    }

    // --- Agent activity -------------------------------------------------------

    suspend fun loadAgentRuns() {
        val workspaceId = currentWorkspaceId ?: return
        val appId = _state.value.selectedAppId ?: return
        _state.update { it.copy(isLoadingAgentRuns = true) }
        val runs = runCatching { repo.agentRuns(workspaceId, appId) }.getOrNull() ?: emptyList()
        _state.update {
            // The id guard keeps a stale response from overwriting another app's runs.
            if (it.selectedAppId != appId) it.copy(isLoadingAgentRuns = false)
            else it.copy(isLoadingAgentRuns = false, agentRuns = runs)
        }
    }

    // --- Helpers --------------------------------------------------------------

    fun clearError() = _state.update { it.copy(error = null) }
    fun clearNotice() = _state.update { it.copy(notice = null) }
    fun showError(text: String) = _state.update { it.copy(error = text) }

    companion object {
        /** Format the time elapsed since the ISO-8601 timestamp [sinceIso]. */
        fun uptime(sinceIso: String?, now: Instant = Instant.now()): String? {
            if (sinceIso == null) return null
            val then = runCatching { Instant.parse(sinceIso) }.getOrNull() ?: return null
            // A future timestamp gives negative seconds and yields null instead of a negative
            // uptime.
            val seconds = Duration.between(then, now).seconds
            if (seconds < 0) return null
            // For example 93,784 seconds is 1 day, 2 hours and 3 minutes, shown as "1d 2h"; the
            // smaller unit is dropped once a larger one is shown.
            val days = seconds / 86_400
            val hours = (seconds % 86_400) / 3_600
            val minutes = (seconds % 3_600) / 60
            return when {
                days > 0 -> "${days}d ${hours}h"
                hours > 0 -> "${hours}h ${minutes}m"
                else -> "${maxOf(minutes, 1)}m"
            }
        }

        fun runningSummary(apps: List<HostedApp>): String {
            // Destroyed apps are left out of both counts; with no apps this reads "0 of 0
            // running".
            val live = apps.filter { it.appStatus != AppStatus.DESTROYED }
            val running = live.count { it.appStatus == AppStatus.RUNNING }
            return "$running of ${live.size} running"
        }

        fun factory(api: ApiClient, agents: StudioAgentService, uploader: BrandingUploader): ViewModelProvider.Factory =
            StudioViewModelFactory(api, agents, uploader)

        /** Largest accepted branding image, in bytes. */
        const val MAX_BRANDING_BYTES = 5 * 1024 * 1024
    }

    /**
     * Run an app-detail action: set `processing`, call [block] with the resolved
     * `(workspaceId, appId)`, write the returned app into the detail slot if that
     * app is still open, and clear `processing`. Returns true on success; writes
     * an inline error and returns false on failure.
     */
    private suspend fun appAction(
        fallback: String,
        success: String?,
        block: suspend (String, String) -> HostedApp,
    ): Boolean {
        val workspaceId = currentWorkspaceId ?: return false
        val appId = _state.value.selectedAppId ?: return false
        _state.update { it.copy(isPerformingAction = true, error = null) }
        try {
            val updated = block(workspaceId, appId)
            // Processing and error are cleared by the finally block regardless of which app is
            // open, but the returned app only lands in the slot it belongs to.
            _state.update {
                // Apply only while the same app is still open.
                if (it.selectedAppId != appId) it
                else it.copy(app = updated, notice = success ?: it.notice)
            }
        } catch (e: ApiException) {
            // Only ApiException becomes an inline error; other exceptions propagate after
            // processing is cleared.
            _state.update { it.copy(error = message(e, fallback)) }
            return false
        } finally {
            _state.update { it.copy(isPerformingAction = false) }
        }
        return true
    }
}
