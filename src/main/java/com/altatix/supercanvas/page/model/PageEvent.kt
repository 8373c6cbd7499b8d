package com.altatix.supercanvas.page.model

import com.altatix.supercanvas.board.BoardStep

/**
 * One streamed event. `type` is `step` (carries a board step), `page` (carries the
 * finished page) or `error` (carries a `message`).
 */
data class PageEvent(
  val type: String,
  val step: BoardStep? = null,
  val page: ExplainerPage? = null,
  val message: String? = null,
) {
  /**
   * Each factory pairs the `type` string with the one payload field it fills; the other two stay
   * null.
   */
  companion object {
    fun step(step: BoardStep): PageEvent = PageEvent("step", step = step)
    fun page(page: ExplainerPage): PageEvent = PageEvent("page", page = page)
    fun error(message: String): PageEvent = PageEvent("error", message = message)
  }
}
