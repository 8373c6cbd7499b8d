/*
 * Stores canvas boards and their uploaded assets in SQLite through Exposed, with each query run
 * inside db.read or db.write. Boards are soft-deleted: delete stamps deletedAt, and the board
 * queries in list, find, exists, replace, delete and asset match only rows where deletedAt is
 * null, so a deleted board drops out while its row stays. The board document is kept as JSON text,
 * written with Json.write by fields and replace and parsed back by document for list and board.
 * Changes to an existing board go through replace, which writes only when the stored version
 * equals the caller's expected one.
 */
package com.altatix.supercanvas.canvas.store

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.canvas.model.CanvasAsset
import com.altatix.supercanvas.canvas.model.CanvasBoard
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasPreviewBox
import com.altatix.supercanvas.canvas.model.CanvasSummary
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.core.statements.api.ExposedBlob
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.insertIgnore
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

class CanvasRepository(private val db: SqliteDatabase) : AutoCloseable {

    override fun close() = db.close()

    /**
     * Parses the full document of every live board in the workspace to get the element count and
     * preview, with the most recently updated board first.
     */
    fun list(workspace: String): List<CanvasSummary> = db.read {
        BoardsTable.selectAll()
            .where {
                (BoardsTable.workspace eq workspace) and (BoardsTable.deletedAt.isNull())
            }
            .orderBy(BoardsTable.updatedAt, SortOrder.DESC)
            .map { row ->
                val doc = document(row)
                // Canvas board: count nodes. Story board (nodes empty): count the
                // script's blocks instead.
                val count = doc.nodes.size.takeIf { it > 0 } ?: doc.story?.script?.blocks?.size ?: 0
                // Preview thumbnail boxes derived from the document.
                val preview = CanvasPreviewBox.of(doc)
                // Example: 0 nodes and a script of 5 blocks gives elements 5 and scene true; 3
                // nodes gives elements 3 and scene false, whatever the story holds; no nodes and
                // no story gives 0 and false.
                CanvasSummary(
                    id = row[BoardsTable.id],
                    title = row[BoardsTable.title],
                    elements = count,
                    createdAt = row[BoardsTable.createdAt],
                    updatedAt = row[BoardsTable.updatedAt],
                    preview = preview,
                    scene = doc.nodes.isEmpty() && doc.story != null,
                )
            }
    }

    /**
     * Returns null alike for an unknown id, a board of another workspace or a soft-deleted board.
     */
    fun find(workspace: String, id: String): CanvasBoard? = db.read {
        BoardsTable.selectAll()
            .where {
                (BoardsTable.id eq id) and (BoardsTable.workspace eq workspace) and
                    (BoardsTable.deletedAt.isNull())
            }
            .firstOrNull()
            ?.let(::board)
    }

    /** Whether a live board exists under the id in the workspace. */
    fun exists(workspace: String, id: String): Boolean = db.read {
        BoardsTable.select(BoardsTable.id).where {
            (BoardsTable.id eq id) and (BoardsTable.workspace eq workspace) and
                (BoardsTable.deletedAt.isNull())
        }.count() > 0L
    }

    /**
     * Insert a board, adopting any assets [adopt] uploaded under a temporary board id:
     * those asset rows re-point to the new board. Both happen in the same write.
     */
    fun insert(board: CanvasBoard, adopt: Pair<String, Set<String>>? = null) {
        db.write {
            // Adoption is skipped when adopt is null or its id set is empty, and only asset rows
            // still pointing at adopt.first move, so ids attached to another board stay where they
            // are.
            if (adopt != null && adopt.second.isNotEmpty()) {
                BoardAssetsTable.update({
                    (BoardAssetsTable.boardId eq adopt.first) and (BoardAssetsTable.id inList adopt.second)
                }) { it[BoardAssetsTable.boardId] = board.id }
            }
            // The board row is written after the asset re-point, inside the same write block.
            BoardsTable.insert { fields(it, board) }
        }
    }

    /** Insert ignoring a duplicate key. True when this call created the row. */
    fun insertGenerated(board: CanvasBoard): Boolean = db.write {
        BoardsTable.insertIgnore { fields(it, board) }.insertedCount > 0
    }

    /**
     * Used by both insert paths so they write the same columns; deletedAt is left unset, so a new
     * board starts live.
     */
    private fun fields(row: UpdateBuilder<*>, board: CanvasBoard) {
        row[BoardsTable.id] = board.id
        row[BoardsTable.workspace] = board.workspace
        row[BoardsTable.title] = board.title
        row[BoardsTable.document] = Json.write(board.document)
        row[BoardsTable.version] = board.version
        row[BoardsTable.createdAt] = board.createdAt
        row[BoardsTable.updatedAt] = board.updatedAt
    }

    /**
     * Optimistic-write rule: the update lands only while the row still holds [expected].
     * One conditional UPDATE — the version check and the write cannot be separated. A
     * board that is not live matches no row, so deleted boards stay deleted.
     */
    fun replace(board: CanvasBoard, expected: Long): Boolean = db.write {
        // The caller puts the new version in board.version and the old one in expected. Example:
        // expected 4 with board.version 5 updates only a row still at 4; if another writer has
        // already moved it to 5, no row matches and this returns false.
        BoardsTable.update({
            (BoardsTable.id eq board.id) and (BoardsTable.version eq expected) and
                BoardsTable.deletedAt.isNull()
        }) {
            // workspace and createdAt are not written here, so they keep the values from insert.
            it[title] = board.title
            it[document] = Json.write(board.document)
            it[version] = board.version
            it[updatedAt] = board.updatedAt
        } == 1
    }

    /**
     * Sets deletedAt instead of removing the row, and returns false when the board is missing, in
     * another workspace or already deleted, because the update then matches no row.
     */
    fun delete(workspace: String, id: String, at: Long): Boolean = db.write {
        BoardsTable.update({
            (BoardsTable.id eq id) and (BoardsTable.workspace eq workspace) and
                (BoardsTable.deletedAt.isNull())
        }) {
            it[deletedAt] = at
        } == 1
    }

    /**
     * Workspace and board liveness are checked only when the asset is read back through asset.
     */
    fun addAsset(boardId: String, asset: CanvasAsset, name: String, at: Long) {
        db.write {
            BoardAssetsTable.insert {
                it[id] = asset.id
                it[BoardAssetsTable.boardId] = boardId
                it[BoardAssetsTable.name] = name
                it[mediaType] = asset.mediaType
                it[bytes] = ExposedBlob(asset.bytes)
                it[createdAt] = at
            }
        }
    }

    /**
     * Asset bytes are returned only when they belong to a live board of the caller's
     * workspace.
     */
    fun asset(workspace: String, id: String): CanvasAsset? = db.read {
        // Looks the asset up by id alone, then checks its owning board, so a missing asset and one
        // under a deleted board or another workspace both give null.
        val row = BoardAssetsTable.selectAll()
            .where { BoardAssetsTable.id eq id }
            .firstOrNull() ?: return@read null
        val visible = BoardsTable.selectAll().where {
            (BoardsTable.id eq row[BoardAssetsTable.boardId]) and
                (BoardsTable.workspace eq workspace) and BoardsTable.deletedAt.isNull()
        }.count() > 0L
        if (!visible) return@read null
        CanvasAsset(
            id = row[BoardAssetsTable.id],
            mediaType = row[BoardAssetsTable.mediaType],
            bytes = row[BoardAssetsTable.bytes].bytes,
        )
    }

    private fun board(row: ResultRow): CanvasBoard = CanvasBoard(
        id = row[BoardsTable.id],
        workspace = row[BoardsTable.workspace],
        title = row[BoardsTable.title],
        document = document(row),
        version = row[BoardsTable.version],
        createdAt = row[BoardsTable.createdAt],
        updatedAt = row[BoardsTable.updatedAt],
    )

    /**
     * Reads back the JSON that fields and replace wrote with Json.write.
     */
    private fun document(row: ResultRow): CanvasDocument =
        Json.mapper.readValue(row[BoardsTable.document], CanvasDocument::class.java)
}
