/*
 * Exercises generate with AI off over the sample folder. The tests check which frames a board
 * gets, how frames link to one another, how scope narrows the files, and which requests are
 * refused with which status. Here the manager is built without the trailing arguments that
 * StandInBoards passes, and its activity lookup turns a missing id into a 404 WorkspaceException.
 * Each test reopens the sample in its own TempDir, so nothing carries from one test to the next.
 */
package com.altatix.supercanvas.frame

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.diagram.SampleFolder
import com.altatix.diagram.activity.ActivityDiagrams
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.notification.Notifier
import com.altatix.supercanvas.SupercanvasManager
import com.altatix.supercanvas.board.BoardFocus
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.FrameKind
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SourceFramesTest {
    @TempDir
    lateinit var dir: Path

    private fun manager(workspace: WorkspaceManager): SupercanvasManager {
        val activities = ActivityDiagrams(workspace)
        return SupercanvasManager(
            workspace,
            { id -> activities.of(id) ?: throw WorkspaceException(404, "No function has the id $id.") },
            ClassDiagramManager(workspace),
            DatabaseManager(workspace),
            InfraManager(workspace),
            AiModels(AiSettings(null, null, null)),
            Notifier(),
        )
    }

    @Test
    fun `a board without AI draws the four source frames and links the class to its method`() {
        val workspace = SampleFolder.open(dir)
        // single fails unless the sample graph has exactly one node whose label starts with total.
        val total = workspace.index.graph().nodes.single { it.label.startsWith("total") }
        // symbol sets the activity frame's subject to that function, as the assert on ACTIVITY
        // below checks.
        val board = runBlocking {
            manager(workspace).generate(BoardRequest("How does the shop total its items?", useAi = false, symbol = total.id))
        }

        // Without kinds the board draws every FrameKind, and each frame must have at least one
        // item and one link.
        assertEquals(FrameKind.entries.toSet(), board.frames.map { it.kind }.toSet())
        for (frame in board.frames) {
            assertTrue(frame.items.isNotEmpty() && frame.links.isNotEmpty(), frame.kind.id)
        }
        assertEquals(total.id, board.frames.single { it.kind == FrameKind.ACTIVITY }.subject)
        val classes = board.frames.single { it.kind == FrameKind.CLASSES }
        // declares runs from Shop in the class frame to start in the activity frame, so toFrame
        // tells where the link's target lives.
        val declares = classes.links.single { it.label == "declares" }
        val shop = classes.items.single { it.label == "Shop" }
        assertEquals(Triple(shop.id, "start", FrameKind.ACTIVITY), Triple(declares.from, declares.to, declares.toFrame))
        val tables = board.frames.single { it.kind == FrameKind.DATABASE }
        // The database frame holds links of both kinds of evidence, a declared foreign key and one
        // inferred from a column name.
        assertEquals(setOf("Declared foreign key", "Inferred from column name"), tables.links.map { it.evidence }.toSet())
        assertEquals(false, board.ai)
    }

    @Test
    fun `a scoped board keeps to its folder, and a scope without files is not found`() {
        val workspace = SampleFolder.open(dir)
        val manager = manager(workspace)
        // Scope app keeps the class frame to that folder's classes, and the frame's subject
        // becomes the scope.
        val board = runBlocking {
            manager.generate(BoardRequest("Which classes are there?", scope = "app", kinds = listOf(FrameKind.CLASSES), useAi = false))
        }
        val frame = board.frames.single()
        assertEquals("app", frame.subject)
        assertEquals(setOf("Shop", "Store", "Base", "Item", "Report", "Printer"), frame.items.map { it.label }.toSet())
        assertTrue(frame.links.any { it.label == "extends" })

        // A scope that matches no files is a 404, not an empty board.
        val missing = assertThrows(WorkspaceException::class.java) {
            runBlocking { manager.generate(BoardRequest("Anything?", scope = "nowhere", useAi = false)) }
        }
        assertEquals(404, missing.status)
    }

    @Test
    fun `a board needs a question and a kind, and a follow-up without AI cannot be checked`() {
        val workspace = SampleFolder.open(dir)
        val manager = manager(workspace)
        // A blank question and an empty kinds list are both refused with 400.
        for (request in listOf(BoardRequest(" ", useAi = false), BoardRequest("Why?", kinds = emptyList(), useAi = false))) {
            assertEquals(400, assertThrows(WorkspaceException::class.java) { runBlocking { manager.generate(request) } }.status)
        }
        val board = runBlocking { manager.generate(BoardRequest("How does the shop start?", kinds = listOf(FrameKind.CLASSES), useAi = false)) }
        val frame = board.frames.single()
        // The focus points at the first item of the frame just drawn and carries its own follow-up
        // question.
        val focus = BoardFocus(board.workspace, board.snapshot, frame.kind, frame.subject, frame.items.first().id, "Why this one?")
        val followUp = BoardRequest("How does the shop start?", kinds = listOf(frame.kind), useAi = false, focus = focus)
        // A follow-up with a focus and AI off is refused with 422.
        assertEquals(422, assertThrows(WorkspaceException::class.java) { runBlocking { manager.generate(followUp) } }.status)
    }
}
