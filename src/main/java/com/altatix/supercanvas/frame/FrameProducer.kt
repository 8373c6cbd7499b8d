package com.altatix.supercanvas.frame

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.subject.BoardSubjects

/** One structural frame lane on the board, such as database or infrastructure. */
interface FrameProducer {
    /** A subject-scoped frame, or null when this kind has nothing relevant for these subjects. */
    suspend fun produce(subjects: BoardSubjects): BoardFrame?
}
