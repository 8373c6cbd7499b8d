package com.altatix.notification

/** A piece of work shown to the reader while it runs: who runs it, what it is, the folder, and where it leads. */
data class Work(val source: String, val title: String, val workspace: String, val link: Link? = null)
