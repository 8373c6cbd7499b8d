package com.altatix.supercanvas.page.model

/**
 * One change made to a page: the `instruction` the user gave, the page `version` it
 * produced, the `model` that generated it, its `thinking` if any, and the `conversation`
 * that led to it.
 */
data class PageChange(
  val instruction: String,
  val version: Long,
  val model: String? = null,
  val thinking: String? = null,
  val conversation: List<String> = emptyList(),
)
