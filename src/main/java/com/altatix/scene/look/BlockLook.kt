package com.altatix.scene.look

/** The look a block wears: the shape named [kind], drawn in [tone] when it has one. */
data class BlockLook(val kind: String, val tone: String? = null)
