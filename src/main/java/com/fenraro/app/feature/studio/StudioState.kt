package com.fenraro.app.feature.studio

import com.fenraro.app.feature.apps.AppAgentRun
import com.fenraro.app.feature.apps.AppCollaborator
import com.fenraro.app.feature.apps.AppCommit
import com.fenraro.app.feature.apps.DeployRecord
import com.fenraro.app.feature.apps.HostedApp

/** Everything the Studio screen renders. */
data class StudioState(
    val workspaceId: String? = null,
    val workspaceSlug: String = "",
    /** The app currently open in the Studio, or null. */
    val selectedAppId: String? = null,
    val app: HostedApp? = null,
    val tab: StudioTab = StudioTab.BUILD,

    // Agent connection.
    val agent: StudioAgentInfo? = null,
    val isResolvingAgent: Boolean = false,
    val agentError: String? = null,

    // Deploy.
    val deployHistory: List<DeployRecord> = emptyList(),
    val isLoadingHistory: Boolean = false,

    // Commits.
    val commits: List<AppCommit> = emptyList(),
    val commitsRepo: String = "",

    val previews: List<HostedApp> = emptyList(),
    val collaborators: List<AppCollaborator> = emptyList(),

    // Agent runs.
    val agentRuns: List<AppAgentRun> = emptyList(),
    val isLoadingAgentRuns: Boolean = false,

    val isPerformingAction: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
