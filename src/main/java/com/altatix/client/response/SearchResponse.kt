package com.altatix.client.response

/** What a search found, best first. */
data class SearchResponse(val query: String, val hits: List<SearchHit>)

/** One search hit: the file and line, the symbol it falls in (if any), the line's text and its score. */
data class SearchHit(val file: String, val line: Int, val symbolId: String?, val text: String, val score: Double)
