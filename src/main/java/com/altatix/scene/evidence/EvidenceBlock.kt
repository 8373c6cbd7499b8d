package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource

/** A block and the lines it cites, when it cites any. */
data class EvidenceBlock(
    val id: String,
    val label: String,
    val source: DiagramSource?,
)
