package com.altatix.supercanvas.scene

import com.altatix.diagram.DiagramSource
import com.altatix.scene.SceneException
import com.altatix.scene.layout.RowOrder
import com.altatix.scene.look.Looks
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.altatix.scene.script.edit.InsertStep
import com.altatix.scene.script.edit.RemoveBlock
import com.altatix.scene.script.edit.SetBlock
import com.altatix.scene.script.edit.SetLink
import com.altatix.scene.story.Story
import com.altatix.scene.story.StoryGroup
import com.altatix.supercanvas.canvas.model.AiProviders
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.canvas.model.CanvasNodeType
import com.altatix.supercanvas.canvas.model.CanvasOrigin
import com.altatix.supercanvas.canvas.model.DeviceKind
import kotlin.math.hypot

/**
 * Board as a scene. The board is read in page order into a [SceneScript] and compiled; a saved
 * [BoardStory] is carried forward to the board as it is now and played instead whenever it still
 * compiles. When it no longer does, the board plays as read and the scene says the story is stale.
 */
object CanvasScenes {

    /** Most groups a board is told in; longer boards are merged down to this many. */
    const val MOST_STEPS = 8

    const val STALE =
        "The story told earlier no longer fits the board, so it plays as the board is. Direct the story again to tell it anew."

    fun scene(title: String, document: CanvasDocument): Scene {
        val story = document.story
        // An empty board with a saved story plays the scene that was kept, else the saved script.
        if (document.nodes.isEmpty()) story?.original?.let { return it }
        if (document.nodes.isEmpty() && story != null) {
            // The saved script is compiled without row order or story limits; if it is refused,
            // the scene fails with 422.
            return when (val result = SceneCompiler(Looks).compile(story.script)) {
                is ScriptResult.Compiled -> result.scene
                is ScriptResult.Refused -> throw SceneException(
                    422,
                    "This scene could not be played: " + result.problems.joinToString("; ") + ".",
                )
            }
        }
        val read = read(title, document)
        val compiler = SceneCompiler(Looks, RowOrder(read.rank), storyLimits(document))
        // told stays null when there is no saved story, which is how the STALE note below is kept
        // off plain boards.
        val told = story?.let { compiler.compile(told(it, read.script)) }
        if (told is ScriptResult.Compiled) return told.scene
        return when (val plain = compiler.compile(read.script)) {
            is ScriptResult.Compiled -> if (told == null) {
                plain.scene
            } else {
                // STALE goes first, ahead of the board's own notes, and only when a saved story
                // failed to compile.
                plain.scene.copy(notes = listOf(STALE) + plain.scene.notes)
            }
            is ScriptResult.Refused -> throw SceneException(
                422,
                "This board could not be played: " + plain.problems.joinToString("; ") + ".",
            )
        }
    }

    /**
     * The script a board plays: the saved story carried forward when it still compiles, else the
     * board as read.
     */
    fun script(title: String, document: CanvasDocument): SceneScript {
        val story = document.story
        // An empty board returns the saved script even when it would not compile.
        if (document.nodes.isEmpty() && story != null) return story.script
        val plain = read(title, document).script
        if (story == null) return plain
        val now = told(story, plain)
        // Only whether it compiles matters here; the compiled scene is thrown away.
        return if (SceneCompiler(Looks, limits = storyLimits(document)).compile(now) is ScriptResult.Compiled) {
            now
        } else {
            plain
        }
    }

    /** Default limits, with room for every step of the saved story plus one. */
    private fun storyLimits(document: CanvasDocument): ScriptLimits {
        val cuts = document.story?.script?.steps?.size ?: 0
        // The extra step leaves room for the closing step told() may add; e.g. a saved story of 12
        // steps allows at least 13.
        return ScriptLimits(steps = maxOf(ScriptLimits().steps, cuts + 1))
    }

    /** Ids of the nodes that play as blocks. */
    fun blocks(document: CanvasDocument): List<String> = document.nodes.mapNotNull { block(it)?.id }

    /**
     * Carries a saved story forward to the board as it is now: blocks taken off the board are
     * removed, new blocks are added with their links and a closing step, and a note says how many
     * parts were taken off.
     */
    internal fun told(story: BoardStory, built: SceneScript): SceneScript {
        val live = built.blocks.map { it.id }.toSet()
        // Only ids still in the saved script are removed, so a block the story already dropped is
        // not removed twice.
        val removed = story.nodes.filter { it !in live && story.script.blocks.any { block -> block.id == it } }
        // A block counts as new only when neither the saved node list nor the saved script knows
        // it, so a node the story left out on purpose stays out.
        val added = built.blocks.filter { block ->
            block.id !in story.nodes && story.script.blocks.none { it.id == block.id }
        }
        var carried = removed.fold(story.script) { script, id -> RemoveBlock(id).applyTo(script) }
        if (added.isNotEmpty()) {
            val arriving = added.map { it.id }.toSet()
            carried = added.fold(carried) { script, block -> SetBlock(block).applyTo(script) }
            val known = carried.blocks.map { it.id }.toSet()
            // Only links touching a new block are carried over, with both ends present and no link
            // of the same key already there; links between old blocks keep the saved story's
            // choice.
            val wires = built.links.filter { link ->
                (link.from in arriving || link.to in arriving) &&
                    link.from in known && link.to in known &&
                    carried.links.none { it.key() == link.key() }
            }
            carried = wires.fold(carried) { script, link -> SetLink(link).applyTo(script) }
            // The closing step goes after every existing step; e.g. 2 new blocks give "2 parts
            // were added to the board since the story was told."
            carried = InsertStep(
                carried.steps.size + 1,
                ScriptStep(
                    "Also on the board",
                    listOf(
                        count(added.size, "part was", "parts were") +
                            " added to the board since the story was told.",
                    ),
                    added.map { it.id },
                ),
            ).applyTo(carried)
        }
        if (removed.isNotEmpty()) {
            carried = carried.copy(
                notes = carried.notes + (
                    count(removed.size, "part", "parts") + " of the story " +
                        (if (removed.size == 1) "was" else "were") + " taken off the board since it was told."
                    ),
            )
        }
        return carried
    }

    private fun read(title: String, document: CanvasDocument): Reading {
        val byId = document.nodes.associateBy { it.id }
        val at = positions(document.nodes, byId)
        val rank = readingOrder(document.nodes, at)
        // Blocks, pins, sections and words all follow this page order from here on.
        val nodes = document.nodes.sortedBy { rank.getValue(it.id) }
        val blocks = nodes.mapNotNull { node -> block(node)?.let { node to it } }
        if (blocks.isEmpty()) {
            throw SceneException(
                422,
                "This board has nothing to play yet: add parts, code, files or shapes with names.",
            )
        }

        val blockIds = blocks.map { it.first.id }.toSet()
        val blockNodes = blocks.map { it.first }

        // A part inside a holder is part of whatever the holder becomes, so an arrow to the holder
        // is an arrow to every part in it, at any depth.
        val inside = HashMap<String, MutableList<String>>()
        for ((node, _) in blocks) {
            // Each block is listed under every ancestor up the chain, and the walk stops at a
            // parent id missing from the board.
            var parent = node.parent
            while (parent != null) {
                inside.getOrPut(parent) { mutableListOf() }.add(node.id)
                parent = byId[parent]?.parent
            }
        }

        val links = LinkedHashMap<String, ScriptLink>()
        val hand = HashSet<String>()
        val notes = mutableListOf<String>()

        val wordsAt = nodes.filter { isWords(it) || isPicture(it) }
            .mapNotNull { note -> pinTarget(note, document, blockNodes, byId, at)?.let { note.id to it } }
            .toMap()
        val pins = nodes.filter { it.id in wordsAt }.map { pinOf(it, wordsAt.getValue(it.id)) }

        var unplayed = 0
        for (edge in document.edges) {
            // The pin already carries this pair.
            if (wordsAt[edge.from] == edge.to || wordsAt[edge.to] == edge.from) continue
            val from = ends(blockIds, inside, edge.from)
            val to = ends(blockIds, inside, edge.to)
            // Pairs from a block to itself are dropped, e.g. an arrow from a holder to a part
            // inside it.
            val pairs = from.flatMap { f -> to.mapNotNull { t -> if (f != t) f to t else null } }
            if (pairs.isEmpty()) {
                unplayed += 1
                continue
            }
            for ((f, t) in pairs) {
                // A fanned-out edge gets one id per pair, so link ids stay unique.
                val link = ScriptLink(f, t, edge.label.trim(), id = if (pairs.size == 1) edge.id else edge.id + ":" + f + ">" + t)
                // The first edge with a given key wins, and only a link that was added can be
                // marked as drawn by hand.
                if (links.putIfAbsent(link.key(), link) == null && unverified(edge, byId)) hand.add(link.key())
            }
        }

        // Words not pinned to a block and not in a titled section are said whole.
        val whole = mutableListOf<String>()
        // Only words not pinned to a block reach the groups.
        val unpinned = nodes.filter { it.id !in wordsAt }
        val steps = groups(unpinned, blockNodes, byId, whole, links.values.map { it.from to it.to })

        // Images not pinned are counted, including those with no asset.
        val pictures = document.nodes.count { it.type == CanvasNodeType.IMAGE && it.id !in wordsAt }
        val drawings = document.nodes.count { it.type == CanvasNodeType.SHAPE && it.text.isBlank() }
        if (pictures > 0) notes.add(count(pictures, "picture is", "pictures are") + " on the board but not in the scene.")
        if (drawings > 0) notes.add(count(drawings, "shape", "shapes") + " with no name " + (if (drawings == 1) "is" else "are") + " left out.")
        if (unplayed > 0) {
            notes.add(
                count(unplayed, "connector", "connectors") + " to notes, pictures or empty sections " +
                    (if (unplayed == 1) "is" else "are") + " left out.",
            )
        }
        // All hand-drawn code edges are counted, including ones whose link was already taken by
        // another edge.
        val unverifiedEdges = document.edges.count { unverified(it, byId) }
        if (unverifiedEdges > 0) {
            notes.add(
                count(unverifiedEdges, "connector", "connectors") +
                    " drawn by hand between code " + (if (unverifiedEdges == 1) "carries" else "carry") +
                    " nothing: nothing in the code confirms " + (if (unverifiedEdges == 1) "it" else "them") +
                    ".",
            )
        }

        // A zone lists only the blocks directly inside its holder; holders with none are left out,
        // and colours outside TONES give no tone.
        val zones = nodes.filter { it.type.holds }.mapNotNull { holder ->
            val own = blocks.filter { it.first.parent == holder.id }.map { it.first.id }
            val title = if (holder.type == CanvasNodeType.DEVICE) {
                holder.text.trim().ifEmpty { device(holder).title }
            } else {
                holder.text.trim().ifEmpty { "Section" }
            }
            if (own.isEmpty()) null else ScriptZone(id = holder.id, title = title, blocks = own, tone = TONES[holder.color])
        }

        val script = blocks.map { it.second }
        // All notes are passed as one string, or null when there are none.
        val cut = Story.script(script, links.values.toList(), steps, whole.distinct(), notes.joinToString(" ").takeIf { it.isNotEmpty() }, hand)
        val reading = SceneScript(
            title = title.trim().ifEmpty { "Board" },
            deck = "",
            blocks = script,
            links = links.values.toList(),
            steps = cut,
            notes = notes,
            pins = pins,
            zones = zones,
        )
        // A block's rank is its index in page order, which scene() hands to RowOrder.
        return Reading(reading, blocks.mapIndexed { i, (node, _) -> node.id to i.toDouble() }.toMap())
    }

    /**
     * The stops, read off the board. Blocks in a titled section are one group per section, with
     * the section's words; the rest form one untitled group. Without sections, the blocks are
     * placed against the links and cut into at most [MOST_STEPS] groups. Free words not in a
     * titled section go to [wholeWords].
     */
    private fun groups(
        nodes: List<CanvasNode>,
        blocks: List<CanvasNode>,
        byId: Map<String, CanvasNode>,
        wholeWords: MutableList<String>,
        edges: List<Pair<String, String>>,
    ): List<StoryGroup> {
        val titled = blocks.filter { byId[it.parent]?.type == CanvasNodeType.SECTION }
        // The parent is non-null here, since a null parent finds no section.
        val inside = titled.groupBy { it.parent!! }
        // Grouped by the section holding blocks that they sit in, or by null.
        val words = nodes.filter { isWords(it) }.groupBy { node -> node.parent?.takeIf { it in inside } }

        for (note in words[null].orEmpty()) {
            // Words under any holder are prefixed with the holder's text, e.g. "Login: checks
            // token".
            val title = note.parent?.let { byId[it]?.text?.trim() }.orEmpty()
            wholeWords += if (title.isEmpty()) said(note) else title + ": " + said(note)
        }

        val titledGroups = nodes.filter { it.id in inside }.map { section ->
            StoryGroup(
                title = section.text.trim().takeIf { it.isNotEmpty() },
                blocks = inside.getValue(section.id).map { it.id },
                words = words[section.id].orEmpty().map { said(it) },
            )
        }
        val rest = blocks.filter { it.parent == null || it.parent !in inside }
        // When any section holds blocks, blocks outside them become one untitled group at the end,
        // and no layering is done.
        val cut = if (nodes.any { it.id in inside }) {
            titledGroups + listOfNotNull(rest.takeIf { it.isNotEmpty() }?.let { StoryGroup(null, it.map { b -> b.id }) })
        } else {
            val layered = RowOrder(blocks.mapIndexed { i, node -> node.id to i.toDouble() }
                .toMap()).place(blocks.map { it.id }, edges)
            // This rounds up, so there are never more than MOST_STEPS cuts; e.g. 20 layers give 3
            // per cut and 7 groups. No layers give 0, raised to 1 so chunked does not throw.
            val perCut = (layered.layers.size + MOST_STEPS - 1) / MOST_STEPS
            layered.layers.chunked(perCut.coerceAtLeast(1)).map { StoryGroup(null, it.flatten()) }
        }
        return merged(cut)
    }

    /**
     * More than [MOST_STEPS] groups are merged into [MOST_STEPS] runs; a run keeps a title, the
     * joined titles, only when every group in it has one.
     */
    private fun merged(groups: List<StoryGroup>): List<StoryGroup> {
        if (groups.size <= MOST_STEPS) return groups
        return (0 until MOST_STEPS).map { bucket ->
            val from = bucket * groups.size / MOST_STEPS
            val to = (bucket + 1) * groups.size / MOST_STEPS
            val part = groups.subList(from, to)
            val titles = part.mapNotNull { it.title }
            StoryGroup(
                title = titles.takeIf { it.size == part.size }?.let(::names),
                blocks = part.flatMap { it.blocks },
                words = part.flatMap { it.words },
            )
        }
    }

    /**
     * The list is never empty here, since a title is only asked for when every group has one.
     */
    private fun names(titles: List<String>): String =
        if (titles.size == 1) titles.single() else titles.dropLast(1).joinToString(", ") + " and " + titles.last()

    /**
     * The block a note speaks of ([ScriptPin]): a block it is wired to, else the nearest block in
     * the same section, else the nearest block within [NEAR].
     */
    private fun pinTarget(
        note: CanvasNode,
        document: CanvasDocument,
        blocks: List<CanvasNode>,
        byId: Map<String, CanvasNode>,
        at: Map<String, Pair<Double, Double>>,
    ): String? {
        val blockIds = blocks.map { it.id }.toSet()
        // The first edge in board order whose other end is a block wins; edges to non-blocks are
        // passed over.
        val wired = document.edges.firstNotNullOfOrNull { edge ->
            when (note.id) {
                edge.from -> edge.to.takeIf { it in blockIds }
                edge.to -> edge.from.takeIf { it in blockIds }
                else -> null
            }
        }
        if (wired != null) return wired
        val (cx, cy) = centre(at, note)
        // A block in the same section wins at any distance, but only when the note's parent is a
        // section.
        val inside = blocks.filter { it.parent != null && it.parent == note.parent &&
            byId[it.parent]?.type == CanvasNodeType.SECTION }
        if (inside.isNotEmpty()) return inside.minBy { distance(at, cx, cy, it) }.id
        // NEAR is measured centre to centre; nothing within it leaves the note unpinned.
        return blocks.filter { distance(at, cx, cy, it) <= NEAR }.minByOrNull { distance(at, cx, cy, it) }?.id
    }

    /** How a pinned note shows: a picture by its asset, a part by its detail, prose by its words. */
    private fun pinOf(note: CanvasNode, block: String): ScriptPin =
        when {
            // A pinned image always has a non-blank asset, since only pictures with one are
            // pinned.
            note.type == CanvasNodeType.IMAGE ->
                ScriptPin(block, note.text.trim(), id = note.id, asset = "/api/supercanvas/assets/" + note.asset)
            // Only note parts reach here, since isWords admits no other part.
            note.type == CanvasNodeType.PART && note.detail.isNotBlank() ->
                ScriptPin(block, note.detail.trim(), kind = note.text.trim().takeIf(String::isNotEmpty), id = note.id)
            else -> ScriptPin(block, said(note), id = note.id)
        }

    /** How near a note can sit to a block before it is pinned to it without a wire. */
    private const val NEAR = 400.0

    /** A connector a user drew between two code nodes, which nothing in the code confirms. */
    private fun unverified(edge: CanvasEdge, byId: Map<String, CanvasNode>): Boolean =
        edge.origin == CanvasOrigin.USER &&
            byId[edge.from]?.type == CanvasNodeType.CODE &&
            byId[edge.to]?.type == CanvasNodeType.CODE

    /** A node's text and detail joined by ": ", with line breaks collapsed to spaces. */
    private fun said(node: CanvasNode): String =
        listOf(node.text.trim(), node.detail.trim())
            .filter { it.isNotEmpty() }
            .joinToString(": ")
            .replace(Regex("\\s*\\n\\s*"), " ")

    private class Reading(val script: SceneScript, val rank: Map<String, Double>)

    /**
     * An unknown kind plays as BROWSER.
     */
    private fun device(node: CanvasNode): DeviceKind = DeviceKind.of(node.kind) ?: DeviceKind.BROWSER

    private fun isPicture(node: CanvasNode): Boolean =
        node.type == CanvasNodeType.IMAGE && !node.asset.isNullOrBlank()

    /**
     * Words with nothing to say are neither pinned nor said whole.
     */
    private fun isWords(node: CanvasNode): Boolean =
        (node.type == CanvasNodeType.STICKY || node.type == CanvasNodeType.TEXT ||
            (node.type == CanvasNodeType.PART && node.kind == "note")) &&
            said(node).isNotEmpty()

    /** Top-left corners in page space, each child offset by its parents. */
    private fun positions(nodes: List<CanvasNode>, byId: Map<String, CanvasNode>): Map<String, Pair<Double, Double>> {
        val at = HashMap<String, Pair<Double, Double>>()
        for (node in nodes) absoluteAt(at, byId, node)
        return at
    }

    /**
     * The position must already be computed by positions(); getValue throws otherwise.
     */
    private fun absoluteAt(at: Map<String, Pair<Double, Double>>, node: CanvasNode): Pair<Double, Double> = at.getValue(node.id)

    private fun absoluteAt(at: HashMap<String, Pair<Double, Double>>, byId: Map<String, CanvasNode>, node: CanvasNode): Pair<Double, Double> {
        at[node.id]?.let { return it }
        // Positions are memoised; a child adds its own offset to its parent's, e.g. parent at
        // (100, 50) and child at (10, 20) give (110, 70). A parent id missing from the board
        // leaves the node's own x and y.
        val value = node.parent?.let { byId[it] }?.let { absoluteAt(at, byId, it) }
            ?.let { it.first + node.x to it.second + node.y }
            ?: (node.x to node.y)
        at[node.id] = value
        return value
    }

    /**
     * Page order: rows top to bottom, a node joining the current row when its top lies above the
     * middle of the row's first node; each row is read left to right.
     */
    private fun readingOrder(nodes: List<CanvasNode>, at: Map<String, Pair<Double, Double>>): Map<String, Int> =
        nodes.sortedBy { absoluteAt(at, it).second }
            .fold(mutableListOf<MutableList<CanvasNode>>()) { rows, node ->
                val top = rows.lastOrNull()
                // A row is measured against its first node, which is its topmost; e.g. a first
                // node at top 100 with height 80 takes nodes whose top is below 140. A zero-height
                // first node takes no others.
                if (top != null && absoluteAt(at, node).second < absoluteAt(at, top.first()).second + top.first().height / 2) top.add(node)
                else rows.add(mutableListOf(node))
                rows
            }
            .flatMap { row -> row.sortedBy { absoluteAt(at, it).first } }
            .mapIndexed { order, node -> node.id to order }
            .toMap()

    private fun centre(at: Map<String, Pair<Double, Double>>, node: CanvasNode): Pair<Double, Double> {
        val (x, y) = at.getValue(node.id)
        return x + node.width / 2 to y + node.height / 2
    }

    private fun distance(at: Map<String, Pair<Double, Double>>, cx: Double, cy: Double, node: CanvasNode): Double {
        val (x, y) = centre(at, node)
        return hypot(x - cx, y - cy)
    }

    /**
     * A holder resolves to every block inside it at any depth; an id that is neither gives no
     * ends.
     */
    private fun ends(blockIds: Set<String>, inside: Map<String, List<String>>, id: String): List<String> =
        if (id in blockIds) listOf(id) else inside[id] ?: emptyList()

    /** Canvas colours that carry over as tones. */
    private val TONES = mapOf(
        "yellow" to "yellow", "green" to "green", "blue" to "blue",
        "purple" to "purple", "pink" to "pink", "red" to "red",
    )

    /**
     * Zero takes the plural, e.g. "0 parts".
     */
    private fun count(n: Int, one: String, many: String): String = if (n == 1) "1 $one" else "$n $many"

    internal fun block(node: CanvasNode): ScriptBlock? {
        // The first non-blank line is the title and the other trimmed lines are the detail.
        val lines = node.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val title = lines.firstOrNull()
        val rest = lines.drop(1).joinToString("\n")
        return when (node.type) {
            CanvasNodeType.SECTION, CanvasNodeType.STICKY, CanvasNodeType.TEXT, CanvasNodeType.IMAGE -> null
            CanvasNodeType.PART ->
                if (node.kind == "note") null else ScriptBlock(
                    node.id,
                    title ?: node.kind ?: "Part",
                    PartKinds.ofPart(node.kind, node.text, node.icon),
                    blockDetail(rest, node.detail),
                    source = node.source,
                    logo = node.icon ?: PartKinds.logo(node.text),
                )
            CanvasNodeType.EXPLAINER -> ScriptBlock(node.id, title ?: "Explainer", "explainer", blockDetail(rest, node.detail))
            CanvasNodeType.CODE -> ScriptBlock(
                node.id,
                title ?: node.source?.file?.substringAfterLast('/') ?: "Code",
                "function",
                blockDetail(rest, node.detail),
                source = node.source,
            )
            // A file with no path does not play; its source starts at line 1.
            CanvasNodeType.FILE ->
                node.path?.let {
                    ScriptBlock(
                        node.id,
                        title ?: it.substringAfterLast('/'),
                        "file",
                        blockDetail(rest, it),
                        source = DiagramSource(it, 1),
                        path = it,
                    )
                }
            CanvasNodeType.FOLDER ->
                node.path?.let {
                    // Trailing slashes are trimmed before the last segment is taken; a path of
                    // slashes only keeps the whole path.
                    ScriptBlock(node.id, title ?: it.trimEnd('/').substringAfterLast('/').ifEmpty { it }, "folder", blockDetail(rest, it), path = it)
                }
            // A logo's detail is its extra lines only; node.detail is not used.
            CanvasNodeType.LOGO ->
                ScriptBlock(node.id, title ?: node.icon ?: "Logo", PartKinds.guess(node.icon, node.text) ?: "service", rest, logo = node.icon)
            CanvasNodeType.MODEL -> {
                val chosen = AiProviders.of(node.icon)
                ScriptBlock(
                    node.id,
                    title ?: chosen?.model ?: "Model",
                    "model",
                    blockDetail(rest, listOfNotNull(chosen?.title, node.detail.trim().takeIf(String::isNotEmpty)).joinToString("\n")),
                    logo = node.icon ?: PartKinds.logo(node.text),
                )
            }
            CanvasNodeType.DEVICE -> {
                val kind = device(node)
                // A device's detail always starts with its kind's title.
                ScriptBlock(node.id, title ?: kind.title, kind.look, blockDetail(rest, listOf(kind.title, node.detail).joinToString("\n")))
            }
            // A shape plays only when it has a name.
            CanvasNodeType.SHAPE ->
                title?.let {
                    // A diamond is always a decision; any look that cannot be told falls back to
                    // "box".
                    val look = when (node.shape) {
                        "diamond" -> "decision"
                        "ellipse" -> PartKinds.ofOval(it)
                        else -> PartKinds.guess(node.text)
                    } ?: "box"
                    ScriptBlock(
                        node.id,
                        it,
                        look,
                        rest,
                        // Only a plain box carries the board colour as its tone.
                        tone = TONES[node.color].takeIf { look == "box" },
                        logo = PartKinds.logo(node.text),
                    )
                }
        }
    }
}

/**
 * Blank parts are dropped, so a detail never starts or ends with an empty line.
 */
private fun blockDetail(rest: String, other: String): String =
    listOf(rest, other.trim()).filter { it.isNotEmpty() }.joinToString("\n")
