package com.altatix.scene.layout

/** Blocks placed in rows: each layer lists its ids from left to right, the first layer on top. */
data class Placement(val layers: List<List<String>>)
