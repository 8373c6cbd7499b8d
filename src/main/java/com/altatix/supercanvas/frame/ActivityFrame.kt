/*
 * Builds the activity frame for the subject function from a diagram fetched through the injected
 * suspend lookup, keyed by the function id. If the lookup returns null or a diagram with no nodes,
 * the frame holds a single item for the declaration plus an explanatory note. Otherwise each node
 * becomes an item and each edge becomes a link. Every source reference carries the function id as
 * its symbol.
 */
package com.altatix.supercanvas.frame

import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.DiagramSource
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.subject.BoardSubjects

/** Activity frame for the subject function. Without a diagram it still shows the function's declaration. */
class ActivityFrame(
    private val diagram: suspend (String) -> ActivityDiagram?
) : FrameProducer {

    override suspend fun produce(subjects: BoardSubjects): BoardFrame? {
        // With no subject function, no frame is produced.
        val fn = subjects.function ?: return null
        val activityDiagram = diagram(fn.id)
        // This covers the whole declaration range and is only used by the fallback frame below.
        val fnSource =
            DiagramSource(
                file = fn.file,
                startLine = fn.startLine,
                endLine = fn.endLine,
                symbolId = fn.id
            )
        // An empty node list is treated like a missing diagram, so a diagram with edges but no
        // nodes still falls back.
        if (activityDiagram == null || activityDiagram.nodes.isEmpty()) {
            return BoardFrame(
                kind = FrameKind.ACTIVITY,
                subject = fn.id,
                title = fn.label,
                items =
                    listOf(
                        BoardItem(
                            id = fn.id,
                            label = fn.label,
                            kind = fn.kind,
                            detail = fn.owner,
                            source = fnSource
                        )
                    ),
                links = emptyList(),
                notes = listOf("Only the declaration is available for this function.")
            )
        }
        // Edges look up their origin node here to borrow its line range. If ids repeat, the last
        // node wins, and getValue throws if an edge starts at an id absent from the nodes.
        val byId = activityDiagram.nodes.associateBy { it.id }
        // The item label falls back to the node kind when the title is blank: a title of "" with
        // kind "decision" gives the label "decision".
        return BoardFrame(
            kind = FrameKind.ACTIVITY,
            subject = fn.id,
            title = activityDiagram.label,
            items =
                activityDiagram.nodes.map { n ->
                    BoardItem(
                        id = n.id,
                        label = n.title.ifBlank { n.kind },
                        kind = n.kind,
                        detail = n.text,
                        source =
                            DiagramSource(
                                file = activityDiagram.file,
                                startLine = n.line,
                                endLine = n.endLine,
                                symbolId = fn.id
                            )
                    )
                },
            links =
                activityDiagram.edges.map { e ->
                    val from = byId.getValue(e.from)
                    // The link label likewise falls back to the edge kind, and the link source
                    // spans the origin node's lines rather than a line of the edge itself.
                    BoardLink(
                        from = e.from,
                        to = e.to,
                        label = e.label.ifBlank { e.kind },
                        evidence = "Source structure",
                        source =
                            DiagramSource(
                                file = activityDiagram.file,
                                startLine = from.line,
                                endLine = from.endLine,
                                symbolId = fn.id
                            )
                    )
                },
            notes = activityDiagram.notes
        )
    }
}
