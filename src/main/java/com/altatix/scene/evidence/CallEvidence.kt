/*
 * Checks each drawn link between two blocks against the call graph of the workspace index and
 * returns one LinkEvidence for each link it can judge. check builds its lookup maps once. For each
 * link it tries a forward call, then a reversed call, and last asks whether both ends hold
 * functions at all; calls and meets do the line matching.
 */
package com.altatix.scene.evidence

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.diagram.DiagramSource
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks in the folder's call graph for the calls that links claim. A link is confirmed ([EvidenceKind.CALL])
 * when a call made from the lines its first block cites reaches a function whose lines meet the
 * lines its second block cites. When both blocks cite functions but no such call is there, or
 * the call runs the other way, the link is [EvidenceKind.INFERRED]. A link with an end that
 * cites no lines, or lines that hold no function, gets no answer.
 */
class CallEvidence(private val workspace: WorkspaceManager) {

    /** The evidence for each link of [request] that the index can speak to. */
    suspend fun check(request: EvidenceRequest): List<LinkEvidence> {
        // graph() runs on Dispatchers.Default, so the work is not done on the suspended caller's
        // dispatcher.
        val graph = withContext(Dispatchers.Default) { workspace.index.graph() }
        val nodes = graph.nodes.associateBy { it.id }
        // Only nodes that are not types count as functions in the last check; otherwise a class
        // spanning the cited lines would make every block seem to hold a function.
        val functions = graph.nodes.filter { it.kind !in TYPES }
        val sources = request.blocks.associate { it.id to it.source }
        val labels = request.blocks.associate { it.id to it.label }
        return request.links.mapNotNull { link ->
            val from = sources[link.from] ?: return@mapNotNull null
            val to = sources[link.to] ?: return@mapNotNull null
            // Only the first matching call is reported, in the order of graph.edges.
            calls(graph.edges, nodes, from, to).firstOrNull()?.let { (call, caller, callee) ->
                return@mapNotNull LinkEvidence(
                    link.key,
                    EvidenceKind.CALL,
                    "${caller.label} calls ${callee.label} at ${call.site(caller)}",
                )
            }
            // This runs only after the forward search finds nothing, so a pair that calls both
            // ways is reported as CALL.
            calls(graph.edges, nodes, to, from).firstOrNull()?.let { (call, caller, callee) ->
                return@mapNotNull LinkEvidence(
                    link.key,
                    EvidenceKind.INFERRED,
                    "the call runs the other way: ${caller.label} calls ${callee.label} at ${call.site(caller)}",
                )
            }
            val first = functions.filter { it.meets(from) }
            val second = functions.filter { it.meets(to) }
            if (first.isEmpty() || second.isEmpty()) return@mapNotNull null
            LinkEvidence(
                link.key,
                EvidenceKind.INFERRED,
                "the index shows no call from ${names(first)} in ${labels[link.from]} " +
                    "to ${names(second)} in ${labels[link.to]}",
            )
        }
    }

    /** Calls made from the lines [from] cites to a function that meets the lines [to] cites. */
    private fun calls(
        edges: List<FlowEdge>,
        nodes: Map<String, FlowNode>,
        from: DiagramSource,
        to: DiagramSource,
    ): List<Triple<FlowEdge, FlowNode, FlowNode>> = edges.mapNotNull { edge ->
        val caller = nodes[edge.from] ?: return@mapNotNull null
        val callee = nodes[edge.to] ?: return@mapNotNull null
        val made = caller.file == from.file && edge.line in from.startLine..from.endLine
        if (made && callee.meets(to)) Triple(edge, caller, callee) else null
    }

    /** Whether the node's lines and the cited lines share a line of one file. */
    private fun FlowNode.meets(source: DiagramSource): Boolean =
        file == source.file && startLine <= source.endLine && endLine >= source.startLine

    /** Where a call is made, as file:line. */
    private fun FlowEdge.site(caller: FlowNode): String = "${caller.file}:$line"

    /** Up to three function names, then how many more. */
    private fun names(functions: List<FlowNode>): String {
        // distinct drops repeated labels first, so functions that share a label count once; for
        // example, five distinct labels give "a, b, c and 2 more".
        val labels = functions.map { it.label }.distinct()
        val shown = labels.take(3).joinToString(", ")
        return if (labels.size > 3) "$shown and ${labels.size - 3} more" else shown
    }

    private companion object {
        /** Kinds of graph nodes that are types, not functions. */
        val TYPES = setOf("class", "interface", "object", "enum", "record", "struct", "trait")
    }
}
