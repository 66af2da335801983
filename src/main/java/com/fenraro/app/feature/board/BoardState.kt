package com.fenraro.app.feature.board

import com.fenraro.app.core.model.WorkspaceMember

data class BoardState(
    val workspaceId: String? = null,
    val boards: List<Board> = emptyList(),
    /** El board abierto. */
    val activeBoard: Board? = null,
    val columns: List<BoardColumn> = emptyList(),
    val labels: List<BoardLabel> = emptyList(),
    val members: List<BoardMember> = emptyList(),
    /** Miembros del workspace; no solo los del proyecto. */
    val workspaceMembers: List<WorkspaceMember> = emptyList(),
    val archivedTasks: List<BoardTask> = emptyList(),
    val archivedTotal: Int = 0,
    val isLoading: Boolean = false,
    val isCreating: Boolean = false,
    val hasLoaded: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val selectedTaskId: String? = null,
    val detachedTask: BoardTask? = null,
    val comments: List<BoardTaskComment> = emptyList(),
    val isLoadingComments: Boolean = false,
    val agentRuns: List<BoardTaskAgentRun> = emptyList(),
    val isLoadingAgentRuns: Boolean = false,
    /** Index of the column the board view shows first; reset when a board opens from a link. */
    val selectedColumn: Int = 0,
) {
    /**
     * Tasks come out column by column, in column order.
     */
    val allTasks: List<BoardTask> get() = columns.flatMap { it.tasks }

    /**
     * Tasks on the board win over detachedTask. The detached copy is used only when no column
     * holds that id.
     */
    fun task(id: String): BoardTask? =
        allTasks.firstOrNull { it.id == id } ?: detachedTask?.takeIf { it.id == id }

    val selectedTask: BoardTask? get() = selectedTaskId?.let(::task)

    /** Candidatos para asignar: miembros del proyecto primero y, luego, los miembros del workspace que no son invitados. */
    val assignableUsers: List<Pair<String, String?>> get() {
        // LinkedHashMap keeps insertion order, so project members stay ahead of workspace members,
        // and a repeated userId keeps its first position.
        val users = LinkedHashMap<String, String?>()
        members.forEach {
            // A blank or null display name falls back to the email, and a null email gives an
            // empty string, so a project member's value is never null here.
            users[it.userId] = it.displayName?.takeIf { name -> name.isNotBlank() } ?: it.email.orEmpty()
        }
        // Los miembros del proyecto conservan su nombre; el workspace solo agrega usuarios nuevos.
        workspaceMembers
            .filter { it.role != "guest" }
            .forEach { users.putIfAbsent(it.userId, it.displayName.ifBlank { it.email }) }
        return users.entries.map { it.toPair() }
    }
}
