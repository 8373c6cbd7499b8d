package com.altatix.scene.model

/** A note pinned to [block]: words, with an optional [title], or a picture at [image]. */
data class ScenePin(
    val id: String,
    val block: String,
    val text: String = "",
    val title: String? = null,
    val image: String? = null,
)
