/*
 * Summarizes a folder: the indexed paths under it are made relative, paths in deeper folders are
 * counted per first subfolder, and paths directly inside are listed by name.
 */
package com.altatix.workspace.tool

/**
 * A folder at a glance: how many indexed [files] it holds, and one line per subfolder (with its
 * file count) and per file directly inside it.
 */
data class FolderOutline(val files: Int, val lines: List<String>) {
    companion object {
        private const val MOST = 60

        /** The outline of the folder [path] ("" for the root) among the indexed [files]. */
        fun of(path: String, files: List<String>): FolderOutline {
            val folder = path.trim('/')
            val inside = files.filter { folder.isEmpty() || it.startsWith("$folder/") }
                .map { if (folder.isEmpty()) it else it.removePrefix("$folder/") }
            // For folder "src" and files src/a/x.kt, src/a/y.kt and src/b.kt, the lines are "a/ (2
            // files)" then "b.kt", and files is 3.
            val (nested, direct) = inside.partition { '/' in it }
            val lines = nested.groupingBy { it.substringBefore('/') }.eachCount().toSortedMap()
                .map { (name, count) -> "$name/ ($count ${if (count == 1) "file" else "files"})" } + direct.sorted()
            // Past MOST lines, one extra line counts the rest, so a long outline has MOST + 1
            // lines.
            val shown = if (lines.size > MOST) lines.take(MOST) + "... and ${lines.size - MOST} more" else lines
            return FolderOutline(inside.size, shown)
        }
    }
}
