package com.altatix.supercanvas.canvas.model

import com.fasterxml.jackson.annotation.JsonValue

/** The [id] is the node type's serialized form. */
enum class CanvasNodeType(@get:JsonValue val id: String) {
    /**
     * Jackson reads and writes the id string, not the constant name, so ids must stay unique and
     * unchanged.
     */
    SECTION("section"),
    SHAPE("shape"),
    STICKY("sticky"),
    TEXT("text"),
    LOGO("logo"),
    IMAGE("image"),
    CODE("code"),

    FOLDER("folder"),
    FILE("file"),
    PART("part"),
    MODEL("model"),
    DEVICE("device"),
    EXPLAINER("explainer");

    /** Whether this type is a frame that contains other nodes. */
    val holds: Boolean get() = this == SECTION || this == DEVICE
}
