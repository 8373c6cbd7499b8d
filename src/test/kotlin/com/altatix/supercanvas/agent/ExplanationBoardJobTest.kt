package com.altatix.supercanvas.agent

import com.altatix.supercanvas.board.BoardFocus
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.compose.StandInBoards
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExplanationBoardJobTest {
    @Test
    fun `the model's plan titles and stages the source frames, and answers a follow-up on one item`() = runBlocking {
        StandInBoards().use { boards ->
            val board = boards.manager.generate(BoardRequest("How does save work?", kinds = listOf(FrameKind.ACTIVITY, FrameKind.CLASSES)))
            assertTrue(board.ai, board.notes.toString())
            assertTrue("save" in board.summary, board.summary)
            assertEquals(setOf(FrameKind.ACTIVITY, FrameKind.CLASSES), board.frames.map { it.kind }.toSet())
            board.frames.forEach { frame ->
                assertTrue(frame.caption.startsWith("${frame.items.size} ${frame.kind.id} items"), frame.caption)
                assertEquals(frame.items.map { it.id }.sorted(), frame.stages.flatMap { it.items }.sorted())
            }
            // The stand-in read one item of each frame before it wrote.
            assertTrue(boards.model.received.first().path("tools").size() == 2)

            val activity = board.frames.single { it.kind == FrameKind.ACTIVITY }
            val item = activity.items.last().id
            val focus = BoardFocus(board.workspace, board.snapshot, FrameKind.ACTIVITY, activity.subject, item, "Why does it end here?")
            val followUp = boards.manager.generate(BoardRequest("How does save work?", kinds = listOf(FrameKind.ACTIVITY), focus = focus))
            val stage = followUp.frames.single().stages.first()
            assertEquals("Asked about" to listOf(item), stage.title to stage.items)
        }
    }
}
