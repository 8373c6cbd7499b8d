package com.altatix.supercanvas.page.model

/**
 * Result of a successful save: the saved page plus any `notes` about the save.
 */
data class PageSaved(
  val page: ExplainerPage,
  val notes: List<String> = emptyList(),
)
