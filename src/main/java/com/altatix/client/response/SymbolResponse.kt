package com.altatix.client.response

/**
 * A declaration read from a file: [kind] is class, interface, object, enum, record, function,
 * method, constructor, property or field; [owner] is the enclosing type's name ("" at top level).
 */
data class SymbolResponse(
    val id: String,
    val name: String,
    val kind: String,
    val owner: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
)
