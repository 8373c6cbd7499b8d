package com.altatix.diagram.schema

/** The tables under a folder's .sql files and the links between them. */
data class SchemaDiagram(
    val tables: List<SchemaTable>,
    val edges: List<SchemaEdge>,
    val notes: List<String> = emptyList(),
)

/** A table created in [file] between [line] and [endLine]; [id] is its lower-case name. */
data class SchemaTable(
    val id: String,
    val name: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val columns: List<SchemaColumn>,
)

/** A column and its declared type. */
data class SchemaColumn(val name: String, val type: String)

/**
 * A link from the table holding [columns] ([from]) to the table they point at ([to]). [source] is
 * "declared" for a foreign key the SQL states, "name" for one read from a column's name.
 */
data class SchemaEdge(
    val from: String,
    val to: String,
    val columns: List<String>,
    val source: String,
    val file: String,
    val line: Int,
)
