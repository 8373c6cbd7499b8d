/*
 * Checks that a scene script drawn as a canvas board survives a JSON round trip and plays back
 * through CanvasScenes as the same scene the compiler makes. It also checks that a block's stacked
 * pin notes do not run into the row below.
 */
package com.altatix.supercanvas.scene

import com.altatix.client.Json
import com.altatix.diagram.DiagramSource
import com.altatix.scene.look.Looks
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.ScenePin
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasNodeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.module.kotlin.readValue

class SceneBoardsTest {

    @Test
    fun `a scene and a script drawn as a board open as a board and play back as the scene`() {
        val script = SceneScript(
            title = "Orders",
            deck = "How an order is kept",
            blocks = listOf(
                ScriptBlock("api", "API", "service", "takes orders"),
                ScriptBlock("db", "Orders", "database", "one row an order"),
                ScriptBlock("save", "save", "function", "", source = DiagramSource("src/Save.kt", 3, 9)),
            ),
            links = listOf(ScriptLink("api", "save", "calls", "l1"), ScriptLink("save", "db", "writes", "l2")),
            steps = listOf(ScriptStep("In", listOf("An order comes in."), listOf("api")), ScriptStep("Kept", listOf("It is saved."), listOf("save", "db"))),
            pins = listOf(ScriptPin("api", "Public", id = "p1")),
            zones = listOf(ScriptZone(id = "z1", title = "Back end", blocks = listOf("save", "db"))),
        )
        // The cast fails the test outright if the script does not compile, so every later
        // assertion works on a compiled scene.
        val scene = (SceneCompiler(Looks).compile(script) as ScriptResult.Compiled).scene

        val drawn = SceneBoards.document(SceneBoardRequest(script = script))
        // Writing the document and reading it back shows the drawn board survives JSON
        // serialization before it is checked and played.
        val opened = Json.mapper.readValue<CanvasDocument>(Json.write(drawn))
        opened.check()
        // Five nodes come out, matching the one zone, three blocks and one pin of the script.
        assertEquals(
            listOf(CanvasNodeType.SECTION, CanvasNodeType.PART, CanvasNodeType.PART, CanvasNodeType.CODE, CanvasNodeType.STICKY),
            opened.nodes.map { it.type },
        )
        assertEquals(3, opened.edges.size)

        val played = CanvasScenes.scene("Orders", opened)
        assertEquals(scene.steps, played.steps)
        // Blocks are compared only by id, kind and label, so their other fields may differ once
        // the board is played back.
        assertEquals(scene.blocks.map { Triple(it.id, it.kind, it.label) }, played.blocks.map { Triple(it.id, it.kind, it.label) })
        assertEquals(scene.links, played.links)
        assertEquals(scene.pins, played.pins)
        assertEquals(scene.zones, played.zones)

        // A board drawn from the compiled scene, not the script, must still carry the same script
        // and the block ids in its story.
        val fromScene = SceneBoards.document(SceneBoardRequest(scene = scene))
        assertEquals(script, fromScene.story?.script)
        assertEquals(listOf("api", "db", "save"), fromScene.story?.nodes)
    }

    @Test
    fun `a block's stacked notes stay clear of the next row's notes`() {
        // Block a sits on row 0 with two pins and block b on row 1 with one, so a's stacked notes
        // grow toward b's row.
        val scene = Scene(
            blocks = listOf(SceneBlock("a", "A", "file", x = 0, y = 0, path = "src/A.kt"), SceneBlock("b", "B", "service", x = 0, y = 1)),
            pins = listOf(ScenePin("p1", "a", "one"), ScenePin("p2", "a", "two"), ScenePin("p3", "b", "three")),
        )
        val notes = SceneBoards.document(SceneBoardRequest(scene = scene)).nodes.associateBy { it.id }
        val upper = notes.getValue("p2")
        // The bottom edge of p2 must not pass the top of p3's note or of block b itself.
        assertTrue(upper.y + upper.height <= notes.getValue("p3").y)
        assertTrue(upper.y + upper.height <= notes.getValue("b").y)
    }
}
