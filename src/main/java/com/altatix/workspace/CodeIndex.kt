/*
 * Answers the workspace's questions about a folder from a fixed, path-sorted list of indexed
 * files. `tree`, `outline`, `symbol` and `members` are lookups over those files. `search` scores
 * every line that contains a query word. The file kinds and the call graph are computed lazily on
 * first use. The graph turns types and callables into nodes and finds calls by matching patterns
 * over each file's masked text, then resolves each called name to its likely declarations through
 * `targets`.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowGraph
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse

/**
 * The index of an opened folder: its files, the declarations read from them, a word search over
 * their lines and the call graph between their functions. It never changes; a new one is built
 * when the folder changes.
 */
class CodeIndex internal constructor(files: List<IndexedFile>) {
    /**
     * Sorting by path fixes the order of the tree, of node building and of search tie-breaks.
     */
    private val files: List<IndexedFile> = files.sortedBy { it.path }
    /**
     * If two files share a path, the later one replaces the earlier in this lookup.
     */
    private val byPath: Map<String, IndexedFile> = this.files.associateBy { it.path }

    /** The indexed files, relative to the root. */
    fun tree(): TreeResponse = TreeResponse(files.map { it.path })

    /**
     * The lines that best match [query]'s words, best first, at most [limit]: each matched word
     * counts, a match in the name of the symbol declared on the line counts double, and a match in
     * the file's path breaks ties.
     */
    fun search(query: String, limit: Int): SearchResponse {
        val words = SearchWords.of(query)
        // A query made only of stop words or one-letter words finds nothing.
        if (words.isEmpty() || limit <= 0) return SearchResponse(emptyList())
        val scored = mutableListOf<Triple<IndexedFile, Int, Double>>()
        for (file in files) {
            // With PATH_WEIGHT at 0.1, two query words in the path add only 0.2, which is less
            // than one matched word on a line.
            val inPath = words.count { file.path.lowercase().contains(it) } * PATH_WEIGHT
            file.lower.forEachIndexed { index, text ->
                val matched = words.count { text.contains(it) }
                if (matched == 0) return@forEachIndexed
                // For example, with the query "cart total" and a line declaring `fun cartTotal(`
                // in shop/Cart.kt: 2 words match, the name's parts {carttotal, cart, total} add 2
                // × 2 = 4, and the path adds 0.1, for a score of 6.1.
                val named = file.declaredAt[index]?.let { symbol ->
                    val parts = SearchWords.parts(symbol.name)
                    words.count { it in parts } * NAME_WEIGHT
                } ?: 0.0
                scored += Triple(file, index, matched + named + inPath)
            }
        }
        // Equal scores are ordered by path and then by line.
        val best = scored.sortedWith(compareByDescending<Triple<IndexedFile, Int, Double>> { it.third }
            .thenBy { it.first.path }.thenBy { it.second })
        // Hits carry 1-based lines and the id of the innermost declaration around the line, with
        // the line's text trimmed and cut to 200 characters.
        val hits = best.take(limit).map { (file, index) ->
            SearchHit(file.path, index + 1, file.innermost(index + 1)?.id, file.lines[index].trim().take(200))
        }
        return SearchResponse(hits)
    }

    /** Functions and classes as nodes, with the calls found in the functions' bodies as edges. */
    fun graph(): FlowGraph = graph

    /** [file]'s declarations in order; empty for a file that is not indexed. */
    fun outline(file: String): List<SymbolResponse> = byPath[file]?.symbols.orEmpty()

    /** Each file's main type kind: the kind of its first top-level type. */
    fun fileKinds(): Map<String, String> = kinds

    /** The indexed file at [path], or null. */
    internal fun file(path: String): IndexedFile? = byPath[path]

    /** Every declaration of the index, file by file. */
    internal fun symbols(): Sequence<SymbolResponse> = files.asSequence().flatMap { it.symbols }

    /** The declaration with the symbol id [id], or null. */
    internal fun symbol(id: String): SymbolResponse? =
        byPath[id.substringBefore('#')]?.symbols?.firstOrNull { it.id == id }

    /** The declarations directly inside the type [id]. */
    internal fun members(id: String): List<SymbolResponse> {
        // A symbol id starts with its file's path, up to the '#'.
        val file = byPath[id.substringBefore('#')] ?: return emptyList()
        val at = file.symbols.indexOfFirst { it.id == id }
        if (at < 0) return emptyList()
        // Declarations and symbols share their indices, so direct members are those whose parent
        // index is the type's own index.
        return file.declarations.indices.filter { file.declarations[it].parent == at }.map { file.symbols[it] }
    }

    private val kinds: Map<String, String> by lazy {
        // A file whose top-level declarations include no type is left out of the map.
        files.mapNotNull { f -> f.declarations.firstOrNull { it.parent < 0 && it.type }?.let { f.path to it.kind } }.toMap()
    }

    private val graph: FlowGraph by lazy {
        val nodes = mutableListOf<FlowNode>()
        // Every type becomes a "class" node whatever its kind, and callables become function or
        // method nodes labelled with their parameters; properties and fields are never nodes.
        for (f in files) f.declarations.forEachIndexed { i, d ->
            val s = f.symbols[i]
            when {
                d.type -> nodes += FlowNode(s.id, "class", d.name, f.path, d.startLine, d.endLine, d.owner)
                d.callable -> nodes += FlowNode(
                    s.id, if (d.kind == "function") "function" else "method",
                    "${d.name}(${params(d.signature, d.name)})", f.path, d.startLine, d.endLine, d.owner,
                )
            }
        }
        // A call is resolved by its bare name against callables in every file.
        val byName = symbols().filter { it.callable }.groupBy { it.name }
        val edges = LinkedHashMap<Pair<String, String>, FlowEdge>()
        for (f in files) {
            // Line starts are computed only for files that have at least one body to scan.
            val starts by lazy { Declarations.lineStarts(f.masked) }
            f.declarations.forEachIndexed { i, d ->
                if (!d.callable || d.bodyStart < 0) return@forEachIndexed
                val from = f.symbols[i]
                // The caller's type header is cut down to what it extends; `targets` uses this for
                // its tier 2.
                val supers = f.declarations.firstOrNull { it.type && it.name == d.owner }?.signature
                    ?.let { SUPERS.find(it)?.groupValues?.get(1) }.orEmpty()
                // Types and callables declared inside this body are skipped here, so calls made
                // inside them are not credited to the enclosing function.
                val nested = f.declarations.filter { it.start > d.bodyStart && it.start <= d.end && (it.type || it.callable) }
                val pattern = if (f.language == "kotlin") KOTLIN_CALL else JAVA_CALL
                for (m in pattern.findAll(f.masked, d.bodyStart)) {
                    val at = m.range.first
                    if (at > d.end) break
                    if (nested.any { at in it.start..it.end }) continue
                    // A name after a type or modifier word is declared here (`void run(`), not called.
                    val word = WORD_BEFORE.find(f.masked.substring(maxOf(d.bodyStart, at - 40), at))?.groupValues?.get(1)
                    if (word != null && word !in BEFORE_CALLS) continue
                    val candidates = byName[m.groupValues[1]] ?: continue
                    // Looks back at most 80 characters for a dot. For `cart.total(` the receiver
                    // is "cart", for `foo().bar(` it is "" (a bracket came before the dot), and
                    // with no dot it is null.
                    val receiver = RECEIVER.find(f.masked.substring(maxOf(d.bodyStart, at - 80), at))?.let { it.groups[1]?.value.orEmpty() }
                    val line = Declarations.lineOf(starts, at)
                    // Repeated calls between the same pair collapse into one edge that keeps the
                    // line of the first call.
                    targets(candidates, receiver, f.path, d.owner, supers).forEach { to ->
                        edges.getOrPut(from.id to to.id) { FlowEdge(from.id, to.id, line) }
                    }
                }
            }
        }
        FlowGraph(nodes, edges.values.toList())
    }

    companion object {
        /** The index of no folder. */
        val EMPTY = CodeIndex(emptyList())

        private const val NAME_WEIGHT = 2.0
        private const val PATH_WEIGHT = 0.1
        private val JAVA_CALL = Regex("(?<![\\w$])([A-Za-z_$][\\w$]*)\\s*\\(")
        private val KOTLIN_CALL = Regex("(?<![\\w$])([A-Za-z_][\\w]*)\\s*[({]")
        private val WORD_BEFORE = Regex("(?<![.\\w])(\\w+)[ \\t]+$")
        private val BEFORE_CALLS = setOf(
            "return", "new", "throw", "else", "case", "yield", "assert", "await", "in", "is", "as", "to",
            "and", "or", "by", "do", "try", "not", "xor", "until", "downTo", "step",
        )

        /** What a type header extends: after "extends"/"implements", or after the ":" past its parameters. */
        private val SUPERS = Regex("(?:\\bextends\\b|\\bimplements\\b|\\)\\s*:|^[^(:]*\\s:)(.*)$")
        private val RECEIVER = Regex("(?:(\\w+)|[)\\]}>\"'])\\s*[?!]*\\.\\s*$")

        /**
         * Which of the functions named as called are meant. A call on a type (`Cart.of(`) means
         * that type's; a call on a value (`cart.total(`) means those whose type is named like the
         * value (or extension functions); a plain call means the caller's own file and type first,
         * then the types it extends ([supers] is its type's header), then top-level functions.
         */
        private fun targets(
            candidates: List<SymbolResponse>,
            receiver: String?,
            file: String,
            owner: String,
            supers: String,
        ): List<SymbolResponse> {
            // `this` and `super` are treated like plain calls. A receiver of "" fails the length
            // check, so it can only match extension functions.
            if (receiver != null && receiver != "this" && receiver != "super") {
                if (receiver.firstOrNull()?.isUpperCase() == true) return candidates.filter { it.owner == receiver }
                val value = receiver.lowercase()
                // For example, the receiver "cartItems" keeps methods of a type Cart, because
                // "cartitems" contains the part "cart". A top-level candidate is kept only when
                // its signature has ".name(", which means it is an extension.
                return candidates.filter { c ->
                    if (c.owner.isEmpty()) c.signature.contains(".${c.name}(")
                    else value.length >= 3 && SearchWords.parts(c.owner).any { it.length >= 3 && (value.contains(it) || it.contains(value)) }
                }
            }
            // For example, a plain `save(` inside Repo.load, with Repo.save in the same file and a
            // top-level save elsewhere, ranks them 0 and 3, and only Repo.save is kept.
            fun tier(c: SymbolResponse): Int = when {
                c.file == file && c.owner == owner -> 0
                c.file == file -> 1
                c.owner.isNotEmpty() && (c.owner == owner || Regex("\\b${Regex.escape(c.owner)}\\b").containsMatchIn(supers)) -> 2
                c.owner.isEmpty() -> 3
                else -> 4
            }
            val best = candidates.minOf(::tier)
            // Tier 4 means every candidate is a method of an unrelated type in another file, so no
            // edge is drawn.
            return if (best == 4) emptyList() else candidates.filter { tier(it) == best }
        }

        /** The parameter list of [name] in [signature], on one line. */
        private fun params(signature: String, name: String): String {
            // The '(' is searched for after the name; when the name is not in the signature, the
            // search starts at 0.
            val open = signature.indexOf('(', signature.indexOf(name).coerceAtLeast(0))
            if (open < 0) return ""
            var depth = 0
            for (i in open until signature.length) {
                when (signature[i]) {
                    '(' -> depth++
                    ')' -> if (--depth == 0) return signature.substring(open + 1, i).trim()
                }
            }
            // When the parentheses never balance, the rest of the signature is returned.
            return signature.substring(open + 1).trim()
        }
    }
}

/** The words a search looks for: lowercased, split at camelCase and underscores, common words dropped. */
internal object SearchWords {
    /**
     * Tokens are runs of letters, digits and underscores; punctuation separates them.
     */
    private val TOKEN = Regex("[\\p{L}\\p{N}_]+")
    /**
     * Splits between a lowercase letter or digit and an uppercase one, before the last capital of
     * an acronym that is followed by a lowercase letter, and at underscores.
     * "parseHTTPResponse_v2" splits into parse, HTTP, Response and v2.
     */
    private val CAMEL = Regex("(?<=[\\p{Ll}\\p{N}])(?=\\p{Lu})|(?<=\\p{Lu})(?=\\p{Lu}\\p{Ll})|_+")
    /**
     * Stop words are dropped after splitting, along with every one-letter part.
     */
    private val STOP = setOf(
        "a", "an", "and", "are", "as", "at", "be", "by", "can", "do", "does", "did", "for", "from", "how",
        "in", "into", "is", "it", "its", "me", "my", "of", "on", "or", "show", "that", "the", "their", "then",
        "there", "this", "to", "was", "we", "what", "when", "where", "which", "who", "why", "with", "you",
        "your", "explain", "about", "tell",
    )

    /** [query]'s distinct search words. */
    fun of(query: String): List<String> =
        TOKEN.findAll(query).flatMap { parts(it.value) }.filter { it.length > 1 && it !in STOP }.distinct().toList()

    /** [name] lowercased whole and in its camelCase parts. */
    fun parts(name: String): Set<String> =
        (listOf(name) + name.split(CAMEL)).map { it.lowercase() }.filter { it.isNotEmpty() }.toSet()
}
