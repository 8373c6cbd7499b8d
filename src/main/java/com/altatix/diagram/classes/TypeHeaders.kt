/*
 * Reads one-line declaration headers as plain text. afterName finds the text after the type's
 * name. supertypes and headerProperties walk that text, using close to skip balanced brackets,
 * ungeneric to drop type arguments, and split to cut at top-level commas. propertyType, typeNames
 * and visibility serve member headers. The kotlin flag only chooses which separators each method
 * looks for.
 */
package com.altatix.diagram.classes

/** Reads what a declaration header on one line says about types: supertypes, property types, visibility. */
internal object TypeHeaders {

    /** A supertype named in a header: its simple name and, when the header says it, extends or implements. */
    data class Super(val name: String, val kind: String?)

    private val KEYWORD = Regex("\\b(class|interface|object|enum|record)\\b")
    private val NAME = Regex("[A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*")
    private val VISIBILITIES = setOf("public", "private", "protected", "internal")
    /**
     * These words are skipped only while looking for a visibility at the head of a member header.
     * Any other word, such as an annotation, ends that search.
     */
    private val MODIFIERS = setOf(
        "abstract", "open", "final", "override", "suspend", "inline", "operator", "infix", "tailrec",
        "external", "const", "lateinit", "static", "synchronized", "native", "transient", "volatile",
        "default", "data", "inner", "value", "sealed", "strictfp", "actual", "expect", "enum", "annotation",
    )

    /**
     * The supertypes of a type header. Java says extends or implements; in Kotlin a supertype with a
     * constructor call is extended, and the others are left to the caller ([Super.kind] null).
     */
    fun supertypes(signature: String, kotlin: Boolean): List<Super> {
        /**
         * For "class Box<T>(val item: T) : Base(item), Api", rest is "<T>(val item: T) :
         * Base(item), Api".
         */
        val rest = afterName(signature) ?: return emptyList()
        if (kotlin) {
            var i = 0
            // The type parameters are skipped, then the text up to the constructor's parenthesis
            // or the colon. The constructor's parameter list is then skipped whole, so colons
            // inside it are not taken for the supertype list.
            if (rest.startsWith("<")) i = close(rest, 0, '<', '>')
            while (i < rest.length && rest[i] != '(' && rest[i] != ':') i++
            if (i < rest.length && rest[i] == '(') i = close(rest, i, '(', ')')
            while (i < rest.length && rest[i] == ' ') i++
            if (i >= rest.length || rest[i] != ':') return emptyList()
            // A where clause and "by" delegation are cut off. In the example, "Base(item)" keeps a
            // parenthesis and becomes extends, while Api gets a null kind.
            return split(rest.substring(i + 1).substringBefore(" where ")).mapNotNull { entry ->
                val bare = ungeneric(entry.substringBefore(" by ")).trim()
                simpleName(bare)?.let { Super(it, if ('(' in bare) "extends" else null) }
            }
        }
        var tail = rest
        /**
         * Java: the type parameters and a record's component list are stepped over before the
         * clauses are read from the text without generics.
         */
        if (tail.startsWith("<")) tail = tail.substring(close(tail, 0, '<', '>'))
        if (tail.trimStart().startsWith("(")) tail = tail.trimStart().let { it.substring(close(it, 0, '(', ')')) }
        tail = ungeneric(tail)
        /**
         * The lazy match stops before implements: "extends A implements B, C" gives "A " for
         * extends and "B, C" for implements. An interface's "extends A, B" makes both extends.
         */
        val extends = Regex("\\bextends\\s+(.+?)(?=\\bimplements\\b|$)").find(tail)?.groupValues?.get(1).orEmpty()
        val implements = Regex("\\bimplements\\s+(.+)$").find(tail)?.groupValues?.get(1).orEmpty()
        return split(extends).mapNotNull { simpleName(it)?.let { n -> Super(n, "extends") } } +
            split(implements).mapNotNull { simpleName(it)?.let { n -> Super(n, "implements") } }
    }

    /** The type texts of the properties a header declares: Kotlin `val`/`var` constructor parameters, Java record components. */
    fun headerProperties(signature: String, kotlin: Boolean): List<String> {
        val rest = afterName(signature) ?: return emptyList()
        var i = 0
        if (rest.startsWith("<")) i = close(rest, 0, '<', '>')
        // The Java walk stops at a space. The Kotlin walk goes on past words such as "private
        // constructor" up to the parenthesis or colon.
        while (i < rest.length && rest[i] != '(' && rest[i] != ':' && rest[i] != ' ') i++
        if (kotlin) while (i < rest.length && rest[i] != '(' && rest[i] != ':') i++
        if (i >= rest.length || rest[i] != '(') return emptyList()
        // Java headers have a component list only for records.
        if (!kotlin && KEYWORD.find(signature)?.value != "record") return emptyList()
        // close returns the offset just past ')', so the minus one leaves it out of the parameter
        // text.
        val params = split(rest.substring(i + 1, close(rest, i, '(', ')') - 1))
        return if (kotlin) {
            // "val items: List<Item> = emptyList()" gives " List<Item> ". It is left untrimmed
            // because typeNames only picks names out of it.
            params.filter { Regex("\\b(val|var)\\s").containsMatchIn(it) }.map { it.substringAfter(':').substringBefore('=') }
        } else {
            // The Java record component "List<Item> items" gives "List<Item>", everything before
            // its last space.
            params.map { it.trim().substringBeforeLast(' ') }
        }
    }

    /** The type text of a property or field header. */
    fun propertyType(signature: String, kotlin: Boolean): String =
        if (kotlin) signature.substringBefore(" by ").substringAfter(':', "") else signature.trim().substringBeforeLast(' ', "")

    /** The type names in a type text that may be declared types (they start with a capital), simple names. */
    fun typeNames(text: String): List<String> =
        NAME.findAll(text).mapNotNull { simpleName(it.value) }.filter { it.first().isUpperCase() }.distinct().toList()

    /** The visibility a member header states (or its language's default) and the header without it. */
    fun visibility(signature: String, kotlin: Boolean, inInterface: Boolean): Pair<String, String> {
        // "private val x: Int" gives ("private", "val x: Int"). "void run()" in a Java class gives
        // ("package", "void run()"), and in an interface gives ("public", ...).
        val words = signature.trim().split(' ')
        val at = words.takeWhile { it in VISIBILITIES || it in MODIFIERS }.indexOfFirst { it in VISIBILITIES }
        val stated = if (at >= 0) words[at] else if (kotlin || inInterface) "public" else "package"
        return stated to (if (at >= 0) words.filterIndexed { i, _ -> i != at } else words).joinToString(" ")
    }

    /** The header after the type's name, or null when it declares no type. */
    private fun afterName(signature: String): String? {
        val keyword = KEYWORD.find(signature) ?: return null
        // After the keyword, spaces are skipped, then a backquoted name as a whole or a run of
        // letters, digits and underscores.
        var i = keyword.range.last + 1
        while (i < signature.length && signature[i] == ' ') i++
        if (i < signature.length && signature[i] == '`') i = signature.indexOf('`', i + 1) + 1
        while (i < signature.length && (signature[i].isLetterOrDigit() || signature[i] == '_')) i++
        return signature.substring(i).trimStart()
    }

    /**
     * "java.util.List<X>" gives "List". No name at all gives null.
     */
    private fun simpleName(text: String): String? = NAME.find(text.trim())?.value?.substringAfterLast('.')

    /** The offset just after the bracket that closes the one at [open]. */
    private fun close(text: String, open: Int, opening: Char, closing: Char): Int {
        // Depth counts from the bracket at [open]. Text that never closes yields its length, so
        // callers take everything after.
        var depth = 0
        for (i in open until text.length) {
            if (text[i] == opening) depth++
            if (text[i] == closing && --depth == 0) return i + 1
        }
        return text.length
    }

    /** [text] without its type arguments. */
    private fun ungeneric(text: String): String {
        val out = StringBuilder()
        var depth = 0
        text.forEachIndexed { i, c ->
            when {
                // A '>' preceded by '-' is an arrow, not a closing bracket, so a function type
                // such as "(A) -> B" inside type arguments does not end them early.
                c == '<' -> depth++
                c == '>' && depth > 0 && text.getOrNull(i - 1) != '-' -> depth--
                depth == 0 -> out.append(c)
            }
        }
        return out.toString()
    }

    /** [text] split at the commas outside brackets. */
    private fun split(text: String): List<String> {
        // "Map<K, V>, Api" splits into "Map<K, V>" and "Api". Empty parts are dropped, so blank
        // text gives an empty list.
        val parts = mutableListOf<String>()
        var depth = 0
        var from = 0
        text.forEachIndexed { i, c ->
            when (c) {
                '<', '(', '[', '{' -> depth++
                '>', ')', ']', '}' -> if (c != '>' || text.getOrNull(i - 1) != '-') depth--
                ',' -> if (depth == 0) { parts += text.substring(from, i); from = i + 1 }
            }
        }
        parts += text.substring(from)
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }
}
