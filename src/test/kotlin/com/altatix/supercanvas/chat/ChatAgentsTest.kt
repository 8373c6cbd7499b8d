/*
 * Drives the chat's board, scene and page agents end to end through a real Program, whose model
 * calls go to a ModelStandIn server on a free port. One Program and one sample folder, an App that
 * keeps items in a Store, serve the main tests. Other tests build their own Program over the same
 * folder, either with a socket that never answers or with AI off. watched creates a chat, starts a
 * run and collects every version of the chat until its state leaves WORKING, and every blocking
 * call has a one-minute timeout.
 */
package com.altatix.supercanvas.chat

import com.altatix.ai.AiSettings
import com.altatix.server.Program
import com.altatix.server.Settings
import com.altatix.stubs.ModelStandIn
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.workspace.WorkspaceException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/** The chat's three agents run through BoardChatJobs and Pages as the start joins them, with the model's stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatAgentsTest {
    /**
     * Holds each Program's data folder and the sample code, all removed after the last test.
     */
    private val temp: Path = Files.createTempDirectory("chat-agents")
    private lateinit var standIn: ModelStandIn
    private lateinit var program: Program

    @BeforeAll
    fun start() {
        // Port 0 lets ModelStandIn pick its own port, which is read back through baseUrl.
        standIn = ModelStandIn(0)
        program = Program(Settings(0, temp.resolve("data"), AiSettings(standIn.baseUrl, "key", "stand-in")))
        // The workspace must be open before any run, since the agents read its files.
        program.workspace.open(folder().toString())
    }

    @AfterAll
    fun stop() {
        // The program closes before the model it talks to, and then the temp tree is deleted.
        program.close()
        standIn.close()
        temp.toFile().deleteRecursively()
    }

    private fun folder(): Path {
        val code = Files.createDirectories(temp.resolve("code/demo"))
        // App calls store.keep, so the agents have a call between two files to find.
        Files.writeString(code.resolve("App.kt"), "package demo\n\nclass App(private val store: Store) {\n    fun run(item: String) {\n        store.keep(item)\n    }\n}\n")
        Files.writeString(code.resolve("Store.kt"), "package demo\n\nclass Store {\n    private val items = mutableListOf<String>()\n\n    fun keep(item: String) {\n        items += item\n    }\n}\n")
        // The root returned is the code folder above demo, so cited files read as demo/App.kt and
        // demo/Store.kt.
        return temp.resolve("code")
    }

    /**
     * runBlocking bridges to the suspending API, and withTimeout fails the test after 60 seconds
     * instead of letting it hang.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withTimeout(60_000) { block() } }

    /** Asks [question] of [agent] in a new chat and watches it until the run has ended: each version seen. */
    private fun watched(agent: String, question: String, on: Program = program): List<BoardChat> = io {
        val chat = on.chats.create(ChatCreate("Asked"))
        on.jobs.run(chat.id, ChatRun(agent, question))
        val seen = mutableListOf<BoardChat>()
        // takeWhile adds each version before testing it, so the first version that is no longer
        // working, the end of the run, is kept too, and the watch stops there.
        on.chats.watch(chat.id).takeWhile { seen += it; it.state == ChatState.WORKING }.toList()
        seen
    }

    private fun asked(agent: String, question: String, on: Program = program): BoardChat = watched(agent, question, on).last()

    @Test
    fun `a board run shows its reading steps, ends with the draft, and the draft becomes a board`() {
        val chat = asked("board", "How does the App keep items in the Store?")
        assertEquals(ChatState.DONE, chat.state)
        val steps = chat.entries.single { it.kind == "steps" }
        // running false marks the steps entry as closed.
        assertTrue(steps.steps.any { it.title == "Listing files" } && steps.running == false, steps.toString())
        // The live sketch is the draft shown while the board run was under way.
        assertTrue(chat.live?.sketch != null, chat.live.toString())
        val result = chat.entries.last { it.kind == "result" }
        val draft = checkNotNull(result.result?.draft)
        // The draft cites Store.kt as a source.
        assertTrue(draft.elements.any { it.source?.file?.endsWith("Store.kt") == true }, draft.toString())

        // An empty CanvasDocument is enough here; the result entry's id ties the new board to that
        // entry, which afterwards holds the board's id.
        val made = io { program.chats.makeBoard(chat.id, ChatBoard(result.id, draft.title, CanvasDocument())) }
        val id = checkNotNull(made.entries.single { it.id == result.id }.result?.boardId)
        assertEquals(draft.title, io { program.canvases.open(id) }.title)
    }

    @Test
    fun `a scene run, watched as it writes, files a board that plays as a scene over the files read, and a plain question is answered in words`() {
        val seen = watched("scene", "How does the App keep items in the Store?")
        // The first version seen already has a running last entry.
        assertTrue(seen.first().entries.last().running == true, seen.first().toString())
        // Each version seen is newer than the one before it.
        assertTrue(seen.zipWithNext().all { (a, b) -> a.version < b.version })
        val chat = seen.last()
        assertEquals(ChatState.DONE, chat.state, chat.entries.toString())
        assertTrue(chat.entries.single { it.kind == "steps" }.steps.any { it.title == "Outlining a file" })
        val result = checkNotNull(chat.entries.last { it.kind == "result" }.result)
        assertEquals("scene", result.view)
        val board = io { program.canvases.open(checkNotNull(result.boardId)) }
        val story = checkNotNull(board.document.story)
        // The story lists its nodes in the script's block order.
        assertEquals(story.script.blocks.map { it.id }, story.nodes)
        // The watch was shown the cast and the compiled draft.
        assertEquals(story.nodes, chat.live?.scene?.blocks?.map { it.id })
        assertEquals(story.script, chat.live?.cast)
        // Compiling the stored document back into a scene cites only the two sample files.
        val scene = io { program.canvases.scene(CanvasSceneRequest(board.title, board.document)) }
        val cited = scene.blocks.mapNotNull { it.source?.file }.toSet()
        assertEquals(setOf("demo/App.kt", "demo/Store.kt"), cited)
        assertTrue(scene.steps.isNotEmpty())

        // A question that needs no scene ends IDLE with no result, unlike the DONE state above.
        val answered = asked("scene", "How many files are there?")
        assertEquals(ChatState.IDLE, answered.state)
        assertTrue(answered.entries.none { it.kind == "result" })
        // The files were listed, and the answer is a reply in words.
        assertTrue(answered.entries.single { it.kind == "steps" }.steps.any { it.title == "Listing files" })
        assertEquals("reply", answered.entries.last().kind, answered.entries.toString())
    }

    @Test
    fun `a page run stores a page, which a second instruction changes and undo takes back`() {
        val goal = "A walk through how items are kept"
        val chat = asked("page", goal)
        assertEquals(ChatState.DONE, chat.state, chat.entries.toString())
        assertTrue(chat.entries.single { it.kind == "steps" }.steps.any { it.title == "Reading code" && it.state == StepState.DONE })
        val result = checkNotNull(chat.entries.last { it.kind == "result" }.result)
        val id = checkNotNull(result.pageId)
        // The store lists the page, and the page holds the goal, the chat it came from and the
        // result's title.
        assertTrue(io { program.pages.list() }.any { it.id == id })
        val page = io { program.pages.open(id) }
        assertEquals(listOf(goal, chat.id, result.title), listOf(page.goal, page.chat, page.title))

        val instruction = "Rename it to Keeping items"
        // change streams events, and the last one carries the new page.
        val events = io { program.pages.change(id, PageChange(instruction, page.version)).toList() }
        val changed = checkNotNull(events.last().page) { events.toString() }
        // The change is the next version; the page it replaced is kept, said by the AI, to be taken back.
        assertTrue(changed.html != page.html && changed.version == page.version + 1)
        assertEquals(listOf(page.html, "ai", instruction), changed.versions.last().let { listOf(it.html, it.by, it.said) })
        // Undo names the version it undoes and brings back the earlier HTML.
        val undone = io { program.pages.undo(id, changed.version) }
        assertEquals(page.html, undone.html)
    }

    @Test
    fun `runs are refused, stopped, deleted and failed while the model does not answer`() {
        // This socket accepts connections but never answers, so a model call waits on it.
        val silent = ServerSocket(0)
        val held = CopyOnWriteArrayList<Socket>()
        // Keeps the accepted sockets open and counts them, each being one model call under way.
        thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        val url = "http://127.0.0.1:${silent.localPort}/v1"
        // A run is under way once its model call is waiting on the silent socket.
        fun asking(calls: Int) = io { while (held.size < calls) kotlinx.coroutines.delay(10) }
        Program(Settings(0, temp.resolve("silent"), AiSettings(url, "key", "stand-in"))).use { quiet ->
            quiet.workspace.open(temp.resolve("code").toString())
            val chat = io { quiet.chats.create(ChatCreate("Quiet")) }
            // Both runs, one for the sketch agent and one with a blank question, are refused with
            // 400.
            for (run in listOf(ChatRun("sketch", "Draw it"), ChatRun("scene", " "))) {
                assertEquals(400, assertThrows<WorkspaceException> { io { quiet.jobs.run(chat.id, run) } }.status)
            }
            io { quiet.jobs.run(chat.id, ChatRun("scene", "How does the App keep items?")) }
            asking(1)
            assertTrue(quiet.jobs.running(chat.id))
            // A chat holds one run at a time, so a second run while the first waits is refused
            // with 409.
            val again = assertThrows<WorkspaceException> { io { quiet.jobs.run(chat.id, ChatRun("page", "And a page?")) } }
            assertEquals(409, again.status)
            // Stop ends the run, adds a "Stopped." entry and leaves the chat IDLE.
            val stopped = io { quiet.jobs.stop(chat.id) }
            assertEquals("Stopped.", stopped.entries.last().text)
            assertEquals(ChatState.IDLE, stopped.state)

            val doomed = io { quiet.chats.create(ChatCreate("Doomed")) }
            io { quiet.jobs.run(doomed.id, ChatRun("board", "How does the App keep items?")) }
            asking(2)
            // Deleting a chat while its run is under way removes the chat, so opening it
            // afterwards gives 404.
            io { quiet.jobs.delete(doomed.id) }
            assertEquals(404, assertThrows<WorkspaceException> { io { quiet.chats.open(doomed.id) } }.status)

            // The model goes away while a run waits on it: the run fails, saying why.
            val lost = io { quiet.chats.create(ChatCreate("Lost")) }
            io { quiet.jobs.run(lost.id, ChatRun("scene", "How does the App keep items?")) }
            asking(3)
            // Closing the listener and every held socket drops the model call that is waiting.
            silent.close()
            held.forEach { it.close() }
            // Waits for the first version that is no longer WORKING.
            val failed = io { quiet.chats.watch(lost.id).first { it.state != ChatState.WORKING } }
            assertEquals(ChatState.FAILED, failed.state)
            assertTrue(failed.entries.last().text.orEmpty().startsWith("The scene agent could not finish: The model did not answer"), failed.entries.toString())
        }
    }

    @Test
    fun `with AI off a page run is refused and a scene run fails saying so`() {
        Program(Settings(0, temp.resolve("off"), AiSettings(null, null, null))).use { off ->
            off.workspace.open(temp.resolve("code").toString())
            val chat = io { off.chats.create(ChatCreate("Off")) }
            // A page run needs AI, so it is refused at once with 409, whereas a scene run starts
            // and then fails.
            assertEquals(409, assertThrows<WorkspaceException> { io { off.jobs.run(chat.id, ChatRun("page", "A page")) } }.status)
            // asked runs on the program with AI off rather than on the shared one.
            val failed = asked("scene", "How does the App keep items?", off)
            assertEquals(ChatState.FAILED, failed.state)
            assertEquals("The scene agent could not finish: Turn on AI to tell a scene from the code.", failed.entries.last().text)
        }
    }
}
