package com.altatix.client.response

/** A function's control flow: its steps and the branches between them. */
data class ActivityDiagram(
    val id: String,
    val label: String,
    val file: String,
    val language: String,
    val supported: Boolean,
    val startLine: Int,
    val endLine: Int,
    val nodes: List<ActivityNode>,
    val edges: List<ActivityEdge>,
    val notes: List<String> = emptyList(),
)

/** One step of an [ActivityDiagram]: its kind (start, step, decision, loop, return, throw, end), a short reading, the statement and its lines. */
data class ActivityNode(
    val id: String,
    val kind: String,
    val title: String,
    val text: String,
    val line: Int,
    val endLine: Int,
)

/** A branch between two steps, with its label ("yes", "no", "repeat", ...) and kind. */
data class ActivityEdge(val from: String, val to: String, val label: String = "", val kind: String = "flow")
