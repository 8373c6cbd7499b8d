package com.altatix.supercanvas.chat

import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.supercanvas.agent.tool.ObservedTool
import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatEntry
import com.altatix.supercanvas.chat.model.ChatLive
import com.altatix.supercanvas.chat.model.ChatResult
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatState
import com.altatix.supercanvas.compose.ComposeRef
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.page.Pages
import com.altatix.workspace.WorkspaceException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the questions asked in chats, separately from the chats themselves.
 *
 * A run belongs to the process and shows as an entry in its chat, while the
 * question, the steps it took and the result belong to the chat.
 */
internal class BoardChatJobs(
    private val chats: BoardChats,
    private val board: BoardAgent,
    private val scene: SceneAgent,
    private val notifier: Notifier,
    private val pages: Pages? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : AutoCloseable {

    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * This is false for an unknown id and for a run that has finished.
     */
    fun running(id: String): Boolean = jobs[id]?.isActive == true

    /**
     * Starts [run] on the chat [id], or throws when the run cannot be started.
     *
     * Appends a running turn to the chat, and returns that.
     */
    suspend fun run(id: String, run: ChatRun): BoardChat {
        // All checks come before begin, so a rejected run writes nothing to the chat.
        if (run.agent !in ChatRun.AGENTS) {
            throw WorkspaceException(400, "A chat's agent is the board agent, the scene agent or the explainer agent.")
        }
        if (run.agent == ChatRun.PAGE && pages?.agent == null) {
            // Checked before the question is accepted: a page cannot be made
            // without its agent.
            throw WorkspaceException(409, "Pages to play with are not available here.")
        }
        // A question must not be blank and is capped at QUESTION_CHARS. Exactly 8,000 characters
        // is accepted.
        if (run.question.isBlank() || run.question.length > QUESTION_CHARS) {
            throw WorkspaceException(400, "Say what to explain, in up to 8,000 characters.")
        }
        val started = chats.begin(id) {
            // Only one turn is running at a time. This appended turn is the one this run owns.
            it.copy(
                entries = it.entries.map { entry ->
                    // An earlier turn still marked running belongs to a run
                    // that no longer is.
                    if (entry.running == true) entry.copy(running = false) else entry
                } + ChatEntry(
                    id = it.nextEntry,
                    kind = ChatEntry.STEPS,
                    steps = emptyList(),
                    running = true,
                ),
                live = ChatLive(if (run.agent == ChatRun.SCENE) ChatLive.SCENE else ChatLive.SKETCH),
            )
        }
        // Started atomically, so a stop that comes before the body runs still finds its catch and
        // writes "Stopped.". A run that finished before the put is dropped at once by the
        // completion handler below.
        val job = scope.launch(start = CoroutineStart.ATOMIC) { work(started, run) }
        jobs[id] = job
        // The two-argument remove only drops this job. A newer run on the same chat keeps its
        // entry when an older one completes.
        job.invokeOnCompletion { jobs.remove(id, job) }
        return started
    }

    /** Stops a run, and returns the chat as it is, with whatever it said so far. */
    suspend fun stop(id: String): BoardChat {
        // The chat is read only once the run has finished writing to it.
        jobs[id]?.cancelAndJoin()
        // With no run going, this only reads the chat.
        return chats.open(id)
    }

    /** Stops whatever is running before the chat is deleted. */
    suspend fun delete(id: String) {
        // Waits until the run's last write is done, so nothing is written to a chat after it is
        // deleted.
        jobs[id]?.cancelAndJoin()
        chats.delete(id)
    }

    /**
     * Cancels every run. Each still writes "Stopped." under NonCancellable as it unwinds.
     */
    override fun close() = scope.cancel()

    private suspend fun work(start: BoardChat, run: ChatRun) {
        var chat = start
        // There are three outcomes. True means something was made, null means a plain answer, and
        // false means the run failed.
        var made: Boolean? = false
        // This is the id of the running turn that begin just appended as the chat's last entry.
        // Every step and the end mark go on it.
        val steps = start.entries.last().id
        // Everything the agents report reaches the store from here: they send,
        // this job does the writing.
        val changes = Channel<Change>(Channel.UNLIMITED)

        fun queue(keep: Boolean, apply: (BoardChat) -> BoardChat) {
            // On an unlimited channel trySend never suspends. It fails only once the channel is
            // closed, so changes queued after that are dropped.
            changes.trySend(Change(keep, apply))
        }

        try {
            coroutineScope {
                launch {
                    for (next in changes) {
                        // This is the only writer to the store, so the agents' changes are applied
                        // in the order sent. Each change gives the next version, stored when it
                        // is kept and handed to the chat's watchers either way.
                        chat = chats.update(next.apply(chat), next.keep)
                    }
                }
                made = when (run.agent) {
                    ChatRun.SCENE -> told(start, run, steps, ::queue)
                    ChatRun.PAGE -> written(start, run, steps, ::queue)
                    else -> composed(start, run, steps, ::queue)
                }
                // Closing lets the writer's loop end, so coroutineScope can return. Every queued
                // change is written before the run is ended; without the close the scope would
                // wait forever.
                changes.close()
            }
            val state = when (made) {
                true -> ChatState.DONE
                // A plain answer leaves nothing made to show.
                null -> ChatState.IDLE
                false -> ChatState.FAILED
            }
            // This uses the chat as the writer last stored it, so the steps written during the run
            // are kept.
            chats.end(ended(chat, steps, state))
        } catch (stopped: CancellationException) {
            // Off the dying scope, or writing that the run stopped is
            // cancelled too.
            withContext(NonCancellable) {
                val ended = ended(chat, steps, ChatState.IDLE)
                chats.end(ended.copy(entries = ended.entries + ChatEntry.note(ended.nextEntry, "Stopped.")))
            }
            // Rethrown so the job completes as cancelled, which stop and delete wait on.
            throw stopped
        } catch (caught: Exception) {
            withContext(NonCancellable) {
                // Any failure to record the failure is swallowed, and the job then ends normally.
                runCatching {
                    val ended = ended(chat, steps, ChatState.FAILED)
                    chats.end(
                        ended.copy(
                            entries = ended.entries +
                                ChatEntry.note(ended.nextEntry, caught.message ?: "The agent stopped.", true),
                        ),
                    )
                }
            }
        }
    }

    /** Drafts the chat's latest question, against everything asked before it. */
    private suspend fun composed(
        chat: BoardChat,
        run: ChatRun,
        steps: Long,
        queue: (keep: Boolean, apply: (BoardChat) -> BoardChat) -> Unit,
    ): Boolean {
        val request =
            ComposeRequest(
                question = run.question,
                layout = run.layout,
                refs = run.refs.map { ComposeRef(it.kind, it.path, it.symbol, it.label) },
                model = run.model,
                thinking = run.thinking,
                conversation = conversation(chat),
            )
        // The flow is collected to its end. A run counts as made only if a draft was seen.
        return composed(queue, run, steps, board.compose(request, Link.boardChat(chat.id)))
    }

    /**
     * Streams the board simulation of one turn onto the chat: sketches, steps, the result draft
     * and errors, each as a queued change.
     *
     * @return whether a result draft was made.
     */
    private suspend fun composed(
        queue: (keep: Boolean, apply: (BoardChat) -> BoardChat) -> Unit,
        run: ChatRun,
        steps: Long,
        events: Flow<BoardEvent>,
    ): Boolean {
        var made = false
        // Event types other than these four are ignored, and events without their payload are dropped.
        events
            .collect { event ->
                when (event.type) {
                    "sketch" -> event.sketch?.let { sketch ->
                        queue(false) { it.copy(live = ChatLive(ChatLive.SKETCH, sketch = sketch)) }
                    }
                    "step" -> event.step?.let { step -> queue(true) { stepped(it, steps, step) } }
                    "draft" -> event.draft?.let { draft ->
                        made = true
                        // A blank draft title falls back to one built from the question. Each draft
                        // event adds its own result entry.
                        val result = ChatResult(
                            title = draft.title.ifBlank { ChatTitles.of(run.question) },
                            view = ChatResult.BOARD,
                            question = run.question,
                            summary = draft.summary,
                            draft = draft,
                        )
                        // The entry number is read from the chat when the change is applied, so
                        // results and errors are numbered in queue order.
                        queue(true) { it.copy(entries = it.entries + ChatEntry(it.nextEntry, ChatEntry.RESULT, result = result)) }
                    }

                    "error" -> queue(true) {
                        // A missing message falls back to a fixed note.
                        it.copy(entries = it.entries + ChatEntry.note(
                            it.nextEntry, event.message ?: "Could not draw the board.", true))
                    }
                }
            }
        return made
    }

    /**
     * Tells about the code from a scene of moving objects and spoken text,
     * made here and returned as a board like any other's. A plain answer
     * without a scene returns null.
     */
    private suspend fun told(
        chat: BoardChat,
        run: ChatRun,
        steps: Long,
        queue: (keep: Boolean, apply: (BoardChat) -> BoardChat) -> Unit,
    ): Boolean? {
        val work = notifier.begin(
            Work("supercanvas", "Scene explaining the code", chat.workspace, Link.boardChat(chat.id)),
        )
        val watch = ToldWatch(queue, steps)
        try {
            val told = scene.tell(
                SceneAsk(
                    run.question,
                    run.refs.map { it.path },
                    run.model,
                    run.thinking,
                    conversation(chat),
                ),
                watch,
            )
            val story = told.story
            // A story-less reply counts only when there is some answer text. A blank answer falls
            // through to the failure below.
            if (story == null && told.answer.isNotBlank()) {
                queue(true) { c -> c.copy(entries = c.entries + ChatEntry(c.nextEntry, ChatEntry.REPLY, told.answer)) }
                work.done("Answered")
                return null
            }
            if (story == null) {
                // The reason is the summary if there is one, then the first problem, then the
                // fixed text.
                val reason = told.summary.ifBlank {
                    told.problems.firstOrNull() ?: "its scene did not hold together"
                }
                queue(true) { c ->
                    c.copy(
                        entries = c.entries +
                            ChatEntry.note(c.nextEntry, "The scene agent could not finish: $reason", true),
                    )
                }
                work.failed(FailureReason(reason))
                return false
            }
            // The title falls back from the agent's title to the script's title, then to one made
            // from the question.
            val title = told.title.ifBlank { story.script.title }.ifBlank { ChatTitles.of(run.question) }
            val boardId = chats.board(
                chat,
                title,
                CanvasDocument(story = story),
            )
            val result = ChatResult(title, ChatResult.SCENE, run.question, told.summary, boardId)
            queue(true) { c -> c.copy(entries = c.entries + ChatEntry(c.nextEntry, ChatEntry.RESULT, result = result)) }
            work.done(title)
            return true
        } catch (stopped: CancellationException) {
            // The notice says the job was stopped, not that it failed.
            work.cancelled()
            throw stopped
        } catch (caught: Exception) {
            val reason = caught.message ?: "The scene agent could not answer."
            queue(true) { c -> c.copy(entries = c.entries + ChatEntry.note(c.nextEntry, reason, true)) }
            work.failed(FailureReason(reason))
            return false
        }
    }

    /** Writes a page to play with through the explainer agent, when this process has one. */
    private suspend fun written(
        chat: BoardChat,
        run: ChatRun,
        steps: Long,
        queue: (keep: Boolean, apply: (BoardChat) -> BoardChat) -> Unit,
    ): Boolean {
        // Page runs without an agent are rejected before they start. If one gets here anyway, it
        // ends as failed with no note.
        val pageStore = pages ?: return false
        val agent = pageStore.agent ?: return false

        // Reports on the page's step of the turn.
        fun writing(summary: String, state: StepState = StepState.RUNNING) {
            queue(true) { c -> stepped(c, steps, BoardStep(PAGE_STEP, "Writing the page", summary, state)) }
        }

        // The first report creates the step with id PAGE_STEP. Each later writing call replaces it
        // in place, because stepped matches on that id.
        writing("Written whole, then checked in a browser: a minute or two")
        try {
            val made = agent.write(
                PageAsk(
                    goal = run.question,
                    refs = run.refs.map { it.path },
                    model = run.model,
                    thinking = run.thinking,
                    conversation = conversation(chat),
                ),
                { tools -> ObservedTool.all(tools) { step -> queue(true) { stepped(it, steps, step) } } },
                { said -> writing(said) },
            ) ?: PageMade(null)
            val html = made.html
            if (html == null) {
                val reason = made.problems.firstOrNull() ?: "no page passed its checks"
                // The step is marked failed, and the failure is also shown as a note in the chat.
                writing(reason, StepState.FAILED)
                queue(true) { c ->
                    c.copy(
                        entries = c.entries +
                            ChatEntry.note(c.nextEntry, "The explainer agent could not finish: $reason", true),
                    )
                }
                return false
            }
            // The step says "the page" when the title is blank. The stored page instead gets a
            // title made from the question.
            writing("Wrote ${made.title.ifBlank { "the page" }}", StepState.DONE)
            val title = made.title.ifBlank { ChatTitles.of(run.question) }
            val page = pageStore.create(
                chat.workspace,
                made.copy(title = title),
                run.question,
                chat.id,
            )
            val result = ChatResult(page.title, ChatResult.PAGE, run.question, made.summary, pageId = page.id)
            queue(true) { c -> c.copy(entries = c.entries + ChatEntry(c.nextEntry, ChatEntry.RESULT, result = result)) }
            return true
        } catch (stopped: CancellationException) {
            // Rethrown untouched, so work turns it into the "Stopped." note.
            throw stopped
        } catch (caught: Exception) {
            val reason = caught.message ?: "The explainer agent could not write the page."
            writing(reason, StepState.FAILED)
            queue(true) { c -> c.copy(entries = c.entries + ChatEntry.note(c.nextEntry, reason, true)) }
            return false
        }
    }

    /**
     * The questions asked so far and what they drew, so the next one can be
     * read as continuing this conversation rather than answering from nothing.
     */
    private fun conversation(chat: BoardChat): List<String> = chat.entries.mapNotNull(ChatEntry::result).filter { it.question.isNotBlank() }.map { r ->
        val drawn = r.draft?.let { "a ${it.layout} \"${it.title}\"" }
            ?: when (r.view) {
                ChatResult.SCENE -> "a scene \"${r.title}\""
                ChatResult.PAGE -> "a page to play with \"${r.title}\""
                else -> "\"${r.title}\""
            }
        "Asked \"${r.question}\"; drew $drawn${if (r.summary.isNotBlank()) ": ${r.summary}" else ""}"
    }

    // One message to the writer, and what the writer does with it.
    private class Change(val keep: Boolean, val apply: (BoardChat) -> BoardChat)

    internal companion object {
        // Longest question accepted.
        const val QUESTION_CHARS = 8_000

        // The id of the page's step.
        const val PAGE_STEP = "page"

        /** Puts [step] on [entry], in place of the step with its id or after the others. */
        fun stepped(chat: BoardChat, entry: Long, step: BoardStep): BoardChat = chat.copy(
            entries = chat.entries.map {
                when (it.id) {
                    entry -> it.copy(
                        steps = if (it.steps.any { s -> s.id == step.id }) {
                            it.steps.map { s -> if (s.id == step.id) step else s }
                        } else {
                            it.steps + step
                        },
                    )
                    else -> it
                }
            },
        )

        /** Marks [entry] as no longer running and sets the chat's [state]. */
        fun ended(chat: BoardChat, entry: Long, state: ChatState): BoardChat = chat.copy(
            entries = chat.entries.map { if (it.id == entry) it.copy(running = false) else it },
            state = state,
        )
    }
}
