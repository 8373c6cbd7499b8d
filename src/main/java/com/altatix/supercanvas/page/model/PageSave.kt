package com.altatix.supercanvas.page.model

/**
 * Save request body: the page `version` being saved, plus an optional new `html`
 * and/or `title`.
 */
data class PageSave(
  val version: Long,
  val html: String? = null,
  val title: String? = null,
)
