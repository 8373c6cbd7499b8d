package com.altatix.supercanvas.board

/** Where a question about a board item is asked, and the question itself. */
data class BoardFocus(
  /** The workspace the question is asked in. */
  val workspace: String,
  /** The snapshot the question is asked against. */
  val snapshot: String?,
  /** Which kind of frame holds the item. */
  val kind: FrameKind,
  /** The item's subject. */
  val subject: String,
  /** The item the question is about. */
  val item: String,
  /** The question being asked. */
  val question: String,
)
