/*
 * Parses a Kotlin or Java function body into a small statement tree by scanning characters, not by
 * a grammar. mask first blanks comments and literals without changing the length or the line
 * breaks. One offset therefore serves both the masked code, which is used for counting brackets
 * and finding keywords, and the raw text, which is used for labels. Every reader method moves the
 * single cursor pos and leaves it just past what it read. Plain statements end at ';', at a Kotlin
 * line break that does not continue, or before a closer that belongs to an enclosing group.
 */
package com.altatix.diagram.activity

/** A statement of a function body; [start] and [end] are offsets in the body text. */
internal sealed class Stmt(val start: Int, val end: Int)

/** A plain statement: kind step, return, throw, break or continue. */
internal class Simple(val kind: String, start: Int, end: Int) : Stmt(start, end)

/** A nested block of statements. */
internal class Seq(val body: List<Stmt>, start: Int, end: Int) : Stmt(start, end)

/** An if with its condition header, its then-branch and its else-branch (null when absent). */
internal class If(start: Int, end: Int, val then: List<Stmt>, val otherwise: List<Stmt>?) : Stmt(start, end)

/** A for or while loop ([tested] false for do-while, whose header is the closing condition). */
internal class Loop(start: Int, end: Int, val body: List<Stmt>, val tested: Boolean, val test: IntRange) : Stmt(start, end)

/** A when or switch: its cases in order; [falls] when a case runs on into the next (colon switch). */
internal class Choice(start: Int, end: Int, val cases: List<Case>, val exhaustive: Boolean, val falls: Boolean) : Stmt(start, end)

/** A try with its body, its catch clauses and its finally block, whose keyword is at [finallyAt]. */
internal class Try(start: Int, end: Int, val body: List<Stmt>, val catches: List<Case>, val finally: List<Stmt>?, val finallyAt: Int) :
    Stmt(start, end)

/** One branch of a [Choice] or [Try]: its label and its statements. */
internal class Case(val label: String, val body: List<Stmt>)

/**
 * Reads the statements of a Kotlin or Java body by pattern: [code] is the body text with its
 * comments and string literals blanked out, so that braces, parentheses and keywords can be
 * counted; [raw] is the same text as written.
 */
internal class FlowReader(private val code: String, private val raw: String, private val kotlin: Boolean) {
    /**
     * Set by the caller before reading; for a brace body it starts just past the opening brace.
     */
    var pos = 0

    /** Reads statements up to the closing brace (consumed) or the end of the text. */
    fun block(): List<Stmt> {
        val out = mutableListOf<Stmt>()
        while (true) {
            skipSpace()
            if (pos >= code.length) return out
            // A '}' ends this block and is consumed; a lone ';' is an empty statement and adds
            // nothing.
            when (code[pos]) {
                '}' -> { pos++; return out }
                ';' -> pos++
                else -> out += step()
            }
        }
    }

    /** Reads one statement of a block, passing a stray character that starts none. */
    private fun step(): Stmt {
        val before = pos
        // A character that starts no statement, such as a stray ')', leaves pos where it was;
        // stepping over it keeps the loop moving.
        return statement(false).also { if (pos == before) pos++ }
    }

    /** Reads one statement; [stopAtElse] ends a plain statement before an `else` (an if-branch). */
    fun statement(stopAtElse: Boolean): Stmt {
        val start = pos
        val word = wordAt(pos)
        // The Java test rejects "::", so a method reference such as Foo::bar is not read as a
        // label.
        val after = pos + word.length
        // A label ("outer@ for" in Kotlin, "outer: for" in Java) is passed over.
        if (word.isNotEmpty() && after < code.length &&
            ((kotlin && code[after] == '@') || (!kotlin && code[after] == ':' && code.getOrNull(after + 1) != ':'))
        ) {
            pos = after + 1
            skipSpace()
            return statement(stopAtElse)
        }
        // when counts as a choice only in Kotlin, and switch only in Java; otherwise the word
        // starts a plain statement.
        return when (word) {
            "if" -> readIf(stopAtElse)
            "for", "while" -> {
                pos = after
                skipSpace()
                skipParens()
                // The test range covers the keyword and its parentheses, so the loop step reads
                // "while (i < n)".
                val test = start until pos
                val body = branch(false)
                Loop(start, pos, body, true, test)
            }
            "do" -> {
                pos = after
                val body = branch(false)
                skipSpace()
                // The test is read after the body: "while", its parentheses and an optional ';'.
                val testStart = pos
                if (wordAt(pos) == "while") pos += 5
                skipSpace()
                skipParens()
                val test = testStart until pos
                if (pos < code.length && code[pos] == ';') pos++
                Loop(start, pos, body, false, test)
            }
            "when", "switch" -> if ((word == "when") == kotlin) readChoice(after) else simple("step", start, stopAtElse)
            "try" -> readTry(after)
            "return", "throw", "break", "continue" -> simple(word, start, stopAtElse)
            else -> if (code[pos] == '{') {
                pos++
                Seq(block(), start, pos)
            } else {
                simple("step", start, stopAtElse)
            }
        }
    }

    private fun readIf(stopAtElse: Boolean): Stmt {
        val start = pos
        // This steps past "if". The If's span ends after the condition, so the decision step reads
        // "if (x > 0)".
        pos += 2
        skipSpace()
        skipParens()
        val header = pos
        // With stopAtElse, a one-line then-branch such as if (a) x() else y() stops before the
        // else.
        val then = branch(true)
        val save = pos
        skipSpace()
        if (wordAt(pos) == "else") {
            pos += 4
            // The else branch takes the caller's stopAtElse, so an else-if chain reads as nested
            // Ifs, each finding its own else.
            return If(start, header, then, branch(stopAtElse))
        }
        pos = save
        return If(start, header, then, null)
    }

    private fun readChoice(after: Int): Stmt {
        val start = pos
        pos = after
        skipSpace()
        if (pos < code.length && code[pos] == '(') skipParens()
        val header = pos
        skipSpace()
        // Without braces there are no cases, and the builder then shows the decision with only an
        // "otherwise" branch.
        if (pos >= code.length || code[pos] != '{') return Choice(start, header, emptyList(), false, false)
        pos++
        val cases = mutableListOf<Case>()
        var exhaustive = false
        var falls = false
        while (true) {
            skipSpace()
            if (pos >= code.length) break
            if (code[pos] == '}') { pos++; break }
            if (code[pos] == ';') { pos++; continue }
            val labelStart = pos
            // Kotlin entries and Java arrow cases end their label at "->"; Java colon cases at ':'.
            val arrow = scanLabel()
            if (arrow == null) {
                // scanLabel stopped at a closer with no label before it. A ')' or ']' is stepped
                // over, while a '}' is left for the next pass to close the choice.
                if (pos < code.length && code[pos] != '}') pos++
                continue
            }
            // The label is cut from the raw text with "case" removed: "case 1, 2 ->" gives "1, 2".
            val label = raw.substring(labelStart, pos).trim().removePrefix("case").trim()
            if (label == "else" || label == "default") exhaustive = true
            pos += if (arrow) 2 else 1
            if (arrow) {
                cases += Case(label, branch(false))
            } else {
                falls = true
                val body = mutableListOf<Stmt>()
                while (true) {
                    skipSpace()
                    // A colon case's body runs until the next case, the next default or the
                    // closing brace; falling through is left to the builder.
                    if (pos >= code.length || code[pos] == '}' || wordAt(pos) == "case" || wordAt(pos) == "default") break
                    if (code[pos] == ';') pos++ else body += step()
                }
                cases += Case(label, body)
            }
        }
        return Choice(start, header, cases, exhaustive, falls)
    }

    private fun readTry(after: Int): Stmt {
        val start = pos
        pos = after
        skipSpace()
        // Java try-with-resources puts its resources in parentheses before the body.
        if (pos < code.length && code[pos] == '(') skipParens()
        val header = pos
        val body = branch(false)
        val catches = mutableListOf<Case>()
        var finally: List<Stmt>? = null
        var finallyAt = header
        while (true) {
            // Any number of catch and finally clauses are read; at any other word, pos goes back
            // to before the white space.
            val save = pos
            skipSpace()
            when (wordAt(pos)) {
                "catch" -> {
                    pos += 5
                    skipSpace()
                    val open = pos
                    skipParens()
                    // The catch parameter gives the label's type: Kotlin (e: IOException) and Java
                    // (IOException e) both give "catch IOException", and a Java multi-catch keeps
                    // its "A | B".
                    val param = raw.substring(open, pos).trim().removePrefix("(").removeSuffix(")").trim()
                    val type = if (kotlin) param.substringAfter(':').trim() else param.substringBeforeLast(' ').trim()
                    catches += Case("catch $type", branch(false))
                }
                "finally" -> {
                    finallyAt = pos
                    pos += 7
                    finally = branch(false)
                }
                else -> { pos = save; break }
            }
        }
        return Try(start, header, body, catches, finally, finallyAt)
    }

    /** A block in braces, or a single statement. */
    private fun branch(stopAtElse: Boolean): List<Stmt> {
        skipSpace()
        if (pos >= code.length) return emptyList()
        if (code[pos] == '{') {
            pos++
            return block()
        }
        // A lone ';', as in while (x);, is an empty body.
        if (code[pos] == ';') {
            pos++
            return emptyList()
        }
        return listOf(statement(stopAtElse))
    }

    /** Reads a plain statement to its end: a ';', the end of its line in Kotlin, or the enclosing '}'. */
    private fun simple(kind: String, start: Int, stopAtElse: Boolean): Stmt {
        // Depth counts all three kinds of bracket, so a ';', a line break or an else inside them
        // does not end the statement.
        var depth = 0
        while (pos < code.length) {
            val c = code[pos]
            when {
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> {
                    // A closer at depth 0 belongs to the enclosing group, so it is left unread for
                    // the caller.
                    if (depth == 0) return Simple(kind, start, pos)
                    depth--
                    // In Java a block that closes the statement's last brace ends it, unless the
                    // statement goes on (";", ")", ".", ",").
                    if (c == '}' && depth == 0 && !kotlin && nextChar(pos + 1) !in ";).,") {
                        // foo(new Runnable() { ... }); goes on because a ')' follows, while
                        // synchronized (x) { ... } ends at its brace.
                        pos++
                        return Simple(kind, start, pos)
                    }
                }
                c == ';' && depth == 0 -> {
                    // The ';' is consumed but left out of the statement's span.
                    pos++
                    return Simple(kind, start, pos - 1)
                }
                c == '\n' && depth == 0 && kotlin && !continues(pos) -> return Simple(kind, start, pos)
                // wordAt needs a word boundary, so an identifier such as elseValue does not stop
                // the statement.
                stopAtElse && depth == 0 && wordAt(pos) == "else" -> return Simple(kind, start, pos)
            }
            pos++
        }
        return Simple(kind, start, pos)
    }

    /** Whether a Kotlin statement goes on past the line break at [at]. */
    private fun continues(at: Int): Boolean {
        var k = at - 1
        // Only spaces, tabs and carriage returns are stepped back over; a trailing comment is
        // already spaces after mask.
        while (k >= 0 && (code[k] == ' ' || code[k] == '\t' || code[k] == '\r')) k--
        if (k >= 0 && code[k] in "=+-*/%,(.&|[") {
            // An operator or opener at the end of the line carries the statement on, except a
            // doubled + or -, so a line ending in i++ ends the statement.
            val doubled = k > 0 && (code[k] == '+' || code[k] == '-') && code[k - 1] == code[k]
            if (!doubled) return true
        }
        // A next line that starts with ., ?., ?:, && or || also carries on: val x = a followed by
        // .b() on the next line is one statement.
        var n = at
        while (n < code.length && code[n].isWhitespace()) n++
        return CONTINUATIONS.any { code.startsWith(it, n) }
    }

    /** Moves to the end of a case label: true at "->", false at ':', null at the closing brace. */
    private fun scanLabel(): Boolean? {
        // Brackets in the label, as in in listOf(1, 2) ->, are passed over, and a closer at depth
        // 0 stops the scan with pos on it.
        var depth = 0
        while (pos < code.length) {
            val c = code[pos]
            when {
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> if (depth-- == 0) return null
                depth == 0 && code.startsWith("->", pos) -> return true
                // A Java colon counts only when it is not part of "::", so a method reference in a
                // label does not end the label.
                depth == 0 && !kotlin && c == ':' && code.getOrNull(pos + 1) != ':' && code.getOrNull(pos - 1) != ':' -> return false
            }
            pos++
        }
        return null
    }

    /** Passes a balanced parenthesised group starting at [pos], if there is one. */
    private fun skipParens() {
        if (pos >= code.length || code[pos] != '(') return
        var depth = 0
        while (pos < code.length) {
            when (code[pos]) {
                '(' -> depth++
                ')' -> if (--depth == 0) { pos++; return }
            }
            pos++
        }
    }

    /** Passes the white space at [pos]. */
    fun skipSpace() {
        while (pos < code.length && code[pos].isWhitespace()) pos++
    }

    /**
     * Past the end of the text it answers ' ', which is none of the characters that keep a Java
     * statement going.
     */
    private fun nextChar(from: Int): Char {
        var k = from
        while (k < code.length && code[k].isWhitespace()) k++
        return code.getOrElse(k) { ' ' }
    }

    /** The identifier that starts at [at], or "" when none starts there. */
    private fun wordAt(at: Int): String {
        // An identifier starts with a letter or '_', and none starts in the middle of another: at
        // the 'f' of "ifx" this gives "", and at the 'i' it gives "ifx", not "if".
        if (at >= code.length || !(code[at].isLetter() || code[at] == '_')) return ""
        if (at > 0 && (code[at - 1].isLetterOrDigit() || code[at - 1] == '_')) return ""
        var k = at
        while (k < code.length && (code[k].isLetterOrDigit() || code[k] == '_')) k++
        return code.substring(at, k)
    }

    companion object {
        private val CONTINUATIONS = listOf(".", "?.", "?:", "&&", "||")

        /** [text] with its comments and string or character literals turned into spaces; line breaks stay. */
        fun mask(text: String): String {
            val out = StringBuilder(text)
            // Line breaks inside a block comment or raw string are kept, so line counts still
            // hold.
            fun blank(from: Int, to: Int) {
                for (k in from until minOf(to, text.length)) if (out[k] != '\n') out[k] = ' '
            }
            fun endOf(found: Int, length: Int) = if (found < 0) text.length else found + length
            var i = 0
            while (i < text.length) {
                val c = text[i]
                val end = when {
                    // A line comment is blanked up to its line break, which stays.
                    text.startsWith("//", i) -> endOf(text.indexOf('\n', i), 0)
                    text.startsWith("/*", i) -> endOf(text.indexOf("*/", i + 2), 2)
                    // Raw strings are tested before plain quotes, so a raw string is blanked
                    // whole.
                    text.startsWith("\"\"\"", i) -> endOf(text.indexOf("\"\"\"", i + 3), 3)
                    c == '"' || c == '\'' -> {
                        var k = i + 1
                        // A plain string or character literal ends at its closing quote, at a line
                        // break or at the end of the text. A backslash skips the next character,
                        // so "a\"b" stays one literal.
                        while (k < text.length && text[k] != c && text[k] != '\n') k += if (text[k] == '\\') 2 else 1
                        minOf(k + 1, text.length)
                    }
                    else -> -1
                }
                if (end < 0) {
                    i++
                } else {
                    blank(i, end)
                    i = end
                }
            }
            return out.toString()
        }
    }
}
