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
}
