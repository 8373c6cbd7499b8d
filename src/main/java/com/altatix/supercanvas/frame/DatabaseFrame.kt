/*
 * Builds a database board frame from the schema behind the subjects' first SQL file. A root is
 * chosen, and the manager builds a diagram for it. Tables are kept only when their file belongs to
 * the subjects, while every diagram edge becomes a link. A missing file, root or diagram yields
 * null.
 */
package com.altatix.supercanvas.frame

import com.altatix.diagram.DiagramSource
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.subject.BoardSubjects

/** Database frame: tables with their columns and the relationships between them, from the subjects' SQL files. */
class DatabaseFrame(private val databases: DatabaseManager) : FrameProducer {

    override suspend fun produce(subjects: BoardSubjects): BoardFrame? {
        // Only the first SQL file in subjects.files counts; with none, there is no database frame.
        val file = subjects.files.firstOrNull { it.endsWith(".sql", ignoreCase = true) } ?: return null
        // A non-empty scope other than the file itself is used as the root; otherwise the manager resolves one.
        val root = subjects.scope.takeIf { it.isNotEmpty() && file != it }
            ?: databases.rootFor(file)
            ?: return null
        // A root with no diagram produces no frame rather than an empty one.
        val diagram = databases.diagram(root) ?: return null
        // The fixed title is used only when the manager returns an empty root, since a scope root
        // is never empty.
        return BoardFrame(
            kind = FrameKind.DATABASE,
            subject = root,
            title = root.ifEmpty { "Database schema" },
            items = diagram.tables
                .filter { subjects.contains(it.file) }
                .map {
                    // Detail holds one column per line, so columns id int and email text give "id
                    // int\nemail  text".
                    BoardItem(
                        id = it.id,
                        label = it.name,
                        kind = "table",
                        detail = it.columns.joinToString("\n") { column -> "${column.name}  ${column.type}" },
                        source = DiagramSource(it.file, it.line, it.endLine),
                    )
                },
            links = diagram.edges.map {
                // Only an edge source of "name" counts as inferred; any other value is reported as
                // a declared foreign key.
                BoardLink(
                    from = it.from, to = it.to, label = it.columns.joinToString(),
                    evidence = if (it.source == "name") "Inferred from column name" else "Declared foreign key",
                    source = DiagramSource(it.file, it.line),
                )
            },
            notes = diagram.notes,
        )
    }
}
