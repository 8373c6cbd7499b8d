package com.altatix.supercanvas.subject

/** A question's distinctive words. */
object QueryWords {

	/**
	 * Underscores stay inside a word, so "user_id" is one word, while "don't" splits into "don"
	 * and "t".
	 */
	private val WORD = Regex("[\\p{L}\\p{N}_]+")

	private val COMMON = setOf(
		"a", "an", "and", "how", "the", "what", "where", "does",
		"this", "for", "in", "to", "is", "of", "me", "show", "explain",
	)

	/** [question]'s distinctive lowercased words - its punctuation and common words dropped. */
	fun of(question: String): Set<String> =
		WORD.findAll(question.lowercase()).map { it.value }.toSet() - COMMON
}
