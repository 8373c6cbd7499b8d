package com.altatix.ai.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.stubs.ModelStandIn
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode

class ReadingAuthorTest {
    /**
     * A stub tool that passes its path argument to run and returns the result, with its name as
     * the summary.
     */
    private class Tool(override val name: String, val run: (String) -> String) : AiTool {
        override val title = name
        override val description = "Reads $name."
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("path").build()
        override suspend fun call(args: JsonNode, context: ToolContext) = ToolResult(run(args.path("path").asString("")), name)
    }

    /**
     * The lambda builds the reading instructions from the rounds, the tool names and the playbook;
     * with 3 rounds it says "Read for 2 rounds", which the first test checks.
     */
    private val wording = LoopWording("read", "write", "Write the board now.") { rounds, names, playbook ->
        "Read for ${rounds - 1} rounds with ${names.joinToString()}.\n$playbook"
    }

    private fun request(tools: List<AgentTool>) =
        AuthorRequest("You explain code on a whiteboard.", "Question: how is data stored?", 3, tools, "Read first.")

    @Test
    fun `the model reads for its rounds, reads what failed, then writes as it streams`() = runBlocking {
        ModelStandIn().use { model ->
            val tools = listOf(
                Tool("list_files") { "src/Store.kt\nsrc/Cache.kt" },
                Tool("outline_file") { path ->
                    if ("Store" in path) throw ToolFailure("Store.kt is not indexed.", "read it with read_code.")
                    // Any other path fails with an IllegalStateException rather than a
                    // ToolFailure, so both failure wordings are exercised.
                    error("the disk is gone")
                },
            )
            val pieces = mutableListOf<String>()
            val text = ReadingAuthor(AiModels(AiSettings(model.baseUrl, "key", "stand-in")), wording).draft(request(tools)) { pieces += it }

            // Two reading rounds with tools, then one writing turn without them, asked with the hint.
            assertEquals(3, model.received.size)
            assertTrue(model.received.take(2).all { it.path("tools").size() == 2 })
            val last = model.received[2]
            assertTrue(last.path("tools").isMissingNode || last.path("tools").isEmpty)
            val messages = last.path("messages").toList()
            assertEquals("Write the board now.", messages.last().path("content").asString())
            val read = messages.filter { it.path("role").asString() == "tool" }.map { it.path("content").asString() }
            // A ToolFailure comes back as "Refused:" with its remedy after "Instead,", and any
            // other exception comes back as "Failed:" with the tool's name.
            assertTrue("Refused: Store.kt is not indexed. Instead, read it with read_code." in read, read.toString())
            assertTrue("Failed: outline_file failed: the disk is gone" in read, read.toString())
            assertTrue(messages.first().path("content").asString().endsWith("Read for 2 rounds with list_files, outline_file.\nRead first."))
            // The text came in pieces as it was written; the answer is the last turn's.
            assertTrue(pieces.size > 1)
            assertTrue(pieces.joinToString("").endsWith(text))
            assertTrue(text.startsWith("{\"layout\""), text)
        }
    }

    @Test
    fun `a model that cannot be reached is an AiFailure`() {
        val gone = ModelStandIn().apply { close() }.baseUrl
        val author = ReadingAuthor(AiModels(AiSettings(gone, "key", "stand-in")), wording)
        val failure = assertThrows(AiFailure::class.java) { runBlocking { author.draft(request(emptyList())) {} } }
        assertTrue(failure.message.startsWith("The model did not answer"), failure.message)
    }
}
