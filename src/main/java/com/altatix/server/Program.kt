/*
 * Wires the server's managers together at startup. Each property is built from the ones declared
 * above it, so declaration order is construction order, and a dependency must stay above its
 * users. One database opened from dataDir is shared by canvases, chats and pages. root reads the
 * workspace's folder on each call, so it follows whichever folder is open. A single PageAuthor
 * serves both the supercanvas manager and pages.
 */
package com.altatix.server

import com.altatix.ai.AiModels
import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.activity.ActivityDiagrams
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.notification.Notifier
import com.altatix.scene.evidence.CallEvidence
import com.altatix.supercanvas.SupercanvasManager
import com.altatix.supercanvas.canvas.CanvasManager
import com.altatix.supercanvas.canvas.store.CanvasRepository
import com.altatix.supercanvas.chat.BoardChatJobs
import com.altatix.supercanvas.chat.BoardChats
import com.altatix.supercanvas.chat.PageAuthor
import com.altatix.supercanvas.chat.SceneAuthor
import com.altatix.supercanvas.compose.skill.DrawingTools
import com.altatix.supercanvas.page.Pages
import com.altatix.supercanvas.page.store.PageRepository
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager

/** Every manager of the program, created with the real classes and joined as their constructors ask. */
class Program(settings: Settings) : AutoCloseable {
    val workspace = WorkspaceManager()
    /**
     * A function rather than a value, so later opens of a folder are seen by everything that holds
     * it.
     */
    private val root = { workspace.root }
    private val database = CanvasManager.open(settings.dataDir)
    private val activities = ActivityDiagrams(workspace)
    /**
     * A function with no diagram for the id becomes a 404 for the caller.
     */
    private val activity: suspend (String) -> ActivityDiagram =
        { id -> activities.of(id) ?: throw WorkspaceException(404, "No function has the id $id.") }
    private val databases = DatabaseManager(workspace)
    private val notifier = Notifier()
    private val models = AiModels(settings.ai)
    private val tools = DrawingTools(workspace, databases, workspace::map, activity)
    private val writer = PageAuthor(models, tools)
    val canvases = CanvasManager(CanvasRepository(database), root)
    val chats = BoardChats.create(database, canvases, root)
    val supercanvas = SupercanvasManager(
        workspace,
        activity,
        ClassDiagramManager(workspace),
        databases,
        InfraManager(workspace),
        models,
        notifier,
        workspace::map,
        writer,
        CallEvidence(workspace)::check,
    )
    /**
     * Pages gets the writer only when the model settings are available, and null otherwise.
     */
    val pages = Pages(PageRepository(database), root, writer.takeIf { models.settings.available })
    internal val jobs = BoardChatJobs(chats, supercanvas, SceneAuthor(models, tools), notifier, pages)

    override fun close() {
        // Jobs, which are built over chats and pages, are closed before canvases.
        jobs.close()
        canvases.close()
    }
}
