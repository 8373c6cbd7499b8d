/*
 * Names where a notification leads, with a shortcut for board chats.
 */
package com.altatix.notification

/** Where a notification leads: a [kind] of place and its [id]. */
data class Link(val kind: String, val id: String) {
    companion object {
        /** The board chat [id]. */
        fun boardChat(id: String): Link = Link("board-chat", id)
    }
}
