/*
 * Holds the shared helpers of the git tools. run starts git in the opened folder and returns its
 * output, inside turns a given path into one relative to that folder, and cut bounds the text
 * handed back. A blank folder, a git that cannot start and a nonzero exit all surface as a
 * ToolFailure.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.ToolFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.file.Path

/** Runs the `git` command on the opened folder for the history tools. */
internal object Git {
    /** The output of `git [args]` in [root]; a failure becomes a refusal the model reads. */
    suspend fun run(root: String, args: List<String>): String = runInterruptible(Dispatchers.IO) {
        if (root.isBlank()) throw ToolFailure("No folder is open.", "open a folder first.")
        val process = try {
            // -C makes git act as if started in root and --no-pager keeps it from paging; stderr
            // is merged into the output, so a nonzero exit quotes the first non-blank line git
            // printed, errors included.
            ProcessBuilder(listOf("git", "--no-pager", "-C", root) + args).redirectErrorStream(true).start()
        } catch (e: IOException) {
            throw ToolFailure("git cannot run here: ${e.message}.")
        }
        try {
            // The output is read to its end before waitFor, so git does not stall on a full pipe
            // while this thread waits for it to exit.
            val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
            process.waitFor()
            if (process.exitValue() != 0) {
                throw ToolFailure(
                    "git could not read the history: ${out.lines().firstOrNull { it.isNotBlank() }.orEmpty()}",
                    "read the code itself; the folder may not be a git repository.",
                )
            }
            out
        } finally {
            process.destroy()
        }
    }

    /** [path] relative to [root], refused when it leaves the folder. */
    fun inside(root: String, path: String): String {
        val base = Path.of(root).normalize()
        val target = base.resolve(path).normalize()
        // Normalizing both sides removes .. segments first, so "../other" or "a/../../b" resolve
        // above base and are refused; an absolute path passes only when it lies under base.
        if (!target.startsWith(base)) {
            throw ToolFailure("$path is outside the opened folder.", "give a path relative to the project root.")
        }
        // The path elements are joined with / whatever the platform separator is.
        return base.relativize(target).joinToString("/")
    }

    /** [text] cut to [most] characters, saying so when it was cut. */
    fun cut(text: String, most: Int): String =
        if (text.length <= most) text else text.take(most) + "\n... (cut; ask for fewer commits or lines)"
}
