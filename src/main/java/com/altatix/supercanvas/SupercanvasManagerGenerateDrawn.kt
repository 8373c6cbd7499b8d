package com.altatix.supercanvas

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.BoardStep
import com.altatix.supercanvas.subject.BoardSubjects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class SupercanvasManagerGenerateDrawn(
    private val request: BoardRequest,
    private val manager: SupercanvasManager,
    private val subjects: BoardSubjects,
    private val onStep: (BoardStep) -> Unit,
) {
    /**
     * Each distinct kind is drawn once, concurrently on Dispatchers.Default, so onStep may run
     * from several threads. Results keep the first-seen order of kinds. If one draw fails,
     * awaitAll throws.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<BoardFrame, String>> =
        request
            .kinds
            .distinct()
            .map { kind ->
                scope.async(Dispatchers.Default) { manager.draw(kind, subjects, onStep) }
            }.awaitAll()
}
