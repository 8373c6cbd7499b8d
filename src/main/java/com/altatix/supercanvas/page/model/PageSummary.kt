package com.altatix.supercanvas.page.model

/** Page list entry, without the page's HTML. */
data class PageSummary(
  val id: String,
  val title: String,
  val summary: String,
  val createdAt: Long,
  val updatedAt: Long,
)
