package com.altatix.supercanvas.compose.skill

import com.altatix.ai.session.SessionSkill
import com.altatix.client.Json

/**
 * The library of drawing skills. Each is a reusable DRAWING method: it sets out when to draw a
 * certain kind of diagram, how the model should go about building it from sources, and what the
 * finished sketch should look like. The skill ids are listed in
 * [`/supercanvas/skills/index.json`][INDEX].
 */
object DrawingSkills {
    /** Loaded lazily, once, from the index. */
    @Suppress("UNCHECKED_CAST")
    val all: List<SessionSkill> by lazy {
        val index = resource(INDEX)
        // The index must be a JSON array of ids. Its order sets the catalogue order.
        val ids: List<String> = Json.mapper.readValue(index, List::class.java) as List<String>
        // One missing or malformed skill file makes reading all throw.
        ids.map(::load)
    }

    /** The skill handling a diagram of the given [layout], or null if there is none. */
    fun of(layout: String): SessionSkill? = all.firstOrNull { it.id == layout }

    /** A catalogue of the available skills, for the model to look through and choose from. */
    fun catalog(): String = all.joinToString("\n") { "- ${it.id}: ${it.description}" }

    /**
     * Builds a skill from its `.md`: a header carrying the `description` (what the catalogue
     * shows) and `tools` (the extra tool names this skill may use), plus the body as the
     * playbook. The file is split at its first `---` line into the header and the body.
     */
    private fun load(id: String): SessionSkill {
        val text = resource("$id.md")
        // Only the first line that is exactly --- splits the file; later --- lines stay in the
        // playbook.
        val parts = text.split("\n---\n", limit = 2)
        require(parts.size == 2) { "Skill $id needs a --- line between its header and its playbook." }
        val header = parts[0]
        val body = parts[1]
        // Lines without a colon are skipped, a value keeps any later colons, and a repeated key
        // keeps its last value.
        val fields =
            header.lines()
                .filter { ':' in it }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        // A missing tools field gives an empty list, and "a, ,b" gives [a, b]. The id is escaped
        // so the trigger matches it literally.
        return SessionSkill(
            id = id,
            description = fields["description"] ?: throw IllegalArgumentException("Skill $id has no description."),
            playbook = body.trim(),
            tools = fields["tools"].orEmpty().split(',').map(String::trim).filter(String::isNotEmpty),
            trigger = Regex(Regex.escape(id)),
        )
    }

    /** Resources are found on the classpath; a missing one is an error. */
    private fun resource(name: String): String =
        DrawingSkills::class.java.getResourceAsStream("$ROOT/$name")?.use { it.readAllBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalArgumentException("Skill file $name is missing.")

    private const val ROOT = "/supercanvas/skills"
    private const val INDEX = "index.json"
}
