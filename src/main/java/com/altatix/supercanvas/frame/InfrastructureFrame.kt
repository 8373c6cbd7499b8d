/*
 * Builds an infrastructure board frame from the Terraform root behind the subjects' first .tf
 * file. Nodes are kept only when their file belongs to the subjects, while every edge becomes a
 * link. A missing file, root or diagram yields null.
 */
package com.altatix.supercanvas.frame

import com.altatix.diagram.DiagramSource
import com.altatix.diagram.infra.InfraManager
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.subject.BoardSubjects

/** Infrastructure frame: component topology for the subjects' Terraform configuration. */
class InfrastructureFrame(private val infra: InfraManager) : FrameProducer {

    override suspend fun produce(subjects: BoardSubjects): BoardFrame? {
        val file = subjects.files.firstOrNull { it.endsWith(".tf", ignoreCase = true) } ?: return null
        // Unlike the database frame, the root always comes from the manager, never from the
        // subjects' scope.
        val root = infra.rootFor(file) ?: return null
        val diagram = infra.diagram(root) ?: return null
        return BoardFrame(
            kind = FrameKind.INFRASTRUCTURE,
            subject = root,
            title = root.ifEmpty { "Terraform configuration" },
            items = diagram.nodes
                .filter { subjects.contains(it.file) }
                .map {
                    // Each kept node becomes one item carrying its id, name, kind, type and source
                    // span.
                    BoardItem(it.id, it.name, it.kind, it.type, DiagramSource(it.file, it.line, it.endLine))
                },
            links = diagram.edges.map {
                // A blank edge label falls back to the edge kind, and every link gets the same
                // fixed evidence text.
                BoardLink(
                    from = it.from, to = it.to,
                    label = it.label.ifBlank { it.kind },
                    evidence = "Terraform configuration",
                    source = DiagramSource(it.file, it.line),
                )
            },
            notes = diagram.notes,
        )
    }
}
