package com.altatix.supercanvas.scene

import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind

/**
 * A board together with the frame to compose it in.
 *
 * @property board explanation board to compose.
 * @property frame frame to compose.
 */
data class BoardSceneRequest(
    val board: ExplanationBoard,
    val frame: FrameKind,
)
