package com.altatix.workspace

/**
 * The opened folder: its [root] ("" when none is open), a [snapshot] of its indexed files that
 * changes whenever one is added, removed or changed (null when none is open) and how many [files]
 * are indexed.
 */
data class WorkspaceStatus(val root: String, val snapshot: String?, val files: Int)
