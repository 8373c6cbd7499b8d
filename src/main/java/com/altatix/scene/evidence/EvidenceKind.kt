package com.altatix.scene.evidence

/** How a link stands against the code. */
enum class EvidenceKind {
    /** The index shows the call. */
    CALL,

    /** Both ends cite functions, but the index does not show the call the link claims. */
    INFERRED,
}
