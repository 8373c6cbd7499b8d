package com.altatix.supercanvas.intent

import com.altatix.supercanvas.compose.StandInBoards
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnderstandJobTest {
    @Test
    fun `a message is read as chat, an explanation or a change`() = runBlocking {
        StandInBoards().use { boards ->
            val hello = boards.manager.understand(IntentRequest("Hello!"))
            assertEquals(IntentKind.CHAT, hello.kind)
            assertTrue(hello.reply.isNotBlank())

            val question = boards.manager.understand(IntentRequest("Where does save() put an item?", refs = listOf("src/Store.kt")))
            assertEquals(BoardIntent(IntentKind.EXPLAIN, question.reply, "board", question.why, true), question)

            assertEquals(BoardIntent(IntentKind.CHANGE), boards.manager.understand(IntentRequest("Add the cache", shown = "board")))
            // With nothing open, the same ask is made again as an explanation.
            assertEquals(IntentKind.EXPLAIN, boards.manager.understand(IntentRequest("Add the cache to the board")).kind)

            val empty = assertThrows(WorkspaceException::class.java) { runBlocking { boards.manager.understand(IntentRequest(" ")) } }
            assertEquals(400, empty.status)
        }
    }
}
