package com.altatix.supercanvas.canvas.model

/** A device look a section can wear. */
enum class DeviceKind(val id: String, val title: String) {
    BROWSER("browser", "Browser"),
    IPHONE("iphone", "iPhone"),
    ANDROID("android", "Android"),
    TABLET("tablet", "Tablet"),
    LAPTOP("laptop", "Laptop"),
    DESKTOP("desktop", "Desktop"),
    WATCH("watch", "Watch"),
    ;

    /** The `look` value a [CanvasNode] carries; the same as [id]. */
    val look: String get() = id

    companion object {
        /**
         * If two entries ever shared an id, the later one would win this map.
         */
        private val byId = entries.associateBy { it.id }

        /**
         * Null for a null id or one no entry has.
         */
        fun of(id: String?): DeviceKind? = id?.let { byId[it] }

        /** The look a section's [CanvasNode.look] value names, or null when none matches. */
        fun ofLook(kind: String?): DeviceKind? = entries.firstOrNull { it.look == kind }
    }
}
