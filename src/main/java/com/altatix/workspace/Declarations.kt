/*
 * Finds Kotlin and Java declarations without a parser. `read` walks the lines of masked text and
 * tries the language's patterns through `match`. A stack of still-open declarations gives each new
 * one its parent and owner. `extent`, `closing`, `expressionEnd` and `continues` count brackets
 * and line breaks to find where each header and body ends. `mask` blanks comments and literals
 * while keeping offsets, and `lineStarts` and `lineOf` map offsets to lines; CodeIndex uses these
 * two as well.
 */
package com.altatix.workspace

/**
 * A declaration read from a Kotlin or Java file: its [kind], [name], the enclosing type's name
 * ([owner], "" at top level), its 1-based lines, its header on one line and, for the call graph,
 * where its body starts and ends in the text ([bodyStart] is -1 when it has none). [parent] is the
 * index of the declaration it sits in, or -1.
 */
internal data class Declaration(
    val kind: String,
    val name: String,
    val owner: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val start: Int,
    val bodyStart: Int,
    val end: Int,
    val parent: Int,
) {
    val callable: Boolean get() = kind in CALLABLE
    val type: Boolean get() = kind in TYPES

    companion object {
        val TYPES = setOf("class", "interface", "object", "enum", "record")
        val CALLABLE = setOf("function", "method", "constructor")
    }
}

/**
 * Reads declarations by pattern: comments and strings are blanked out, each line is matched
 * against the language's declaration patterns, and a declaration's extent is found by counting
 * brackets from its header to the end of its body.
 */
internal object Declarations {

    /**
     * Leading annotations, each with an optional argument list that holds no inner parentheses.
     */
    private const val ANNOTATIONS = "(?:@[\\w.:]+(?:\\s*\\([^)]*\\))?\\s+)*"
    private const val KT_MODS = "(?:(?:public|private|protected|internal|abstract|open|final|override|data|" +
        "sealed|enum|annotation|inner|value|inline|suspend|operator|infix|tailrec|external|const|lateinit|" +
        "actual|expect|companion)\\s+)*"
    private const val JAVA_MODS = "(?:(?:public|protected|private|static|final|abstract|sealed|non-sealed|" +
        "strictfp|default|synchronized|native|transient|volatile)\\s+)*"
    /**
     * A name is either written in backticks or is a plain word.
     */
    private const val KT_NAME = "(`[^`]+`|\\w+)"

    /**
     * The groups are 1 for the whole declaration, 2 for the modifiers, 3 for the keyword and 4 for
     * the optional name.
     */
    private val KT_TYPE = Regex("^\\s*$ANNOTATIONS(?<decl>($KT_MODS)(class|interface|object|fun\\s+interface)\\b\\s*$KT_NAME?)")
    /**
     * Allows type parameters nested one level deep and an extension receiver that ends in a dot;
     * group 2 is the name.
     */
    private val KT_FUN = Regex("^\\s*$ANNOTATIONS(?<decl>${KT_MODS}fun\\s+(?:<[^>]*(?:<[^>]*>[^>]*)*>\\s*)?(?:[\\w.<>?,* ]+\\.)?$KT_NAME\\s*\\()")
    private val KT_CTOR = Regex("^\\s*$ANNOTATIONS(?<decl>${KT_MODS}constructor\\s*\\()")
    /**
     * Properties may also carry an extension receiver.
     */
    private val KT_PROPERTY = Regex("^\\s*$ANNOTATIONS(?<decl>$KT_MODS(?:val|var)\\s+(?:<[^>]*>\\s*)?(?:[\\w.<>?,*]+\\.)?$KT_NAME)\\b")

    private val JAVA_TYPE = Regex("^\\s*$ANNOTATIONS(?<decl>$JAVA_MODS(class|interface|enum|record|@interface)\\s+(\\w+))")
    /**
     * Group 2 is the return type, with generics and array brackets, and group 3 is the name.
     */
    private val JAVA_METHOD = Regex("^\\s*$ANNOTATIONS(?<decl>$JAVA_MODS(?:<[^>]*>\\s*)?([\\w.$]+(?:\\s*<[^()]*>)?(?:\\s*\\[\\s*])*)\\s+(\\w+)\\s*\\()")
    /**
     * This also matches any call at the start of a line, so `match` accepts it only when the name
     * equals the enclosing type.
     */
    private val JAVA_CTOR = Regex("^\\s*$ANNOTATIONS(?<decl>$JAVA_MODS(?:<[^>]*>\\s*)?(\\w+)\\s*\\()")
    /**
     * A field's name must be followed by "=", ";", "," or "[".
     */
    private val JAVA_FIELD = Regex("^\\s*$ANNOTATIONS(?<decl>$JAVA_MODS([\\w.$]+(?:\\s*<[^()=;]*>)?(?:\\s*\\[\\s*])*)\\s+(\\w+))\\s*(?:=|;|,|\\[)")
    private val SPACES = Regex("\\s+")
    /**
     * Keeps statements such as `return foo(` from reading as a method whose type is "return".
     */
    private val JAVA_NOT_TYPES = setOf("return", "new", "throw", "else", "case", "package", "import", "yield", "goto")

    /** "kotlin", "java", or null for a file that is only listed and searched. */
    fun language(path: String): String? = when (path.substringAfterLast('.').lowercase()) {
        "kt", "kts" -> "kotlin"
        "java" -> "java"
        else -> null
    }

    /** The declarations of [text], in order; [masked] is [text] with comments and strings blanked. */
    fun read(text: String, masked: String, kotlin: Boolean): List<Declaration> {
        // Headers are cut from text whose comments are blanked but whose strings are kept, so
        // signatures show default string values.
        val headers = mask(text, kotlin, strings = false)
        val starts = lineStarts(masked)
        val found = mutableListOf<Declaration>()
        // Holds indices into `found` for declarations that may still enclose later lines.
        val open = ArrayDeque<Int>()
        for (line in starts.indices) {
            val from = starts[line]
            val to = if (line + 1 < starts.size) starts[line + 1] - 1 else masked.length
            // Declarations that end before this line are closed.
            while (open.isNotEmpty() && found[open.last()].end < from) open.removeLast()
            val parent = open.lastOrNull()
            val up = parent?.let { found[it] }
            // A line inside a header (a parameter list) or a declaration without a body is no place
            // for another declaration.
            if (up != null && (up.bodyStart < 0 || from < up.bodyStart)) continue
            val code = masked.substring(from, to)
            if (code.isBlank()) continue
            // A companion object's members belong to the class around it.
            val owner = open.reversed().map { found[it] }
                .firstOrNull { it.type && !it.signature.contains("companion object") }?.name.orEmpty()
            // The owner skips companion objects, so a companion's functions are owned by the class
            // around it.
            val hit = match(code, kotlin, up, owner) ?: continue
            val at = from + hit.offset
            val (headerEnd, bodyStart, end) = extent(masked, at, kotlin)
            // Whitespace runs collapse, and a stray space or trailing comma in the parameter list
            // goes away. "fun f(\n    a: Int,\n)" becomes "fun f(a: Int)".
            val signature = headers.substring(at, headerEnd.coerceAtLeast(at))
                .replace(SPACES, " ").trim().removeSuffix("{").trim()
                .replace("( ", "(").replace(", )", ")").replace(",)", ")").replace(" )", ")")
            // A constructor is owned by the type it sits in directly; the end line is never before
            // the start line.
            found += Declaration(
                hit.kind, hit.name, if (hit.kind == "constructor") up?.name.orEmpty() else owner,
                line + 1, maxOf(line + 1, lineOf(starts, end)), signature, at, bodyStart, end, parent ?: -1,
            )
            // Even bodyless declarations are pushed; the check above keeps anything from nesting
            // in them, and they are popped once their end has passed.
            open.addLast(found.lastIndex)
        }
        return found
    }

    private class Hit(val kind: String, val name: String, val offset: Int)

    private fun match(line: String, kotlin: Boolean, parent: Declaration?, owner: String): Hit? {
        /**
         * Kotlin properties are read only at the top level or directly inside a type, never as
         * locals in a function.
         */
        val inType = parent == null || parent.type
        val method = if (parent?.type == true) "method" else "function"
        if (kotlin) {
            KT_TYPE.find(line)?.let { m ->
                val mods = m.groupValues[2]
                val keyword = m.groupValues[3]
                // An unnamed companion is called "Companion"; any other nameless type is not read.
                val name = m.groupValues[4].trim('`').ifEmpty { if ("companion" in mods) "Companion" else return null }
                val kind = when {
                    keyword == "object" -> "object"
                    // A `fun interface` counts as an interface.
                    keyword.startsWith("fun") || keyword == "interface" -> "interface"
                    "enum" in mods -> "enum"
                    else -> "class"
                }
                return Hit(kind, name, m.groups["decl"]!!.range.first)
            }
            KT_FUN.find(line)?.let { return Hit(method, it.groupValues[2].trim('`'), it.groups["decl"]!!.range.first) }
            if (parent?.type == true) {
                // Secondary constructors are read only directly inside a type.
                KT_CTOR.find(line)?.let { return Hit("constructor", parent.name, it.groups["decl"]!!.range.first) }
            }
            if (inType) {
                KT_PROPERTY.find(line)?.let { return Hit("property", it.groupValues[2].trim('`'), it.groups["decl"]!!.range.first) }
            }
            return null
        }
        JAVA_TYPE.find(line)?.let { m ->
            val kind = if (m.groupValues[2] == "@interface") "interface" else m.groupValues[2]
            return Hit(kind, m.groupValues[3], m.groups["decl"]!!.range.first)
        }
        /**
         * Java members are read only directly inside a type, so a method's local variables never
         * read as fields.
         */
        if (parent?.type != true) return null
        /**
         * Constructors are tried before methods because `public Foo(` would also fit JAVA_METHOD,
         * with "public" as the type and Foo as the name.
         */
        JAVA_CTOR.find(line)?.takeIf { it.groupValues[2] == owner }?.let {
            return Hit("constructor", owner, it.groups["decl"]!!.range.first)
        }
        /**
         * Only the type's first word is checked, since generic types can contain spaces.
         */
        JAVA_METHOD.find(line)?.takeIf { it.groupValues[2].substringBefore(' ') !in JAVA_NOT_TYPES }?.let {
            return Hit("method", it.groupValues[3], it.groups["decl"]!!.range.first)
        }
        JAVA_FIELD.find(line)?.takeIf { it.groupValues[2] !in JAVA_NOT_TYPES }?.let {
            return Hit("field", it.groupValues[3], it.groups["decl"]!!.range.first)
        }
        return null
    }

    /**
     * Where the declaration at [at] ends its header, starts its body (-1 for none) and ends, found
     * by counting brackets in the masked text.
     */
    private fun extent(m: String, at: Int, kotlin: Boolean): Triple<Int, Int, Int> {
        // For "fun f(x: Int) = x + 1", the parentheses open and close, then the '=' at depth 0
        // starts the body, and `expressionEnd` finds where that body stops.
        var depth = 0
        var i = at
        while (i < m.length) {
            when (m[i]) {
                '(', '[' -> depth++
                ')', ']' -> if (--depth < 0) return Triple(i, -1, i - 1)
                '{' -> if (depth == 0) return Triple(i, i + 1, closing(m, i))
                '}' -> if (depth == 0) return Triple(i, -1, i - 1)
                ';' -> if (depth == 0) return Triple(i, -1, i)
                '=' -> if (depth == 0 && assigns(m, i)) return Triple(i, i + 1, expressionEnd(m, i + 1, kotlin))
                '\n' -> if (kotlin && depth == 0 && !continues(m, i)) return Triple(i, -1, i - 1)
            }
            i++
        }
        // Reaching the text's end without any terminator gives no body, and the declaration runs
        // to the last character.
        return Triple(m.length, -1, m.length - 1)
    }

    /** The offset of the brace that closes the one at [open], or the text's end. */
    private fun closing(m: String, open: Int): Int {
        // Only braces are counted; those in comments and strings are already blanked in the masked
        // text.
        var depth = 0
        for (i in open until m.length) {
            when (m[i]) {
                '{' -> depth++
                '}' -> if (--depth == 0) return i
            }
        }
        return m.length - 1
    }

    /** An expression body ends at `;`, at a bracket that closes its scope or (Kotlin) at a line it does not continue. */
    private fun expressionEnd(m: String, from: Int, kotlin: Boolean): Int {
        // For "val x = listOf(\n 1)", the line break sits at depth 1, so it does not end the
        // expression.
        var depth = 0
        for (i in from until m.length) {
            when (m[i]) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (--depth < 0) return i - 1
                ';' -> if (depth == 0) return i
                '\n' -> if (kotlin && depth == 0 && !continues(m, i)) return i - 1
            }
        }
        return m.length - 1
    }

    /**
     * The '=' of "==", "!=", "<=", ">=" and "=>" is not an assignment.
     */
    private fun assigns(m: String, i: Int): Boolean =
        m.getOrNull(i - 1) !in setOf('=', '!', '<', '>') && m.getOrNull(i + 1) !in setOf('=', '>')

    private val LINE_END = listOf(",", "(", "[", "=", "->", ".", ":", "&&", "||", "+", "-", "*", "/", "?:")
    private val LINE_START = listOf(".", "?.", "?:", "&&", "||", ":", "{", "=", "->", "where ", "else", "catch", "finally", "as ", "by ",
        "get(", "set(", "private set", "internal set", "protected set")

    /** Whether the code goes on after the line break at [nl]: the line ends in an operator or the next starts with one. */
    private fun continues(m: String, nl: Int): Boolean {
        val lineStart = m.lastIndexOf('\n', nl - 1) + 1
        val before = m.substring(lineStart, nl).trimEnd()
        // A line that is blank up to the break also counts as continuing.
        if (before.isEmpty() || LINE_END.any { before.endsWith(it) }) return true
        var i = nl + 1
        while (i < m.length && m[i].isWhitespace()) i++
        val next = m.substring(i, minOf(m.length, i + 8))
        return LINE_START.any { next.startsWith(it) }
    }

    /** Offsets where each line starts. */
    fun lineStarts(text: String): IntArray {
        val starts = mutableListOf(0)
        // A trailing newline adds no empty last line: "a\nb\n" gives [0, 2].
        text.forEachIndexed { i, c -> if (c == '\n' && i + 1 < text.length) starts += i + 1 }
        return starts.toIntArray()
    }

    /** The 1-based line of [offset]. */
    fun lineOf(starts: IntArray, offset: Int): Int {
        // An exact hit at index k is line k + 1. Otherwise the insertion point is that line: with
        // starts [0, 2], offset 3 gives -3, and -(-3) - 1 = 2.
        val at = starts.binarySearch(offset.coerceAtLeast(0))
        return if (at >= 0) at + 1 else -at - 1
    }

    /**
     * [text] with its comments (and, with [strings], its string and char literals, Kotlin templates
     * included) turned to spaces; line breaks and offsets stay.
     */
    fun mask(text: String, kotlin: Boolean, strings: Boolean = true): String {
        val out = text.toCharArray()
        fun blank(from: Int, to: Int) {
            for (k in from until minOf(to, text.length)) if (out[k] != '\n') out[k] = ' '
        }
        var i = 0
        while (i < text.length) {
            val end = skip(text, i, kotlin)
            if (end == i) { i++; continue }
            // A comment is blanked whole; a line comment ends before its line break, so the break
            // stays.
            if (text[i] == '/') blank(i, end)
            else if (strings) {
                // A literal keeps its quotes, so a line ending in one does not read as unfinished.
                blank(i + 1, end - 1)
                // An unterminated literal, cut off at its line's end, also loses its last
                // character.
                if (text[end - 1] != text[i]) out[end - 1] = ' '
            }
            i = end
        }
        return String(out)
    }

    /** The end of the comment or literal starting at [i], or [i] when none starts there. */
    private fun skip(t: String, i: Int, kotlin: Boolean): Int {
        val c = t[i]
        val next = t.getOrNull(i + 1)
        return when {
            // A line comment runs to its line break or to the end of the text.
            c == '/' && next == '/' -> t.indexOf('\n', i).let { if (it < 0) t.length else it }
            c == '/' && next == '*' -> {
                var depth = 0
                var j = i
                while (j < t.length) {
                    if (t.startsWith("/*", j)) { depth++; j += 2 }
                    else if (t.startsWith("*/", j)) { j += 2; if (--depth == 0 || !kotlin) return j }
                    else j++
                }
                t.length
            }
            // Quotes that directly follow a closing triple quote also belong to the string.
            t.startsWith("\"\"\"", i) -> string(t, i + 3, "\"\"\"", kotlin).let { e ->
                var k = e
                while (k < t.length && t[k] == '"') k++
                k
            }
            c == '"' -> string(t, i + 1, "\"", kotlin)
            c == '\'' -> {
                // A plain char literal closes at i + 2. An escaped one closes anywhere up to i +
                // 9, which covers the unicode escape with its six characters. A lone apostrophe is
                // not read as a literal.
                val close = if (next == '\\') t.indexOf('\'', i + 3) else i + 2
                if (close in (i + 2)..(i + 9) && t.getOrNull(close) == '\'') close + 1 else i
            }
            else -> i
        }
    }

    /** The end of a string whose text starts at [from], skipping Kotlin `${...}` templates whole. */
    private fun string(t: String, from: Int, quote: String, kotlin: Boolean): Int {
        var j = from
        while (j < t.length) {
            when {
                t.startsWith(quote, j) -> return j + quote.length
                // A one-quote string stops at its line's end, and an escape skips the next
                // character.
                quote.length == 1 && t[j] == '\n' -> return j
                quote.length == 1 && t[j] == '\\' -> j += 2
                // Only Kotlin strings have templates, and each template is skipped whole.
                kotlin && t.startsWith("\${", j) -> j = template(t, j + 2, kotlin)
                else -> j++
            }
        }
        return t.length
    }

    private fun template(t: String, from: Int, kotlin: Boolean): Int {
        // Strings and comments inside a template are skipped through `skip`, so their braces do
        // not move the depth.
        var depth = 1
        var j = from
        while (j < t.length) {
            val end = skip(t, j, kotlin)
            if (end > j) { j = end; continue }
            when (t[j]) {
                '{' -> depth++
                '}' -> if (--depth == 0) return j + 1
            }
            j++
        }
        return t.length
    }
}
