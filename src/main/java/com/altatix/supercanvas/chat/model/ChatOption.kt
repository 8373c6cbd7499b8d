/*
 * Immutable value holding an option's id, label, optional detail and recommended flag, unset by
 * default.
 */
package com.altatix.supercanvas.chat.model

data class ChatOption(
    val id: String,
    val label: String,
    val detail: String? = null,
    val recommended: Boolean = false,
)
