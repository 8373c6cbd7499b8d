/*
 * Builds a class-diagram frame for either a focus type or a scope path, using diagrams from
 * ClassDiagramManager. Classes marked external, or whose file the subjects don't contain, are
 * dropped. Each remaining class's detail is its signature followed by one line per member.
 * Relations map one-to-one into links, and a note reports any omitted types or skipped files.
 */
package com.altatix.supercanvas.frame

import com.altatix.diagram.DiagramSource
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.subject.BoardSubjects

/** Class diagram frame for the subject type or scope; external classes are left out. */
class ClassesFrame(
    private val classes: ClassDiagramManager
) : FrameProducer {

    override suspend fun produce(subjects: BoardSubjects): BoardFrame? {
        val type = subjects.type
        // A frame needs a focus type or a non-empty scope. When a type is present, an empty scope
        // is still passed through.
        if (type == null && subjects.scope.isEmpty()) return null
        // The manager returning no diagram means no frame.
        val diagram = classes.diagram(subjects.scope, type?.id) ?: return null
        // A type id "a.B" gives the subject "focus:a.B", otherwise the scope string is the
        // subject. The title falls back to the scope's last path segment, so "src/app/model" gives
        // "model". The note appears when omitted plus skippedFiles exceeds zero, e.g. 3 and 0.
        return BoardFrame(
            kind = FrameKind.CLASSES,
            subject = if (type != null) "focus:${type.id}" else subjects.scope,
            title = type?.name ?: subjects.scope.substringAfterLast('/'),
            items =
                diagram.classes
                    .filter { !it.external && subjects.contains(it.file) }
                    .map { c ->
                        BoardItem(
                            id = c.id,
                            label = c.name,
                            kind = c.kind,
                            detail =
                                buildList {
                                        // The class signature forms the first detail line, before
                                        // any member lines.
                                        add(c.signature)
                                        c.members.forEach {
                                            // A member with visibility "private" and signature
                                            // "val x: Int" yields the line "private val x: Int".
                                            // The lines are then joined with newlines.
                                            add("${it.visibility} ${it.signature}")
                                        }
                                    }
                                    .joinToString("\n"),
                            source =
                                DiagramSource(
                                    file = c.file,
                                    startLine = c.line,
                                    endLine = c.endLine,
                                    symbolId = c.id
                                )
                        )
                    },
            links =
                diagram.relations.map { r ->
                    BoardLink(
                        from = r.from,
                        to = r.to,
                        label = r.kind,
                        evidence = "Declared type reference",
                        source = DiagramSource(r.file, r.line)
                    )
                },
            notes =
                if (diagram.omitted + diagram.skippedFiles > 0)
                    listOf(
                        "Class diagram omitted ${diagram.omitted} types and skipped ${diagram.skippedFiles} files. Narrow the scope to inspect them."
                    )
                else emptyList()
        )
    }
}
