package com.altatix.supercanvas.agent

import com.altatix.supercanvas.board.BoardStage
import com.altatix.supercanvas.board.FrameKind

/**
 * Editable metadata for one existing frame.
 */
data class FramePlan(
  val kind: FrameKind,
  val title: String,
  val caption: String,
  val stages: List<BoardStage> = emptyList(),
)
