/*
 * Holds one file's text split into lines, a lowercased copy of each line and, when Declarations
 * recognizes the language from the path, the declarations read from the text as symbols with
 * stable ids. The symbols then answer two lookups: by zero-based line index for a declaration
 * starting there, and by 1-based line for the smallest span around it.
 */
package com.altatix.workspace

import com.altatix.client.response.SymbolResponse

/**
 * One indexed file: its lines, its declarations (for Kotlin and Java) as symbols, and for each line
 * the innermost declaration around it.
 */
internal class IndexedFile(val path: String, text: String) {
    /**
     * Example: "a\nb\n" gives ["a", "b"], "a\r\nb" gives ["a", "b"], "" gives no lines, while "\n"
     * gives one empty line.
     */
    val lines: List<String> = lines(text)
    val lower: List<String> = lines.map { it.lowercase() }
    val language: String? = Declarations.language(path)

    /** The text with comments and strings blanked, for finding calls; "" for files not read. */
    val masked: String = language?.let { Declarations.mask(text, it == "kotlin") }.orEmpty()
    /**
     * A file of an unrecognized language has no declarations, so its symbols, declaredAt and
     * innermost all come up empty.
     */
    val declarations: List<Declaration> =
        if (language == null) emptyList() else Declarations.read(text, masked, language == "kotlin")
    /**
     * Ids look like "src/A.kt#A.run:12", using the 1-based start line that innermost also takes.
     */
    val symbols: List<SymbolResponse> = declarations.map { d ->
        SymbolResponse(idOf(path, d), d.name, d.kind, d.owner, path, d.startLine, d.endLine, d.callable, d.signature)
    }

    /** The symbol declared on each line (by index), if any. */
    val declaredAt: Map<Int, SymbolResponse> = symbols.associateBy { it.startLine - 1 }

    /** The innermost symbol containing 1-based [line], or null. */
    fun innermost(line: Int): SymbolResponse? =
        symbols.filter { line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }

    companion object {
        /** A stable id: "path#Owner.name:line". */
        fun idOf(path: String, d: Declaration): String =
            "$path#${if (d.owner.isEmpty()) d.name else "${d.owner}.${d.name}"}:${d.startLine}"

        /** The lines of [text] as an editor numbers them: a final line break opens no new line. */
        fun lines(text: String): List<String> =
            text.removeSuffix("\n").split('\n').map { it.removeSuffix("\r") }.let { if (text.isEmpty()) emptyList() else it }
    }
}
