package com.altatix.scene.model

/** An arrow from block [from] to block [to]; [label] is empty when it says nothing. */
data class SceneLink(
    val id: String,
    val from: String,
    val to: String,
    val label: String = "",
)
