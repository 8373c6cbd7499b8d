package com.altatix.scene.model

import com.altatix.diagram.DiagramSource

/**
 * One block of a scene, placed at grid column [x] and row [y]. [kind] is the look it wears and
 * [tone] the colour it is drawn in.
 */
data class SceneBlock(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String = "",
    val x: Int = 0,
    val y: Int = 0,
    val path: String? = null,
    val source: DiagramSource? = null,
    val logo: String? = null,
    val tone: String? = null,
)
