/*
 * Checks that an explanation board made with AI through StandInBoards keeps the same frame items
 * and links as one drawn without AI, and records as steps which diagram items the model read. A
 * follow-up with a BoardFocus on one activity item reads only that item. use closes the
 * StandInBoards at the end.
 */
package com.altatix.supercanvas.agent

import com.altatix.supercanvas.board.BoardFocus
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.compose.StandInBoards
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExplanationBoardJobTest {
    /** The items that the model read, by label. */
    private fun List<BoardStep>.read() = filter { it.title == "Reading diagram evidence" && it.state == StepState.DONE }.map { it.summary }

    @Test
    fun `the model's plan is kept over the source frames it read, and a follow-up reads the item asked about`() = runBlocking {
        StandInBoards().use { boards ->
            val asked = BoardRequest("How does save work?", kinds = listOf(FrameKind.ACTIVITY, FrameKind.CLASSES))
            val steps = mutableListOf<BoardStep>()
            // The callback collects each step as the generation reports it.
            val board = boards.manager.generate(asked) { steps += it }
            assertTrue(board.ai, board.notes.toString())
            // The plan keeps the folder's items and links.
            val drawn = boards.manager.generate(asked.copy(useAi = false))
            // Frames are compared by kind, as pairs of items and links, so the AI's plan changes
            // neither.
            assertEquals(drawn.frames.associate { it.kind to (it.items to it.links) }, board.frames.associate { it.kind to (it.items to it.links) })
            assertEquals(setOf("save(item: String)", "Store"), steps.read().toSet())

            val activity = board.frames.single { it.kind == FrameKind.ACTIVITY }
            val item = activity.items.single { it.label == "return false" }.id
            // The focus names the board's workspace, snapshot, frame kind and subject, then the
            // item id and the question asked about it.
            val focus = BoardFocus(board.workspace, board.snapshot, FrameKind.ACTIVITY, activity.subject, item, "Why does it end here?")
            val followed = mutableListOf<BoardStep>()
            val followUp = boards.manager.generate(asked.copy(kinds = listOf(FrameKind.ACTIVITY), focus = focus)) { followed += it }
            assertTrue(followUp.ai, followUp.notes.toString())
            // The follow-up reads only the item in focus.
            assertEquals(listOf("return false"), followed.read())
        }
    }
}
