/*
 * Turns a failure into a reason for the reader: a WorkspaceException gives its own message, and
 * every other error gives the caller's fallback text.
 */
package com.altatix.notification

import com.altatix.workspace.WorkspaceException

/** Why a piece of work failed, in words for the reader. */
data class FailureReason(val message: String) {
    companion object {
        /** The reason [error] gives: its own message for a [WorkspaceException], else [fallback]. */
        fun of(error: Throwable, fallback: String): FailureReason =
            FailureReason(if (error is WorkspaceException) error.message else fallback)
    }
}
