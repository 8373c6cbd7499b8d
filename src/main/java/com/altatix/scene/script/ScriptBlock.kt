package com.altatix.scene.script

import com.altatix.diagram.DiagramSource

/**
 * One block of a script. [kind] names the look it asks for; [tone], when set, wins over the
 * look's own colour.
 */
data class ScriptBlock(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String = "",
    val source: DiagramSource? = null,
    val logo: String? = null,
    val path: String? = null,
    val tone: String? = null,
)
