/*
 * Bundles a SceneScript with an optional list of node strings, summary, reason text and source
 * Scene; view defaults to "scene".
 */
package com.altatix.supercanvas.canvas.model

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

data class BoardStory(
    val script: SceneScript,
    val nodes: List<String> = emptyList(),
    val summary: String = "",
    val view: String = "scene",
    val why: String = "",
    val original: Scene? = null,
)
