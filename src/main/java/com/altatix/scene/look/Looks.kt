/*
 * Holds the catalogue of looks keyed by kind and answers LookBook by looking up the block's kind,
 * with a box as fallback. look returns null for an unknown kind while named fails, so named suits
 * only kinds known to be in the list, such as those BlockLooks uses.
 */
package com.altatix.scene.look

import com.altatix.scene.script.ScriptBlock

/**
 * Every look a scene can draw, by kind, with its own colour. A block whose kind names none of
 * them wears a plain box.
 */
object Looks : LookBook {

    /**
     * associateBy keeps the last look for a repeated kind; every kind in this list is distinct, so
     * each entry counts.
     */
    private val ALL: Map<String, BlockLook> = listOf(
        BlockLook("box"),
        BlockLook("note", "yellow"),
        BlockLook("start", "green"),
        BlockLook("end"),
        BlockLook("decision", "yellow"),
        BlockLook("explainer"),
        BlockLook("function", "green"),
        BlockLook("type", "blue"),
        BlockLook("file"),
        BlockLook("folder"),
        BlockLook("model", "purple"),
        BlockLook("service", "green"),
        BlockLook("worker", "green"),
        BlockLook("component", "green"),
        BlockLook("gateway", "green"),
        BlockLook("load-balancer", "green"),
        BlockLook("database", "blue"),
        BlockLook("table", "blue"),
        BlockLook("store", "blue"),
        BlockLook("cache", "blue"),
        BlockLook("index", "blue"),
        BlockLook("storage", "blue"),
        BlockLook("topic", "purple"),
        BlockLook("queue", "purple"),
        BlockLook("cdn", "pink"),
        BlockLook("dns", "pink"),
        BlockLook("internet", "pink"),
        BlockLook("user", "yellow"),
        BlockLook("users", "yellow"),
        BlockLook("client", "yellow"),
        BlockLook("phone", "yellow"),
        BlockLook("browser"),
        BlockLook("iphone"),
        BlockLook("android"),
        BlockLook("tablet"),
        BlockLook("laptop"),
        BlockLook("desktop"),
        BlockLook("watch"),
        BlockLook("vault", "red"),
        BlockLook("token", "red"),
        BlockLook("monitor", "purple"),
        BlockLook("log", "purple"),
    ).associateBy { it.kind }

    /** The look named [kind], or null when there is none. */
    fun look(kind: String): BlockLook? = ALL[kind]

    /** The look [kind] names; the kind must be one of [ALL]. */
    internal fun named(kind: String): BlockLook = ALL.getValue(kind)

    /**
     * Only block.kind is consulted; an unknown kind such as "widget" falls back to the box look,
     * so the result is never null.
     */
    override fun lookOf(block: ScriptBlock): BlockLook = look(block.kind) ?: named("box")
}
