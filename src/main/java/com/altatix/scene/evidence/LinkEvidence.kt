package com.altatix.scene.evidence

/** What the code says about the link keyed [link], and [why]. */
data class LinkEvidence(
    val link: String,
    val kind: EvidenceKind,
    val why: String,
)
