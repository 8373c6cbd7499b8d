package com.altatix.scene.script

/** How long a story may be: at most [steps] steps. */
data class ScriptLimits(val steps: Int = 12)
