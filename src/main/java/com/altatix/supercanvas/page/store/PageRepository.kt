package com.altatix.supercanvas.page.store

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.page.model.ExplainerPage
import com.altatix.supercanvas.page.model.PageSummary
import com.altatix.supercanvas.page.model.PageVersion
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import tools.jackson.core.type.TypeReference

/** CRUD over [PagesTable], scoped by workspace.
 *  Versions ride along as JSON in one column (see [PagesTable]). */
class PageRepository(private val db: SqliteDatabase) {

    /** Live pages of a workspace, most recently updated first, as summaries without HTML. */
    fun list(workspace: String): List<PageSummary> = db.read {
        // Selects only summary columns, so the html and versions text are never loaded for a
        // listing.
        PagesTable
            .select(
                PagesTable.id,
                PagesTable.title,
                PagesTable.summary,
                PagesTable.createdAt,
                PagesTable.updatedAt,
            )
            .where { (PagesTable.workspace eq workspace) and PagesTable.deletedAt.isNull() }
            .orderBy(PagesTable.updatedAt, SortOrder.DESC)
            .map {
                PageSummary(
                    id = it[PagesTable.id],
                    title = it[PagesTable.title],
                    summary = it[PagesTable.summary],
                    createdAt = it[PagesTable.createdAt],
                    updatedAt = it[PagesTable.updatedAt],
                )
            }
    }

    /** One live page with versions, or null when missing, trashed, or another workspace's. */
    fun find(workspace: String, id: String): ExplainerPage? = db.read {
        PagesTable
            .selectAll()
            .where {
                (PagesTable.id eq id) and
                    (PagesTable.workspace eq workspace) and
                    // Trashed rows read as missing, the same as another workspace's page, so
                    // callers cannot tell these cases apart.
                    PagesTable.deletedAt.isNull()
            }
            .firstOrNull()
            ?.page()
    }

    /**
     * The row starts live because deletedAt is left null; a duplicate id fails on the primary key.
     */
    fun insert(page: ExplainerPage): Unit =
        db.write {
            PagesTable.insert {
                it[id] = page.id
                it[workspace] = page.workspace
                it[title] = page.title
                it[html] = page.html
                it[summary] = page.summary
                it[goal] = page.goal
                it[chat] = page.chat
                // The whole history is serialized into one text column and read back through
                // [VERSION_LIST].
                it[versions] = Json.write(page.versions)
                it[version] = page.version
                it[createdAt] = page.createdAt
                it[updatedAt] = page.updatedAt
            }
        }

    /** Optimistic save: writes [page] only while its version is still [expected].
     *  False means the row was not updated. */
    fun replace(page: ExplainerPage, expected: Long): Boolean = db.write {
        // The version check and the write are one statement, so two saves made from the same read
        // cannot both succeed.
        PagesTable.update(
            where = {
                (PagesTable.id eq page.id) and
                    (PagesTable.version eq expected) and
                    PagesTable.deletedAt.isNull()
            },
        ) {
            // Goal, chat, workspace and createdAt are not written here and keep their inserted
            // values.
            it[title] = page.title
            it[html] = page.html
            it[summary] = page.summary
            it[versions] = Json.write(page.versions)
            // The caller sets the new counter; if it equals [expected], a later save from the same
            // stale read would still match.
            it[version] = page.version
            it[updatedAt] = page.updatedAt
        } == 1
    }

    /** Soft-deletes a page in one workspace; false when it was already gone there. */
    fun delete(workspace: String, id: String, at: Long): Boolean = db.write {
        // Only stamps deletedAt, and the row and its history stay in the table. A repeat call
        // returns false because trashed rows no longer match.
        PagesTable.update(
            where = {
                (PagesTable.id eq id) and
                    (PagesTable.workspace eq workspace) and
                    PagesTable.deletedAt.isNull()
            },
        ) { it[deletedAt] = at } == 1
    }

    private fun ResultRow.page() = ExplainerPage(
        id = this[PagesTable.id],
        workspace = this[PagesTable.workspace],
        title = this[PagesTable.title],
        html = this[PagesTable.html],
        summary = this[PagesTable.summary],
        goal = this[PagesTable.goal],
        chat = this[PagesTable.chat],
        versions = Json.mapper.readValue(this[PagesTable.versions], VERSION_LIST),
        version = this[PagesTable.version],
        createdAt = this[PagesTable.createdAt],
        updatedAt = this[PagesTable.updatedAt],
    )

    private companion object {
        // The TypeReference keeps the element type that erasure would drop, so Jackson builds
        // PageVersion objects instead of maps.
        val VERSION_LIST = object : TypeReference<List<PageVersion>>() {}
    }
}
