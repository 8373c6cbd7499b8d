package com.altatix.supercanvas.scene

import com.altatix.scene.SceneException
import com.altatix.scene.look.Looks
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.SceneScripts
import com.altatix.scene.script.ScriptLimits
import com.altatix.scene.script.ScriptResult
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.canvas.model.CanvasEdge
import com.altatix.supercanvas.canvas.model.CanvasNode
import com.altatix.supercanvas.canvas.model.CanvasNodeType
import com.altatix.supercanvas.canvas.model.CanvasOrigin
import com.altatix.supercanvas.canvas.model.DeviceKind

/**
 * A scene drawn as a board: every block becomes an element in a grid, each pin a note
 * beside its block, each zone a section drawn around its blocks with padding all round.
 */
object SceneBoards {

    /**
     * Lay out the scene, or the script that paints one.
     *
     * A script is compiled first; one the compiler refuses cannot be drawn and is said so.
     * A scene is drawn with its own script kept as the story when that script compiles.
     */
    fun document(request: SceneBoardRequest): CanvasDocument {
        // A script sent with a scene wins; the scene is then ignored.
        request.script?.let { script ->
            return when (val compiled = SceneCompiler(Looks).compile(script)) {
                is ScriptResult.Compiled -> document(compiled.scene, script)
                is ScriptResult.Refused -> throw SceneException(
                    422,
                    "This scene cannot be drawn as a board: ${compiled.problems.joinToString("; ")}.",
                )
            }
        }
        val scene = request.scene
            ?: throw SceneException(400, "Send the scene or its script to see it as a board.")
        val script = SceneScripts.of(scene, Looks).takeIf {
            // The round trip is limited to the scene's own step count. If the compiler refuses its
            // own output, the board is still drawn, only without a story.
            SceneCompiler(Looks, limits = ScriptLimits(steps = scene.steps.size)).compile(it) is ScriptResult.Compiled
        }
        return document(scene, script)
    }

    /**
     * The board a scene is drawn as: nodes, the edges that are its links, and the story
     * that remembers the script when there is one.
     */
    fun document(scene: Scene, script: SceneScript?): CanvasDocument {
        if (scene.blocks.isEmpty()) {
            throw SceneException(422, "This scene has nothing to draw on a board.")
        }

        // Sizes come first because column widths and row heights depend on them; positions are
        // filled in later by copying.
        val sized = scene.blocks.associate { it.id to element(it, 0.0, 0.0) }

        val noted = scene.pins.map { it.block }.toSet()
        // Grid x values are sorted, so a gap such as columns 0 and 5 leaves no empty space. Width
        // is the widest element, plus room for notes if any block in the column has a pin, plus
        // the gap. For example, a 260 part with a pin gives 260 + 220 + 80 = 560.
        val columns = scene.blocks.groupBy { it.x }.toSortedMap().mapValues { (_, column) ->
            column.maxOf { sized.getValue(it.id).width } + (if (column.any { it.id in noted }) NOTE_ROOM else 0.0) + GAP_X
        }
        // A block's notes stack down beside it, 16 apart, so a row is as tall as its tallest block or
        // stack of notes: two stickies beside a 52 file make the row 120 + 16 + 120 + 64 = 320.
        val stacks = scene.pins.groupBy { it.block }.mapValues { (_, pins) ->
            // an image note is 130 tall, a sticky 120, as drawn below
            pins.sumOf { pin ->
                val image = pin.image?.takeIf { it.startsWith(ASSETS) }?.removePrefix(ASSETS)?.takeIf { it.isNotBlank() }
                (if (image != null) 130.0 else 120.0) + 16.0
            } - 16.0
        }
        val rows = scene.blocks.groupBy { it.y }.toSortedMap().mapValues { (_, row) ->
            row.maxOf { maxOf(sized.getValue(it.id).height, stacks[it.id] ?: 0.0) } + GAP_Y
        }
        val left = starts(columns)
        val top = starts(rows)

        val placed = LinkedHashMap<String, CanvasNode>()
        for (block in scene.blocks) {
            placed[block.id] = sized.getValue(block.id).copy(x = left.getValue(block.x), y = top.getValue(block.y))
        }

        val edges = scene.links.map {
            CanvasEdge(id = it.id, from = it.from, to = it.to, label = it.label, origin = CanvasOrigin.AI)
        }.toMutableList()

        // ids already on the board; new ones get a numbered suffix until they are free
        val used = HashSet(placed.keys + edges.map { it.id })
        // Registers the id as it returns it. For an id "a" that is taken, the result is "a-2",
        // then "a-3".
        fun fresh(id: String): String {
            if (used.add(id)) return id
            var n = 2
            while (!used.add("$id-$n")) n++
            return "$id-$n"
        }

        // a pin becomes a sticky note beside its block, or an image when it points at an asset
        val stacked = HashMap<String, Double>()
        val noteNodes = HashMap<String, MutableList<String>>()
        for (pin in scene.pins) {
            // A pin on a block that is not in the scene is skipped.
            val anchor = placed[pin.block] ?: continue
            // The first note lines up with its block's top. Each later note goes below the
            // previous one, for example 120 + 16 = 136 further down for stickies.
            val lowest = stacked[pin.block] ?: anchor.y
            // An image becomes an asset only under the assets path with a non-blank name after it;
            // otherwise the pin is a sticky.
            val asset = pin.image?.takeIf { it.startsWith(ASSETS) }?.removePrefix(ASSETS)?.takeIf { it.isNotBlank() }
            val words = listOfNotNull(pin.title?.trim()?.takeIf { it.isNotEmpty() }, pin.text.trim().takeIf { it.isNotEmpty() })
                .joinToString("\n")
            val node = if (asset != null) {
                CanvasNode(
                    id = fresh(pin.id),
                    type = CanvasNodeType.IMAGE,
                    x = anchor.x + anchor.width + 40.0,
                    y = lowest,
                    width = 180.0,
                    height = 130.0,
                    text = words,
                    asset = asset,
                    origin = CanvasOrigin.AI,
                )
            } else {
                CanvasNode(
                    id = fresh(pin.id),
                    type = CanvasNodeType.STICKY,
                    x = anchor.x + anchor.width + 40.0,
                    y = lowest,
                    width = 180.0,
                    height = 120.0,
                    text = words,
                    color = "yellow",
                    origin = CanvasOrigin.AI,
                )
            }
            placed[node.id] = node
            stacked[pin.block] = node.y + node.height + 16.0
            // Notes are remembered by block so a zone can wrap them with their block.
            noteNodes.getOrPut(pin.block) { mutableListOf() } += node.id
            // The edge runs from the note to its block.
            edges += CanvasEdge(id = fresh("${node.id}-to-${pin.block}"), from = node.id, to = pin.block, origin = CanvasOrigin.AI)
        }

        // sections wrap their blocks and those blocks' notes, padded all round
        val sections = ArrayList<CanvasNode>()
        val parent = HashMap<String, String>()
        for (zone in scene.zones) {
            // A block claimed by an earlier zone stays there; later zones skip it and its notes.
            val members = zone.blocks.filter { it in placed && it !in parent }
                .flatMap { listOf(it) + noteNodes[it].orEmpty() }
            if (members.isEmpty()) continue
            val nodes = members.map { placed.getValue(it) }
            val x = nodes.minOf { it.x } - PAD
            // The top padding is 56 against 32 elsewhere. A 260×96 block at (0,0) gives a section
            // at (-32,-56) sized 324×184.
            val y = nodes.minOf { it.y } - PAD_TOP
            val section = CanvasNode(
                id = fresh(zone.id),
                type = CanvasNodeType.SECTION,
                x = x,
                y = y,
                width = nodes.maxOf { it.x + it.width } + PAD - x,
                height = nodes.maxOf { it.y + it.height } + PAD - y,
                text = zone.label,
                color = SECTION_COLORS[zone.tone],
                origin = CanvasOrigin.AI,
            )
            sections += section
            members.forEach { parent[it] = section.id }
        }

        // members of a section are placed relative to it
        val sectionNodes = sections.associateBy { it.id }
        // Sections come first in the node list, ahead of the nodes placed in them.
        val nodes = sections + placed.values.map { node ->
            val section = parent[node.id]?.let { sectionNodes.getValue(it) } ?: return@map node
            node.copy(x = node.x - section.x, y = node.y - section.y, parent = section.id)
        }

        val document = CanvasDocument(
            nodes = nodes,
            edges = edges,
            story = script?.let {
                // The story lists only block ids, not notes or sections.
                BoardStory(script = it, nodes = scene.blocks.map { block -> block.id }, summary = scene.summary, view = "scene")
            },
        )
        document.check()
        return document
    }

    /** Where each row or column starts: the running sum of the sizes before it. */
    private fun starts(sizes: Map<Int, Double>): Map<Int, Double> {
        // For sizes {0: 340, 2: 560} the result is {0: 0.0, 2: 340.0}. Order follows the sorted
        // keys passed in.
        var at = 0.0
        return sizes.mapValues { (_, size) -> val start = at; at += size; start }
    }

    /** The element a block becomes, placed at the given corner. */
    private fun element(block: SceneBlock, x: Double, y: Double): CanvasNode {
        val path = block.path?.takeIf { it.isNotBlank() }
        val device = DeviceKind.ofLook(block.kind)
        // Order matters: a device kind wins over "model", which wins over a path, which wins over
        // "function".
        return when {
            // a block whose kind names a device is drawn as that device's frame
            device != null -> {
                val (width, height) = DEVICES.getValue(device)
                CanvasNode(
                    id = block.id, type = CanvasNodeType.DEVICE, x = x, y = y,
                    width = width, height = height, text = block.label, detail = block.detail,
                    kind = device.id, origin = CanvasOrigin.AI,
                )
            }
            block.kind == "model" -> CanvasNode(
                id = block.id, type = CanvasNodeType.MODEL, x = x, y = y,
                width = 230.0, height = 84.0, text = block.label, source = block.source,
                detail = block.detail, icon = block.logo, origin = CanvasOrigin.AI,
            )
            path != null -> CanvasNode(
                id = block.id,
                type = if (block.kind == "folder") CanvasNodeType.FOLDER else CanvasNodeType.FILE,
                x = x, y = y, width = 260.0, height = 52.0, text = block.label,
                path = path, origin = CanvasOrigin.AI,
            )
            block.kind == "function" && block.source != null -> CanvasNode(
                id = block.id, type = CanvasNodeType.CODE, x = x, y = y,
                width = 240.0, height = 64.0, text = block.label, source = block.source,
                detail = block.detail, origin = CanvasOrigin.AI,
            )
            else -> CanvasNode(
                id = block.id, type = CanvasNodeType.PART, x = x, y = y, width = 260.0, height = 96.0,
                text = block.label, kind = block.kind.takeIf { it != "note" } ?: "box",
                source = block.source, detail = block.detail, icon = block.logo, origin = CanvasOrigin.AI,
            )
        }
    }

    private val DEVICES = mapOf(
        DeviceKind.BROWSER to (380.0 to 260.0),
        DeviceKind.IPHONE to (170.0 to 340.0),
        DeviceKind.ANDROID to (170.0 to 340.0),
        DeviceKind.TABLET to (300.0 to 380.0),
        DeviceKind.LAPTOP to (380.0 to 260.0),
        DeviceKind.DESKTOP to (380.0 to 300.0),
        DeviceKind.WATCH to (130.0 to 170.0),
    )

    private const val ASSETS = "/api/supercanvas/assets/"
    private const val GAP_X = 80.0
    private const val GAP_Y = 64.0
    private const val NOTE_ROOM = 220.0
    private const val PAD = 32.0
    private const val PAD_TOP = 56.0

    // a zone's tone names the sticky colour it is drawn in
    private val SECTION_COLORS = mapOf(
        "yellow" to "yellow", "green" to "green", "blue" to "blue",
        "purple" to "purple", "pink" to "pink", "red" to "red",
    )
}
