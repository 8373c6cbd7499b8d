/*
 * Answers the read_schema tool call with a text listing of the tables and links that
 * DatabaseManager finds for a folder or a .sql file. A .sql path is first mapped to its root
 * folder by rootFor, and diagram then builds the schema for that root. If either lookup returns
 * null, the call ends with a ToolFailure that names a remedy. The text lists each table with its
 * file span and columns, then each link and whether it is declared or read from a column name,
 * then any notes. The result cites every table's lines.
 */
package com.altatix.diagram.schema

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Hands the model the database schema of a folder or .sql file: tables, columns and the links between them. */
class ReadSchemaTool(private val databases: DatabaseManager) : AiTool {
    override val name = "read_schema"

    override val title = "Reading the database schema"
    override val description =
        "The database schema read from the .sql files: each table with its columns and lines, the foreign " +
            "keys the SQL declares and the links read from column names such as user_id. Takes a folder " +
            "or a .sql file; without one, the whole folder."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("path", "A folder or a .sql file, relative to the open folder. Leave it out for the whole folder.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // An absent or non-text path reads as empty, and leading and trailing slashes are
        // stripped, so "/db/" and "db" name the same folder; an empty path means the whole open
        // folder.
        val path = args.path("path").asString("").trim().trim('/')
        // A .sql file stands for the folder whose .sql files make up its schema.
        val root = if (path.endsWith(".sql", ignoreCase = true)) {
            databases.rootFor(path) ?: throw ToolFailure(
                problem = "There is no .sql file at $path.",
                remedy = "find one with list_files or search_code.",
            )
        } else {
            path
        }
        val schema = databases.diagram(root) ?: throw ToolFailure(
            problem = "There are no .sql files in ${root.ifEmpty { "the folder" }}.",
            remedy = "find them with list_files, or read the code that builds the database with search_code.",
        )
        val text = buildString {
            appendLine("Schema of ${root.ifEmpty { "the folder" }}: ${schema.tables.size} tables, ${schema.edges.size} links")
            appendLine("Tables (name · file:lines · columns):")
            for (t in schema.tables) {
                // A column with an empty type prints as its name alone, because trim drops the
                // trailing space.
                appendLine("${t.name} · ${t.file}:${t.line}-${t.endLine} · ${t.columns.joinToString { "${it.name} ${it.type}".trim() }}")
            }
            appendLine("Links (from → to · columns · source · file:line):")
            for (e in schema.edges) {
                // Any source other than "name" is reported as a declared foreign key.
                val source = if (e.source == "name") "read from the column name" else "declared foreign key"
                appendLine("${e.from} → ${e.to} · ${e.columns.joinToString()} · $source · ${e.file}:${e.line}")
            }
            for (note in schema.notes) appendLine("Note: $note")
        }
        return ToolResult(
            text = text,
            summary = "${schema.tables.size} tables · ${schema.edges.size} links",
            citations = schema.tables.map { CodeLocation(it.file, it.line, it.endLine, it.name) },
        )
    }
}
