package com.altatix.supercanvas.board

import com.fasterxml.jackson.annotation.JsonValue

/**
 * What a frame depicts. Serialized to JSON as its `id`.
 */
enum class FrameKind(
    @get:JsonValue val id: String,
    /** Human-readable name. */
    val label: String,
) {
    /**
     * Only id reaches JSON, so changing an id alters serialized output; label does not.
     */
    ACTIVITY("activity", "code path"),
    CLASSES("classes", "classes"),
    DATABASE("database", "database"),
    INFRASTRUCTURE("infrastructure", "infrastructure"),
}
