package com.altatix.client.response

/** The index's functions and classes, and the calls between functions found in their bodies. */
data class FlowGraph(val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/**
 * A function or class of the index. [id] is its symbol id (the same as [SymbolResponse.id]);
 * [owner] is the enclosing type's name, "" at top level.
 */
data class FlowNode(
    val id: String,
    val kind: String,
    val label: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val owner: String,
)

/** A call from one function's body ([from], a symbol id) to another function ([to]) at [line]. */
data class FlowEdge(val from: String, val to: String, val line: Int)
