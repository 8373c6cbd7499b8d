/*
 * Holds helpers the workspace tools share: reading arguments from the JSON the model sends,
 * turning workspace errors into a ToolFailure, resolving declarations by name, and describing one
 * declaration in a line.
 */
package com.altatix.workspace.tool

import com.altatix.chatagent.ToolFailure
import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.WorkspaceException
import tools.jackson.databind.JsonNode

/** The text argument [name], trimmed; "" when it is missing. */
internal fun JsonNode.text(name: String): String = path(name).asString("").trim()

/** The number argument [name], or [default] when it is missing or not a number. */
internal fun JsonNode.number(name: String, default: Int): Int = path(name).asInt(default)

/** Runs [read], turning a workspace refusal into one the model can act on. */
internal inline fun <T> reading(remedy: String, read: () -> T): T =
    try {
        // The function is inline, so read may call suspend functions when the caller is itself a
        // suspend function, as the tools' call is.
        read()
    } catch (e: WorkspaceException) {
        throw ToolFailure(e.message, if (e.status == 409) "open a folder first." else remedy)
    }

/**
 * The declarations named [query] ("name" or "Owner.name", any case); with [loose], names that
 * only contain it when none is named exactly.
 */
internal fun CodeIndex.named(query: String, loose: Boolean = false): List<SymbolResponse> {
    // For "Cart.total", owner is Cart and name is total; with no dot, owner is "" and every owner
    // is allowed; "a.B.f" keeps a.B as the owner.
    val owner = query.substringBeforeLast('.', "")
    val name = query.substringAfterLast('.')
    val all = symbols().filter { owner.isEmpty() || it.owner.equals(owner, true) }
    val exact = all.filter { it.name.equals(name, true) }.toList()
    // Loose matching applies only when no exact name is found: "Total" with no exact match returns
    // computeTotal and subtotal.
    return if (exact.isEmpty() && loose) all.filter { it.name.contains(name, true) }.toList() else exact
}

/** One line about [symbol]: its kind, owned name, place and id. */
internal fun described(symbol: SymbolResponse): String {
    val owned = if (symbol.owner.isEmpty()) symbol.name else "${symbol.owner}.${symbol.name}"
    return "${symbol.kind} $owned · ${symbol.file}:${symbol.startLine}-${symbol.endLine} · ${symbol.id}"
}
