/*
 * Turns a function's activity diagram, fetched through the injected `activity` lookup, into a
 * plain-text listing the model can read. `call` takes the `symbol_id`, asks the lookup for the
 * diagram, and fails with a remedy when the lookup returns null or the diagram has no readable
 * steps. Otherwise it writes a header, one line per step, one per branch and any notes. The result
 * also carries a short summary and a single citation spanning the function's lines.
 */
package com.altatix.supercanvas.compose.skill

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads a function's control flow off the parsed source and hands the model
 * the steps and the branches between them.
 *
 *  - `symbol_id` comes from `find_symbol` or `search_code`.
 */
internal class ReadActivityTool(private val activity: suspend (String) -> ActivityDiagram?) :
  AiTool {
  override val name = "read_activity"

  override val title = "Reading the control flow"
  override val description =
    "A function's control flow from the parsed code: its steps (kind, a short reading, the " +
      "statement, lines) and the branches between them with their labels. Takes a symbol_id."

  override val parameters = JsonObjectSchema.builder()
    .addStringProperty(
      "symbol_id",
      "The function's symbol_id, from find_symbol or search_code.",
    )
    .required("symbol_id")
    .build()

  override suspend fun call(
    args: JsonNode,
    context: ToolContext,
  ): ToolResult {
    // A missing `symbol_id` falls back to an empty string and is still passed to the lookup, so an
    // empty id ends in the "no function" failure whenever the lookup returns null for it.
    val id = args.path("symbol_id").asString("")
    val diagram = activity(id)
      ?: throw ToolFailure(
        problem = "No function has the symbol_id $id.",
        remedy = "find it with find_symbol first.",
      )

    // An unsupported language and an empty step list end in the same failure, which points the
    // model to `read_code`.
    if (!diagram.supported || diagram.nodes.isEmpty()) {
      throw ToolFailure(
        problem = "${diagram.label} has no control flow the app can read " +
          "(${diagram.language}).",
        remedy = "read it with read_code instead.",
      )
    }

    val text = buildString {
      appendLine("${diagram.label} in ${diagram.file}, lines ${diagram.startLine}-${diagram.endLine}")
      appendLine("Steps (id · kind · reading · lines · statement):")
      for (node in diagram.nodes) {
        appendLine("${node.id} · ${node.kind} · ${node.title} · ${node.line}-${node.endLine} · ${node.text}")
      }
      appendLine("Branches (from → to · label):")
      for (edge in diagram.edges) {
        // The label is appended only when it is not blank, e.g. "n1 → n2 · yes" but plain "n2 →
        // n3".
        appendLine("${edge.from} → ${edge.to}${if (edge.label.isNotBlank()) " · ${edge.label}" else ""}")
      }
      for (note in diagram.notes) appendLine("Note: $note")
    }
    // The citation covers the whole function from `startLine` to `endLine`, not the individual
    // steps.
    return ToolResult(
      text = text,
      summary = "${diagram.label} · ${diagram.nodes.size} steps",
      citations = listOf(
        CodeLocation(diagram.file, diagram.startLine, diagram.endLine, diagram.label),
      ),
    )
  }
}
