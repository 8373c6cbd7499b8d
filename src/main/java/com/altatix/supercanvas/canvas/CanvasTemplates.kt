package com.altatix.supercanvas.canvas

import com.altatix.client.Json

/**
 * The built-in template library. The documents live as one
 * `/supercanvas/templates/{id}.json` file each, parsed with the service's own Json.
 */
object CanvasTemplates {
    /**
     * Every built-in template, parsed once, in order. `index.json` lists the ids; every
     * template file must exist, name its own id and pass [CanvasDocument.check].
     */
    val all: List<CanvasTemplate> by lazy {
        // The order of ids here is the order of [all]. A failed check aborts the whole list, and
        // the next access to [all] parses again.
        val ids = Json.mapper.readValue(resource("index"), List::class.java) as List<String>
        ids.map { id ->
            Json.mapper.readValue(resource(id), CanvasTemplate::class.java).also { template ->
                check(template.id == id) { "Template file $id.json names ${template.id}." }
                template.document.check()
            }
        }
    }

    /** The template with [id], or null. */
    fun find(id: String): CanvasTemplate? = all.firstOrNull { it.id == id }

    /**
     * The name is given without its extension, so "index" reads index.json.
     */
    private fun resource(name: String): String =
        CanvasTemplates::class.java.getResourceAsStream("/supercanvas/templates/$name.json")
            ?.use { it.readAllBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalArgumentException("Template file $name.json is missing.")
}
