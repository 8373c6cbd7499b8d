/*
 * Finds Terraform blocks line by line and links them by address. blocks scans one file, tracking
 * brace depth to catch top-level resource, data and module headers, and records for each line the
 * top-level argument it belongs to. diagram joins all node addresses into one regex and searches
 * each block's body lines for them. Each hit is labelled with its argument. .tf files in
 * subfolders form other modules and only produce a note.
 */
package com.altatix.diagram.infra

import com.altatix.workspace.WorkspaceManager

/**
 * Reads the Terraform configuration of the open folder: the resources, data sources and modules
 * of a module's .tf files, and which of them refer to which.
 */
class InfraManager(private val workspace: WorkspaceManager) {

    /** The module folder of [file], or null when [file] is no .tf file of the folder. */
    fun rootFor(file: String): String? =
        file.takeIf { it.endsWith(".tf", ignoreCase = true) && it in workspace.tree().files }?.substringBeforeLast('/', "")

    /** The module made by the .tf files directly in [root] ("" for the top folder), or null when it has none. */
    fun diagram(root: String): InfraDiagram? {
        // All .tf files are kept for counting nested modules later.
        val all = workspace.tree().files.filter { it.endsWith(".tf", ignoreCase = true) }
        // Only files directly in root count; the root "" matches files with no slash.
        val files = all.filter { it.substringBeforeLast('/', "") == root }
        if (files.isEmpty()) return null
        val blocks = files.flatMap { file -> blocks(file, workspace.lines(file)) }
        val nodes = blocks.map { it.node }
        // The lookbehind keeps "aws_ami.base" from matching inside "data.aws_ami.base". The
        // lookahead keeps "aws_s3_bucket.logs" from matching "aws_s3_bucket.logs2", while allowing
        // a following ".arn". Longer addresses come first in the alternation.
        val address = Regex(
            nodes.map { it.id }.sortedByDescending { it.length }.joinToString("|", "(?<![\\w.-])(?:", ")(?![\\w-])") { Regex.escape(it) },
        )
        // The header line is skipped, and a hit on body line i lies at line node.line + i.
        // References to the block itself are dropped, and one edge per target is kept at its first
        // line. An argument such as "vpc_security_group_ids" becomes the label "vpc security group
        // ids".
        val edges = blocks.flatMap { block ->
            block.lines.withIndex().drop(1).flatMap { (i, text) ->
                if (nodes.isEmpty()) emptyList() else address.findAll(text).map { it.value to block.node.line + i }.toList()
            }
                .filter { (to, _) -> to != block.node.id }
                .distinctBy { it.first }
                .map { (to, line) ->
                    val argument = block.argumentAt(line - block.node.line)
                    InfraEdge(
                        block.node.id, to, argument.replace('_', ' '),
                        if (argument == "depends_on") "depends_on" else "reference", block.node.file, line,
                    )
                }
        }
        // With root "" the prefix is empty, so every .tf file outside the top folder counts as
        // nested.
        val nested = all.count { it.startsWith(if (root.isEmpty()) "" else "$root/") && it.substringBeforeLast('/', "") != root }
        val notes = if (nested > 0) {
            listOf("$nested .tf files in subfolders belong to other modules and are not drawn here.")
        } else {
            emptyList()
        }
        return InfraDiagram(nodes, edges, notes)
    }

    /** A block as read: its node, its lines (comments blanked) and the argument that each line sits in. */
    private class Block(val node: InfraNode, val lines: List<String>, private val arguments: List<String>) {
        /**
         * Lines beyond the recorded arguments give "".
         */
        fun argumentAt(index: Int): String = arguments.getOrElse(index) { "" }
    }

    /** The resource, data and module blocks of one file, found by counting braces outside strings and comments. */
    private fun blocks(file: String, lines: List<String>): List<Block> {
        // Comments are blanked first so braces or headers inside them change neither depth nor
        // blocks.
        val plain = lines.map { stripComment(it) }
        val out = mutableListOf<Block>()
        var depth = 0
        var i = 0
        while (i < plain.size) {
            // Headers are recognized only at depth 0, so text nested inside any other top-level
            // block is never read as a node.
            val header = if (depth == 0) HEADER.find(plain[i]) else null
            if (header == null) {
                depth += braces(plain[i])
                i++
                continue
            }
            val start = i
            // level is tested before the current line's braces are added, so only lines starting
            // at depth one are checked for an argument. The header line records "". Inside a
            // nested block such as "lifecycle {", every inner line keeps "lifecycle".
            var level = 0
            val arguments = mutableListOf<String>()
            var argument = ""
            do {
                if (level == 1) ARGUMENT.find(plain[i])?.let { argument = it.groupValues[1] }
                arguments += argument
                level += braces(plain[i])
                i++
            } while (level > 0 && i < plain.size)
            // For a module the optional second label is unmatched and reads as "", and first is
            // the module's name.
            val (kind, first, second) = header.destructured
            val body = plain.subList(start, i)
            // Line numbers are 1-based: start + 1 is the header, and i, already past the closing
            // line, is that line's number. A module's type is the first `source =` found anywhere
            // in its body.
            val node = when (kind) {
                "module" -> InfraNode("module.$first", first, kind, SOURCE.find(body.joinToString("\n"))?.groupValues?.get(1).orEmpty(), file, start + 1, i)
                "data" -> InfraNode("data.$first.$second", second, kind, first, file, start + 1, i)
                else -> InfraNode("$first.$second", second, kind, first, file, start + 1, i)
            }
            out += Block(node, body, arguments)
        }
        return out
    }

    private companion object {
        /**
         * The block's opening brace must be on the header line.
         */
        val HEADER = Regex("^\\s*(resource|data|module)\\s+\"([^\"]+)\"(?:\\s+\"([^\"]+)\")?\\s*\\{")
        /**
         * This matches a name followed by `=` or `{`, which covers both an argument and a nested
         * block.
         */
        val ARGUMENT = Regex("^\\s*([\\w-]+)\\s*(?:=|\\{)")
        val SOURCE = Regex("(?m)^\\s*source\\s*=\\s*\"([^\"]*)\"")

        /** The brace balance of a line, not counting braces inside strings. */
        fun braces(line: String): Int {
            var balance = 0
            var quoted = false
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    // A backslash in a string skips the next character, so \" does not end the
                    // string.
                    quoted && c == '\\' -> i++
                    c == '"' -> quoted = !quoted
                    !quoted && c == '{' -> balance++
                    !quoted && c == '}' -> balance--
                }
                i++
            }
            return balance
        }

        /** A line without its `#` or `//` comment (one outside a string). */
        fun stripComment(line: String): String {
            var quoted = false
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    quoted && c == '\\' -> i++
                    c == '"' -> quoted = !quoted
                    // The first # or // outside a string cuts the line.
                    !quoted && (c == '#' || line.startsWith("//", i)) -> return line.substring(0, i)
                }
                i++
            }
            return line
        }
    }
}
