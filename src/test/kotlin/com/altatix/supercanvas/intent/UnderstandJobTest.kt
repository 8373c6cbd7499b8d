/*
 * Sends messages through understand with ModelStandIn and checks the intent that comes back: its
 * kind, the view to show, whether code is involved, and a 400 for a blank message.
 */
package com.altatix.supercanvas.intent

import com.altatix.supercanvas.compose.StandInBoards
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class UnderstandJobTest {
    @Test
    fun `a message is read as chat, an explanation or a change`() = runBlocking {
        StandInBoards().use { boards ->
            assertEquals(IntentKind.CHAT, boards.manager.understand(IntentRequest("Hello!")).kind)

            // With refs naming Store.kt, the question comes back as an explanation shown on the
            // board, with code true.
            val question = boards.manager.understand(IntentRequest("Where does save() put an item?", refs = listOf("src/Store.kt")))
            assertEquals(Triple(IntentKind.EXPLAIN, "board", true), Triple(question.kind, question.view, question.code))

            assertEquals(IntentKind.CHANGE, boards.manager.understand(IntentRequest("Add the cache", shown = "board")).kind)
            // The model is told of a board only in the chat so far, so it answers "change"; with nothing
            // open in the request, the change is made again as an explanation.
            val reopened = IntentRequest("Add the cache to the board", conversation = listOf("They are looking at the board this chat made."))
            // The whole result equals BoardIntent.EXPLAIN, so no other detail of the model's
            // change answer survives.
            assertEquals(BoardIntent.EXPLAIN, boards.manager.understand(reopened))

            val empty = assertThrows(WorkspaceException::class.java) { runBlocking { boards.manager.understand(IntentRequest(" ")) } }
            assertEquals(400, empty.status)
        }
    }
}
