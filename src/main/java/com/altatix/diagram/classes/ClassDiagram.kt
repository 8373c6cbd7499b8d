package com.altatix.diagram.classes

/**
 * The classes of a scope or around one type, the relations between them, and how many types
 * ([omitted]) and files ([skippedFiles]) were left out to keep it readable.
 */
data class ClassDiagram(
    val classes: List<DiagramClass>,
    val relations: List<ClassRelation>,
    val omitted: Int,
    val skippedFiles: Int,
)

/**
 * A type of the diagram with its declaration header and members. An [external] type is named by
 * the code but declared outside the folder; it has no file or lines.
 */
data class DiagramClass(
    val id: String,
    val name: String,
    val kind: String,
    val signature: String,
    val members: List<ClassMember>,
    val file: String,
    val line: Int,
    val endLine: Int,
    val external: Boolean,
)

/** A property, field, constructor or function of a type, with its visibility and its header without it. */
data class ClassMember(val name: String, val kind: String, val visibility: String, val signature: String)

/** A relation from one type to another (extends, implements, has), declared at [file]:[line]. */
data class ClassRelation(val from: String, val to: String, val kind: String, val file: String, val line: Int)
