package com.altatix.supercanvas.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/**
 * A [SceneWatch] receives a scene agent's progress while it runs and supplies the caller's own tools to the agent.
 */
internal interface SceneWatch {

    /**
     * Return the tools the agent should use, given its own [tools].
     */
    fun observed(tools: List<AgentTool>): List<AgentTool>

    /**
     * Called with each drafted [scene].
     */
    fun draft(scene: Scene)

    /**
     * Called with the scene's [script].
     */
    fun cast(script: SceneScript)
}
