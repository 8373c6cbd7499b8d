/*
 * Writes a temporary project of two Kotlin files, opens it in a WorkspaceManager, and builds a
 * SupercanvasManager over ModelStandIn, so the compose and intent tests run end to end. The files
 * are written before workspace.open, so the workspace sees them when it opens. close shuts the
 * model and deletes the folder, so callers wrap the object in use.
 */
package com.altatix.supercanvas.compose

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.diagram.activity.ActivityDiagrams
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.notification.Notifier
import com.altatix.scene.evidence.CallEvidence
import com.altatix.stubs.ModelStandIn
import com.altatix.supercanvas.SupercanvasManager
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files

/** A small folder of Kotlin files, opened, and a SupercanvasManager built as the start builds it, over the model's stand-in. */
internal class StandInBoards(ai: Boolean = true) : AutoCloseable {
    private val dir = Files.createTempDirectory("boards")
    val model = ModelStandIn()
    val workspace = WorkspaceManager()
    val manager: SupercanvasManager

    init {
        Files.createDirectories(dir.resolve("src"))
        Files.writeString(dir.resolve("src/Store.kt"), STORE)
        Files.writeString(dir.resolve("src/Cache.kt"), CACHE)
        workspace.open(dir.toString())
        // With ai false all three settings are null, which the tests show makes compose answer 409
        // without ever calling the model.
        val settings = if (ai) AiSettings(model.baseUrl, "key", "stand-in") else AiSettings(null, null, null)
        // The activity lookup ends in !!, so an id with no activity throws instead of returning
        // null.
        manager = SupercanvasManager(
            workspace, { id -> ActivityDiagrams(workspace).of(id)!! }, ClassDiagramManager(workspace),
            DatabaseManager(workspace), InfraManager(workspace), AiModels(settings), Notifier(),
            workspace::map, PageWriter.NONE, CallEvidence(workspace)::check,
        )
    }

    /**
     * The model is closed first, and then the folder and everything under it is deleted.
     */
    override fun close() {
        model.close()
        dir.toFile().deleteRecursively()
    }

    private companion object {
        /**
         * Tests cite lines of this text, such as save at 6–13, so editing it shifts those
         * expectations; the appended newline gives the file a final line end.
         */
        val STORE = """
            package demo

            /** Keeps items, with a cache in front. */
            class Store(private val cache: Cache) {
                /** Saves an item: checks it, caches it, then writes it. */
                fun save(item: String): Boolean {
                    if (item.isBlank()) {
                        return false
                    }
                    cache.put(item)
                    write(item)
                    return true
                }

                fun write(item: String) {
                    println(item)
                }
            }
        """.trimIndent() + "\n"
        val CACHE = """
            package demo

            class Cache {
                private val items = mutableListOf<String>()

                fun put(item: String) {
                    // report() is read by the app after each put
                    items.add(item)
                }

                fun report(): Int = items.size
            }
        """.trimIndent() + "\n"
    }
}
