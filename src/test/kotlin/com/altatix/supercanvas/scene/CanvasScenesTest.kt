/*
 * Plays CanvasDocuments as scenes with CanvasScenes.scene: nodes become blocks, sections become
 * zones, stickies become pins and edges become links. Steps are grouped by section, with parts
 * outside any section gathered after. A saved BoardStory is replayed while its script still fits
 * the board; otherwise the plain board plays, with the STALE note first. An empty document throws
 * a SceneException with status 422.
 */
package com.altatix.supercanvas.scene

import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptStep
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.canvas.model.CanvasNodeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CanvasScenesTest {

    /**
     * Every node is 200 by 80 unless a test copies it with another size.
     */
    private fun node(id: String, type: CanvasNodeType, x: Double, y: Double, text: String = "", parent: String? = null) =
        CanvasNode(id, type, x, y, 200.0, 80.0, parent = parent, text = text)

    @Test
    fun `a canvas document plays as a scene`() {
        val document = CanvasDocument(
            nodes = listOf(
                node("login", CanvasNodeType.SECTION, 0.0, 0.0, "Login").copy(width = 600.0, height = 300.0),
                node("api", CanvasNodeType.PART, 20.0, 40.0, "API\nhandles requests", "login").copy(kind = "service"),
                node("check", CanvasNodeType.CODE, 300.0, 40.0, "checkToken", "login")
                    .copy(source = DiagramSource("src/Auth.kt", 10, 20)),
                node("note", CanvasNodeType.STICKY, 700.0, 40.0, "Tokens expire hourly"),
                node("db", CanvasNodeType.FILE, 0.0, 400.0).copy(path = "src/Db.kt"),
                node("valid", CanvasNodeType.SHAPE, 300.0, 400.0, "Valid?").copy(shape = "diamond"),
            ),
            edges = listOf(
                CanvasEdge("e1", "api", "check", "verifies"),
                CanvasEdge("e2", "check", "valid"),
                CanvasEdge("e3", "note", "check"),
            ),
        )

        // Sections and stickies are not blocks, so only api, check, db and valid remain. A CODE
        // node plays as a function, a FILE as a file, and a diamond SHAPE as a decision.
        val scene = CanvasScenes.scene("Auth", document)

        assertEquals(
            listOf("api" to "service", "check" to "function", "db" to "file", "valid" to "decision"),
            scene.blocks.map { it.id to it.kind },
        )
        // e3 starts at the sticky, so it is not a link; instead the sticky is pinned to check, the
        // node it points at.
        assertEquals(listOf("e1", "e2"), scene.links.map { it.id })
        // The Login zone holds api and check, the two nodes whose parent is login.
        assertEquals(listOf("Login" to listOf("api", "check")), scene.zones.map { it.label to it.blocks })
        assertEquals(listOf("check" to "Tokens expire hourly"), scene.pins.map { it.block to it.text })
        // Nodes in Login form a step named after the section; db and valid have no parent and
        // share one step, whose title joins their labels, with the file shown by its name Db.kt.
        assertEquals(listOf("Login", "Db.kt and Valid?"), scene.steps.map { it.title })
        // A block's label is the first line of its text, so API with a second line shows as API;
        // the unlabelled e2 prints with no colon.
        assertEquals(listOf("API → checkToken: verifies"), scene.steps[0].lines)
        assertEquals(listOf("checkToken → Valid?"), scene.steps[1].lines)
    }

    @Test
    fun `a saved story plays carried forward, or the board with the stale note when it no longer compiles`() {
        val board = listOf(
            node("api", CanvasNodeType.PART, 0.0, 0.0, "API").copy(kind = "service"),
            node("db", CanvasNodeType.PART, 0.0, 200.0, "Orders db").copy(kind = "database"),
        )
        // The story tells of old, a block that is no longer on the board.
        val told = SceneScript(
            title = "Told",
            blocks = listOf(ScriptBlock("api", "API", "service", ""), ScriptBlock("old", "Old", "service", "")),
            steps = listOf(ScriptStep("Start", listOf("It starts here."), listOf("api")), ScriptStep("Gone", listOf("x"), listOf("old"))),
        )
        val document = CanvasDocument(board, listOf(CanvasEdge("e1", "api", "db")), BoardStory(told, nodes = listOf("api", "old")))

        // The Gone step, which only shows old, is dropped; db, which the story never named,
        // gathers in an Also on the board step, and e1 plays because both its ends remain.
        val carried = CanvasScenes.scene("Told", document)
        assertEquals(listOf("api", "db"), carried.blocks.map { it.id })
        assertEquals(listOf("Start", "Also on the board"), carried.steps.map { it.title })
        assertEquals(listOf("db"), carried.steps[1].blocks)
        assertEquals(listOf("e1"), carried.links.map { it.id })
        assertEquals(listOf("1 part of the story was taken off the board since it was told."), carried.notes)

        // A step naming ghost, which is neither on the board nor among the story's blocks, makes
        // the story fail. The board then plays on its own, one step per part titled by its label,
        // with STALE as the first note.
        val broken = told.copy(steps = told.steps + ScriptStep("Ghost", emptyList(), listOf("ghost")))
        val stale = CanvasScenes.scene("Told", document.copy(story = BoardStory(broken, nodes = listOf("api", "old"))))
        assertEquals(CanvasScenes.STALE, stale.notes.first())
        assertEquals(listOf("api", "db"), stale.blocks.map { it.id })
        assertEquals(listOf("API", "Orders db"), stale.steps.map { it.title })
    }

    @Test
    fun `an empty board answers 422`() {
        // A document with no nodes is refused rather than played as an empty scene.
        val empty = assertThrows<SceneException> { CanvasScenes.scene("Empty", CanvasDocument()) }
        assertEquals(422, empty.status)
    }
}
