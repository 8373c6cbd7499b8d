package com.altatix.supercanvas

import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.board.StepState
import com.altatix.supercanvas.compose.DraftElement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Writes one page from the part's detail and reports its step; the html is null when writing failed. */
internal suspend fun SupercanvasManager.writeHtml(part: DraftElement, onStep: (BoardStep) -> Unit, about: String): Pair<String, String?> {
    val stepId = "page:${part.id}"
    onStep(BoardStep(stepId, "Writing an explainer page", part.label, StepState.RUNNING))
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
            "Writing an explainer page",
            if (html == null) "${part.label}: the page could not be written" else part.label,
            if (html == null) StepState.FAILED else StepState.DONE,
        ),
    )
    return part.id to html
}

/**
 * Write each explainer element that has no html yet, concurrently. Only the first 3 are
 * written; the rest are left to be asked for in the board's chat.
 */
internal suspend fun SupercanvasManager.written(
    elements: List<DraftElement>,
    onStep: (BoardStep) -> Unit,
    about: String,
): List<DraftElement> {
    val asked = elements.filter { it.kind == "explainer" && it.html == null }
    if (asked.isEmpty()) return elements

    // With 5 asked elements, the first 3 get pages and the other 2 keep a null html.
    val batch = asked.take(3)
    if (asked.size > 3) {
        onStep(
            BoardStep(
                "pages",
                "Writing an explainer page",
                "Only the first 3 pages are written; ask for the others in the board's chat",
            ),
        )
    }

    // All pages in the batch are written at once, and ordinary failures are caught per page, so
    // one failed page never stops the others.
    val written = coroutineScope { batch.map { part -> async { writeHtml(part, onStep, about) } }.awaitAll().toMap() }
    // A failed page maps to null and an element outside the batch has no entry, so both come back
    // unchanged, in their original order.
    return elements.map { part -> written[part.id]?.let { part.copy(html = it) } ?: part }
}
