/*
 * Tool that returns one board item together with every link touching it across all frames, written
 * as JSON with the item's label as the summary. Unknown IDs fail in target before any links are
 * scanned.
 */
package com.altatix.supercanvas.agent.tool

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.FrameKind

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

class ReadBoardItemTool(frames: List<BoardFrame>) : BoardTool(frames) {
    override val name = "read_board_item"
    override val title = "Reading diagram evidence"
    override val description =
        "Read one selected item and its checked incoming and outgoing relationships, including evidence and source."
    override val parameters: JsonObjectSchema = parameters().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val (frame, item) = target(args)
        // A link with a null toFrame points inside its owning frame. A link is kept if it leaves
        // the item from the item's own frame, or enters the item from any frame.
        val links = frames.flatMap { owner ->
            owner.links.filter { link ->
                val toFrame = link.toFrame ?: owner.kind
                (owner.kind == frame.kind && link.from == item.id) ||
                    (toFrame == frame.kind && link.to == item.id)
            }.map { mapOf("fromFrame" to owner.kind, "link" to it) }
        }
        // ACTIVITY items are reduced to id, kind and source, while other kinds send the whole
        // item.
        val evidence = if (frame.kind == FrameKind.ACTIVITY) {
            mapOf("id" to item.id, "kind" to item.kind, "source" to item.source)
        } else item
        return result(Json.write(mapOf("item" to evidence, "relationships" to links)), item.label)
    }
}
