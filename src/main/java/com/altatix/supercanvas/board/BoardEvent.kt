package com.altatix.supercanvas.board

import com.altatix.supercanvas.compose.BoardDraft
import com.altatix.supercanvas.compose.BoardEdit
import com.altatix.supercanvas.compose.DraftSketch

/** One record of a board build: a step, a draft, a sketch, an edit, the finished board, or an error. */
data class BoardEvent(
  val type: String,
  val step: BoardStep? = null,
  val board: ExplanationBoard? = null,
  val draft: BoardDraft? = null,
  val edit: BoardEdit? = null,
  val message: String? = null,
  val status: Int? = null,
  val sketch: DraftSketch? = null,
) {
  /**
   * Each factory sets type and only its matching field, leaving the rest null, so a reader takes
   * the field named by type. Only error carries message and status.
   */
  companion object {
    /** One build step. */
    fun step(step: BoardStep) = BoardEvent(type = "step", step = step)

    /** The finished board. */
    fun board(board: ExplanationBoard) = BoardEvent(type = "board", board = board)

    /** A draft of the board. */
    fun draft(draft: BoardDraft) = BoardEvent(type = "draft", draft = draft)

    /** A sketch of the board. */
    fun sketch(sketch: DraftSketch) = BoardEvent(type = "sketch", sketch = sketch)

    /** One edit to the board. */
    fun edit(edit: BoardEdit) = BoardEvent(type = "edit", edit = edit)

    /** The reason the build could not finish, with its status. */
    fun error(message: String, status: Int) =
      BoardEvent(type = "error", message = message, status = status)
  }
}
