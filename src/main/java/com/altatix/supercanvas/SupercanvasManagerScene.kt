package com.altatix.supercanvas

import com.altatix.scene.model.Scene
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.BoardScenes

/** Build the scene for the request's board and frame. */
internal fun sceneFor(request: BoardSceneRequest): Scene = BoardScenes.scene(request.board, request.frame)
