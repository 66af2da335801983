/*
 * Exercises BoardViewModel directly over a real ApiClient against StandInServer, in the same
 * Robolectric sandbox as the screen tests. Two accounts are registered at construction. client
 * signs one in with its own session store, and vm builds a view model on this test's shared
 * DiskCache and scope. boardWith loads workspace w1, creates a board and its columns, and returns
 * the view model open on that board. Tests call the view model's suspend methods under
 * runBlocking, then check its state flow and, through server.boards, what the server actually
 * stored.
 */
package com.fenraro.app.feature.board

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import com.fenraro.stub.boards
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The board view model through ApiClient against the stand-in server. Run in the Robolectric sandbox
 * like the screen tests, so all of them trust the same stand-in certificate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BoardViewModelTest {
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = ServerConfig(InMemoryKeyValueStore()).also { it.setDomain(server.domain) }
    /**
     * One cache serves every view model in a test, so a later view model can read the snapshot an
     * earlier one wrote.
     */
    private val cache = DiskCache(Files.createTempDirectory("boards").toFile())

    /**
     * Both accounts exist before any test body runs; client only logs in, so an unknown email
     * would fail there.
     */
    init {
        server.addAccount("ada@example.com", "password1", "Ada")
        server.addAccount("bo@example.com", "password1", "Bo")
    }

    @After fun tearDown() { scope.cancel(); server.close() }

    /** A signed-in client of [email]: its ApiClient and user id. */
    private fun client(email: String): Pair<ApiClient, String> = runBlocking {
        // Each client gets its own session store, so two signed-in accounts can act side by side
        // against the same server.
        val store = InMemorySessionStore()
        val api = ApiClient({ config.apiBaseUrl }, store)
        // Pairs the client with the id returned by login, which vm hands to the view model as the
        // current user.
        api to AuthRepository(api, store, scope).login(email, "password1").id
    }

    /**
     * Every view model shares the cache and scope, and the account key is the same constant, so
     * view models for different users see the same cached snapshot.
     */
    private fun vm(api: ApiClient, userId: String?) = BoardViewModel(api, cache, { "acct" }, scope, { userId })

    /** A view model open on a new board with columns [titles]. */
    private suspend fun boardWith(api: ApiClient, userId: String, vararg titles: String): BoardViewModel {
        val vm = vm(api, userId)
        vm.load("w1")
        // The new board becomes active, which the createColumn calls rely on.
        assertTrue(vm.createBoard("Roadmap", null, null, null))
        // Columns are created in argument order on the active board; a refusal fails the test
        // here.
        titles.forEach { assertTrue(vm.createColumn(it)) }
        return vm
    }

    /**
     * first throws if no column has that title, so column titles must be unique within a board for
     * these lookups.
     */
    private fun BoardViewModel.column(title: String) = state.value.columns.first { it.title == title }
    /**
     * Task titles in the order state holds them, which the move test treats as display order.
     */
    private fun BoardViewModel.titles(column: String) = column(column).tasks.map { it.title }

    @Test
    fun boardsOpenFromTheCachedSnapshotFirstAndAreCreatedAndDeleted() = runBlocking {
        val (api, me) = client("ada@example.com")
        val vm = vm(api, me)
        vm.load("w1")
        // A new workspace has no boards, and hasLoaded tells that apart from not having loaded
        // yet.
        assertTrue(vm.state.value.hasLoaded && vm.state.value.boards.isEmpty())
        assertTrue(vm.createBoard("Roadmap", "Q3", null, null))
        // The fourth argument set to private is what keeps Ops from the second account below.
        assertTrue(vm.createBoard("Ops", null, "\u2699", "private"))
        // Ops is listed before Roadmap even though it was created after it, and the board just
        // created is the active one.
        assertEquals(listOf("Ops", "Roadmap"), vm.state.value.boards.map { it.name })
        assertEquals("Ops", vm.state.value.activeBoard?.name)

        // A later start that cannot reach the server still shows the boards it saw last.
        val offline = vm(ApiClient({ config.apiBaseUrl }, InMemorySessionStore()), me)
        // This client's session store is empty, so its request fails. It still fills the board
        // list and the active board from the snapshot the signed-in view model cached, and it also
        // sets an error.
        offline.load("w1")
        assertEquals(listOf("Ops", "Roadmap"), offline.state.value.boards.map { it.name })
        assertEquals("Ops", offline.state.value.activeBoard?.name)
        assertEquals("Failed to load boards.", offline.state.value.error)

        // Another member sees the shared board only.
        val (api2, bo) = client("bo@example.com")
        // The second account sees only the board that was not made private.
        val other = vm(api2, bo).also { it.load("w1") }
        assertEquals(listOf("Roadmap"), other.state.value.boards.map { it.name })

        // Deleting the active board makes the remaining board active, and the reload confirms the
        // server removed it.
        assertTrue(vm.deleteBoard(vm.state.value.activeBoard!!.id))
        assertEquals("Roadmap", vm.state.value.activeBoard?.name)
        vm.load("w1")
        assertEquals(listOf("Roadmap"), vm.state.value.boards.map { it.name })
    }

    @Test
    fun columnsAreCreatedEditedDeletedAndOrderedByPosition() = runBlocking {
        val (api, me) = client("ada@example.com")
        val vm = boardWith(api, me, "To do", "Doing", "Done")
        val doing = vm.column("Doing")
        // Positional arguments: new title, color, WIP limit and the done-column flag.
        assertTrue(vm.updateColumn(doing.id, "In progress", "#f59e0b", 2, true))
        vm.column("In progress").let { assertEquals(listOf("#f59e0b", 2, true), listOf(it.color, it.wipLimit, it.isDoneColumn)) }
        // A WIP limit of 0 is read back as null, not stored as zero.
        assertTrue(vm.updateColumn(doing.id, wipLimit = 0))
        assertNull(vm.column("In progress").wipLimit)

        // Another client reorders the columns; a fresh load shows them by position.
        val ids = listOf("Done", "To do", "In progress").map { vm.column(it).id }
        val boardId = vm.state.value.activeBoard!!.id
        // The reorder goes straight to the API and bypasses the view model, so only a fresh load
        // can show the new order.
        api.send("PUT", "/workspaces/w1/boards/$boardId/columns/reorder", buildJsonObject { put("column_ids", JsonArray(ids.map(::JsonPrimitive))) })
        // A new view model on the same server lists the columns by their server positions, not by
        // creation order.
        val fresh = vm(api, me).also { it.load("w1") }
        assertEquals(listOf("Done", "To do", "In progress"), fresh.state.value.columns.map { it.title })

        assertTrue(fresh.deleteColumn(fresh.column("To do").id))
        assertEquals(listOf("Done", "In progress"), fresh.state.value.columns.map { it.title })
        // server.boards holds the columns of every board; only one board exists here, so two
        // remaining columns shows the deletion reached the server.
        assertEquals(2, server.boards.columns.size)
    }

    @Test
    fun tasksAreCreatedEditedAndDeletedAndAnEmptyTitleIsRefused() = runBlocking {
        val (api, me) = client("ada@example.com")
        val vm = boardWith(api, me, "To do")
        val col = vm.column("To do").id
        assertTrue(vm.createTask(col, "Write spec", "Draft it", TaskPriority.HIGH))
        // A whitespace-only title is refused with an error, and no task is added.
        assertFalse(vm.createTask(col, "   "))
        assertEquals("Failed to create task.", vm.state.value.error)
        assertEquals(listOf("Write spec"), vm.titles("To do"))

        assertTrue(vm.createLabel("bug", "#ef4444"))
        val task = vm.state.value.allTasks.single()
        assertEquals(TaskPriority.HIGH, task.taskPriority)
        // TaskDraft.from copies the task's editable fields, copy changes several at once, and
        // patchFrom(task) builds the patch that updateTask sends.
        val draft = TaskDraft.from(task).copy(
            title = " Write the spec ", description = "", priority = TaskPriority.URGENT, dueDate = LocalDate.of(2025, 3, 5),
            coverColor = "#10b981", labelIds = setOf(vm.state.value.labels.single().id), assigneeIds = setOf(me),
        )
        assertTrue(vm.updateTask(task.id, draft.patchFrom(task)))
        vm.state.value.allTasks.single().let {
            // The surrounding spaces of the title are trimmed.
            assertEquals("Write the spec", it.title)
            assertEquals("", it.description.orEmpty())
            assertEquals(TaskPriority.URGENT, it.taskPriority)
            // The due day is read in a zone eleven hours behind UTC and still matches the chosen
            // date, so the stored due date does not shift to another day there.
            assertEquals(LocalDate.of(2025, 3, 5), it.dueDay(ZoneOffset.ofHours(-11)))
            assertEquals("#10b981", it.coverColor)
            assertEquals(listOf("bug"), it.labels.map { l -> l.name })
            assertEquals(listOf(me), it.assignees.map { a -> a.userId })
        }
        // Clearing the due date sends it as null.
        val edited = vm.state.value.allTasks.single()
        // A new draft from the already edited task, with only the due date cleared.
        assertTrue(vm.updateTask(task.id, TaskDraft.from(edited).copy(dueDate = null).patchFrom(edited)))
        assertNull(vm.state.value.allTasks.single().dueDate)
        // A patch with an empty title is refused, and the server copy keeps the earlier title.
        assertFalse(vm.updateTask(task.id, TaskPatch(title = "")))
        assertEquals("Write the spec", server.boards.tasks.getValue(task.id).title)

        assertTrue(vm.deleteTask(task.id))
        // Deleting removes the task both from view model state and from server storage.
        assertTrue(vm.state.value.allTasks.isEmpty() && server.boards.tasks.isEmpty())
    }

    @Test
    fun movesAreOptimisticAndRolledBackWhenTheServerRefuses() = runBlocking {
        val (api, me) = client("ada@example.com")
        val vm = boardWith(api, me, "A", "B")
        // The three tasks are appended to column A in creation order.
        listOf("one", "two", "three").forEach { assertTrue(vm.createTask(vm.column("A").id, it)) }
        // Destructures A's tasks in display order, matching each title back to its full task
        // object.
        val (one, two, three) = vm.titles("A").map { t -> vm.state.value.allTasks.first { it.title == t } }

        // Moving to index 0 of the same column puts three first and leaves the others in order:
        // one, two, three becomes three, one, two.
        assertTrue(vm.moveTask(three.id, vm.column("A").id, 0))
        assertEquals(listOf("three", "one", "two"), vm.titles("A"))
        // A move to another column removes the task from A and inserts it at index 0 of B.
        assertTrue(vm.moveTask(one.id, vm.column("B").id, 0))
        assertEquals(listOf("three", "two") to listOf("one"), vm.titles("A") to vm.titles("B"))
        val stored = server.boards.tasks.values.sortedBy { it.position }
        // Server positions agree with the client's order for column A.
        assertEquals(listOf("three", "two"), stored.filter { it.column == vm.column("A").id }.map { it.title })

        // Column B is gone on the server (this client has not heard): the move shows at once, then rolls back.
        api.send("DELETE", "/workspaces/w1/boards/${vm.state.value.activeBoard!!.id}/columns/${vm.column("B").id}")
        // Records B's titles on every state emission, so the brief optimistic state is caught even
        // though the final state no longer shows it.
        val seen = mutableListOf<List<String>>()
        // Unconfined starts the collector immediately on the calling thread, so collection is
        // already running before moveTask is called.
        val watch = launch(Dispatchers.Unconfined) { vm.state.collect { seen += vm.titles("B") } }
        // The server refuses because B was deleted there; moveTask returns false and the task goes
        // back to A.
        assertFalse(vm.moveTask(two.id, vm.column("B").id, 0))
        watch.cancel()
        assertTrue(seen.any { "two" in it })
        assertEquals(listOf("three", "two"), vm.titles("A"))
        // The rollback also leaves an error in state.
        assertEquals("Failed to move task.", vm.state.value.error)
    }

    @Test
    fun archivedTasksLeaveTheBoardAndComeBack() = runBlocking {
        val (api, me) = client("ada@example.com")
        val vm = boardWith(api, me, "To do")
        assertTrue(vm.createTask(vm.column("To do").id, "Old"))
        val task = vm.state.value.allTasks.single()
        // Archiving removes the task from its column in state.
        assertTrue(vm.archiveTask(task.id))
        assertTrue(vm.titles("To do").isEmpty())
        // A new view model reloads the board; archived tasks are fetched separately, together with
        // a total count.
        val fresh = vm(api, me).also { it.load("w1") }
        fresh.fetchArchivedTasks()
        assertEquals(listOf("Old") to 1, fresh.state.value.archivedTasks.map { it.title } to fresh.state.value.archivedTotal)
        // Unarchiving puts the task back in its column and drops it from the archived list.
        assertTrue(fresh.unarchiveTask(task.id))
        assertEquals(listOf("Old"), fresh.titles("To do"))
        assertTrue(fresh.state.value.archivedTasks.isEmpty())
    }

    @Test
    fun labelsCommentsAndAgentRunsOfATask() = runBlocking {
        val (api, me) = client("ada@example.com")
        val vm = boardWith(api, me, "To do")
        assertTrue(vm.createTask(vm.column("To do").id, "Ship"))
        val task = vm.state.value.allTasks.single()
        assertTrue(vm.createLabel("urgent"))
        val label = vm.state.value.labels.single()
        // The label is attached first, so deleting it has to strip it from the task both in state
        // and on the server.
        assertTrue(vm.updateTask(task.id, TaskPatch(labelIds = listOf(label.id))))
        assertTrue(vm.deleteLabel(label.id))
        assertTrue(vm.state.value.labels.isEmpty() && vm.state.value.allTasks.single().labels.isEmpty())
        assertTrue(server.boards.tasks.getValue(task.id).labelIds.isEmpty())

        // Seeds a run directly on the server with two transcript entries, each an author name and
        // text.
        server.boards.recordAgentRun(task.id, "Builder", listOf("Ada" to "Please ship it", "Builder" to "Shipped."))
        // Opening the task loads its agent runs and comments into state.
        vm.openTask(task.id)
        val run = vm.state.value.agentRuns.single()
        assertEquals("Builder", run.displayName)
        assertEquals(listOf("Ada", "Builder"), run.transcript.map { it.authorName })
        // Here the entry authored under the run's own display name is marked as bot, and the other
        // is not.
        assertEquals(listOf(false, true), run.transcript.map { it.isBot })
        // A whitespace-only comment is refused.
        assertFalse(vm.addComment(task.id, "  "))
        assertTrue(vm.addComment(task.id, "Looks good"))
        assertEquals(listOf("Looks good"), vm.state.value.comments.map { it.content })
        // Adding a comment also raises the task's commentCount in board state.
        assertEquals(1, vm.state.value.allTasks.single().commentCount)
        // Closing and reopening the task reloads its comments from the server, and the author name
        // comes from the signed-in account.
        vm.closeTask(); vm.openTask(task.id)
        assertEquals(listOf("Ada"), vm.state.value.comments.map { it.userName })
    }
}
