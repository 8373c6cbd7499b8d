package com.altatix.scene.script

import com.altatix.scene.model.Scene

/** What the compiler makes of a script: a laid-out scene, or the problems that refuse it. */
sealed class ScriptResult {
    /** The script laid out as [scene]. */
    data class Compiled(val scene: Scene) : ScriptResult()

    /** The script is refused for these [problems]. */
    data class Refused(val problems: List<String>) : ScriptResult()
}
