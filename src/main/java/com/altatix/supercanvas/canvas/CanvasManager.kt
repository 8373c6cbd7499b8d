package com.altatix.supercanvas.canvas

import com.altatix.client.Json
import com.altatix.scene.look.Looks
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScripts
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasAsset
import com.altatix.supercanvas.canvas.model.CanvasAssetRef
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasBoard
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.canvas.model.CanvasSummary
import com.altatix.supercanvas.canvas.store.CanvasRepository
import com.altatix.supercanvas.canvas.store.CanvasSchema
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.CanvasScenes
import com.altatix.supercanvas.scene.SceneBoardRequest
import com.altatix.supercanvas.scene.SceneBoards
import com.altatix.workspace.WorkspaceException
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the boards of the opened folder, and their pictures, in one repository.
 *
 * [close] closes the repository.
 */
class CanvasManager(
    private val repository: CanvasRepository,
    private val workspace: () -> String,
    private val clock: () -> Long = System::currentTimeMillis,
    private val ids: () -> String = { UUID.randomUUID().toString() },
) : AutoCloseable {
    /**
     * Raised every time a generated board is newly added to the board list.
     *
     * A count, not events: watchers only need to know that something changed.
     */
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    override fun close() {
        repository.close()
    }

    /**
     * Builds a scene with [make] and adds it to the folder's board list.
     */
    suspend fun generated(make: suspend () -> Scene): Scene {
        // The folder is read before the scene is built, so the board lands in the folder the build started in.
        val folder = workspace()
        return keepScene(folder, make())
    }

    /**
     * Puts a generated [scene] on the board list under [folder] and returns it with the kept board's id.
     *
     * The board id is derived from the folder and the scene, so building the same scene again keeps it on the same board. A [story] carried through from the run is kept with the board; without it one is made from the scene. A blank folder or a scene without steps is returned unchanged.
     */
    suspend fun keepScene(folder: String, scene: Scene, story: BoardStory? = null): Scene =
        io {
            if (folder.isBlank() || scene.steps.isEmpty()) return@io scene
            // The scene's own id is cleared before hashing, so one scene built twice hashes alike
            // even if it already carries a board id; the folder is hashed too, so the same scene
            // kept in two folders gets two boards.
            val idSeed = Json.mapper.writeValueAsBytes(listOf(folder, scene.copy(id = null)))
            // nameUUIDFromBytes gives a name-based (version 3) UUID, so the same bytes always give
            // the same id.
            val id = UUID.nameUUIDFromBytes(idSeed).toString()
            val now = clock()
            val story = story ?: BoardStory(SceneScripts.of(scene, Looks), summary = scene.summary, original = scene)
            val document = CanvasDocument(story = story)
            val board =
                CanvasBoard(
                    id = id,
                    workspace = folder,
                    title = scene.title.trim().ifEmpty { "Scene" }.take(TITLE_CHARS),
                    document = document,
                    version = 1,
                    createdAt = now,
                    updatedAt = now,
                )
            // Emitted only when a new board landed.
            val saved = repository.insertGenerated(board)
            if (saved) revision.update { it + 1 }
            // The id is only handed back if a board with it is in the folder after the insert;
            // otherwise the scene is returned without one.
            scene.copy(id = if (repository.exists(folder, id)) id else null)
        }

    /** The starter boards a new canvas can be opened with. */
    fun templates(): List<CanvasTemplate> = CanvasTemplates.all

    /** The open folder's boards. */
    suspend fun list(): List<CanvasSummary> = io { repository.list(root()) }

    /** The board with [id] in the open folder. */
    suspend fun open(id: String): CanvasBoard = io { found(root(), id) }

    /**
     * A fresh board: blank, or one of the [CanvasCreate.template]'s starters.
     *
     * A [CanvasCreate.document] wins over the template's document.
     */
    suspend fun create(request: CanvasCreate): CanvasBoard = io { made(root(), request, null) }

    /**
     * Creates a board in [root] for [chat], handing the pictures its nodes reference to that chat.
     */
    internal suspend fun createFor(
        root: String,
        request: CanvasCreate,
        chat: String,
    ): CanvasBoard = io { made(root, request, chat) }

    /** Builds and inserts a new board row. */
    private fun made(root: String, request: CanvasCreate, chat: String?): CanvasBoard {
        // An unknown template name is a 400 rather than falling back to a blank board.
        val starter = request.template?.let { id -> CanvasTemplates.find(id) ?: throw WorkspaceException(400, "There is no template named $id.") }
        val document = request.document ?: starter?.document ?: CanvasDocument()
        checked(document)
        val now = clock()
        val id = ids()
        // The name a board made without one gets; a blank template, or no template at all, keeps the plain one.
        val fallback = if (starter != null && starter.id != "blank") starter.title else UNTITLED
        // A blank request title takes the fallback; any other title still goes through title(), so
        // it is trimmed and may be refused.
        val board = CanvasBoard(id, root, title(request.title.ifBlank { fallback }), document, 1, now, now)
        // The chat and the assets its nodes use are inserted together with the board.
        val adopted = chat?.let { it to document.nodes.mapNotNullTo(mutableSetOf()) { node -> node.asset } }
        repository.insert(board, adopted)
        return board
    }

    /** Saves [request]'s document and title under its version. */
    suspend fun save(id: String, request: CanvasSave): CanvasBoard = io {
        val current = found(root(), id)
        // A stale save is refused before its document is checked, so an out-of-date and invalid
        // save gets 409, not 400.
        if (request.version != current.version) throw WorkspaceException(409, STALE)
        request.document?.also(::checked)
        val board =
            current.copy(
                document = request.document ?: current.document,
                title = request.title?.let(::title) ?: current.title,
                version = current.version + 1,
                updatedAt = clock(),
            )
        // The version check above can pass for two windows at once; replace only writes when the
        // stored version still equals current.version, so only one of them succeeds and the other
        // gets the same 409.
        if (!repository.replace(board, current.version)) throw WorkspaceException(409, STALE)
        board
    }

    /** Takes the board out of the board list. */
    suspend fun delete(id: String) {
        io {
            // false from the repository means no such board in the open folder.
            if (!repository.delete(root(), id, clock())) throw WorkspaceException(404, MISSING)
        }
    }

    /**
     * Keeps an uploaded picture for the board [boardId] in the open folder.
     */
    suspend fun addAsset(
        boardId: String,
        upload: CanvasAssetUpload,
    ): CanvasAssetRef = io {
        // Only checks that the board is in the open folder, so a 404 comes before anything is
        // decoded or stored.
        found(root(), boardId)
        kept(boardId, upload)
    }

    /**
     * Keeps an uploaded picture that belongs to a chat rather than a board.
     */
    internal suspend fun addChatPicture(
        chat: String,
        upload: CanvasAssetUpload,
    ): CanvasAssetRef = io { kept(chat, upload) }

    /** Checks and keeps [upload] under [owner]. */
    private fun kept(owner: String, upload: CanvasAssetUpload): CanvasAssetRef {
        // Lower-cased before the check, so "image/PNG" is accepted and kept as "image/png".
        val type = upload.mediaType.lowercase()
        if (type !in PICTURES) throw WorkspaceException(415, "A board takes PNG, JPEG, GIF or WebP pictures.")
        val bytes =
            try {
                // The basic decoder refuses line breaks and other characters outside the base64
                // alphabet, and throws IllegalArgumentException for them.
                Base64.getDecoder().decode(upload.data)
            } catch (failure: IllegalArgumentException) {
                throw WorkspaceException(400, "The picture's data is not base64.")
            }
        // An empty picture is refused here too, with the same 413 as an oversized one.
        if (bytes.isEmpty() || bytes.size > MAX_ASSET_BYTES)
            throw WorkspaceException(413, "A picture must be under 15 MB.")

        val asset = CanvasAsset(id = ids(), mediaType = type, bytes = bytes)
        // A blank name is kept as "picture"; longer names are cut to NAME_CHARS.
        repository.addAsset(owner, asset, upload.name.ifBlank { "picture" }.take(NAME_CHARS), clock())
        return CanvasAssetRef(asset.id, "/api/supercanvas/assets/${asset.id}")
    }

    /** Turns an unsaved document into a playable scene. */
    suspend fun scene(request: CanvasSceneRequest): Scene =
        withContext(Dispatchers.Default) {
            // Plain computation with no database work, so it runs on Default rather than IO.
            checked(request.document)
            CanvasScenes.scene(request.title, request.document)
        }

    /**
     * An editable board document rebuilt from a built scene.
     */
    suspend fun fromScene(request: SceneBoardRequest): CanvasDocument = withContext(Dispatchers.Default) {
        SceneBoards.document(request)
    }

    /**
     * The picture [id] kept on a board in the open folder.
     */
    suspend fun asset(id: String): CanvasAsset =
        io { repository.asset(root(), id) ?: throw WorkspaceException(404, "That picture is not on a board in this folder.") }

    /** The open folder; boards are kept per folder. */
    private fun root(): String = workspace().takeIf(String::isNotBlank) ?: throw WorkspaceException(409, "Open a folder first.")

    /** The board in [root] with [id], or a 404. */
    private fun found(root: String, id: String): CanvasBoard = repository.find(root, id) ?: throw WorkspaceException(404, MISSING)

    /** A usable title: never blank and not longer than [TITLE_CHARS]. */
    private fun title(value: String): String {
        val name = value.trim()
        return when {
            name.isEmpty() -> throw WorkspaceException(400, "Give the board a name.")

            // This message states the number from TITLE_CHARS; both must change together.
            name.length > TITLE_CHARS -> throw WorkspaceException(400, "A board name has up to 200 characters.")

            else -> name
        }
    }

    /** Turns a document's own rules into a 400. */
    private fun checked(document: CanvasDocument) {
        try {
            document.check()
        } catch (failure: IllegalArgumentException) {
            // An exception without a message still gets a readable 400.
            throw WorkspaceException(400, failure.message ?: "The board is not valid.")
        }
    }

    /** Runs blocking database work off the caller's thread. */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    // UPLOAD_LIMIT follows from MAX_ASSET_BYTES: 15_000_000 bytes encode to 20_000_000 base64
    // characters, which leaves about 1_000_000 for the rest of the upload.
    companion object {
        /**
         * The title a board made without one carries.
         */
        const val UNTITLED = "Untitled board"

        /**
         * How long a board name may be.
         */
        const val TITLE_CHARS = 200

        /**
         * How long a picture's stored name may be.
         */
        const val NAME_CHARS = 300

        /**
         * The largest picture the canvas keeps.
         */
        const val MAX_ASSET_BYTES = 15_000_000

        /**
         * What a board save may carry.
         */
        const val SAVE_LIMIT = 8_000_000

        /**
         * What one picture upload may carry.
         */
        const val UPLOAD_LIMIT = 21_000_000

        /**
         * The pictures the canvas will keep.
         */
        private val PICTURES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")

        private const val STALE = "This board was saved from another window. Reload it to see the latest version."

        private const val MISSING = "That board is not in this folder."

        /**
         * A manager over the database in [dataDir].
         */
        fun create(
            dataDir: Path,
            workspace: () -> String,
        ): CanvasManager = CanvasManager(CanvasRepository(open(dataDir)), workspace)

        /**
         * Opens the canvas database in [dataDir] with the canvas schema.
         */
        fun open(dataDir: Path): SqliteDatabase {
            // All folders share this one file; boards are told apart by their folder, not by
            // database.
            val path = dataDir.resolve("supercanvas.db")
            return SqliteDatabase.open(path, CanvasSchema.schema)
        }
    }
}
