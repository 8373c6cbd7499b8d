package com.altatix.supercanvas.page.store

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per explainer page. Each row is stamped with its owning workspace and only
 * surfaces under that workspace. [versions] is the version history as one JSON column.
 *
 * [version] is the optimistic-concurrency counter: every save is a conditional UPDATE
 * matching the version the caller read (see [PageRepository.replace]).
 *
 * [deletedAt] is the soft-delete tombstone: a set stamp marks a trashed page, null means
 * live. Every live read filters on it.
 */
object PagesTable : Table("pages") {
    /**
     * Sole primary key, so ids are unique across all workspaces, not per workspace.
     */
    val id = varchar("id", 40)
    /**
     * Indexed because list, find and delete all filter on it.
     */
    val workspace = varchar("workspace", 1024).index()
    val title = varchar("title", 200)
    val html = text("html")
    val summary = text("summary")
    val goal = text("goal")
    val chat = varchar("chat", 40).nullable()
    val versions = text("versions") // JSON array of {title, html, by, said, at}
    /**
     * Saves match on this value exactly, so every successful write must change it.
     */
    val version = long("version")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    val deletedAt = long("deleted_at").nullable() // null = live, set = trashed

    override val primaryKey = PrimaryKey(id)
}
