package com.altatix.scene.evidence

/** The blocks of a drawing and the links among them whose calls are to be looked for. */
data class EvidenceRequest(
    val blocks: List<EvidenceBlock>,
    val links: List<EvidenceLink>,
)
