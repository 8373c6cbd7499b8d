package com.altatix.supercanvas.subject

import com.altatix.supercanvas.board.BoardSuggestion
import com.altatix.supercanvas.board.FrameKind
import com.altatix.workspace.CodeIndex

/**
 * Which board frames best fit a question, read from the [CodeIndex]. Activity and Classes are always
 * available; a project that also carries `.sql` or `.tf` files gets the Database and Infrastructure
 * frames too.
 *
 * A frame is suggested only when the question's search hits match it; with nothing matched, it falls
 * back to the first two available frames.
 */
object BoardSuggestions {

	/** How many distinctive source folders to read off the question's search hits. */
	const val FOLDERS = 4

	/** Reads [index] (and optionally [question]) into a valid [BoardSuggestion]. */
	fun of(index: CodeIndex, question: String): BoardSuggestion {
		val files = index.tree().files

		// Which folders this question lives in: the parent paths of its search hits.
		val hits = if (question.isBlank()) emptyList() else index.search(question, 20).hits
		// "src/db/schema.sql" gives "src/db"; a top-level file has no '/', gives "" and is
		// dropped.
		val folders = hits.map { it.file.substringBeforeLast('/', "") }
			.filter { it.isNotEmpty() }
			.distinct()
			.take(FOLDERS)

		// Every frame that could apply, then what matched it.
		val available = buildList {
			// These two are always first, so the fallback to the first two available is always
			// this pair.
			add(FrameKind.ACTIVITY); add(FrameKind.CLASSES)
			if (files.any { it.endsWith(".sql", true) }) add(FrameKind.DATABASE)
			if (files.any { it.endsWith(".tf", true) }) add(FrameKind.INFRASTRUCTURE)
		}
		val matched = run {
			val found = hits.map { it.file }
			available.filter { kind ->
				when (kind) {
					// With no hits, from a blank or unmatched question, both frames stay;
					// otherwise a hit must carry a symbol.
					FrameKind.ACTIVITY,
					FrameKind.CLASSES,
					-> hits.isEmpty() || hits.any { it.symbolId != null }

					// Case-insensitive, so a hit on "Schema.SQL" counts.
					FrameKind.DATABASE -> found.any { it.endsWith(".sql", true) }
					FrameKind.INFRASTRUCTURE -> found.any { it.endsWith(".tf", true) }
				}
			}
		}

		// A specific question's frames; otherwise the generic pair. Never empty.
		val suggested = matched.ifEmpty { available.take(2) }
		return BoardSuggestion(
			folders = folders,
			kinds = available,
			suggested = suggested,
		)
	}
}
