/*
 * Builds an activity diagram for one function, found in the index's graph. It slices the
 * function's lines from the file and blanks comments and strings with FlowReader.mask. It then
 * reads the body into statements and lets FlowBuilder turn them into nodes and edges between a
 * start step and an end step. Files other than Kotlin or Java, and declarations without a body,
 * still get a diagram, marked by supported and notes.
 */
package com.altatix.diagram.activity

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.FlowNode
import com.altatix.workspace.WorkspaceManager

/** Draws a function's control flow (its steps and the branches between them) from its body in the open folder. */
class ActivityDiagrams(private val workspace: WorkspaceManager) {

    /** The activity diagram of the function with symbol id [id], or null when no function has it. */
    fun of(id: String): ActivityDiagram? {
        val fn = workspace.index.graph().nodes.firstOrNull { it.id == id && it.kind != "class" } ?: return null
        val extension = fn.file.substringAfterLast('.', "").lowercase()
        val language = LANGUAGES[extension]
            ?: return diagram(fn, extension.ifEmpty { "unknown" }, false, FlowBuilder("", fn.startLine),
                listOf("The control flow of .$extension files cannot be read."))
        val lines = workspace.lines(fn.file)
        val raw = lines.subList((fn.startLine - 1).coerceIn(0, lines.size), fn.endLine.coerceIn(0, lines.size))
            .joinToString("\n")
        val code = FlowReader.mask(raw)
        val builder = FlowBuilder(raw, fn.startLine)
        // The search runs over the masked text, so a brace or '=' inside a comment or string is
        // not taken for the body.
        val body = bodyStart(code, language == "kotlin")
            ?: return diagram(fn, language, true, builder, listOf("${fn.label} has no body to read."))
        val reader = FlowReader(code, raw, language == "kotlin")
        reader.pos = body + 1
        val statements = if (code[body] == '{') {
            reader.block()
        } else {
            // An expression body is what the function returns.
            reader.skipSpace()
            // A plain step is turned into a return so that it reaches the end step through the
            // returns.
            listOf(reader.statement(false).let { if (it is Simple && it.kind == "step") Simple("return", it.start, it.end) else it })
        }
        builder.mark(START, "start", fn.label, fn.startLine)
        val open = builder.sequence(statements, listOf(FlowBuilder.End(START)))
        builder.mark(END, "end", "end", fn.endLine)
        // Throws leave no open end, so only the ends that run off the body and the returns reach
        // the end step.
        builder.connect(open + builder.returns(), END)
        return diagram(fn, language, true, builder, emptyList())
    }

    private fun diagram(fn: FlowNode, language: String, supported: Boolean, flow: FlowBuilder, notes: List<String>) =
        ActivityDiagram(fn.id, fn.label, fn.file, language, supported, fn.startLine, fn.endLine, flow.nodes, flow.edges, notes)

    /**
     * The offset of the body's opening brace, or of the '=' of a Kotlin expression body; null when
     * the declaration has no body.
     */
    private fun bodyStart(code: String, kotlin: Boolean): Int? {
        var depth = 0
        for (i in code.indices) {
            when (val c = code[i]) {
                '(', '[' -> depth++
                ')', ']' -> depth--
                else -> if (depth == 0) {
                    if (c == '{') return i
                    if (c == ';') return null
                    // Parentheses and brackets are passed over, so in fun f(x: Int = 1) = x * 2
                    // the default's '=' is skipped and the second '=' is found; ==, !=, <= and >=
                    // are not taken for it.
                    if (kotlin && c == '=' && code.getOrNull(i + 1) != '=' && code.getOrElse(i - 1) { ' ' } !in "=!<>") return i
                }
            }
        }
        return null
    }

    private companion object {
        const val START = "start"
        const val END = "end"
        val LANGUAGES = mapOf("kt" to "kotlin", "kts" to "kotlin", "java" to "java")
    }
}
