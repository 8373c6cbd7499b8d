package com.altatix.supercanvas.scene

import com.altatix.scene.SceneException
import com.altatix.scene.layout.GridLayout
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.BlockLooks
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.story.Story
import com.altatix.scene.story.StoryGroup
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.ExplanationBoard
import com.altatix.supercanvas.board.FrameKind

/**
 * Plays a diagram view back as a scene. The view is mapped onto the parts the
 * scene line already has: its items become [ScriptBlock]s, drawn in the looks
 * given by [OwnLooks]; its links become [ScriptLink]s; and its stages become
 * the story.
 *
 * The same board and view make the same scene.
 */
object BoardScenes {

  /** The most groups a view without stages is split into. */
  const val MOST_STEPS = 8

  /**
   * The scene for the view of the board at [kind]. Throws a [SceneException]
   * when the board has no such view or the view is empty.
   */
  fun scene(board: ExplanationBoard, kind: FrameKind): Scene {
    // Only the first frame of this kind is played.
    val frame = board.frames.firstOrNull { it.kind == kind }
      ?: throw SceneException(
        404,
        "The board has no ${kind.label} view. Generate it with that view to play it.",
      )
    if (frame.items.isEmpty()) {
      throw SceneException(422, "The ${kind.label} view has nothing in it to play.")
    }

    // Every id a link or group may point at: the items on this view.
    val items = frame.items.distinctBy { it.id }
    // Items hold one entry per id, the first kept, so blocks and looks pair one to one.
    val known = items.map { it.id }.toSet()

    // Links between items on this view. Links that point to another frame
    // are left out.
    val links = frame.links
      .filter { it.from in known && it.to in known && it.toFrame == null }
      .distinctBy { Triple(it.from, it.to, it.label) }
      .mapIndexed { i, link -> ScriptLink(link.from, link.to, link.label, "l$i") }

    val looks = items.associate { it.id to look(kind, it) }
    val blocks = items.map {
      // The item's source rides along with the block.
      ScriptBlock(it.id, it.label, kind = it.kind, detail = it.detail, source = it.source)
    }

    // Layer the blocks by the links between them.
    val layers = GridLayout.place(blocks.map { it.id }, links.map { it.from to it.to }).layers

    val story = Story.script(
      blocks = blocks,
      links = links,
      groups = groups(frame, layers, known).map { (name, ids) -> StoryGroup(name?.takeIf(String::isNotBlank), ids) },
      sequences = listOfNotNull(board.summary.takeUnless(String::isBlank), frame.caption.takeUnless(String::isBlank)).distinct(),
      idea = frame.notes.firstOrNull(),
      titles = looks.mapValues { it.value.tone },
      overview = true,
    )

    val script = SceneScript(
      title = frame.title.ifBlank { kind.label },
      deck = frame.caption.ifBlank { board.summary },
      blocks = blocks,
      links = links,
      steps = story,
      notes = frame.notes,
    )

    // The limits are sized from the story itself.
    return when (val result = SceneCompiler(OwnLooks(looks), limits = ScriptLimits(story.size)).compile(script)) {
      is ScriptResult.Compiled -> result.scene
      is ScriptResult.Refused -> throw SceneException(422, "The ${kind.label} view could not be played: " + result.problems.joinToString("; ") + ".")
    }
  }

  /** The look of one item, as its own view drew it. */
  internal fun look(kind: FrameKind, item: BoardItem): BlockLook = when (kind) {
    FrameKind.INFRASTRUCTURE -> BlockLooks.system(item.kind, item.detail, item.label)
    FrameKind.ACTIVITY -> BlockLooks.step(item.kind)
    FrameKind.CLASSES -> BlockLooks.type(item.kind)
    FrameKind.DATABASE -> BlockLooks.TABLE
  }

  /**
   * The groups the diagram reveals, one step each. The view's own stages are
   * used when they name known items; lacking them, the layers are split into
   * at most [MOST_STEPS] untitled groups.
   */
  internal fun groups(
    frame: BoardFrame,
    layers: List<List<String>>,
    known: Set<String>,
  ): List<Pair<String?, List<String>>> {
    // Stage items are kept only when they are on this view, without repeats. If no stage keeps
    // any, the layers are split instead.
    val staged = frame.stages
      .map { it.title to it.items.filter(known::contains).distinct() }
      .filter { it.second.isNotEmpty() }
    if (staged.isNotEmpty()) {
      // An item belongs to the first stage that names it; items no stage
      // named land in an untitled group at the end.
      val seen = LinkedHashSet<String>()
      // seen::add is false for an id an earlier stage already took, so each item lands in one
      // stage only. A stage this empties is then dropped.
      val built = staged.map { (title, ids) -> title to ids.filter(seen::add) }
        .filter { it.second.isNotEmpty() }
      // Items no stage named keep their layer order.
      val leftover = layers.flatten().filter { it !in seen }
      return if (leftover.isEmpty()) built else built + (null to leftover)
    }
    // Ceiling division keeps the split to at most MOST_STEPS groups: 20 layers give per = (20 + 7)
    // / 8 = 3, so seven groups (six of three layers, one of two).
    val per = (layers.size + MOST_STEPS - 1) / MOST_STEPS
    // With no layers per is 0, which chunked rejects; the floor of 1 turns that case into an empty
    // list.
    return layers.chunked(per.coerceAtLeast(1)).map { null to it.flatten() }
  }
}
