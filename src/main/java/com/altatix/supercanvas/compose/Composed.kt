package com.altatix.supercanvas.compose

/**
 * The outcome of a compose or retry round: the answer, or `null` when there is none,
 * plus the problems found with it.
 *
 * @param unconfirmed findings for readers: one line per arrow drawn for a call that
 * its cited lines do not prove.
 */
data class Composed<T>(
    val answer: T?,
    val problems: List<String>,
    val unconfirmed: List<String> = emptyList(),
)
