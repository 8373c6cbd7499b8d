package com.altatix.supercanvas.compose

/**
 * Writes a page for a generation.
 */
fun interface PageWriter {
  /**
   * Write a page for [goal], drawing on [context], or return null when there
   * is nothing worth a page.
   */
  suspend fun write(goal: String, context: String): String?

  companion object {
    // Returns null for every goal, so no page is ever written.
    val NONE: PageWriter = PageWriter { _, _ -> null }
  }
}
