package com.altatix.supercanvas.chat.model

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.supercanvas.compose.DraftSketch

// A live update: either a draft sketch or a whole scene, with its script.
data class ChatLive(
    val kind: String,
    val sketch: DraftSketch? = null,
    val scene: Scene? = null,
    val cast: SceneScript? = null,
) {
    /**
     * Kind holds SKETCH or SCENE; nothing here checks that the matching field is set.
     */
    companion object {
        const val SKETCH = "sketch"
        const val SCENE = "scene"
    }
}
