/*
 * Runs SupercanvasManager.compose and revise over the two-file project from StandInBoards and
 * ModelStandIn, collects each event flow into a list, and checks the draft, steps and sketches it
 * holds. Each test opens its own StandInBoards inside use, so the temp folder and the model are
 * closed even when an assertion fails. Events are picked out by type or step id, so their order
 * matters only where last is used.
 */
package com.altatix.supercanvas.compose

import com.altatix.supercanvas.board.BoardEvent
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComposeJobTest {
    /**
     * single fails unless exactly one draft event arrived, and the !! makes a draft event with no
     * draft body fail here rather than at a later assert.
     */
    private fun List<BoardEvent>.draft() = single { it.type == "draft" }.draft!!

    @Test
    fun `a board is drawn from the code it read, streamed, and its doubtful call listed`() = runBlocking {
        StandInBoards().use { boards ->
            val events = boards.manager.compose(ComposeRequest("How does saving an item work?", layout = "architecture")).toList()
            val draft = events.draft()
            val labels = draft.elements.associate { it.id to it.label }
            assertEquals(setOf("put", "report", "save", "write"), labels.values.toSet())
            assertEquals(DraftSource("src/Store.kt", 6, 13), draft.elements.single { it.label == "save" }.source)
            // Each call it claims was read in the code; the one read in a comment is not confirmed.
            val calls = draft.connections.map { labels[it.from] to labels[it.to] }.toSet()
            // put → report is read only from the comment in Cache.kt, yet it stays on the board;
            // the summary below counts it as unconfirmed rather than leaving it out.
            assertEquals(setOf("save" to "put", "save" to "write", "put" to "report"), calls)
            // last takes the final compose step, so any earlier report of that step is not what is
            // checked.
            val drawn = events.mapNotNull { it.step }.last { it.id == "compose" }.summary
            assertEquals("Architecture · 4 parts, 3 connections · 1 call the index does not confirm", drawn)
            // Only events that carry a sketch are counted; a first size of 1 shows the sketch
            // starts before the answer is complete.
            val sketches = events.mapNotNull { it.sketch?.size }
            // The sketch grows as the answer streams (2 sections, 4 parts, 3 connections), again on the retry.
            assertEquals(listOf(1, 9), listOf(sketches.first(), sketches.max()))
            assertTrue(events.any { it.step?.title == "Reading code" })
        }
    }

    @Test
    fun `with no layout the model picks a skill, and a refused draft is mended once`() = runBlocking {
        StandInBoards().use { boards ->
            val picked = boards.manager.compose(ComposeRequest("What are the steps to save an item?")).toList()
            // With no layout a choosing step runs first, and the draft keeps the layout the model
            // picked.
            assertTrue(picked.any { it.step?.title == "Choosing how to draw it" })
            assertEquals("flowchart", picked.draft().layout)

            // The first mind-map answer is refused by DraftCheck, and the reason text is then
            // found in what the model received, so the retry carries the refusal back to it.
            val mended = boards.manager.compose(ComposeRequest("The ideas around saving", layout = "mind_map")).toList().draft()
            assertEquals(1, mended.elements.count { it.kind == "topic" })
            assertTrue(boards.model.received.any { "A mind map has exactly one topic" in it.toString() })
        }
    }

    @Test
    fun `with AI off a board cannot be drawn`() = runBlocking {
        StandInBoards(ai = false).use { boards ->
            val error = boards.manager.compose(ComposeRequest("How does saving work?")).toList().single()
            assertEquals("error" to 409, error.type to error.status)
            assertEquals(0, boards.model.received.size)
        }
    }

    @Test
    fun `a board's chat adds a part, or answers and changes nothing`() = runBlocking {
        StandInBoards().use { boards ->
            val board = BoardSnapshot(elements = listOf(DraftElement("e1", "component", "save", source = DraftSource("src/Store.kt", 6, 13))))
            val added = boards.manager.revise(ReviseRequest("Add the Cache", board)).toList().single { it.type == "edit" }.edit!!
            assertEquals(DraftSource("src/Cache.kt", 3, 12), added.add.elements.single().source)
            // The added part is joined from e1, the part already on the board.
            assertEquals(listOf("e1"), added.add.connections.map { it.from })

            val answered = boards.manager.revise(ReviseRequest("Why does save return false?", board)).toList()
            // A question still yields an edit event, with changes false, instead of no edit at
            // all.
            assertTrue(!answered.single { it.type == "edit" }.edit!!.changes)
            val steps = answered.mapNotNull { it.step }
            assertEquals("src/Store.kt:6-13", steps.last { it.title == "Reading code" }.summary)
            assertEquals("Answered", steps.last { it.id == "revise" }.summary)
        }
    }
}
