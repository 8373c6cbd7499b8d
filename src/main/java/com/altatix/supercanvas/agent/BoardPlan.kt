/*
 * Checks each planned frame against the catalogue frame of the same kind and returns copies with
 * the new title, caption and stages. Any failed check throws before a list is returned, so the
 * catalogue frames are left as they were.
 */
package com.altatix.supercanvas.agent

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardStage

/**
 * Validate and apply a structured plan without changing board geometry.
 */
data class BoardPlan(val summary: String, val frames: List<FramePlan>) {

  /** Return the planned frames updated from the catalogue, or fail without a partial edit. */
  fun applyTo(catalog: List<BoardFrame>): List<BoardFrame> {
    require(summary.isNotBlank() && frames.isNotEmpty()) { "Supply a summary and at least one frame." }
    require(frames.distinctBy(FramePlan::kind).size == frames.size) { "Use each frame kind once." }

    // If two catalogue frames share a kind, the last one wins.
    val byKind = catalog.associateBy(BoardFrame::kind)
    return frames.map { plan ->
      val frame = byKind[plan.kind] ?: throw IllegalArgumentException("Unavailable frame: ${plan.kind}.")
      val ids = frame.items.map(BoardItem::id).toSet()
      // Flattening lets the distinct check span stages, so one ID in two stages fails.
      val assigned = plan.stages.flatMap(BoardStage::items)
      require(plan.title.isNotBlank() && plan.caption.isNotBlank()) { "Give each frame a title and caption." }
      // An empty stage list passes, which clears the frame's stages.
      require(
        plan.stages.all { it.title.isNotBlank() && it.items.isNotEmpty() } &&
          assigned.all(ids::contains) && assigned.distinct().size == assigned.size
      ) { "Stages must refer to distinct item IDs within their frame." }
      // Items and every other field carry over unchanged.
      frame.copy(title = plan.title, caption = plan.caption, stages = plan.stages)
    }
  }
}
