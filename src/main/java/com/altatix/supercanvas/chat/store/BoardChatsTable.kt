/*
 * Defines the board_chats table keyed by id, with workspace indexed for lookups, times stored as
 * long numbers, and a null deleted_at marking a live chat.
 */
package com.altatix.supercanvas.chat.store

import org.jetbrains.exposed.v1.core.Table

object BoardChatsTable : Table("board_chats") {
    val id = varchar("id", 40); val workspace = varchar("workspace", 1024).index()
    val title = varchar("title", 200); val entries = text("entries"); val live = text("live").nullable()
    val state = varchar("state", 20); val version = long("version"); val createdAt = long("created_at")
    val updatedAt = long("updated_at"); val deletedAt = long("deleted_at").nullable(); override val primaryKey = PrimaryKey(id)
}
