/*
 * Defines the tools that can run without user confirmation, each given as an id, a display label
 * and a summary, plus a wildcard token.
 */
package com.fenraro.app.feature.apps

data class AutoApproveTool(
    val id: String,
    val label: String,
    val summary: String,
) {
    companion object {
        /**
         * Fixed list of seven tools whose ids all start with board_, covering task, board, comment
         * and batch-task actions.
         */
        val all = listOf(
            AutoApproveTool("board_create_task", "Create ticket", "Create new board tasks without confirmation"),
            AutoApproveTool("board_update_task", "Update ticket", "Update existing board tasks without confirmation"),
            AutoApproveTool("board_delete_task", "Delete ticket", "Delete board tasks without confirmation"),
            AutoApproveTool("board_create_board", "Create board", "Create new boards without confirmation"),
            AutoApproveTool("board_delete_board", "Delete board", "Delete boards without confirmation"),
            AutoApproveTool("board_add_comment", "Add comment", "Add comments to tasks without confirmation"),
            AutoApproveTool("board_create_tasks_batch", "Batch create tickets", "Create multiple tasks at once without confirmation"),
        )
        /**
         * Single-asterisk token kept beside the tool ids and distinct from every id in all.
         */
        const val WILDCARD = "*"
    }
}
