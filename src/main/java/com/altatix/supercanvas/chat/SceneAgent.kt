package com.altatix.supercanvas.chat

/**
 * A [SceneAgent] answers a [SceneAsk] with a [SceneTold], reporting its progress to a [SceneWatch] along the way.
 */
internal interface SceneAgent {

    /** Handle [ask], reporting progress through [watch], and return the result. */
    suspend fun tell(ask: SceneAsk, watch: SceneWatch): SceneTold
}
