/*
 * Carries what the scene author does into the chat's live state. Each tool step, cast script and
 * compiled draft becomes a change to BoardChat, handed to `queue` together with its keep flag.
 */
package com.altatix.supercanvas.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.supercanvas.agent.tool.ObservedTool
import com.altatix.supercanvas.chat.model.BoardChat
import com.altatix.supercanvas.chat.model.ChatLive

/** The receipts' live end: one frame per tool the builder calls from now on. */
internal class ToldWatch(
    private val queue: (keep: Boolean, apply: (BoardChat) -> BoardChat) -> Unit,
    private val steps: Long,
) : SceneWatch {
    /**
     * Each step of a wrapped tool is recorded against this watch's `steps` through
     * `BoardChatJobs.stepped`.
     */
    override fun observed(tools: List<AgentTool>): List<AgentTool> =
        ObservedTool.all(tools) { step -> queue(true) { BoardChatJobs.stepped(it, steps, step) } }

    /**
     * Keeps the cast already shown.
     */
    override fun draft(scene: Scene) =
        queue(true) { it.copy(live = ChatLive(kind = ChatLive.SCENE, scene = scene, cast = it.live?.cast)) }

    /**
     * Cast frames keep the current scene and are queued with keep false, unlike steps and drafts.
     */
    override fun cast(script: SceneScript) =
        queue(false) { it.copy(live = ChatLive(kind = ChatLive.SCENE, scene = it.live?.scene, cast = script)) }
}
