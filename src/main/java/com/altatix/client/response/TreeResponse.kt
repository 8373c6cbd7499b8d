package com.altatix.client.response

/** The indexed files of the open folder, relative to its root with "/" separators. */
data class TreeResponse(val files: List<String>)
