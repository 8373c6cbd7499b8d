/*
 * Keeps the opened folder as one State replaced whole, so a reader sees a root, snapshot and index
 * that belong together. open and status scan the folder under a lock, fingerprint the files'
 * paths, sizes and modification times, and build a new index only when the fingerprint changed.
 * Reading index rescans at most about once a second. Paths from callers go through resolve, which
 * holds them inside the root and out of skipped folders.
 */
package com.altatix.workspace

import com.altatix.client.response.ClassInfo
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

/**
 * The opened folder and its [CodeIndex]. Opening a folder indexes it; [status] notices added,
 * removed and changed files by their sizes and times and indexes the folder again.
 */
class WorkspaceManager {
    /**
     * Never changed after it is built, so one read of state gives a matching root, snapshot, index
     * and file count.
     */
    private class State(val root: Path?, val snapshot: String?, val index: CodeIndex, val files: Int)

    /**
     * Serializes open and status so two scans never replace state at once.
     */
    private val lock = Any()

    @Volatile
    private var state = State(null, null, CodeIndex.EMPTY, 0)

    /**
     * The map with the index it was built from, compared by identity in map().
     */
    @Volatile
    private var facts: Pair<CodeIndex, ProjectMapFacts>? = null

    /** The opened folder's absolute path, "" when none is open. */
    val root: String get() = state.root?.toString().orEmpty()

    /**
     * Starts two intervals back so the first read of index runs status.
     */
    @Volatile
    private var checked = System.nanoTime() - 2 * RECHECK

    /**
     * The current index (brought up to date first when the files were last checked over a second
     * ago); an empty one when nothing is open.
     */
    val index: CodeIndex
        get() {
            // Elapsed time is taken by subtracting nanoTime values; once more than a second has
            // passed, the read rescans first.
            if (System.nanoTime() - checked > RECHECK) status()
            return state.index
        }

    /** Opens the folder at [root] and indexes it. */
    fun open(root: String): WorkspaceStatus {
        // A relative root resolves against the process's working directory.
        val path = Path.of(root).toAbsolutePath().normalize()
        if (!Files.exists(path)) throw WorkspaceException(404, "There is no folder $root.")
        if (!Files.isDirectory(path)) throw WorkspaceException(400, "$root is not a folder.")
        return synchronized(lock) {
            // Always builds a new index, even when the same unchanged folder is opened again.
            state = indexed(path, scan(path))
            checked = System.nanoTime()
            WorkspaceStatus(path.toString(), state.snapshot, state.files)
        }
    }

    /** The opened folder and the snapshot of its files, indexing them again when they changed. */
    fun status(): WorkspaceStatus = synchronized(lock) {
        val root = state.root ?: return WorkspaceStatus("", null, 0)
        val found = scan(root)
        // Any added, removed, resized or touched file builds a new index; otherwise the same
        // CodeIndex instance stays, which map() relies on.
        if (fingerprint(found) != state.snapshot) state = indexed(root, found)
        checked = System.nanoTime()
        WorkspaceStatus(root.toString(), state.snapshot, state.files)
    }

    /** The indexed files. */
    fun tree(): TreeResponse = index.tree()

    /** The lines of the file at [path], relative to the root. */
    fun lines(path: String): List<String> = IndexedFile.lines(file(path).toString(Charsets.UTF_8))

    /** The bytes of the file at [path], relative to the root. */
    fun file(path: String): ByteArray = Files.readAllBytes(resolve(path).second)

    /** The declarations of the file at [path]; empty when none are read from it. */
    fun outline(path: String): List<SymbolResponse> = index.outline(resolve(path).first)

    /** The type with the symbol id [id] and its members, or null when the index has no such type. */
    fun classInfo(id: String): ClassInfo? {
        // Reads index once so the symbol and its members come from the same index.
        val index = index
        // An id naming a non-type symbol, such as a function, gives null.
        val symbol = index.symbol(id)?.takeIf { it.kind in Declaration.TYPES } ?: return null
        return ClassInfo(symbol, index.members(id))
    }

    /** The modules and file roles of the opened folder, worked out once per index; null when none is open. */
    fun map(): ProjectMapFacts? {
        if (root.isEmpty()) return null
        val index = index
        // Identity, not equality: a rebuilt index, even over the same files, builds a new map.
        facts?.let { (of, map) -> if (of === index) return map }
        return ProjectMapFacts.of(index).also { facts = index to it }
    }

    /** The path relative to the root and the file it names; a path outside the root or to no indexed-kind file is refused. */
    private fun resolve(path: String): Pair<String, Path> {
        val root = state.root ?: throw WorkspaceException(409, "Open and index a folder first.")
        // Normalizing removes "." and ".." before the containment test, so "src/../../x" ends
        // outside the root and is refused.
        val target = root.resolve(path.trim()).normalize()
        if (!target.startsWith(root)) throw WorkspaceException(400, "$path is outside the opened folder.")
        // Joined with "/" so the result matches the index's paths on every platform.
        val relative = root.relativize(target).joinToString("/")
        // Only the folders are tested against skipped, so a file named ".env" is served while one
        // inside ".git" or "build" is not.
        if (!Files.isRegularFile(target) || relative.split('/').dropLast(1).any(::skipped)) {
            throw WorkspaceException(404, "There is no file $path in the opened folder.")
        }
        return relative to target
    }

    private class Entry(val path: String, val file: Path, val size: Long, val modified: Long)

    /** The files that may be indexed, sorted by path. */
    private fun scan(root: Path): List<Entry> {
        if (!Files.isDirectory(root)) return emptyList()
        val found = mutableListOf<Entry>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && skipped(dir.fileName.toString())) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Files over 1,000,000 bytes are left out entirely, from the index and the
                // fingerprint alike.
                if (attrs.isRegularFile && attrs.size() <= SIZE_LIMIT) {
                    val path = root.relativize(file).joinToString("/")
                    // Modification time in nanoseconds since the epoch, so a change within the
                    // same second alters the fingerprint where the file system keeps finer times.
                    found += Entry(path, file, attrs.size(), attrs.lastModifiedTime().toInstant().let { it.epochSecond * 1_000_000_000 + it.nano })
                }
                return FileVisitResult.CONTINUE
            }

            // An unreadable file or folder is passed over instead of ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        /**
         * Sorting makes the fingerprint independent of walk order.
         */
        return found.sortedBy { it.path }
    }

    private fun fingerprint(entries: List<Entry>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // One line per entry, with NUL separators between path, size and time.
        entries.forEach { digest.update("${it.path}\u0000${it.size}\u0000${it.modified}\n".toByteArray()) }
        // Keeps the first 12 bytes of the hash as 24 hex digits.
        return digest.digest().take(12).joinToString("") { "%02x".format(it) }
    }

    /** Reads the text files among [entries] into a new index. */
    private fun indexed(root: Path, entries: List<Entry>): State {
        // Reads files in parallel; a failed read drops the file, as does a NUL byte among its
        // first 8000 bytes. The stream keeps the list's order, so files stay sorted by path.
        val files = entries.parallelStream().map { entry ->
            runCatching { Files.readAllBytes(entry.file) }.getOrNull()
                ?.takeIf { bytes -> (0 until minOf(bytes.size, 8000)).none { bytes[it] == 0.toByte() } }
                ?.let { IndexedFile(entry.path, it.toString(Charsets.UTF_8)) }
        }.toList().filterNotNull()
        // The snapshot covers every scanned entry, binary and unreadable ones included, while the
        // count holds only files indexed.
        return State(root, fingerprint(entries), CodeIndex(files), files.size)
    }

    private companion object {
        const val SIZE_LIMIT = 1_000_000L
        const val RECHECK = 1_000_000_000L
        /**
         * Matched against one folder name at any depth: "app/build/x" is skipped, "app/builds/x"
         * is not.
         */
        val SKIPPED = setOf(".git", ".idea", ".gradle", "build", "target", "out", "node_modules", "dist")

        /** Version control, build output and hidden folders are not indexed. */
        fun skipped(folder: String): Boolean = folder in SKIPPED || folder.startsWith(".")
    }
}
