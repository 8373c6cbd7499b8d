/*
 * Builds explanation boards from the indexed workspace in three ways: generate draws source frames
 * and can have the agent explain them, compose has the AI draw a laid-out draft, and revise
 * applies changes asked for in a board's chat. compose, revise and generate each check their input
 * first, then open a notifier work entry and end it as done, cancelled or failed. They report
 * progress as BoardStep values while they run. compose, revise and stream are cold channelFlows
 * with an unlimited buffer, and their catch turns any thrown failure into a single error event.
 * Besides the collaborators built in the constructor, the only state is a per-run cache of file
 * line counts used by the draft checks.
 */
package com.altatix.supercanvas

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.classes.ClassDiagramManager
import com.altatix.diagram.infra.InfraManager
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.model.Scene
import com.altatix.supercanvas.agent.SupercanvasAgent
import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.BoardSuggestion
import com.altatix.supercanvas.chat.BoardAgent
import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.compose.BoardComposer
import com.altatix.supercanvas.compose.BoardLayout
import com.altatix.supercanvas.compose.ComposeContext
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ConnectionClaims
import com.altatix.supercanvas.compose.DraftCheck
import com.altatix.supercanvas.compose.DraftElement
import com.altatix.supercanvas.compose.EditCheck
import com.altatix.supercanvas.compose.PageWriter
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.compose.skill.DrawingTools
import com.altatix.supercanvas.frame.ActivityFrame
import com.altatix.supercanvas.frame.ClassesFrame
import com.altatix.supercanvas.frame.DatabaseFrame
import com.altatix.supercanvas.frame.FrameOverview
import com.altatix.supercanvas.frame.FrameProducer
import com.altatix.supercanvas.frame.InfrastructureFrame
import com.altatix.supercanvas.frame.MemberLink
import com.altatix.supercanvas.intent.BoardIntent
import com.altatix.supercanvas.intent.BoardIntents
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.BoardScenes
import com.altatix.supercanvas.subject.BoardSubjects
import com.altatix.supercanvas.subject.BoardSuggestions
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow

/**
 * Draws explanation boards from the indexed workspace: source frames, AI-composed layouts
 * and changes made from a board's chat.
 */
@Suppress("LongParameterList")
class SupercanvasManager(
    private val workspace: WorkspaceManager,
    activity: suspend (String) -> ActivityDiagram,
    classes: ClassDiagramManager,
    databases: DatabaseManager,
    infrastructure: InfraManager,
    models: AiModels,
    private val notifier: Notifier,
    map: () -> ProjectMapFacts? = { null },
    private val pages: PageWriter = PageWriter.NONE,
    evidence: (suspend (EvidenceRequest) -> List<LinkEvidence>)? = null,
) : BoardAgent {
    // Only generate uses the agent, to write a checked explanation over the catalog of frames.
    private val agent = SupercanvasAgent(models, workspace)
    // compose and revise share this composer, and its available flag gates both. The
    // connection-claims check exists only when an evidence function is supplied; otherwise null is
    // passed.
    private val composer = BoardComposer(
        models,
        DrawingTools(workspace, databases, map, activity),
        evidence?.let { ConnectionClaims(it) },
    )
    private val intents = BoardIntents(models)
    // members.add turns the non-empty frames from draw into the catalog that generate checks and
    // hands to the agent.
    private val members = MemberLink(workspace)
    // draw looks kinds up with getValue, so a kind missing from this map throws
    // NoSuchElementException. draw catches that and turns it into a note.
    private val producers = mapOf<FrameKind, FrameProducer>(
        FrameKind.ACTIVITY to ActivityFrame(activity),
        FrameKind.CLASSES to ClassesFrame(classes),
        FrameKind.DATABASE to DatabaseFrame(databases),
        FrameKind.INFRASTRUCTURE to InfrastructureFrame(infrastructure),
    )

    /** Works out what a chat message wants from the board. */
    suspend fun understand(request: IntentRequest): BoardIntent {
        // The length check runs before any model call, so blank or oversized messages never reach
        // intents.
        if (request.message.isBlank() || request.message.length > 8000) {
            throw WorkspaceException(400, "Say something, in up to 8,000 characters.")
        }
        return intents.understand(request)
    }

    /** Lists each layout's id, title and purpose. */
    fun layouts(): List<Map<String, String>> = BoardLayout.entries.map {
        // Entries come out in the enum's declaration order, each as a map of plain strings.
        mapOf("id" to it.id, "title" to it.title, "purpose" to it.purpose)
    }

    /** Suggests a board for a question from the index, off the calling thread. */
    suspend fun suggest(question: String): BoardSuggestion = runInterruptible(Dispatchers.IO) {
        // runInterruptible on the IO dispatcher lets cancellation interrupt the blocking index
        // search.
        BoardSuggestions.of(workspace.index, question)
    }

    /** Builds the scene for a board on the default dispatcher. */
    suspend fun scene(request: BoardSceneRequest): Scene = withContext(Dispatchers.Default) {
        // Runs the synchronous sceneFor on the default dispatcher instead of the caller's.
        sceneFor(request)
    }

    /** Build the scene for the request's board and frame. */
    private fun sceneFor(request: BoardSceneRequest): Scene = BoardScenes.scene(request.board, request.frame)

    /** Draws a layout board and streams its preview, then the finished draft. */
    override fun compose(request: ComposeRequest, link: Link?): Flow<BoardEvent> = channelFlow {
        // These checks run only when the flow is collected, not when compose is called. A
        // WorkspaceException thrown here therefore reaches the catch below as an error event.
        val root = workspace.status().root
        if (root.isBlank()) throw WorkspaceException(409, "Open and index a folder first.")
        if (request.question.isBlank() || request.question.length > 8000) {
            throw WorkspaceException(400, "Say what the board should explain, in up to 8,000 characters.")
        }
        // A null layout leaves the choice to the composer, while an unknown name is rejected with
        // 400.
        val chosen = request.layout?.let { name ->
            BoardLayout.of(name) ?: throw WorkspaceException(400, "There is no layout named $name.")
        }
        // Availability is checked after the input, so a bad question still reports 400 when AI is
        // off.
        if (!composer.available) {
            throw WorkspaceException(409, "Turn on AI to draw a board from the code, or start one by hand.")
        }

        // The work entry opens only after every check passes, so a rejected request leaves no
        // entry behind.
        val running = notifier.begin(Work("supercanvas", "Board explaining the code", root, link))
        try {
            // The same step id "context" is sent again below, without a state argument and with
            // the refs text.
            send(BoardEvent.step(BoardStep("context", READING_REFS, state = StepState.RUNNING)))
            val context = ComposeContext.of(workspace, request, chosen)
            val files = workspace.tree().files.toSet()
            // Each ref shows its label, or its path when the label is blank. Labels "A" and ""
            // with path "src/x.kt" give "A, src/x.kt"; with no refs the text is "The question".
            val refs = request.refs.joinToString { it.label.ifBlank { it.path } }.ifBlank { "The question" }
            send(BoardEvent.step(BoardStep("context", READING_REFS, refs)))
            send(BoardEvent.step(BoardStep("compose", DRAWING, chosen?.title.orEmpty(), StepState.RUNNING)))

            // File lines read while checking the draft, kept for the whole run.
            val lines = HashMap<String, Int?>()
            // The file set and the cached line counter let DraftCheck test the draft's file
            // references against the workspace.
            val check = DraftCheck(files, { path -> lineCount(lines, path) }, chosen)
            val composed = composer.compose(
                request,
                context,
                check,
                { trySend(BoardEvent.step(it)) },
                { trySend(BoardEvent.sketch(it)) },
            )
            // Only draft and problems are destructured; composed is kept for its unconfirmed list,
            // which is used below.
            val (draft, problems) = composed
            if (draft == null) {
                send(BoardEvent.step(BoardStep("compose", DRAWING, "The board did not hold up", StepState.FAILED)))
                throw WorkspaceException(422, "The agent's board did not hold up: ${problems.joinToString(" ")}")
            }
            val layout = BoardLayout.of(draft.layout)!!
            // A draft titled "Flow" with 5 elements, 3 connections and 1 unconfirmed call reads
            // "Flow · 5 parts, 3 connections · 1 call the index does not confirm".
            send(
                BoardEvent.step(
                    BoardStep(
                        "compose",
                        DRAWING,
                        "${layout.title} · ${draft.elements.size} parts, ${draft.connections.size} connections" +
                            doubted(composed.unconfirmed.size),
                    ),
                ),
            )
            // This text is passed as the about argument for each explainer page, giving the page
            // writer the board and question.
            val markdown = "On a board titled \"${draft.title}\" (${layout.title}) about: ${request.question.trim()}"
            // Pages are written before the draft is sent, so the single draft event already
            // carries any html that was written.
            send(BoardEvent.draft(draft.copy(elements = written(draft.elements, { trySend(BoardEvent.step(it)) }, markdown))))
            running.done("${layout.title}: ${draft.title}")
        } catch (error: CancellationException) {
            running.cancelled()
            throw error
        } catch (error: Exception) {
            running.failed(FailureReason.of(error, "The board could not be drawn. Try again."))
            throw error
        }
    }.buffer(Channel.UNLIMITED).catch { error -> emitComposeFailure(error) }

    /** Turns a failure of [compose] into an error event instead of rethrowing it. */
    private suspend fun FlowCollector<BoardEvent>.emitComposeFailure(e: Throwable) {
        // A WorkspaceException keeps its own status and message; anything else becomes status 500.
        emit(
            when (e) {
                is WorkspaceException -> BoardEvent.error(e.message, e.status)

                else -> {
                    BoardEvent.error(
                        message = e.message ?: "The board could not be drawn.",
                        status = 500,
                    )
                }
            },
        )
    }

    /**
     * Lines in [file], kept in [lines] for the whole run. A failed read gives null, and getOrPut
     * treats null as missing, so that file is read again on the next call.
     */
    private fun lineCount(lines: HashMap<String, Int?>, file: String): Int? =
        lines.getOrPut(file) {
            // A file that cannot be read gives null. The count uses lines(), so "a\nb\n" counts 3,
            // because the trailing newline yields an empty last line.
            runCatching {
                workspace
                    .file(file)
                    .toString(Charsets.UTF_8)
                    .lines()
                    .size
            }.getOrNull()
        }

    /** Amends a board by conversation, or only answers. */
    fun revise(request: ReviseRequest): Flow<BoardEvent> = channelFlow {
        // These are the same checks as compose, but this work entry carries no link.
        val root = workspace.status().root
        if (root.isBlank()) throw WorkspaceException(409, "Open and index a folder first.")
        if (request.instruction.isBlank() || request.instruction.length > 8000) {
            throw WorkspaceException(400, "Say what to change or ask, in up to 8,000 characters.")
        }
        if (!composer.available) {
            throw WorkspaceException(409, "Turn on AI to change the board from its chat.")
        }

        val running = notifier.begin(Work("supercanvas", "Changing a board", root))
        try {
            send(BoardEvent.step(BoardStep("revise", CHANGING, state = StepState.RUNNING)))
            val context = ComposeContext.revision(workspace, request)
            val files = workspace.tree().files.toSet()
            // File lines read while checking the change, kept for the whole run.
            val lines = HashMap<String, Int?>()
            // most = Int.MAX_VALUE lifts DraftCheck's cap, and no layout is passed because a
            // revision keeps the board's layout.
            val draftCheck = DraftCheck(
                files,
                { path -> lineCount(lines, path) },
                most = Int.MAX_VALUE,
            )
            // EditCheck judges the edit against the board as it stands, reusing the draft check
            // for file references.
            val check = EditCheck(request.board, draftCheck)
            // Only steps are streamed here; a revision sends no sketches.
            val revised = composer.revise(request, context, check) { trySend(BoardEvent.step(it)) }
            val (edit, problems) = revised
            if (edit == null) {
                send(BoardEvent.step(BoardStep("revise", CHANGING, "The change did not hold up", StepState.FAILED)))
                throw WorkspaceException(422, "The agent's change did not hold up: ${problems.joinToString(" ")}")
            }
            // A pure answer with 2 unconfirmed calls gives "Answered · 2 calls the index does not
            // confirm".
            val summary = (if (edit.changes) edit.summary else "Answered") + doubted(revised.unconfirmed.size)
            send(BoardEvent.step(BoardStep("revise", CHANGING, summary)))
            val add = edit.add
            val markdown = "Added to a board in its chat, asked: ${request.instruction.trim()}"
            // Only the elements the edit adds get pages; elements already on the board are left
            // alone.
            send(BoardEvent.edit(edit.copy(add = add.copy(elements = written(add.elements, { trySend(BoardEvent.step(it)) }, markdown)))))
            running.done(summary)
        } catch (error: CancellationException) {
            running.cancelled()
            throw error
        } catch (error: Exception) {
            running.failed(FailureReason.of(error, "The board could not be changed. Try again."))
            throw error
        }
    }.buffer(Channel.UNLIMITED).catch { error -> emitReviseFailure(error) }

    /** Turns a failure of [revise] into an error event instead of rethrowing it. */
    private suspend fun FlowCollector<BoardEvent>.emitReviseFailure(e: Throwable) {
        emit(
            when (e) {
                is WorkspaceException -> BoardEvent.error(e.message, e.status)

                else -> {
                    BoardEvent.error(
                        message = e.message ?: "The board could not be changed.",
                        status = 500,
                    )
                }
            },
        )
    }

    /** Notes how many calls the index does not confirm; empty when there are none. */
    private fun doubted(calls: Int): String = if (calls == 0) ""
    else " · $calls ${if (calls == 1) "call" else "calls"} the index does not confirm"

    /** Writes one page from the part's detail and reports its step; the html is null when writing failed. */
    private suspend fun writeHtml(part: DraftElement, onStep: (BoardStep) -> Unit, about: String): Pair<String, String?> {
        // Each part gets its own step id, so concurrent pages report separately, each as running
        // and then done or failed.
        val stepId = "page:${part.id}"
        onStep(BoardStep(stepId, WRITING_PAGE, part.label, StepState.RUNNING))
        val html = try {
            pages.write(part.detail, about)
        } catch (e: CancellationException) {
            throw e // cancelled -- abort the whole request, don't turn it into a "page failed" step
        } catch (e: Exception) {
            null // a failed page loses that page, not the board
        }
        onStep(
            BoardStep(
                stepId,
                WRITING_PAGE,
                if (html == null) "${part.label}: the page could not be written" else part.label,
                if (html == null) StepState.FAILED else StepState.DONE,
            ),
        )
        // Keyed by part id so written can match the html back to its element.
        return part.id to html
    }

    /**
     * Write each explainer element that has no html yet, concurrently. Only the first
     * [MOST_PAGES] are written; the rest are left to be asked for in the board's chat.
     */
    private suspend fun written(
        elements: List<DraftElement>,
        onStep: (BoardStep) -> Unit,
        about: String,
    ): List<DraftElement> {
        // Elements that already have html, and any kind other than explainer, pass through
        // unchanged; with nothing to write the list is returned as is.
        val asked = elements.filter { it.kind == "explainer" && it.html == null }
        if (asked.isEmpty()) return elements

        // With 5 explainers asked for, the first 3 are written and a note step is sent, while the
        // last 2 keep null html.
        val batch = asked.take(MOST_PAGES)
        if (asked.size > MOST_PAGES) {
            onStep(
                BoardStep(
                    "pages",
                    WRITING_PAGE,
                    "Only the first 3 pages are written; ask for the others in the board's chat",
                ),
            )
        }

        // coroutineScope waits for every page. writeHtml turns non-cancellation failures into
        // null, so one failed page never cancels the others, but cancellation still propagates.
        val written = coroutineScope { batch.map { part -> async { writeHtml(part, onStep, about) } }.awaitAll().toMap() }
        // A null html finds no match here and leaves that part as it was. Element order is
        // preserved.
        return elements.map { part -> written[part.id]?.let { part.copy(html = it) } ?: part }
    }

    /** Streams the steps of one explanation board, then the board. */
    fun stream(request: BoardRequest): Flow<BoardEvent> = channelFlow {
        // generate's steps go out through trySend as they happen, and the finished board is sent
        // once at the end.
        send(BoardEvent.board(generate(request) { trySend(BoardEvent.step(it)) }))
    }.buffer(Channel.UNLIMITED).catch { error -> emitFailure(error) }

    /** Turn a thrown failure into an error event for the stream. */
    private suspend fun FlowCollector<BoardEvent>.emitFailure(e: Throwable) {
        emit(
            if (e is WorkspaceException) {
                BoardEvent.error(e.message, e.status)
            } else {
                // Failures other than WorkspaceException fall back to status 500, using
                // "Generation failed." when there is no message.
                BoardEvent.error(e.message ?: "Generation failed.", 500)
            },
        )
    }

    /** Draws the requested source frames and, with AI on, writes a checked explanation over them. */
    suspend fun generate(request: BoardRequest, onStep: (BoardStep) -> Unit = {}): ExplanationBoard {
        // The root and snapshot are captured once; checkSnapshot later compares against them, and
        // the returned board records them.
        val before = workspace.status()

        // Called after the frames are drawn, handed to the agent, and called again after the
        // agent. If the folder or its index changed meanwhile, the run fails with 409 instead of
        // mixing two states.
        fun checkSnapshot() {
            val now = workspace.status()
            if (before.root != now.root || before.snapshot != now.snapshot) {
                throw WorkspaceException(409, "The workspace changed. Generate the board again.")
            }
        }

        if (before.root.isBlank()) throw WorkspaceException(409, "Open and index a folder first.")
        // A request with no views is rejected here, before any work entry is opened.
        if (request.question.isBlank() || request.kinds.isEmpty()) {
            throw WorkspaceException(400, "Enter a question and choose at least one view.")
        }
        if (request.question.length > 8000) {
            throw WorkspaceException(400, "The question exceeds the 8,000-character input limit.")
        }
        val focus = request.focus
        // A follow-up must match the current root and snapshot and ask about exactly its own kind.
        // kinds [CLASSES, DATABASE] with focus kind CLASSES is rejected with 400.
        if (focus != null) {
            if (focus.workspace != before.root || focus.snapshot != before.snapshot) {
                throw WorkspaceException(409, "The board is stale. Generate it again.")
            }
            if (focus.question.isBlank() || focus.question.length > 8000 || request.kinds != listOf(focus.kind)) {
                throw WorkspaceException(400, "A follow-up needs one frame and a question of up to 8,000 characters.")
            }
        }

        val running = notifier.begin(Work("supercanvas", "Explanation board", before.root))
        try {
            onStep(BoardStep("subjects", FINDING, state = StepState.RUNNING))
            // Subject search reads the index on the IO dispatcher, interruptibly, like suggest.
            val subjects = runInterruptible(Dispatchers.IO) { BoardSubjects.find(workspace.index, request) }
            // A function "main", no type and 4 files gives "main · 4 files"; the file count is
            // always present.
            onStep(
                BoardStep(
                    "subjects",
                    FINDING,
                    listOfNotNull(subjects.function?.label, subjects.type?.name, "${subjects.files.size} files")
                        .joinToString(" · "),
                ),
            )
            // Duplicate kinds are drawn once, and the kinds are drawn concurrently. draw catches
            // its own failures, so one broken frame does not cancel the rest.
            val drawn = coroutineScope {
                request.kinds.distinct().map { kind -> async { draw(kind, subjects, onStep) } }.awaitAll()
            }
            // A failed frame gives a null frame and a message. A kind with nothing in scope gives
            // a null frame and no message.
            val failures = drawn.mapNotNull { it.second }
            // Frames with no items are dropped here, so they never reach the catalog.
            val candidates = drawn.mapNotNull { it.first }.filter { it.items.isNotEmpty() }
            val catalog = members.add(candidates)
            checkSnapshot()
            if (catalog.isEmpty()) {
                throw WorkspaceException(
                    404,
                    "No diagram evidence in this scope for the selected views. Try another file, folder or view.",
                )
            }
            // For a follow-up, singleOrNull yields null when zero or several frames match kind and
            // subject. That case, like a vanished item, fails with 409.
            val question = if (focus != null) {
                val frame = catalog.singleOrNull { it.kind == focus.kind && it.subject == focus.subject }
                if (frame == null || frame.items.none { it.id == focus.item }) {
                    throw WorkspaceException(409, "This item changed. Generate the board again.")
                }
                "Original question: ${request.question}\nFollow-up on ${frame.kind.id} item ${focus.item}: ${focus.question}"
            } else {
                request.question
            }

            // With AI off, plan stays null and the board shows only the source frames.
            val plan = if (!request.useAi) {
                null
            } else {
                onStep(BoardStep("agent", WRITING, state = StepState.RUNNING))
                // ::checkSnapshot goes to the agent so it can stop if the workspace changes
                // mid-run.
                agent.compose(question, catalog, ::checkSnapshot, ModelChoice(request.model, request.thinking), onStep)
                    .also {
                        onStep(
                            BoardStep(
                                "agent",
                                WRITING,
                                if (it == null) "No checked explanation; showing the source evidence"
                                else "${it.second.size} frames explained",
                                if (it == null) StepState.FAILED else StepState.DONE,
                            ),
                        )
                    }
            }
            // A plain board can fall back to source evidence, but a follow-up needs the agent's
            // answer.
            if (focus != null && plan == null) {
                throw WorkspaceException(422, "The agent could not produce a checked explanation for this item.")
            }
            checkSnapshot()

            // The agent's frames replace the catalog when there is a plan.
            val chosen = plan?.second ?: catalog
            val visible = chosen.map { it.kind }.toSet()
            // Links to frames that are not on the board are dropped.
            val frames = chosen.map { frame ->
                frame.copy(links = frame.links.filter { it.toFrame == null || it.toFrame in visible })
            }
            val notes = buildList {
                if (request.useAi && plan == null) {
                    add("Showing source evidence. An AI explanation was unavailable.")
                }
                // Kinds asked for but absent from the catalog get one note. This covers both kinds
                // with nothing in scope and kinds that failed; the failures also add their own
                // messages after this note.
                val missing = request.kinds.distinct() - catalog.map { it.kind }.toSet()
                if (missing.isNotEmpty()) {
                    add("No source frame for ${missing.joinToString { it.id }} in this scope.")
                }
                addAll(failures)
            }
            // The explained flag is plan != null, so with AI off, or when the agent returned
            // nothing, the board is marked unexplained.
            return ExplanationBoard(
                request.question,
                request.scope,
                before.root,
                before.snapshot,
                frames,
                plan?.first.orEmpty(),
                plan != null,
                notes,
            ).also { running.done("${frames.size} source frames") }
        } catch (e: CancellationException) {
            running.cancelled()
            throw e
        } catch (e: Exception) {
            running.failed(FailureReason.of(e, "It could not be made. Try again."))
            throw e
        }
    }

    /** Draws one frame; a failure becomes a note instead of failing the board. */
    private suspend fun draw(
        kind: FrameKind,
        subjects: BoardSubjects,
        onStep: (BoardStep) -> Unit,
    ): Pair<BoardFrame?, String?> {
        val title = "Drawing the ${kind.label}"
        onStep(BoardStep(kind.id, title, state = StepState.RUNNING))
        return try {
            // A null from the producer means nothing in scope. In that case the step reports so
            // and no note is added.
            val frame = producers.getValue(kind).produce(subjects)
                ?.let { FrameOverview.of(it, subjects) }
            onStep(BoardStep(kind.id, title, frame?.let { "${it.items.size} items · ${it.title}" } ?: "Nothing in this scope"))
            frame to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onStep(BoardStep(kind.id, title, e.message ?: "Failed", StepState.FAILED))
            // When the exception has no message, the note falls back to the exception's class
            // name.
            null to "Could not draw the ${kind.label}: ${e.message ?: e::class.simpleName}"
        }
    }

    // Step titles shared by the runs. MOST_PAGES caps pages per run, and the note in written
    // states the number 3 in its own text, so changing one means changing the other.
    private companion object {
        const val FINDING = "Finding what the question is about"
        const val WRITING = "Writing the explanation"
        const val READING_REFS = "Reading what you pointed at"
        const val DRAWING = "Drawing the board from the code"
        const val CHANGING = "Changing the board"
        const val WRITING_PAGE = "Writing an explainer page"
        const val MOST_PAGES = 3
    }
}
