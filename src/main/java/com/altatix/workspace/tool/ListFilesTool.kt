/*
 * Lists the indexed files under a folder from the workspace tree. Up to MOST paths are printed one
 * per line. A larger set is handed to FolderOutline, so the reply shows subfolders with their
 * counts and the direct files instead. A folder with no indexed files is refused, with a hint to
 * list the whole project.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Lists the indexed files under a folder; a large folder is shown as its subfolders instead. */
class ListFilesTool(private val workspace: WorkspaceManager) : AiTool {
    override val name = "list_files"
    override val title = "Listing files"
    override val description =
        "Lists the indexed files under a folder of the project (all of them for an empty path). " +
            "A folder with many files is shown as its subfolders with their file counts."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The folder, relative to the project root; empty for the whole project.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Leading and trailing slashes are dropped, so "src/" and "/src" both mean src; the
        // "$folder/" prefix keeps "srcx/a.kt" out of src.
        val folder = args.text("path").trim('/')
        val files = workspace.tree().files.filter { folder.isEmpty() || it.startsWith("$folder/") }
        val shown = folder.ifEmpty { "the project" }
        if (files.isEmpty()) {
            throw ToolFailure("No indexed files are under $shown.", "list_files with an empty path lists the whole project.")
        }
        // At 200 files the plain list is used; at 201 the reply switches to the outline.
        if (files.size <= MOST) {
            return ToolResult("${files.size} files under $shown:\n${files.joinToString("\n")}", "${files.size} files in $shown")
        }
        val outline = FolderOutline.of(folder, files)
        return ToolResult(
            "${outline.files} files under $shown, too many to list; its contents:\n" +
                outline.lines.joinToString("\n") + "\nList a subfolder to see its files.",
            "${outline.files} files in $shown",
        )
    }

    private companion object {
        const val MOST = 200
    }
}
