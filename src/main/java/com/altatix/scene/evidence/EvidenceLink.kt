package com.altatix.scene.evidence

/** A link that claims block [from] calls block [to]; [key] names it in the answer. */
data class EvidenceLink(val key: String, val from: String, val to: String)
