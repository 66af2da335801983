package com.fenraro.app.feature.chat.text

/**
 * In-message artifact links: `n0://channel/{id}`, `n0://board/{id}`, `n0://task/{boardId}/{taskId}`
 * (or `n0://task/{taskId}`), bare or as `[label](n0://…)`.
 */
object N0ArtifactLinks {
    data class Token(val start: Int, val end: Int, val kind: Kind)

    sealed interface Kind {
        data class Artifact(val type: String, val path: String, val authorLabel: String?) : Kind
    }

    /** How a chip reads and where a tap goes. */
    data class Display(
        val label: String,
        val suffix: String?,
        val isLocked: Boolean,
        val isPending: Boolean,
        val isDone: Boolean,
        val target: ArtifactTarget?,
    )

    /**
     * Labeled form: a label of 1 to 200 characters with no brackets or newline, a lowercase type,
     * and a path that may contain slashes.
     */
    private val labeled = Regex("""\[([^\[\]\n]{1,200})\]\(n0://([a-z]+)/([A-Za-z0-9/_-]+)\)""")
    /**
     * The bare pattern also matches the URL inside every labeled link, so tokens drops those
     * overlaps.
     */
    private val bare = Regex("""n0://([a-z]+)/([A-Za-z0-9/_-]+)""")
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun isUuid(s: String): Boolean = uuid.matches(s)

    fun tokens(text: String): List<Token> {
        /**
         * Cheap check that skips both regex scans for text without links.
         */
        if (!text.contains("n0://")) return emptyList()
        val out = labeled.findAll(text).map {
            Token(it.range.first, it.range.last + 1, Kind.Artifact(it.groupValues[2], it.groupValues[3], it.groupValues[1]))
        }.toMutableList()
        for (m in bare.findAll(text)) {
            // A bare match that starts inside a labeled token is the same link and is dropped.
            if (out.any { it.start <= m.range.first && m.range.first < it.end }) continue
            out += Token(m.range.first, m.range.last + 1, Kind.Artifact(m.groupValues[1], m.groupValues[2], null))
        }
        /**
         * Labeled tokens were added first, so sorting puts all tokens back in text order.
         */
        return out.sortedBy { it.start }
    }

    /** Lower-cased task ids linked in [text]. */
    fun taskIds(text: String): List<String> = tokens(text).mapNotNull { t ->
        (t.kind as? Kind.Artifact)?.takeIf { it.type == "task" }?.let { parseTaskPath(it.path).second.lowercase() }
    }

    /** `board/task` → (board, task); a lone id → (null, id). */
    fun parseTaskPath(path: String): Pair<String?, String> {
        val parts = path.trim('/').split('/')
        // Segments past the second are ignored: "a/b/c" gives (a, b). An empty path gives (null,
        // "").
        return if (parts.size >= 2) parts[0] to parts[1] else null to parts[0]
    }

    /**
     * Builds the chip for one link. Unknown types show the author's label or the raw path and have
     * no tap target.
     */
    fun display(
        type: String,
        path: String,
        authorLabel: String?,
        state: TaskLinkState?,
        channels: List<ChannelLabel>,
    ): Display = when (type) {
        "channel" -> {
            val name = channels.firstOrNull { it.id == path }?.name
            // A known channel shows its current name. Otherwise the author's label is used, then
            // "#channel".
            Display(name?.let { "#$it" } ?: authorLabel ?: "#channel", null, false, false, false, ArtifactTarget.Channel(path))
        }
        "board" -> Display(authorLabel ?: "Board", null, false, false, false, ArtifactTarget.Board(path))
        "task" -> {
            val (boardId, taskId) = parseTaskPath(path)
            // A resolved task shows the server's title, and a board id from the link takes
            // precedence over the resolved one. A null or pending state shows the author's label.
            when (state) {
                is TaskLinkState.Resolved -> Display(
                    state.meta.title, state.meta.boardName.takeIf { it.isNotEmpty() }?.let { " · $it" },
                    false, false, state.meta.isDone, ArtifactTarget.Task(boardId ?: state.meta.boardId, taskId),
                )
                // An inaccessible task reads as locked and hides the author's label.
                TaskLinkState.Inaccessible -> Display("Private task", null, true, false, false, ArtifactTarget.Task(boardId, taskId))
                else -> Display(authorLabel ?: "Task", null, false, state == TaskLinkState.Pending, false, ArtifactTarget.Task(boardId, taskId))
            }
        }
        else -> Display(authorLabel ?: path, null, false, false, false, null)
    }
}
