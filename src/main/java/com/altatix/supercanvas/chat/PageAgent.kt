package com.altatix.supercanvas.chat

import com.altatix.ai.agent.AgentTool

/**
 * Runs the page's agent, returning what the agent made, or null when it made nothing.
 *
 * [ask] carries the turn; [observed] wraps the run's tools; [progress] reports each
 * step of the run as it happens.
 */
internal fun interface PageAgent {
    /**
     * observed gets the run's tools and returns the list to use in their place.
     */
    suspend fun write(
        ask: PageAsk,
        observed: (List<AgentTool>) -> List<AgentTool>,
        progress: (String) -> Unit,
    ): PageMade?
}
