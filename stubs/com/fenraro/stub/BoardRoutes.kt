/*
 * STAND-IN: the boards part of the backend (`/workspaces/{wid}/boards` and below) and the
 * `board.*` socket events it sends to the clients subscribed to a board (`board:<id>`).
 */
package com.fenraro.stub

import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The boards the stand-in keeps in memory. */
class BoardStore(private val server: StandInServer) {
    class Board(val id: String, val workspace: String, var name: String, var description: String?, var icon: String?,
                var visibility: String, val members: MutableSet<String>)
    class Column(val id: String, val board: String, var title: String, var color: String, var position: Int,
                 var wipLimit: Int?, var isDone: Boolean)
    class Task(val id: String, val board: String, var column: String, var title: String, var description: String?,
               var priority: String, var position: Int, var dueDate: String?, var coverColor: String?,
               var labelIds: List<String> = emptyList(), var assigneeIds: List<String> = emptyList(), var archivedAt: String? = null)
    class Label(val id: String, val board: String, val name: String, val color: String)
    class Comment(val id: String, val task: String, val user: String, val content: String, val created: String)
    class Run(val id: String, val task: String, val botName: String, val transcript: List<Pair<String, String>>, val finishedAt: String)

    val boards = LinkedHashMap<String, Board>()
    val columns = LinkedHashMap<String, Column>()
    val tasks = LinkedHashMap<String, Task>()
    val labels = LinkedHashMap<String, Label>()
    val comments = ArrayList<Comment>()
    val runs = ArrayList<Run>()

    fun now(): String = Instant.ofEpochSecond(server.nowSeconds()).toString()

    /** What a worker agent leaves behind after working on [taskId]: its run and transcript. */
    fun recordAgentRun(taskId: String, botName: String, transcript: List<Pair<String, String>>) = synchronized(this) {
        runs += Run(UUID.randomUUID().toString(), taskId, botName, transcript, now())
    }

    fun addMember(boardId: String, userId: String) = synchronized(this) { boards.getValue(boardId).members += userId }

    fun canSee(b: Board, userId: String?) = userId != null && (b.visibility != "private" || userId in b.members)

    fun boardJson(b: Board, withColumns: Boolean) = buildJsonObject {
        put("id", b.id); put("workspace", b.workspace); put("name", b.name)
        b.description?.let { put("description", it) }; b.icon?.let { put("icon", it) }; put("visibility", b.visibility)
        // Columns in the order they were made; the client orders them by position.
        if (withColumns) put("columns", JsonArray(columns.values.filter { it.board == b.id }.map { columnJson(it) }))
    }

    fun columnJson(c: Column) = buildJsonObject {
        put("id", c.id); put("board", c.board); put("title", c.title); put("color", c.color); put("position", c.position)
        put("wip_limit", c.wipLimit?.let { JsonPrimitive(it) } ?: JsonNull); put("is_done_column", c.isDone)
        put("tasks", JsonArray(tasks.values.filter { it.column == c.id && it.archivedAt == null }.sortedBy { it.position }.map { taskJson(it) }))
    }

    fun taskJson(t: Task) = buildJsonObject {
        put("id", t.id); put("board", t.board); put("column", t.column); put("title", t.title)
        t.description?.let { put("description", it) }; put("priority", t.priority); put("position", t.position)
        t.dueDate?.let { put("due_date", it) }; t.coverColor?.let { put("cover_color", it) }
        put("labels", JsonArray(t.labelIds.mapNotNull { labels[it] }.map { l ->
            buildJsonObject { put("id", "${t.id}-${l.id}"); put("label_id", l.id); put("name", l.name); put("color", l.color) }
        }))
        put("assignees", JsonArray(t.assigneeIds.map { u ->
            buildJsonObject { put("user_id", u); server.accounts[u]?.let { put("display_name", it.displayName) } }
        }))
        put("comment_count", comments.count { it.task == t.id })
        t.archivedAt?.let { put("archived_at", it) }
    }

    /** Renumbers a column's live tasks 0..n-1 in their current order. */
    fun renumber(columnId: String) {
        tasks.values.filter { it.column == columnId && it.archivedAt == null }.sortedBy { it.position }
            .forEachIndexed { i, t -> t.position = i }
    }

    /** Sends a `board.*` event to the clients subscribed to the board. */
    fun emit(boardId: String, event: String, actor: String?, data: JsonObject) {
        server.broadcast("board:$boardId", event, buildJsonObject {
            put("board_id", boardId); actor?.let { put("user_id", it) }; put("data", data)
        })
    }
}

private val stores = Collections.synchronizedMap(WeakHashMap<StandInServer, BoardStore>())

/** This server's boards. */
val StandInServer.boards: BoardStore get() = stores.getOrPut(this) { BoardStore(this) }

private fun JsonElement?.str(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
private fun JsonElement?.has(key: String): Boolean = (this as? JsonObject)?.containsKey(key) == true
private fun JsonElement?.ids(key: String): List<String>? = ((this as? JsonObject)?.get(key) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }

fun StandInServer.boardRoutes() {
    val store = boards
    val base = "/workspaces/{wid}/boards/{bid}"

    // Runs [block] with the board the call names when the caller may see it, else answers 404.
    fun withBoard(c: StandInServer.Call, block: (BoardStore.Board) -> StandInServer.Reply): StandInServer.Reply = synchronized(store) {
        val b = store.boards[c.groups[1]]?.takeIf { it.workspace == c.groups[0] && store.canSee(it, c.userId) }
            ?: return@synchronized error(404, "not_found", "Board not found.")
        block(b)
    }
    fun withTask(c: StandInServer.Call, block: (BoardStore.Board, BoardStore.Task) -> StandInServer.Reply) = withBoard(c) { b ->
        val t = store.tasks[c.groups[2]]?.takeIf { it.board == b.id } ?: return@withBoard error(404, "not_found", "Task not found.")
        block(b, t)
    }

    route("GET", "/workspaces/{wid}/boards") { c ->
        synchronized(store) {
            ok(buildJsonObject {
                put("boards", JsonArray(store.boards.values.filter { it.workspace == c.groups[0] && store.canSee(it, c.userId) }
                    .map { store.boardJson(it, false) }))
            })
        }
    }
    route("POST", "/workspaces/{wid}/boards") { c ->
        val name = c.str("name")?.trim().orEmpty()
        if (name.isEmpty()) return@route error(400, "invalid_name", "A board needs a name.")
        val b = synchronized(store) {
            BoardStore.Board(UUID.randomUUID().toString(), c.groups[0], name, c.str("description"), c.str("icon"),
                c.str("visibility") ?: "workspace", mutableSetOf(c.userId!!)).also { store.boards[it.id] = it }
        }
        broadcast(null, "board.board_created", buildJsonObject {
            put("user_id", c.userId); put("data", buildJsonObject { put("workspace_id", b.workspace); put("board_id", b.id) })
        })
        ok(store.boardJson(b, true))
    }
    route("GET", base) { c -> withBoard(c) { ok(store.boardJson(it, true)) } }
    route("DELETE", base) { c ->
        withBoard(c) { b ->
            if (c.userId !in b.members) return@withBoard error(403, "forbidden", "Only board members can delete a board.")
            store.boards.remove(b.id)
            store.columns.values.removeAll { it.board == b.id }; store.tasks.values.removeAll { it.board == b.id }
            broadcast(null, "board.board_deleted", buildJsonObject {
                put("user_id", c.userId); put("data", buildJsonObject { put("workspace_id", b.workspace); put("board_id", b.id) })
            })
            ok()
        }
    }

    route("GET", "$base/labels") { c ->
        withBoard(c) { b -> ok(buildJsonObject { put("labels", JsonArray(store.labels.values.filter { it.board == b.id }.map { labelJson(it) })) }) }
    }
    route("POST", "$base/labels") { c ->
        withBoard(c) { b ->
            val name = c.str("name")?.trim().orEmpty()
            if (name.isEmpty()) return@withBoard error(400, "invalid_name", "A label needs a name.")
            val l = BoardStore.Label(UUID.randomUUID().toString(), b.id, name, c.str("color") ?: "#6366f1")
            store.labels[l.id] = l
            ok(labelJson(l))
        }
    }
    route("DELETE", "$base/labels/{lid}") { c ->
        withBoard(c) { b ->
            val l = store.labels[c.groups[2]]?.takeIf { it.board == b.id } ?: return@withBoard error(404, "not_found", "Label not found.")
            store.labels.remove(l.id)
            store.tasks.values.filter { l.id in it.labelIds }.forEach { it.labelIds -= l.id }
            ok()
        }
    }
    route("GET", "$base/members") { c ->
        withBoard(c) { b ->
            ok(buildJsonObject {
                put("members", JsonArray(b.members.mapNotNull { accounts[it] }.map { a ->
                    buildJsonObject { put("user_id", a.id); put("display_name", a.displayName); put("email", a.email) }
                }))
            })
        }
    }

    route("POST", "$base/columns") { c ->
        withBoard(c) { b ->
            val title = c.str("title")?.trim().orEmpty()
            if (title.isEmpty()) return@withBoard error(400, "invalid_title", "A column needs a title.")
            val position = store.columns.values.filter { it.board == b.id }.maxOfOrNull { it.position + 1 } ?: 0
            val col = BoardStore.Column(UUID.randomUUID().toString(), b.id, title, c.str("color") ?: "#6366f1", position,
                c.str("wip_limit")?.toIntOrNull(), c.str("is_done_column") == "true")
            store.columns[col.id] = col
            store.columnJson(col).also { store.emit(b.id, "board.column_created", c.userId, buildJsonObject { put("column", it) }) }.let { ok(it) }
        }
    }
    // Reordering is done from other clients (the web board); the app follows it live.
    route("PUT", "$base/columns/reorder") { c ->
        withBoard(c) { b ->
            val ids = c.body.ids("column_ids") ?: return@withBoard error(400, "invalid", "column_ids is required.")
            ids.forEachIndexed { i, id -> store.columns[id]?.takeIf { it.board == b.id }?.position = i }
            val cols = store.columns.values.filter { it.board == b.id }
            store.emit(b.id, "board.columns_reordered", c.userId, buildJsonObject {
                put("columns", JsonArray(cols.map { buildJsonObject { put("id", it.id); put("position", it.position) } }))
            })
            ok()
        }
    }
    route("PUT", "$base/columns/{cid}") { c ->
        withBoard(c) { b ->
            val col = store.columns[c.groups[2]]?.takeIf { it.board == b.id } ?: return@withBoard error(404, "not_found", "Column not found.")
            c.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { col.title = it }
            c.str("color")?.let { col.color = it }
            if (c.body.has("wip_limit")) col.wipLimit = c.str("wip_limit")?.toIntOrNull()
            c.str("is_done_column")?.let { col.isDone = it == "true" }
            store.columnJson(col).also { store.emit(b.id, "board.column_updated", c.userId, buildJsonObject { put("column", it) }) }.let { ok(it) }
        }
    }
    route("DELETE", "$base/columns/{cid}") { c ->
        withBoard(c) { b ->
            val col = store.columns[c.groups[2]]?.takeIf { it.board == b.id } ?: return@withBoard error(404, "not_found", "Column not found.")
            store.columns.remove(col.id); store.tasks.values.removeAll { it.column == col.id }
            store.emit(b.id, "board.column_deleted", c.userId, buildJsonObject { put("column_id", col.id) })
            ok()
        }
    }

    route("POST", "$base/tasks") { c ->
        withBoard(c) { b ->
            val title = c.str("title")?.trim().orEmpty()
            if (title.isEmpty()) return@withBoard error(400, "invalid_title", "A task needs a title.")
            val col = store.columns[c.str("column_id")]?.takeIf { it.board == b.id } ?: return@withBoard error(400, "invalid_column", "No such column.")
            val position = store.tasks.values.count { it.column == col.id && it.archivedAt == null }
            val t = BoardStore.Task(UUID.randomUUID().toString(), b.id, col.id, title, c.str("description"),
                c.str("priority") ?: "none", position, null, null)
            store.tasks[t.id] = t
            store.taskJson(t).also { store.emit(b.id, "board.task_created", c.userId, buildJsonObject { put("task", it); put("column_id", col.id) }) }.let { ok(it) }
        }
    }
    route("GET", "$base/tasks/archived") { c ->
        withBoard(c) { b ->
            val archived = store.tasks.values.filter { it.board == b.id && it.archivedAt != null }.sortedByDescending { it.archivedAt }
            ok(buildJsonObject { put("tasks", JsonArray(archived.map { store.taskJson(it) })); put("total", archived.size) })
        }
    }
    route("GET", "$base/tasks/{tid}") { c -> withTask(c) { _, t -> ok(store.taskJson(t)) } }
    route("PUT", "$base/tasks/{tid}") { c ->
        withTask(c) { b, t ->
            if (c.body.has("title")) {
                val title = c.str("title")?.trim().orEmpty()
                if (title.isEmpty()) return@withTask error(400, "invalid_title", "A task needs a title.")
                t.title = title
            }
            if (c.body.has("description")) t.description = c.str("description")
            c.str("priority")?.let { t.priority = it }
            if (c.body.has("due_date")) t.dueDate = c.str("due_date")
            if (c.body.has("cover_color")) t.coverColor = c.str("cover_color")
            c.body.ids("label_ids")?.let { ids -> t.labelIds = ids.filter { store.labels[it]?.board == b.id } }
            c.body.ids("assignee_ids")?.let { t.assigneeIds = it }
            store.taskJson(t).also { store.emit(b.id, "board.task_updated", c.userId, buildJsonObject { put("task", it) }) }.let { ok(it) }
        }
    }
    route("DELETE", "$base/tasks/{tid}") { c ->
        withTask(c) { b, t ->
            store.tasks.remove(t.id); store.renumber(t.column)
            store.emit(b.id, "board.task_deleted", c.userId, buildJsonObject { put("task_id", t.id) })
            ok()
        }
    }
    route("PUT", "$base/tasks/{tid}/move") { c ->
        withTask(c) { b, t ->
            val to = store.columns[c.str("column_id")]?.takeIf { it.board == b.id } ?: return@withTask error(400, "invalid_column", "No such column.")
            val from = t.column
            val others = store.tasks.values.filter { it.column == to.id && it.id != t.id && it.archivedAt == null }.sortedBy { it.position }
            val pos = ((c.body as? JsonObject)?.get("position")?.jsonPrimitive?.intOrNull ?: 0).coerceIn(0, others.size)
            others.forEachIndexed { i, o -> o.position = if (i < pos) i else i + 1 }
            t.column = to.id; t.position = pos
            if (from != to.id) store.renumber(from)
            store.taskJson(t).also {
                store.emit(b.id, "board.task_moved", c.userId, buildJsonObject { put("task", it); put("to_column_id", to.id); put("position", pos) })
            }.let { ok(it) }
        }
    }
    route("POST", "$base/tasks/{tid}/archive") { c ->
        withTask(c) { b, t ->
            when (c.str("action")) {
                "archive" -> { t.archivedAt = store.now(); store.renumber(t.column) }
                "unarchive" -> { t.archivedAt = null; t.position = store.tasks.values.count { it.column == t.column && it.archivedAt == null } - 1 }
                else -> return@withTask error(400, "invalid_action", "action must be archive or unarchive.")
            }
            store.taskJson(t).also { store.emit(b.id, "board.task_updated", c.userId, buildJsonObject { put("task", it) }) }.let { ok(it) }
        }
    }
    route("GET", "$base/tasks/{tid}/comments") { c ->
        withTask(c) { _, t ->
            val list = store.comments.filter { it.task == t.id }
            ok(buildJsonObject { put("comments", JsonArray(list.map { commentJson(it) })); put("total", list.size) })
        }
    }
    route("POST", "$base/tasks/{tid}/comments") { c ->
        withTask(c) { b, t ->
            val content = c.str("content")?.trim().orEmpty()
            if (content.isEmpty()) return@withTask error(400, "invalid_content", "A comment can't be empty.")
            val comment = BoardStore.Comment(UUID.randomUUID().toString(), t.id, c.userId!!, content, store.now())
            store.comments += comment
            store.emit(b.id, "board.task_updated", c.userId, buildJsonObject { put("task", store.taskJson(t)) })
            ok(commentJson(comment))
        }
    }
    route("GET", "$base/tasks/{tid}/agent-runs") { c ->
        withTask(c) { _, t ->
            ok(buildJsonObject {
                put("agent_runs", JsonArray(store.runs.filter { it.task == t.id }.map { r ->
                    buildJsonObject {
                        put("id", r.id); put("task", r.task); put("bot_name", r.botName); put("finished_at", r.finishedAt)
                        put("message_count", r.transcript.size)
                        put("transcript", buildJsonArray {
                            r.transcript.forEachIndexed { i, (who, text) ->
                                add(buildJsonObject {
                                    put("id", "${r.id}-$i"); put("created", r.finishedAt); put("content", text)
                                    put("is_bot", who == r.botName); put("user_name", who)
                                })
                            }
                        })
                    }
                }))
            })
        }
    }
}

private fun labelJson(l: BoardStore.Label) = buildJsonObject { put("id", l.id); put("board", l.board); put("name", l.name); put("color", l.color) }

private fun StandInServer.commentJson(c: BoardStore.Comment) = buildJsonObject {
    put("id", c.id); put("user", c.user); accounts[c.user]?.let { put("user_name", it.displayName) }
    put("content", c.content); put("created", c.created)
}
