package com.fenraro.app.feature.intents

/** Everything the picker renders. */
data class QuickActionState(
    val kind: QuickActionKind,
    val loading: Boolean = true,
    val workspaceId: String? = null,
    val workspaceName: String? = null,
    val targets: List<ActionTarget> = emptyList(),
    val selectedId: String? = null,
    val text: String = "",
    val status: StatusOption = StatusOption.ONLINE,
    val running: Boolean = false,
    /** The action can only run once armed. */
    val armed: Boolean = false,
    val result: String? = null,
    val resultTargetId: String? = null,
    val errorMessage: String? = null,
) {
    /**
     * Null when nothing is selected or selectedId no longer matches any loaded target.
     */
    val selected: ActionTarget? get() = targets.firstOrNull { it.id == selectedId }
    /**
     * -1 under the same conditions that make selected null.
     */
    val selectedIndex: Int get() = targets.indexOfFirst { it.id == selectedId }

    /** Summary of the chosen status, or of the chosen target and its workspace. */
    val confirmation: String? get() = when (kind) {
        // SET_STATUS ignores the target and always has a summary.
        QuickActionKind.SET_STATUS -> "Set to: ${status.label}"
        else -> selected?.let { picked ->
            val verb = if (kind == QuickActionKind.RUN_ROUTINE) "Routine" else "To"
            "$verb: ${picked.title}${if (workspaceName != null) " · $workspaceName" else ""}"
        }
    }

    val canRun: Boolean
        get() = !loading && armed && !running && result == null && when (kind) {
            QuickActionKind.SET_STATUS -> true
            QuickActionKind.RUN_ROUTINE -> selected != null
            // Text-taking kinds also need a non-blank text.
            else -> selected != null && text.isNotBlank()
        }
}
