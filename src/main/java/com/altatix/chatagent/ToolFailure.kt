package com.altatix.chatagent

/** A refusal the model can act on: what went wrong and, when known, what to do instead. */
class ToolFailure(val problem: String, val remedy: String? = null) :
    RuntimeException(if (remedy == null) problem else "$problem Instead, $remedy")
