package com.altatix.supercanvas.page.model

/**
 * An HTML explainer page. `html` is the page document, `versions` its saved history and
 * `version` its current version number.
 */
data class ExplainerPage(
  val id: String,
  val workspace: String,
  val title: String,
  val html: String,
  val summary: String = "",
  val goal: String = "",
  val chat: String? = null,
  val versions: List<PageVersion> = emptyList(),
  val version: Long = 1L,
  val createdAt: Long = 0L,
  val updatedAt: Long = 0L,
)
