package com.altatix.supercanvas.chat

import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Runs the agent named by [run] and stores its outcome in [made], while a sibling coroutine
 * applies the streamed [changes] to [chat]. The channel is closed when the agent ends, either way.
 */
internal suspend fun CoroutineScope.runBoardChatWork(
    made: Ref.ObjectRef<Boolean>,
    run: ChatRun,
    jobs: BoardChatJobs,
    start: BoardChat,
    steps: Long,
    changes: Channel<BoardChatJobs.Change>,
    chat: Ref.ObjectRef<BoardChat>,
) {
  // Started before the agent runs, so the changes it sends below have a reader working alongside
  // it.
  launch {
    applyChanges(changes, chat, jobs)
  }
  try {
    made.element =
        when (run.agent) {
          "scene" -> jobs.told(start, run, steps) {
            changes.send(it)
          }

          "page" -> jobs.written(start, run, steps) {
            changes.send(it)
          }

          else -> jobs.composed(start, run, steps) {
            changes.send(it)
          }
        }
  } finally {
    // Closed in finally so the channel ends even when the agent throws or is cancelled.
    changes.close()
  }
}
