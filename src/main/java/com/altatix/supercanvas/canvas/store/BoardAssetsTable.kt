/*
 * Maps board_assets rows: each asset's bytes sit in one blob column, keyed by id, with an indexed
 * board_id for lookups by board.
 */
package com.altatix.supercanvas.canvas.store

import org.jetbrains.exposed.v1.core.Table

/** Exposed table: binary assets belonging to a board. */
object BoardAssetsTable : Table("board_assets") {
  val id = varchar("id", 40)
  val boardId = varchar("board_id", 40).index()
  val name = varchar("name", 300)
  val mediaType = varchar("media_type", 100)
  val bytes = blob("bytes")
  val createdAt = long("created_at")
  override val primaryKey = PrimaryKey(id)
}
