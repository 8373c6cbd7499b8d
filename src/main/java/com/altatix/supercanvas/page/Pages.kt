/*
 * Keeps explainer pages for the open folder in a PageRepository and changes them either by hand
 * (save), by an agent rewrite (change) or by taking back the last change (undo). Every write is
 * optimistic: the caller passes the version it read, the repository replaces only while the stored
 * version still matches, and the version then goes up by one. Each change pushes the old title and
 * HTML onto a history capped at VERSIONS, which undo pops. Blocking repository calls go through io
 * onto Dispatchers.IO, and change reports progress as board steps and ends with one page or error
 * event.
 */
package com.altatix.supercanvas.page

import com.altatix.supercanvas.agent.tool.ObservedTool
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.chat.PageAgent
import com.altatix.supercanvas.chat.PageAsk
import com.altatix.supercanvas.chat.PageMade
import com.altatix.supercanvas.page.model.ExplainerPage
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageEvent
import com.altatix.supercanvas.page.model.PageSave
import com.altatix.supercanvas.page.model.PageSaved
import com.altatix.supercanvas.page.model.PageSummary
import com.altatix.supercanvas.page.model.PageVersion
import com.altatix.supercanvas.page.store.PageRepository
import com.altatix.workspace.WorkspaceException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Explainer pages: HTML pages kept per folder. The model writes the first page
 * and every change whole; a page changed by hand keeps the change, whatever the
 * check says about it.
 */
class Pages internal constructor(
    private val repository: PageRepository,
    private val workspace: () -> String,
    internal val agent: PageAgent? = null,
    private val check: suspend (title: String, html: String) -> List<String> = { _, _ -> emptyList() },
    private val clock: () -> Long = System::currentTimeMillis,
    private val ids: () -> String = { UUID.randomUUID().toString() },
) {
    /** Every page in the open folder. */
    suspend fun list(): List<PageSummary> = io { repository.list(root()) }

    // Looks the page up in the open folder: 409 when no folder is open, 404 when the id is not
    // there.
    suspend fun open(id: String): ExplainerPage = io { found(root(), id) }

    /**
     * Store a page the model wrote, together with the goal and the
     * conversation that shaped it.
     */
    internal suspend fun create(root: String, made: PageMade, goal: String, chat: String?): ExplainerPage = io {
        // One timestamp serves both createdAt and updatedAt. A blank model title falls back to the
        // goal, and title still throws 400 if both are blank. Missing HTML is stored as an empty
        // string.
        val now = clock()
        val page = ExplainerPage(
            id = ids(),
            workspace = root,
            title = title(made.title.ifBlank { goal }),
            html = made.html ?: "",
            summary = made.summary,
            goal = goal,
            chat = chat,
            versions = emptyList(),
            version = 1,
            createdAt = now,
            updatedAt = now,
        )
        repository.insert(page)
        page
    }

    /**
     * A page edited by hand: replaces the text while the version still matches,
     * keeping what it replaced, and reports what the check says about the new
     * HTML without acting on it.
     */
    suspend fun save(id: String, request: PageSave): PageSaved {
        val current = open(id)
        // Fails fast for a stale window; the replace inside changed checks the version again in
        // case another write lands in between.
        if (request.version != current.version) throw WorkspaceException(409, STALE)
        // A null html keeps the current text, so a request carrying only a title is a rename.
        val html = request.html ?: current.html
        if (html.isBlank()) throw WorkspaceException(400, "A page needs its HTML.")
        // The limit counts characters of the string, not encoded bytes.
        if (html.length > HTML_CHARS) {
            throw WorkspaceException(413, "A page holds up to 200 KB of HTML.")
        }
        val pageTitle = request.title?.let { title(it) } ?: current.title
        // Nothing differs, so no version bump and no history entry; the caller gets the page as
        // stored.
        if (html == current.html && pageTitle == current.title) return PageSaved(current)
        val saved = io {
            changed(
                current, pageTitle, html, current.summary, by = PageVersion.YOU,
                said = if (html == current.html) "Renamed" else "Edited the HTML",
            )
        }
        // The check runs only after the save succeeded and only when the HTML changed; its
        // complaints are passed back but never undo the save.
        val complaints = if (html == current.html) emptyList() else check(pageTitle, html)
        return PageSaved(saved, complaints)
    }

    /** The last change taken back: the title and text as they were before it. */
    suspend fun undo(id: String, version: Long): ExplainerPage = io {
        // Undo gives a new version number rather than the old one, so windows still holding the
        // pre-undo version are refused as stale. The popped entry is not kept anywhere, and the
        // summary is left as it is.
        val current = found(root(), id)
        if (version != current.version) throw WorkspaceException(409, STALE)
        val last = current.versions.lastOrNull()
            ?: throw WorkspaceException(409, "There is nothing to undo.")
        // Example: versions [A, B] at version 5 become title and HTML from B, versions [A],
        // version 6.
        val next = current.copy(
            title = last.title,
            html = last.html,
            versions = current.versions.dropLast(1),
            version = current.version + 1,
            updatedAt = clock(),
        )
        // replace returns false when the stored version is no longer current.version.
        if (!repository.replace(next, current.version)) {
            throw WorkspaceException(409, STALE)
        }
        next
    }

    suspend fun delete(id: String) {
        io {
            // A false from the repository is reported as the page not being found.
            if (!repository.delete(root(), id, clock())) {
                throw WorkspaceException(404, MISSING)
            }
        }
    }

    /**
     * One change asked in words: the agent writes the page whole again and it
     * is stored. When the agent brings no page back, the page is left as it
     * was and the board says why.
     */
    fun change(id: String, request: PageChange): Flow<PageEvent> = callbackFlow {
        // The work runs in a child coroutine that awaitClose cancels when the collector stops. Any
        // failure other than cancellation becomes an error event, so the flow itself completes
        // normally.
        val job = launch {
            try {
                val writer = agent
                    ?: throw WorkspaceException(409, "Pages are changed by AI, which is off.")
                val instruction = request.instruction.trim()
                // The limit applies to the trimmed text, so valid lengths are 1 to 8,000.
                if (instruction.isEmpty() || instruction.length > INSTRUCTION_CHARS) {
                    throw WorkspaceException(
                        400,
                        "Say what to change, in up to 8,000 characters.",
                    )
                }
                // Checked before the long agent run so a stale request costs nothing; the store
                // below re-reads the page.
                val current = open(id)
                if (request.version != current.version) {
                    throw WorkspaceException(409, STALE)
                }
                writing(
                    this@callbackFlow,
                    "Written whole again, then checked in a browser: a minute or two",
                )
                val ask = PageAsk(
                    goal = instruction,
                    model = request.model,
                    thinking = request.thinking,
                    current = current.html,
                    conversation = request.conversation,
                )
                // Tool steps are forwarded with trySend, which does not suspend; a step is dropped
                // if the channel buffer is full. A null result is treated as a page with no HTML.
                val made = writer.write(
                    ask = ask,
                    observed = { tools ->
                        ObservedTool.all(tools) { step -> trySend(PageEvent.step(step)) }
                    },
                    progress = { text -> writing(this@callbackFlow, text) },
                ) ?: PageMade(null)
                val html = made.html
                if (html != null) {
                    val saved = io {
                        // Re-read in the folder the page came from, not root(), so a folder
                        // switched mid-run does not redirect the write. Comparing against this
                        // fresh version means a hand save made while the agent wrote is kept as
                        // the newest history entry instead of refusing the change.
                        val now = found(current.workspace, id)
                        changed(
                            now, title = now.title, html = html,
                            summary = made.summary.ifBlank { now.summary },
                            by = PageVersion.AI, said = instruction,
                        )
                    }
                    writing(this@callbackFlow, "Changed", StepState.DONE)
                    send(PageEvent.page(saved))
                } else {
                    // The first problem the agent reported explains the failure, else a fixed
                    // reason.
                    val why = made.problems.firstOrNull() ?: "no page passed its checks"
                    writing(this@callbackFlow, why, StepState.FAILED)
                    send(PageEvent.error("The page was left as it was: $why"))
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled collection is not turned into an error event.
                throw e
            } catch (e: Exception) {
                send(PageEvent.error(e.message ?: "Could not change the page."))
            }
            // Closing the channel completes the flow for the collector and lets awaitClose return.
            close()
        }
        awaitClose { job.cancel() }
    }

    /**
     * The page as it now stands, the old text kept as the newest entry so the
     * change can be taken back; refused when the stored page is no longer the
     * version that was read.
     */
    private fun changed(
        current: ExplainerPage,
        title: String,
        html: String,
        summary: String,
        by: String,
        said: String,
    ): ExplainerPage {
        // The entry holds the text being replaced but records who made the new change and why.
        // With 30 entries already kept, adding one drops the oldest.
        val kept = PageVersion(current.title, current.html, by, said, clock())
        val next = current.copy(
            title = title,
            html = html,
            summary = summary,
            versions = (current.versions + kept).takeLast(VERSIONS),
            version = current.version + 1,
            updatedAt = clock(),
        )
        if (!repository.replace(next, current.version)) {
            throw WorkspaceException(409, STALE)
        }
        return next
    }

    // A blank workspace means no folder is open.
    private fun root(): String = workspace().ifBlank {
        throw WorkspaceException(409, "Open a folder first.")
    }

    private fun found(root: String, id: String): ExplainerPage =
        repository.find(root, id) ?: throw WorkspaceException(404, MISSING)

    // Trimmed first; empty is refused, then anything over 200 characters after trimming.
    private fun title(text: String): String = text.trim().ifEmpty {
        throw WorkspaceException(400, "Give the page a name.")
    }.also {
        if (it.length > TITLE_CHARS) {
            throw WorkspaceException(400, "A page name has up to 200 characters.")
        }
    }

    // runInterruptible lets cancellation interrupt a thread blocked in the repository.
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    private fun writing(
        scope: ProducerScope<PageEvent>,
        summary: String,
        state: StepState = StepState.RUNNING,
    ) {
        // Every progress update uses the same step id and label, varying only the summary and
        // state.
        scope.trySend(
            PageEvent.step(BoardStep(STEP, "Changing the page", summary, state)),
        )
    }

    companion object {
        const val TITLE_CHARS = 200
        const val INSTRUCTION_CHARS = 8_000
        const val HTML_CHARS = 200_000
        /**
         * 8,000 × 125 = 1,000,000.
         */
        const val SAVE_LIMIT = INSTRUCTION_CHARS * 125
        const val VERSIONS = 30
        private const val STEP = "page"
        private const val STALE =
            "This page was changed from another window. Reload it to see the latest version."
        private const val MISSING = "That page is not in this folder."
    }
}
