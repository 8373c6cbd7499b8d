package com.altatix.supercanvas.canvas.store

import org.jetbrains.exposed.v1.core.Table

/**
 * Exposed table definition for boards.
 * The canvas document is stored as a single text column.
 */
object BoardsTable : Table("boards") {
  val id = varchar("id", 40)
  /**
   * Indexed so queries filtering by workspace avoid a full table scan.
   */
  val workspace = varchar("workspace", 1024).index()
  val title = varchar("title", 200)
  val document = text("document")
  val version = long("version")
  val createdAt = long("created_at")
  val updatedAt = long("updated_at")
  /**
   * The only nullable column in this table.
   */
  val deletedAt = long("deleted_at").nullable()
  override val primaryKey = PrimaryKey(id)
}
