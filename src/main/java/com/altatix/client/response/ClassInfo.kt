package com.altatix.client.response

/** A type of the index and the declarations directly inside it. */
data class ClassInfo(val symbol: SymbolResponse, val members: List<SymbolResponse>)
