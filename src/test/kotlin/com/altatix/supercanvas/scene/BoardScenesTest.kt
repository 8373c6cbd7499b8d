/*
 * Turns one frame of an ExplanationBoard into a scene with BoardScenes, and stores played scenes
 * through CanvasManager. The fixture is a class frame of three items chained order → repo → db.
 * Each item's label is its id in upper case, and that label is what step titles and lines show.
 */
package com.altatix.supercanvas.scene

import com.altatix.diagram.DiagramSource
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.canvas.CanvasManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BoardScenesTest {

    private fun item(id: String, kind: String) = BoardItem(id, id.uppercase(), kind, "", DiagramSource("src/$id.kt", 1, 9))
    private fun link(from: String, to: String) = BoardLink(from, to, "uses", "call", DiagramSource("src/$from.kt", 2))
    private val frame = BoardFrame(
        FrameKind.CLASSES, "src", "Orders",
        items = listOf(item("order", "class"), item("repo", "interface"), item("db", "class")),
        links = listOf(link("order", "repo"), link("repo", "db")),
    )
    private val board = ExplanationBoard("how?", "src", "/w", null, listOf(frame), "How orders are kept", false, emptyList())

    @Test
    fun `a board frame plays as a scene`() {
        val scene = BoardScenes.scene(board, FrameKind.CLASSES)

        // Blocks stack one per row in item order, all as type blocks; a class is blue and an
        // interface purple.
        assertEquals(listOf(0, 1, 2), scene.blocks.map { it.y })
        assertEquals(listOf("type"), scene.blocks.map { it.kind }.distinct())
        assertEquals(listOf("blue", "purple", "blue"), scene.blocks.map { it.tone })
        // An Overview step with the board's summary comes first, then one step per item, and the
        // REPO step lists the link that reaches REPO.
        assertEquals(listOf("Overview", "ORDER", "REPO", "DB"), scene.steps.map { it.title })
        assertEquals(listOf("How orders are kept"), scene.steps[0].lines)
        assertEquals(listOf("ORDER → REPO: uses"), scene.steps[2].lines)
    }

    @Test
    fun `an untitled step of blocks that wear one tone takes it as its title`() {
        // Adds api with a link from order, so api joins repo in the step after ORDER.
        fun titles(api: String) = BoardScenes.scene(
            board.copy(frames = listOf(frame.copy(items = frame.items + item("api", api), links = frame.links + link("order", "api")))),
            FrameKind.CLASSES,
        ).steps.map { it.title }
        // As an interface, api shares repo's purple, so the step takes the tone as its title; as a
        // class the tones differ and the labels are joined instead.
        assertEquals(listOf("Overview", "ORDER", "purple", "DB"), titles("interface"))
        assertEquals("REPO and API", titles("class")[2])
    }

    @Test
    fun `a played scene is kept on the folder's board list once`(@TempDir dir: Path) = runBlocking {
        CanvasManager.create(dir) { "/work/shop" }.use { canvases ->
            val first = canvases.generated { BoardScenes.scene(board, FrameKind.CLASSES) }
            val again = canvases.generated { BoardScenes.scene(board, FrameKind.CLASSES) }
            assertNotNull(first.id)
            // Generating the same scene twice gives back the same id, keeps one entry in the list,
            // and raises changes only once, to 1.
            assertEquals(first.id, again.id)
            assertEquals(listOf(first.id), canvases.list().map { it.id })
            assertEquals(1L, canvases.changes.value)
        }
    }
}
