/*
 * Keeps board chats in one SQLite table via Exposed, storing the entry list and live data as JSON
 * text. Reads run in db.read and changes in db.write, while fill and chat convert a BoardChat to
 * and from a row. Deleting only stamps deletedAt, so the lookups here skip rows that carry it.
 * replace uses the version column to reject stale saves.
 */
package com.altatix.supercanvas.chat.store

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatLive
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.chat.model.ChatSummary
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import tools.jackson.core.type.TypeReference

class BoardChatRepository(private val db: SqliteDatabase) {
    /**
     * Newest update comes first; made takes the result of the last RESULT entry, or null when the
     * chat has none.
     */
    fun list(workspace: String): List<ChatSummary> =
        db.read {
            BoardChatsTable.selectAll()
                .where { (BoardChatsTable.workspace eq workspace) and BoardChatsTable.deletedAt.isNull() }
                .orderBy(BoardChatsTable.updatedAt, SortOrder.DESC)
                .map { row ->
                    val chat = chat(row)
                    ChatSummary(
                        id = chat.id,
                        title = chat.title,
                        state = chat.state,
                        made = chat.entries.lastOrNull { it.kind == ChatEntry.RESULT }?.result?.let(::slim),
                        createdAt = chat.createdAt,
                        updatedAt = chat.updatedAt,
                    )
                }
        }
    /**
     * Gives null both for a missing id and for an id that is in another workspace or deleted.
     */
    fun find(workspace: String, id: String): BoardChat? =
        db.read {
            BoardChatsTable.selectAll()
                        .where { ((BoardChatsTable.id eq id) and (BoardChatsTable.workspace eq workspace)) and BoardChatsTable.deletedAt.isNull() }
                .firstOrNull()
                ?.let(::chat)
        }
    /**
     * Only insert sets id, workspace and createdAt; later writes go through fill and leave them
     * unchanged.
     */
    fun insert(chat: BoardChat) { db.write {
        BoardChatsTable.insert {
            it[id] = chat.id
            it[workspace] = chat.workspace
            it[createdAt] = chat.createdAt
            fill(it, chat)
        }
    } }
    /**
     * Updates only if the stored version still equals expected, and fill stores chat.version as
     * given, so the caller must raise it. For example, a chat read at 4 and saved with version 5
     * and expected 4 gets false if another save already made it 5.
     */
    fun replace(chat: BoardChat, expected: Long): Boolean =
        db.write {
            BoardChatsTable.update({ ((BoardChatsTable.id eq chat.id) and (BoardChatsTable.version eq expected)) and BoardChatsTable.deletedAt.isNull() }) {
                fill(it, chat)
            } == 1
        }
    /**
     * There is no version check here; it returns false only when the id is missing or deleted.
     */
    fun write(chat: BoardChat): Boolean =
        db.write { BoardChatsTable.update({ (BoardChatsTable.id eq chat.id) and BoardChatsTable.deletedAt.isNull() }) { fill(it, chat) } == 1 }
    /**
     * A second delete of the same chat returns false, since the row no longer matches.
     */
    fun delete(workspace: String, id: String, at: Long): Boolean =
        db.write { BoardChatsTable.update({ ((BoardChatsTable.id eq id) and (BoardChatsTable.workspace eq workspace)) and BoardChatsTable.deletedAt.isNull() }) { it[deletedAt] = at } == 1 }
                /**
                 * In one write, every non-deleted WORKING chat in any workspace becomes FAILED:
                 * running entries stop, a note is appended at nextEntry, version rises by one and
                 * updatedAt becomes at. It returns the count, for example 3 for three stuck chats.
                 */
                fun settle(note: String, at: Long): Int = db.write {
        val stuck = BoardChatsTable.selectAll().where { (BoardChatsTable.state eq ChatState.WORKING.id) and BoardChatsTable.deletedAt.isNull() }.map(::chat)
        stuck.forEach { chat ->
            val entries = chat.entries.map { if (it.running == true) it.copy(running = false) else it } + ChatEntry.note(chat.nextEntry, note, true)
            BoardChatsTable.update({ BoardChatsTable.id eq chat.id }) { fill(it, chat.copy(entries = entries, state = ChatState.FAILED, version = chat.version + 1, updatedAt = at)) }
        }; stuck.size
    }
    private fun fill(statement: UpdateBuilder<*>, chat: BoardChat) {
        statement[BoardChatsTable.title] = chat.title; statement[BoardChatsTable.entries] = Json.write(chat.entries)
        statement[BoardChatsTable.live] = chat.live?.let(Json::write); statement[BoardChatsTable.state] = chat.state.id
        statement[BoardChatsTable.version] = chat.version; statement[BoardChatsTable.updatedAt] = chat.updatedAt
    }
    private fun chat(row: ResultRow): BoardChat =
        BoardChat(
            id = row[BoardChatsTable.id],
            workspace = row[BoardChatsTable.workspace],
            title = row[BoardChatsTable.title],
            entries = Json.mapper.readValue(row[BoardChatsTable.entries], ENTRIES),
            state = ChatState.of(row[BoardChatsTable.state]),
            live = row[BoardChatsTable.live]?.let { Json.mapper.readValue(it, ChatLive::class.java) },
            version = row[BoardChatsTable.version],
            createdAt = row[BoardChatsTable.createdAt],
            updatedAt = row[BoardChatsTable.updatedAt],
        )
    // Summaries keep the result but clear its draft.
    private fun slim(result: ChatResult): ChatResult =
        result.copy(draft = null)
    /**
     * The TypeReference keeps the element type of List<ChatEntry> for Jackson, which a plain class
     * literal would lose.
     */
    private companion object { val ENTRIES = object : TypeReference<List<ChatEntry>>() {} }
}
