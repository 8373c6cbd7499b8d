package com.altatix.supercanvas.chat

import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.canvas.CanvasManager
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatPicture
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatSave
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.chat.model.ChatSummary
import com.altatix.supercanvas.chat.store.BoardChatRepository
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Board chats: questions answered by drawing, as a conversation.
 */
class BoardChats(
    /**
     * The store-only chat repository. All board-chat SQL and column
     * marshalling live there; this manager keeps the business rules, the
     * version contract, the live progress and the canvas wiring.
     */
    private val repository: BoardChatRepository,
    private val canvases: CanvasManager,
    private val workspace: () -> String,
    private val clock: () -> Long = System::currentTimeMillis,
    private val ids: () -> String = { UUID.randomUUID().toString() },
) {
    /**
     * Live progress published by the running turn plus the per-chat busy
     * rule. Kept out of the database.
     */
    private val live = LiveChats()
    private val making = Mutex()

    suspend fun list(): List<ChatSummary> {
        val root = root()
        val chats = io { repository.list(root) }
        return chats.map { chat ->
            // A running turn's live copy is fresher than the stored summary.
            live.latest(chat.id)?.let { running -> chat.copy(state = running.state, updatedAt = running.updatedAt) } ?: chat
        }
    }

    /** Open one chat, preferring a running turn's live copy in this folder. */
    suspend fun open(id: String): BoardChat {
        val root = root()
        // A live copy from a turn running under another folder is ignored, and the chat is then
        // looked up in the store under the current root.
        live.latest(id)?.takeIf { it.workspace == root }?.let { return it }
        return io { repository.find(root, id) }
            ?: throw WorkspaceException(404, MISSING)
    }

    suspend fun create(request: ChatCreate): BoardChat {
        val root = root()
        val at = clock()
        val chat =
            BoardChat(
                id = ids(),
                workspace = root,
                title = title(request.title),
                entries = emptyList(),
                state = ChatState.IDLE,
                live = null,
                version = 1,
                createdAt = at,
                updatedAt = at,
            )
        io { repository.insert(chat) }
        return chat
    }

    /**
     * User edit to the transcript. Refused while a turn is working. The title
     * comes from the user's edit, so a missing one keeps the current title.
     */
    suspend fun save(
        id: String,
        request: ChatSave,
    ): BoardChat {
        val current = open(id)
        if (current.state == ChatState.WORKING) throw WorkspaceException(409, BUSY)
        // The version is compared before the entries are validated, so a stale save reports the
        // conflict rather than a content error.
        if (request.version != current.version) throw WorkspaceException(409, STALE)
        checked(request.entries)
        val saved =
            current.copy(
                title = request.title?.let(::title) ?: current.title,
                entries = request.entries,
                version = current.version + 1,
                updatedAt = clock(),
            )
        // The conditional replace write is still the actual atomic guard. The
        // explicit version check above provides the clear conflict path; a row
        // changed after that inspection still refuses the write.
        if (!io { repository.replace(saved, current.version) }) {
            // Something else changed the row between open and write.
            throw WorkspaceException(409, STALE)
        }
        live.publish(saved)
        return saved
    }

    suspend fun delete(id: String) {
        val root = root()
        // Only the live progress is consulted here, so a row whose stored state is working but has
        // no live copy in this instance can still be deleted.
        if (live.latest(id)?.state == ChatState.WORKING) throw WorkspaceException(409, BUSY)
        if (!io { repository.delete(root, id, clock()) }) {
            throw WorkspaceException(404, MISSING)
        }
    }

    /**
     * Store a pasted or dropped image in the canvas asset pool and hand back
     * the reference it embeds. Allowed on a chat a turn is working on:
     * the reference touches no version.
     */
    suspend fun addPicture(
        id: String,
        upload: CanvasAssetUpload,
    ): ChatPicture {
        val chat = open(id)
        val asset = canvases.addChatPicture(chat.id, upload)
        // A blank name becomes "picture", and the media type is lowercased.
        return ChatPicture(asset.id, upload.name.ifBlank { "picture" }, upload.mediaType.lowercase())
    }

    /**
     * Turn an entry's result into an independent board, then point the entry at
     * it. Refused while a turn is working on the chat.
     */
    suspend fun makeBoard(
        id: String,
        request: ChatBoard,
    ): BoardChat =
        making.withLock {
            val chat = open(id)
            if (chat.state == ChatState.WORKING) throw WorkspaceException(409, BUSY)
            val target =
                request.entry?.let { wanted ->
                    chat.entries.find { it.id == wanted && it.kind == ChatEntry.RESULT }
                        ?: throw WorkspaceException(404, NO_RESULT)
                }
            // Already saved: return the chat unchanged rather than make a
            // second board for one result.
            if (target?.result?.boardId != null) return@withLock chat
            // Only reached when a new board will be made.
            if (request.view != ChatResult.BOARD && request.view != ChatResult.SCENE) {
                throw WorkspaceException(400, "A board opens as a board or as a scene.")
            }
            val canvas =
                canvases.createFor(
                    root = chat.workspace,
                    request = CanvasCreate(title = request.title, document = request.document),
                    chat = chat.id,
                )
            val entries =
                target?.let { resultEntry ->
                    chat.entries.map { entry ->
                        if (entry.id == resultEntry.id) {
                            // The entry now points at its own board, so its key is cleared and its
                            // title follows the board's title.
                            entry.copy(result = requireNotNull(entry.result).copy(title = canvas.title, boardId = canvas.id, draft = null))
                        } else {
                            entry
                        }
                    }
                } ?: (
                    chat.entries +
                        ChatEntry(
                            id = chat.nextEntry,
                            kind = ChatEntry.RESULT,
                            result =
                                ChatResult(
                                    title = canvas.title,
                                    view = request.view,
                                    question = chat.entries.lastOrNull { it.kind == ChatEntry.YOU }?.text.orEmpty(),
                                    boardId = canvas.id,
                                ),
                        )
                )
            val saved = chat.copy(entries = entries, version = chat.version + 1, updatedAt = clock())
            // The conditional write is the guard; the version check happens in
            // the same statement. A refused write takes the new board back out
            // of the list, so a retry does not leave a second one.
            if (!io { repository.replace(saved, chat.version) }) {
                canvases.delete(canvas.id)
                throw WorkspaceException(409, STALE)
            }
            live.publish(saved)
            saved
        }

    fun watch(id: String): Flow<BoardChat> =
        flow {
            val chat = open(id)
            // Opened first so that a missing chat or an unopened folder fails the flow before
            // anything is watched.
            emitAll(live.watch(chat))
        }

    /**
     * Record the turn's question. Refuses a second question while one is
     * already running — this is where a slow request loses its race.
     */
    internal suspend fun begin(
        id: String,
        change: (BoardChat) -> BoardChat,
    ): BoardChat {
        val current = open(id)
        if (current.state == ChatState.WORKING) throw WorkspaceException(409, BUSY)
        // The state, version and time set here override anything the change returns, so a caller
        // cannot skip the working marker or choose the version.
        val started =
            change(current).copy(
                state = ChatState.WORKING,
                version = current.version + 1,
                updatedAt = clock(),
            )
        // Atomic claim, not check-then-write: the state check above is the
        // lock-free pre-check; the conditional replace is the guard, so two
        // ask callers that both passed the check cannot both claim.
        if (!io { repository.replace(started, current.version) }) {
            throw WorkspaceException(409, STALE)
        }
        // Held only after the claim is stored, so a refused claim leaves no live working copy
        // behind.
        live.hold(started)
        return started
    }

    /** Publish turn progress live, and persist it only when told to. */
    internal suspend fun update(
        chat: BoardChat,
        keep: Boolean,
    ): BoardChat {
        // No conditional write here: while a turn is working, save, makeBoard and a second begin
        // are refused, so the turn owns the version.
        val saved = chat.copy(version = chat.version + 1, updatedAt = clock())
        if (keep) io { repository.write(saved) }
        live.publish(saved)
        return saved
    }

    /** The turn is over. Persist the answer, withdraw the working marker. */
    internal suspend fun end(chat: BoardChat): BoardChat {
        // Persist before release, so a watcher that sees the live copy withdrawn finds the answer
        // in the store.
        val saved = update(chat, keep = true)
        live.release(chat.id)
        return saved
    }

    /** A drawn result, filed as a new board. */
    internal suspend fun board(
        chat: BoardChat,
        title: String,
        document: CanvasDocument,
    ): String =
        canvases
            .createFor(
                root = chat.workspace,
                request = CanvasCreate(title = title, document = document),
                chat = chat.id, // A board opened from a chat carries its source.
            ).id

    // A blank workspace means no folder is open, and every call that needs a root is refused with
    // 409.
    private fun root(): String = workspace().ifBlank { throw WorkspaceException(409, "Open a folder first.") }

    private fun title(text: String): String {
        val out = ChatTitles.of(text)
        if (out.isEmpty()) throw WorkspaceException(400, "Say what the board should explain.")
        return out
    }

    private fun checked(entries: List<ChatEntry>) {
        if (entries.size > MAX_ENTRIES) throw WorkspaceException(400, "A board chat holds up to $MAX_ENTRIES entries.")
        val seen = HashSet<Long>()
        entries.forEach { entry ->
            if (entry.kind !in ChatEntry.KINDS) {
                throw WorkspaceException(400, "A chat entry is a question, a card, steps, a note or a result, not ${entry.kind}.")
            }
            // Entry ids must be unique because makeBoard finds and replaces a result by its id.
            if (!seen.add(entry.id)) throw WorkspaceException(400, "Two chat entries share the id ${entry.id}.")
        }
    }

    /** Runs a blocking repository call on the IO dispatcher, interruptible on cancellation. */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    companion object {
        /** The most entries one chat keeps. */
        const val MAX_ENTRIES = 2000

        /** ~8 MB. */
        const val SAVE_LIMIT = 8_000_000

        private const val BUSY = "The agent is still working on this chat. Stop it, or wait for it to finish."
        private const val STALE = "This chat changed in another window. It shows the latest now; try again."
        private const val MISSING = "That board chat is not in this folder."
        private const val NO_RESULT = "That chat has no such result."
        const val STOPPED_BY_RESTART = "The app stopped while the agent was working. Ask again to start over."

        /** Settle interrupted turns and assemble the manager over its own store repository. */
        fun create(
            db: SqliteDatabase,
            canvases: CanvasManager,
            workspace: () -> String,
        ): BoardChats {
            val repository = BoardChatRepository(db)
            // Settle interrupted turns once.
            repository.settle(STOPPED_BY_RESTART, System.currentTimeMillis())
            return BoardChats(repository, canvases, workspace)
        }
    }
}
