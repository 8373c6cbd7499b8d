package com.altatix.workspace

/** A failure that answers the caller with an HTTP [status] and a message meant for the reader. */
class WorkspaceException(val status: Int, override val message: String) : RuntimeException(message)
