/*
 * Lists the fixed layout templates a board can use, each with an id, a display title, the subject
 * it suits and a guide for placing sections, elements and connections. The id is what Jackson
 * writes for a value through @JsonValue, and of() maps an id string back to its entry.
 */
package com.altatix.supercanvas.compose

import com.fasterxml.jackson.annotation.JsonValue

// Closed set of layout templates.
enum class BoardLayout(
    @get:JsonValue val id: String,
    val title: String,
    val purpose: String,
    val guide: String,
) {
    ARCHITECTURE(
        "architecture",
        "Architecture",
        "parts and the layers or containers they sit in",
        "Sections are layers or deployable units; components, stores, externals and actors inside them; connections are calls and data.",
    ),
    FLOWCHART(
        "flowchart",
        "Flowchart",
        "a process with decisions",
        "One start, steps, decisions (label the yes/no connections), one or more ends. No sections unless phases help.",
    ),
    /**
     * Swimlane and timeline both put each step in a section with a numbered order; only their
     * purpose text sets them apart.
     */
    SWIMLANE(
        "swimlane",
        "Swimlane",
        "a process that crosses several parts or actors",
        "Each section is a lane (an actor or part). Every step and decision sits in its lane and has an order (1, 2, 3…) along the process.",
    ),
    /**
     * Sequence steps belong to their receiver's section, so the sender is reached through its
     * previous step.
     */
    SEQUENCE(
        "sequence",
        "Sequence",
        "messages between parts over time",
        "Each section is a participant. Each step is a message received by its section's participant, with an order; connect the sender's previous step to it, labelled with the call.",
    ),
    MIND_MAP(
        "mind_map",
        "Mind map",
        "a concept and the ideas around it",
        "Exactly one topic in the middle; components, notes and ideas branch from it through connections, a few levels deep.",
    ),
    /**
     * Hierarchy, like flowchart, discourages sections; structure comes only from parent-to-child
     * connections.
     */
    HIERARCHY(
        "hierarchy",
        "Hierarchy",
        "what contains what: modules, packages, classes",
        "A tree: connect each parent to its children (label 'contains' or 'extends'). No sections.",
    ),
    DATA_MODEL(
        "data_model",
        "Data model",
        "tables or records and how they refer to each other",
        "Tables (detail lists the key columns, one per line); connections are references, labelled with the column.",
    ),
    SCREENS(
        "screens",
        "Screens",
        "the screens a user moves through in UI code",
        "Each section is a screen; ui parts inside it are what the screen shows (lists, forms, buttons); connections between ui parts are navigation.",
    ),
    /**
     * Columns order cards by reading order inside the section rather than by a number.
     */
    COLUMNS(
        "columns",
        "Columns",
        "groups side by side: what each part owns, the states something moves through, things by kind",
        "Each section is a column (a group, a state or a kind); the parts and notes inside it are its cards, in reading order. Connections only where they add something.",
    ),
    TIMELINE(
        "timeline",
        "Timeline",
        "what happens over time: the phases of a request, a job or a release, a history",
        "Each section is a track (a part or an actor); every step and decision sits on its track with its order in time (1, 2, 3…).",
    );

    companion object {
        /**
         * Matches the id exactly and case-sensitively, so null, an unknown id or a title such as
         * "Flowchart" gives null and the caller needs a fallback.
         */
        fun of(id: String?): BoardLayout? = entries.find { it.id == id }
    }
}
