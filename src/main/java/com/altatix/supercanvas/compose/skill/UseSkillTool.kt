/*
 * Lets the model pick one drawing skill from `DrawingSkills` by id and returns that skill's
 * prompt. The prompt is wrapped with a heading, the tools to read with and an instruction to set
 * the board's layout to the same id. The schema's enum is built from `DrawingSkills.all`, and an
 * id that `DrawingSkills.of` rejects fails with a list of those ids.
 */
package com.altatix.supercanvas.compose.skill

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Loads the skill of ONE kind of diagram and hands the model the guidance for drawing it
 * and the tools to read the code with.
 */
internal class UseSkillTool : AiTool {
  override val name = "use_skill"

  override val title = "Choosing how to draw it"
  override val description =
    "Load the drawing skill of a kind of diagram, once you know which kind explains this best: " +
      "how to read the code for it, and which tools to use."

  /**
   * The enum values are read from `DrawingSkills.all` once, when the tool is constructed.
   */
  override val parameters =
    JsonObjectSchema.builder()
      .addEnumProperty(
        "layout",
        DrawingSkills.all.map { it.id },
        "The kind of diagram.",
      )
      .required("layout")
      .build()

  override suspend fun call(
    args: JsonNode,
    context: ToolContext,
  ): ToolResult {
    // The id is used verbatim in the heading, the layout instruction and the summary.
    val id = args.path("layout").asString("")
    val skill =
      DrawingSkills.of(id)
        ?: throw ToolFailure(
          problem = "There is no skill named $id.",
          remedy = "use one of: ${DrawingSkills.all.joinToString { it.id }}.",
        )
    // An empty tool list yields "the base reading tools"; tools `a` and `b` yield "a, b, with the
    // base reading tools".
    val tools =
      if (skill.tools.isEmpty()) "the base reading tools"
      else "${skill.tools.joinToString()}, with the base reading tools"
    return ToolResult(
      text =
        "# Drawing a $id\n" +
          "Read with: $tools.\n\n" +
          skill.prompt +
          "\n\nSet \"layout\":\"$id\" in the board.",
      summary = "Drawing it as a ${id.replace('_', ' ')}",
    )
  }
}
