/*
 * Serves one page of a board item's cited source. The requested range is checked against the
 * item's span, the file is read and decoded as UTF-8, and at most PAGE whole lines come back as
 * JSON. checkSnapshot runs both before and after the read. A short read is reported as a moved
 * range.
 */
package com.altatix.supercanvas.agent.tool

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.supercanvas.board.BoardFrame
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/** Reads whole source lines within a board item's cited span, at most [PAGE] lines at a time. */
class ReadBoardSourceTool(
  frames: List<BoardFrame>,
  private val readFile: suspend (String) -> ByteArray,
  private val checkSnapshot: () -> Unit,
) : BoardTool(frames) {
  override val name = "read_board_source"
  override val title = "Reading board source"
  override val description =
    "Read whole source lines within an item's cited span. Use start_line and end_line for another " +
      "region."
  override val parameters: JsonObjectSchema = parameters()
    .addIntegerProperty(
      "start_line",
      "First line to read, within the item's cited span; its start when left out.",
    )
    .addIntegerProperty(
      "end_line",
      "Last line to read, within the span; its end when left out. At most $PAGE lines come back, " +
        "with nextLine for the rest.",
    )
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val item = target(args).second
    val source = item.source
    // Line numbers are 1-based. A missing start_line or end_line falls back to that edge of the
    // span.
    val start = args.path("start_line").asInt(source.startLine)
    val end = args.path("end_line").asInt(source.endLine)
    // Rejects any range that is not wholly inside the span, or whose end comes before its start.
    if (start > source.endLine || end < start || start < source.startLine || end > source.endLine) {
      throw ToolFailure("Choose lines within ${source.startLine}\u2013${source.endLine}.")
    }
    checkSnapshot()
    val bytes = readFile(source.file)
    val count = minOf(PAGE, end - start + 1)
    // Decoding and line splitting run on the Default dispatcher, off the caller's context.
    val selected = withContext(Dispatchers.Default) {
      String(bytes, Charsets.UTF_8).lineSequence().drop(start - 1).take(count).toList()
    }
    checkSnapshot()
    // Fewer lines than asked for means the file changed since the board was built.
    if (selected.size != count) {
      throw ToolFailure("This source range moved. Generate the board again.")
    }
    // nextLine is null once the returned page reaches the span's end line.
    return result(
      Json.write(
        mapOf(
          "file" to source.file,
          "startLine" to start,
          "endLine" to start + count - 1,
          "lines" to selected,
          "available" to source,
          "nextLine" to (start + count - 1).takeIf { it < source.endLine }?.plus(1),
        ),
      ),
      "${source.file}:$start\u2013${start + count - 1}",
    )
  }

  private companion object {
    const val PAGE = 40
  }
}
