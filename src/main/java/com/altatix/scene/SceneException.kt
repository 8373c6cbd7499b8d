package com.altatix.scene

/** A scene that cannot be played or drawn; [status] is the HTTP status it answers with. */
class SceneException(val status: Int, override val message: String) : RuntimeException(message)
