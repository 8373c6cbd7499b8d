/*
 * Base class for board-reading tools. It resolves the frame and item that a call names, and
 * supplies the matching two-field argument schema. It also wraps output in a result with a size
 * check.
 */
package com.altatix.supercanvas.agent.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

abstract class BoardTool(protected val frames: List<BoardFrame>) : AiTool {
    /**
     * A missing frame or item argument reads as the empty string and fails like an unknown ID.
     * Items are looked up only inside the matched frame.
     */
    protected fun target(args: JsonNode): Pair<BoardFrame, BoardItem> {
        val frame = frames.firstOrNull { it.kind.id == args.path("frame").asString("") }
            ?: throw ToolFailure("Unknown frame.")
        val item = frame.items.firstOrNull { it.id == args.path("item").asString("") }
            ?: throw ToolFailure("Unknown item in this frame.")
        return frame to item
    }

    protected fun parameters(): JsonObjectSchema.Builder = JsonObjectSchema.builder()
        .addStringProperty("frame", "Frame kind from the catalog.")
        .addStringProperty("item", "Item ID in that frame.")
        .required("frame", "item")

    protected fun result(text: String, summary: String): ToolResult {
        // Text over 14,000 characters is rejected whole rather than truncated, and the hint steers
        // the model toward a narrower source read.
        if (text.length > 14_000) throw ToolFailure(
            "This complete result exceeds the tool size limit; it was omitted.",
            "Read a smaller source region with read_board_source."
        )
        return ToolResult(text, summary)
    }
}
