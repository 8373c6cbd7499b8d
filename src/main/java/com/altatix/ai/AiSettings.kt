package com.altatix.ai

/** Where the model service is and which model to ask; [thinking] is the reasoning effort, when one is set. */
data class AiSettings(
    val baseUrl: String?,
    val apiKey: String?,
    val model: String?,
    val thinking: String? = null,
) {
    /** True when a model and the service's base URL are set. */
    val available: Boolean get() = !model.isNullOrBlank() && !baseUrl.isNullOrBlank()

    companion object {
        /** The settings from AI_BASE_URL, AI_API_KEY and AI_MODEL; blank values count as unset. */
        fun fromEnv(): AiSettings = AiSettings(
            System.getenv("AI_BASE_URL")?.ifBlank { null },
            System.getenv("AI_API_KEY")?.ifBlank { null },
            System.getenv("AI_MODEL")?.ifBlank { null },
        )
    }
}
