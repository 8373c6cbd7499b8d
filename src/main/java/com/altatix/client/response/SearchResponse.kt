package com.altatix.client.response

/** What a search found, best first. */
data class SearchResponse(val hits: List<SearchHit>)

/** One search hit: the file and line, the symbol it falls in (if any) and the line's text. */
data class SearchHit(val file: String, val line: Int, val symbolId: String?, val text: String)
