/*
 * Turns the statement tree of one body into ActivityNodes and ActivityEdges. Every statement
 * method takes the open ends that lead into it and returns the ones that leave it, so control is
 * wired by folding ends through the sequence. Returns are held aside for the end step. A stack of
 * targets collects break and continue ends until the enclosing loop or switch closes.
 */
package com.altatix.diagram.activity

import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode

/**
 * Turns the statements of one body into steps and branches. [raw] is the body text and
 * [firstLine] the file line of its first character.
 */
internal class FlowBuilder(private val raw: String, private val firstLine: Int) {
    val nodes = mutableListOf<ActivityNode>()
    val edges = mutableListOf<ActivityEdge>()
    /**
     * Ends of return steps, which the caller joins to the end step.
     */
    private val returns = mutableListOf<End>()
    /**
     * The innermost loop or switch is last.
     */
    private val targets = ArrayDeque<Target>()

    /** An open end of the flow: the step it leaves and the label of the branch it takes. */
    data class End(val from: String, val label: String = "", val kind: String = "flow")

    /** What `break` and `continue` go to: a loop, or a Java switch ([loop] false). */
    private class Target(val loop: Boolean) {
        val breaks = mutableListOf<End>()
        val continues = mutableListOf<End>()
    }

    /** Adds a step read from [start] to [end] of the body text; [title] defaults to its first line. */
    fun node(kind: String, start: Int, end: Int, title: String? = null): String {
        // Trailing white space is dropped, so endLine is the line of the last visible character.
        var last = end
        while (last > start && raw[last - 1].isWhitespace()) last--
        val text = raw.substring(start, last).lines().joinToString("\n") { it.trim() }.trim()
        // Ids follow creation order: n0, n1 and so on.
        val id = "n${nodes.size}"
        nodes += ActivityNode(id, kind, short(title ?: text.lineSequence().first()), text, lineAt(start), lineAt(maxOf(start, last - 1)))
        return id
    }

    /** Adds a step that stands in no statement: the start or the end. */
    fun mark(id: String, kind: String, title: String, line: Int) {
        nodes += ActivityNode(id, kind, title, title, line, line)
    }

    /** Joins every open end to [to]. */
    fun connect(ends: List<End>, to: String) {
        ends.forEach { edges += ActivityEdge(it.from, to, it.label, it.kind) }
    }

    /** The open ends after [stmts] run from [ends]; returns are kept aside for the end step. */
    fun sequence(stmts: List<Stmt>, ends: List<End>): List<End> = stmts.fold(ends) { open, s -> statement(s, open) }

    /** The returns met so far. */
    fun returns(): List<End> = returns

    private fun statement(s: Stmt, ends: List<End>): List<End> = when (s) {
        is Simple -> simple(s, ends)
        is Seq -> sequence(s.body, ends)
        is If -> {
            val id = node("decision", s.start, s.end)
            connect(ends, id)
            val then = sequence(s.then, listOf(End(id, "yes", "branch")))
            // With no else, the decision's "no" branch stays open and joins whatever follows.
            then + (s.otherwise?.let { sequence(it, listOf(End(id, "no", "branch"))) } ?: listOf(End(id, "no", "branch")))
        }
        is Loop -> loop(s, ends)
        is Choice -> {
            val id = node("decision", s.start, s.end)
            connect(ends, id)
            // Only a falling (Java colon) switch is a break target.
            val target = Target(false).takeIf { s.falls }?.also { targets.addLast(it) }
            val out = mutableListOf<End>()
            var fall = emptyList<End>()
            for (case in s.cases) {
                // In a falling switch each case is also entered from the open ends of the case
                // before: in case 1: a; case 2: b; break; the end of a flows into b.
                val done = sequence(case.body, listOf(End(id, short(case.label), "branch")) + fall)
                if (s.falls) fall = done else out += done
            }
            target?.let { targets.removeLast() }
            // What leaves the switch is the last case's open ends, the breaks, and an "otherwise"
            // branch when there is no else or default case.
            out + fall + (target?.breaks ?: emptyList()) +
                (if (s.exhaustive) emptyList() else listOf(End(id, "otherwise", "branch")))
        }
        is Try -> {
            val id = node(if (s.catches.isEmpty()) "step" else "decision", s.start, s.end, "try")
            connect(ends, id)
            // The body and each catch all start from the try step.
            val out = sequence(s.body, listOf(End(id))) +
                s.catches.flatMap { sequence(it.body, listOf(End(id, short(it.label), "branch"))) }
            val finally = s.finally ?: return@statement out
            // The finally step spans only its keyword, and every open end of the body and the
            // catches joins it.
            val fin = node("step", s.finallyAt, s.finallyAt + "finally".length)
            connect(out, fin)
            sequence(finally, listOf(End(fin)))
        }
    }

    private fun simple(s: Simple, ends: List<End>): List<End> {
        // A break or continue with no target, or a continue with only switches around it, becomes
        // a plain step.
        when (s.kind) {
            "break" -> targets.lastOrNull()?.let { it.breaks += ends; return emptyList() }
            "continue" -> targets.lastOrNull { it.loop }?.let { it.continues += ends; return emptyList() }
        }
        val id = node(s.kind.takeIf { it == "return" || it == "throw" } ?: "step", s.start, s.end)
        connect(ends, id)
        // A throw ends the flow; a return's end waits in returns.
        return when (s.kind) {
            "return" -> { returns += End(id); emptyList() }
            "throw" -> emptyList()
            else -> listOf(End(id))
        }
    }

    /** A for or while loop tests before its body; a do-while after it, going back to its first step. */
    private fun loop(s: Loop, ends: List<End>): List<End> {
        val target = Target(true)
        targets.addLast(target)
        val out: List<End>
        if (s.tested) {
            val id = node("loop", s.test.first, s.test.last + 1)
            connect(ends, id)
            val body = sequence(s.body, listOf(End(id, "repeat", "branch")))
            // Body ends and continues go back to the test with kind "back"; the flow leaves by the
            // "done" branch.
            connect((body + target.continues).map { it.copy(kind = "back") }, id)
            out = listOf(End(id, "done", "branch"))
        } else {
            // The index of the body's first node, for the back edge; with an empty body, the edge
            // loops on the test itself.
            val first = nodes.size
            val body = sequence(s.body, ends)
            val id = node("loop", s.test.first, s.test.last + 1)
            connect(body + target.continues, id)
            edges += ActivityEdge(id, nodes.getOrNull(first)?.id ?: id, "repeat", "back")
            out = listOf(End(id, "done", "branch"))
        }
        targets.removeLast()
        return out + target.breaks
    }

    private fun lineAt(offset: Int): Int = firstLine + raw.substring(0, offset.coerceIn(0, raw.length)).count { it == '\n' }

    private fun short(text: String): String {
        val flat = text.replace(Regex("\\s+"), " ").trim()
        // Runs of white space become one space, and a title over 72 characters is cut to 71
        // characters and an ellipsis.
        return if (flat.length <= TITLE) flat else flat.take(TITLE - 1) + "…"
    }

    private companion object {
        const val TITLE = 72
    }
}
