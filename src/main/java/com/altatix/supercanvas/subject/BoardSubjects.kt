/*
 * Works out what a code board should focus on: the scope's files in ranked order, an optional
 * function for activity frames and an optional type for class frames. The companion's find filters
 * the index tree to the scope and ranks files by where they first appear in search hits. The same
 * hits rank symbols when a function must be chosen. A symbol named in the request wins whenever
 * its kind suits the frame. The instance keeps the question's terms so callers can score labels
 * with relevance and test paths with contains.
 */
package com.altatix.supercanvas.subject

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.FrameKind
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.WorkspaceException

/**
 * What a board is about (its files, function and type), derived from the
 * question and scope against the code index.
 */
class BoardSubjects(
    val scope: String,
    val files: List<String>,
    val function: FlowNode?,
    val type: SymbolResponse?,
    private val terms: Set<String>,
) {
    /** Whether [file] falls inside this board's scope. */
    fun contains(file: String): Boolean =
        scope.isEmpty() || file == scope || file.startsWith("$scope/")

    /** How strongly a node label matches the question's terms. */
    fun relevance(label: String): Int =
        terms.count { label.contains(it, ignoreCase = true) }

    companion object {
        fun find(index: CodeIndex, request: BoardRequest): BoardSubjects {
            val scope = request.scope
            val files = index.tree().files.filter { inside(scope, it) }
            if (files.isEmpty() && scope.isNotEmpty()) {
                // An empty scope with no files gives an empty board; only a non-empty scope that
                // matches nothing fails with 404.
                throw WorkspaceException(404, "No project files found in $scope.")
            }

            // Search covers the whole workspace; keep only hits inside the scope.
            val hits = index.search(request.question, 20).hits.filter { inside(scope, it.file) }
            val terms = QueryWords.of(request.question)
            var rank = 0
            // Post-increment numbers distinct files in first-hit order, so hits in files a, b, a
            // give a→0 and b→1.
            val fileRank = hits.map { it.file }.distinct().associateWith { rank++ }
            // Reset so symbol ranks also start at zero.
            rank = 0
            val symbolRank = hits.mapNotNull { it.symbolId }.distinct().associateWith { rank++ }

            // Files with no hit sort after all hit files via Int.MAX_VALUE, then by more matched
            // terms, then by path.
            val ordered = files.sortedWith(
                compareBy<String> { fileRank[it] ?: Int.MAX_VALUE }
                    .thenByDescending { relevance(it, terms) }
                    .thenBy { it },
            )

            val activity = request.kinds.contains(FrameKind.ACTIVITY)
            val named = request.symbol?.let { id ->
                index.graph().nodes.firstOrNull { it.id == id }
            }
            val function = when {
                // Without an activity frame no function is picked, even if a symbol was named.
                !activity -> null
                // A named class is no activity subject; fall back to the best-ranked function in scope.
                named != null && named.kind != "class" -> named
                else -> index.graph().nodes.asSequence()
                    .filter { inside(scope, it.file) && it.kind != "class" }
                    .minWithOrNull(
                        compareBy<FlowNode> { symbolRank[it.id] ?: Int.MAX_VALUE }
                            .thenByDescending { relevance(it.label.substringBefore('('), terms) }
                            .thenBy { fileRank[it.file] ?: Int.MAX_VALUE }
                            .thenByDescending { relevance(it.file, terms) }
                            .thenBy { it.file }
                            .thenBy { it.startLine },
                    )
            }

            // Only a named class resolves to a type, through its own file's outline entry.
            val namedType = named?.takeIf { it.kind == "class" }?.let { n ->
                index.outline(n.file).firstOrNull { it.id == n.id }
            }
            val type = when {
                request.kinds.contains(FrameKind.CLASSES) && namedType != null -> namedType
                // The type is chosen automatically only for an unscoped board, from the first
                // ranked file that fileKinds lists. Among that file's non-callable symbols whose
                // kind equals the file's recorded kind, it prefers most term matches, then the
                // earliest line.
                request.kinds.contains(FrameKind.CLASSES) && scope.isEmpty() -> {
                    val typeFiles = index.fileKinds()
                    val file = ordered.firstOrNull { it in typeFiles }
                    file?.let { f ->
                        index.outline(f)
                            ?.filterNot { it.callable }
                            ?.filter { it.kind == typeFiles[f] }
                            ?.minWithOrNull(
                                compareByDescending<SymbolResponse> { relevance(it.name, terms) }
                                    .thenBy { it.startLine },
                            )
                    }
                }
                else -> null
            }

            return BoardSubjects(scope, ordered, function, type, terms)
        }

        /**
         * The trailing slash makes scope "src/a" match "src/a/x.kt" but not "src/ab.kt".
         */
        private fun inside(scope: String, file: String): Boolean =
            scope.isEmpty() || file == scope || file.startsWith("$scope/")

        /**
         * Counts terms found anywhere in the label, ignoring case, so "Board" and "Subjects" both
         * score in "BoardSubjects.kt", giving 2.
         */
        private fun relevance(label: String, terms: Set<String>): Int =
            terms.count { label.contains(it, ignoreCase = true) }
    }
}
