package com.altatix.supercanvas.chat

/**
 * Derives a short chat title from a question: the first line, trimmed, at most [MOST] chars.
 * Cut at a word boundary when there's one past a little of the way in, so it doesn't read as
 * chopped mid-word. Drops an `@` that starts a word (at the start or after whitespace, followed
 * by a word/path char); an `@` inside a word, as in an email address, survives.
 */
object ChatTitles {
  const val MOST = 120

  fun of(question: String): String {
    // Trimmed first so leading blank lines don't leave the first line empty.
    val line = question.trim().lineSequence().firstOrNull().orEmpty()
    // Drop a word-leading `@`, keeping the whitespace before it; an `@` preceded by a
    // non-space char doesn't match and is left alone.
    val cleaned = line.replace(Regex("""(^|\s)@(?=[\w./-])"""), "$1").trim()
    if (cleaned.length <= MOST) return cleaned
    val cut = cleaned.lastIndexOf(' ', MOST - 1)
    // Keeps the result at most MOST chars including the ellipsis: with no space past index 40, 119
    // chars plus "…" make 120.
    return cleaned.substring(0, if (cut > MOST / 3) cut else MOST - 1) + "…"
  }
}
