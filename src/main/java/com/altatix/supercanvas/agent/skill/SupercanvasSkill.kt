/*
 * Defines the session skill that has the agent explain a codebase from the board's diagram frames.
 * It pairs a playbook of instructions with the two board-reading tools the agent may call.
 */
package com.altatix.supercanvas.agent.skill

import com.altatix.ai.session.SessionSkill

/**
 * The trigger pattern matches any text, newlines included, so the pattern itself excludes no
 * message.
 */
val supercanvasSkill = SessionSkill(
    id = "supercanvas",
    description = "Compose a codebase explanation from source-backed diagram frames.",
    playbook = """
        Choose the frames that help answer the question. Read the relationships of the relevant items with read_board_item.
        Read the underlying lines with read_board_source before explaining a condition, data transformation or design choice.
        Keep each link's evidence level: a possible call, inferred key and configured resource have different meanings.
        Frames may be related by the question alone. State what is unknown when the code does not establish a connection.
        Use stages to explain the order or responsibilities within a frame. Only use IDs from the supplied frame.
    """.trimIndent(),
    tools = listOf("read_board_item", "read_board_source"),
    trigger = Regex(".*", RegexOption.DOT_MATCHES_ALL)
)
