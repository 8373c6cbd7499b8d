package com.altatix.ai

/** A model call that failed: the service could not be reached, refused the request or broke off. */
class AiFailure(override val message: String, cause: Throwable? = null) : RuntimeException(message, cause)
