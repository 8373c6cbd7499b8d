/*
 * Carries a reader's optional pick of model and thinking level, which AiModels.choosing lays over
 * the configured settings.
 */
package com.altatix.ai

/** The model and thinking level a reader picked for one job; null keeps the configured one. */
data class ModelChoice(val model: String?, val thinking: String?) {
    companion object {
        /** No pick: the configured model as it is. */
        val NONE = ModelChoice(null, null)
    }
}
