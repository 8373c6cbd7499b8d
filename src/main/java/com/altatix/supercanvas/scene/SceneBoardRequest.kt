package com.altatix.supercanvas.scene

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/**
 * What a scene board is built from: a ready [scene] or a [script].
 */
data class SceneBoardRequest(
    /** A generated graph to put on the board. */
    val scene: Scene? = null,

    /** A structured script to build the board from. */
    val script: SceneScript? = null,
)
