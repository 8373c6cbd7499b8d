/*
 * Builds the plain-text prompts the model reads, one to compose a board and one to revise it. Both
 * add the earlier chat when there is any, then the reader's words, then the shared `refs` section.
 * That section describes each folder, file or symbol the reader pointed at, or, when there are
 * none, points the model to the search tools. `of` also either names the chosen layout or lists
 * every layout for the model to pick.
 */
package com.altatix.supercanvas.compose

import com.altatix.client.Json
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.FolderOutline

/**
 * What the model reads: the question, the conversation behind it, and what the reader pointed at.
 */
object ComposeContext {

    /**
     * The layout comes in as `chosen` rather than from `request.layout`; when it is null the
     * prompt lists all `BoardLayout.entries` and asks the model to return one as "layout".
     */
    suspend fun of(workspace: WorkspaceManager, request: ComposeRequest, chosen: BoardLayout?): String = buildString {
        if (request.conversation.isNotEmpty()) {
            appendLine("Earlier in this chat, oldest first:")
            request.conversation.forEach { appendLine("- $it") }
            appendLine()
        }
        appendLine("Question: ${request.question}")
        refs(workspace, request.refs)
        appendLine()
        if (chosen != null) {
            appendLine("Layout: the reader chose ${chosen.id} (${chosen.purpose}). ${chosen.guide}")
        } else {
            appendLine("Layout: after reading, choose the one that makes this quickest to understand, " +
                "and set it as \"layout\":")
            BoardLayout.entries.forEach { appendLine("  ${it.id}: ${it.purpose}. ${it.guide}") }
        }
    }

    /** What a revise pass reads: the chat so far, the reader's ask and the board exactly as it stands right now. */
    suspend fun revision(workspace: WorkspaceManager, request: ReviseRequest): String = buildString {
        if (request.conversation.isNotEmpty()) {
            appendLine("The chat so far:")
            request.conversation.forEach { appendLine("- $it") }
            appendLine()
        }
        appendLine("The reader says: ${request.instruction}")
        appendLine()
        appendLine("The board now:")
        // The board is written out whole as JSON, so the model edits what is really there.
        appendLine(Json.write(request.board))
        refs(workspace, request.refs)
    }

    private suspend fun StringBuilder.refs(workspace: WorkspaceManager, refs: List<ComposeRef>) {
        // The file tree is read once, before the loop, even when no ref is a folder.
        val files = workspace.tree().files
        refs.forEach { ref ->
            appendLine()
            // Any kind other than "folder" or "file", including an unknown one, is treated as a
            // symbol.
            when (ref.kind) {
                "folder" -> folder(ref.path, files)
                "file" -> {
                    appendLine("The reader pointed at the file ${ref.path}. Its declarations:")
                    val symbols = workspace.outline(ref.path)
                    if (symbols.isEmpty()) appendLine("  (none indexed; read it with read_code)")
                    symbols.forEach {
                        // A blank owner drops the dotted prefix, so a top-level declaration prints
                        // only its name.
                        appendLine("  ${it.kind} ${if (it.owner.isNotBlank()) "${it.owner}." else ""}" +
                            "${it.name}  lines ${it.startLine}\u2013${it.endLine}")
                    }
                }
                else -> {
                    // A blank label falls back to the symbol, so label "" with symbol "Foo.bar"
                    // prints "Foo.bar (Foo.bar)".
                    val name = ref.label.ifBlank { ref.symbol }
                    appendLine("The reader pointed at $name (${ref.symbol}) in ${ref.path}; " +
                        "find_symbol and describe_class read it.")
                }
            }
        }
        if (refs.isEmpty()) {
            appendLine()
            appendLine("The reader pointed at nothing: find what it is about with search_code and list_files.")
        }
    }

    private fun StringBuilder.folder(path: String, files: List<String>) {
        val outline = FolderOutline.of(path, files)
        // An empty path stands for the project root.
        val shown = path.ifEmpty { "(the whole project)" }
        appendLine("The reader pointed at the folder $shown, ${outline.files} indexed files.")
        outline.lines.forEach { appendLine("  $it") }
    }
}
