/*
 * Reads a SQL schema with regexes over masked text. readFile fills shared lists of tables and
 * written foreign keys, taken from inline REFERENCES, FOREIGN KEY clauses and ALTER TABLE. diagram
 * resolves those keys to tables as declared edges and turns unresolved ones into notes. Columns
 * ending in _id that have no declared key are matched to tables by plural forms of their stem.
 * mask keeps the text's length and line breaks, so every regex offset maps back to a line.
 */
package com.altatix.diagram.schema

import com.altatix.workspace.WorkspaceManager

/**
 * Reads the database schema of the open folder from its .sql files: the tables and columns that
 * CREATE TABLE states, the foreign keys it or ALTER TABLE declares, and links read from column
 * names such as `user_id`.
 */
class DatabaseManager(private val workspace: WorkspaceManager) {

    /** The folder whose .sql files make up the schema of [file], or null when [file] is no .sql file of the folder. */
    fun rootFor(file: String): String? =
        file.takeIf { it.endsWith(".sql", ignoreCase = true) && it in workspace.tree().files }?.substringBeforeLast('/', "")

    /** The schema of the .sql files under [root] ("" for the whole folder), or null when there are none. */
    fun diagram(root: String): SchemaDiagram? {
        // Unlike a Terraform module, the schema takes every .sql file under root, subfolders
        // included.
        val files = workspace.tree().files.filter { it.endsWith(".sql", ignoreCase = true) && (root.isEmpty() || it == root || it.startsWith("$root/")) }
        if (files.isEmpty()) return null
        val read = mutableListOf<ReadTable>()
        val keys = mutableListOf<ForeignKey>()
        for (file in files) readFile(file, workspace.lines(file).joinToString("\n"), read, keys)
        // A table created more than once keeps its first reading. ids are lowercased names, so
        // "Users" and users merge.
        val tables = read.distinctBy { it.table.id }
        val notes = mutableListOf<String>()
        // Both ends of a written key must resolve; otherwise it yields a note instead of an edge.
        val edges = keys.mapNotNull { key ->
            val from = find(tables, key.table)
            val to = find(tables, key.target)
            if (from == null || to == null) {
                notes += "The foreign key ${key.table}(${key.columns.joinToString()}) in ${key.file} points at ${key.target}, " +
                    "which no .sql file here creates."
                null
            } else {
                SchemaEdge(from.table.id, to.table.id, key.columns, "declared", key.file, key.line)
            }
        }
        // "customer_id" tries customer, customers and customeres, and "category_id" also tries
        // categories. The unqualified table id is compared, and the first table in reading order
        // wins.
        val inferred = tables.flatMap { t ->
            val declared = edges.filter { it.from == t.table.id }.flatMap { e -> e.columns.map { it.lowercase() } }.toSet()
            t.table.columns.mapIndexedNotNull { i, column ->
                val name = column.name.lowercase()
                // "_id" alone is skipped because its stem would be empty. Columns already in a
                // declared key from this table are skipped too.
                if (!name.endsWith("_id") || name.length <= 3 || name in declared) return@mapIndexedNotNull null
                val stem = name.removeSuffix("_id")
                val names = listOfNotNull(stem, stem + "s", stem + "es", if (stem.endsWith("y")) stem.dropLast(1) + "ies" else null)
                // A table never links to itself by a column name.
                val target = tables.firstOrNull { it !== t && it.table.id.substringAfterLast('.') in names } ?: return@mapIndexedNotNull null
                SchemaEdge(t.table.id, target.table.id, listOf(column.name), "name", t.table.file, t.columnLines[i])
            }
        }
        if (inferred.isNotEmpty()) {
            // Only the first inferred link is named as an example.
            notes += "${inferred.size} links are read from column names (such as ${inferred.first().columns.first()}); " +
                "the SQL declares no foreign key for them."
        }
        // When .sql files exist but create no table, a diagram with this note is returned rather
        // than null.
        if (tables.isEmpty()) notes += "No CREATE TABLE statements in the .sql files of ${root.ifEmpty { "the folder" }}."
        return SchemaDiagram(tables.map { it.table }, edges + inferred, notes)
    }

    /** A table as read, with the line of each of its columns. */
    private class ReadTable(val table: SchemaTable, val columnLines: List<Int>)

    /** A foreign key as written: table names as the SQL gives them. */
    private class ForeignKey(val table: String, val columns: List<String>, val target: String, val file: String, val line: Int)

    private fun readFile(file: String, text: String, tables: MutableList<ReadTable>, keys: MutableList<ForeignKey>) {
        val code = mask(text)
        val breaks = code.indices.filter { code[it] == '\n' }
        fun lineAt(offset: Int) = 1 + breaks.binarySearch(offset).let { if (it < 0) -it - 1 else it }
        for (create in CREATE_TABLE.findAll(code)) {
            val name = unquote(create.groupValues[1])
            // The match ends at the table's opening parenthesis.
            val open = create.range.last
            val close = closing(code, open)
            val columns = mutableListOf<SchemaColumn>()
            val lines = mutableListOf<Int>()
            for ((offset, part) in parts(code, open + 1, close)) {
                // A leading "CONSTRAINT name " is removed so the clause after it starts the
                // definition. The offset still points at the part's first character.
                val definition = part.replace(CONSTRAINT_NAME, "")
                val line = lineAt(offset)
                // A FOREIGN KEY is table-level only when it begins the definition; such parts
                // define no column.
                val foreign = FOREIGN_KEY.find(definition)?.takeIf { it.range.first == 0 }
                if (foreign != null) {
                    keys += ForeignKey(name, names(foreign.groupValues[1]), unquote(foreign.groupValues[2]), file, line)
                    continue
                }
                val words = words(definition)
                // A first word such as PRIMARY or UNIQUE marks a table clause, not a column.
                if (words.isEmpty() || words.first().lowercase() in TABLE_CLAUSES) continue
                // "price numeric(10, 2) not null" gives type "numeric(10, 2)": parts and words
                // both keep parenthesized text whole, and the type ends at the first column
                // clause.
                val type = words.drop(1).takeWhile { it.lowercase() !in COLUMN_CLAUSES }.joinToString(" ")
                val column = unquote(words.first())
                columns += SchemaColumn(column, type)
                lines += line
                // An inline REFERENCES gives a single-column key on this column.
                REFERENCES.find(definition)?.let { keys += ForeignKey(name, listOf(column), unquote(it.groupValues[1]), file, line) }
            }
            // The table spans from the CREATE line to the line of its closing parenthesis.
            val table = SchemaTable(name.lowercase(), name, file, lineAt(create.range.first), lineAt(close), columns)
            tables += ReadTable(table, lines)
        }
        /**
         * An ALTER TABLE statement runs to the next ';', and every FOREIGN KEY in it is read. Each
         * key's line is found from where the statement's tail starts plus the key's offset within
         * it.
         */
        for (alter in ALTER_TABLE.findAll(code)) {
            for (key in FOREIGN_KEY.findAll(alter.groupValues[2])) {
                val line = lineAt(alter.groups[2]!!.range.first + key.range.first)
                keys += ForeignKey(unquote(alter.groupValues[1]), names(key.groupValues[1]), unquote(key.groupValues[2]), file, line)
            }
        }
    }

    /**
     * An exact id wins. Otherwise the last dotted parts are compared, so a key to "users" finds
     * "public.users" and the reverse.
     */
    private fun find(tables: List<ReadTable>, name: String): ReadTable? {
        val id = name.lowercase()
        return tables.firstOrNull { it.table.id == id }
            ?: tables.firstOrNull { it.table.id.substringAfterLast('.') == id.substringAfterLast('.') }
    }

    private companion object {
        /**
         * A name part is a bare word (with $), a double-quoted, backquoted or bracketed name, and
         * parts join by dots with optional spaces.
         */
        const val IDENT = "(?:[\\w$]+|\"[^\"]+\"|`[^`]+`|\\[[^\\]]+])(?:\\s*\\.\\s*(?:[\\w$]+|\"[^\"]+\"|`[^`]+`|\\[[^\\]]+]))*"
        val CREATE_TABLE = Regex(
            "(?i)\\bcreate\\s+(?:or\\s+replace\\s+)?(?:(?:global|local|temp|temporary|unlogged)\\s+)*table\\s+" +
                "(?:if\\s+not\\s+exists\\s+)?($IDENT)\\s*\\(",
        )
        val ALTER_TABLE = Regex("(?i)\\balter\\s+table\\s+(?:(?:only|if\\s+exists)\\s+)*($IDENT)([^;]*)")
        val FOREIGN_KEY = Regex("(?i)foreign\\s+key\\s*\\(([^)]*)\\)\\s*references\\s+($IDENT)")
        val REFERENCES = Regex("(?i)\\breferences\\s+($IDENT)")
        val CONSTRAINT_NAME = Regex("(?i)^constraint\\s+$IDENT\\s+")
        val TABLE_CLAUSES = setOf("primary", "unique", "check", "key", "index", "exclude", "fulltext", "spatial", "period", "like")
        val COLUMN_CLAUSES = setOf(
            "not", "null", "default", "primary", "references", "unique", "check", "constraint", "collate",
            "generated", "auto_increment", "autoincrement", "identity", "comment", "on",
        )

        /** [text] with its comments and string literals turned into spaces; line breaks stay. */
        fun mask(text: String): String {
            val out = StringBuilder(text)
            var i = 0
            while (i < text.length) {
                val end = when {
                    text.startsWith("--", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    // A doubled quote inside a literal splits it into two adjacent literals, both
                    // blanked. Double-quoted identifiers stay visible.
                    text[i] == '\'' -> text.indexOf('\'', i + 1).let { if (it < 0) text.length else it + 1 }
                    else -> -1
                }
                if (end < 0) {
                    i++
                    continue
                }
                for (k in i until end) if (out[k] != '\n') out[k] = ' '
                i = end
            }
            return out.toString()
        }

        /** The offset of the parenthesis that closes the one at [open]. */
        fun closing(code: String, open: Int): Int {
            // This returns the offset of ')' itself. Unbalanced text gives code.length.
            var depth = 0
            for (i in open until code.length) {
                if (code[i] == '(') depth++
                if (code[i] == ')' && --depth == 0) return i
            }
            return code.length
        }

        /** The comma-separated definitions between [from] and [to], each with the offset where its text starts. */
        fun parts(code: String, from: Int, to: Int): List<Pair<Int, String>> {
            val out = mutableListOf<Pair<Int, String>>()
            var depth = 0
            var start = from
            // Both ends of the range are included. At [to] the last part is emitted, the closing
            // parenthesis there does not lower the depth, and an offset past the text counts as a
            // comma.
            for (i in from..to) {
                val c = code.getOrElse(i) { ',' }
                if (c == '(') depth++
                if (c == ')' && i < to) depth--
                if ((c == ',' && depth == 0) || i == to) {
                    val raw = code.substring(start, minOf(i, code.length))
                    // The leading whitespace is added to the offset, so a part's line is the line
                    // of its first character.
                    val lead = raw.length - raw.trimStart().length
                    if (raw.isNotBlank()) out += (start + lead) to raw.trim()
                    start = i + 1
                }
            }
            return out
        }

        /** [text] split at the spaces outside parentheses. */
        fun words(text: String): List<String> {
            val out = mutableListOf<String>()
            val word = StringBuilder()
            var depth = 0
            for (c in text) {
                if (c == '(') depth++
                if (c == ')') depth--
                if (c.isWhitespace() && depth == 0) {
                    if (word.isNotEmpty()) out += word.toString()
                    word.clear()
                } else {
                    word.append(c)
                }
            }
            if (word.isNotEmpty()) out += word.toString()
            return out
        }

        /**
         * "a, b" gives [a, b] unquoted; empty entries are dropped.
         */
        fun names(list: String): List<String> = list.split(',').map { unquote(it) }.filter { it.isNotEmpty() }

        /** A name without its quotes or brackets, schema kept: `"public"."users"` gives public.users. */
        fun unquote(name: String): String =
            name.split('.').joinToString(".") { it.trim().trim('"', '`', '[', ']') }
    }
}
