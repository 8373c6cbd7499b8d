/*
 * Reads the program's settings from environment variables, with defaults for any that are missing.
 */
package com.altatix.server

import com.altatix.ai.AiSettings
import java.nio.file.Path

/** The program's settings: its port, the folder its data lives in, and the model service. */
data class Settings(val port: Int, val dataDir: Path, val ai: AiSettings) {
    /**
     * A PORT that is not a number falls back to 8080. A blank DATA_DIR gives "data", and a blank
     * AI value counts as unset (null).
     */
    companion object {
        /** Reads PORT (8080), DATA_DIR (./data) and the model's AI_BASE_URL, AI_API_KEY and AI_MODEL. */
        fun fromEnv(env: Map<String, String> = System.getenv()): Settings = Settings(
            env["PORT"]?.toIntOrNull() ?: 8080,
            Path.of(env["DATA_DIR"]?.ifBlank { null } ?: "data"),
            AiSettings(
                env["AI_BASE_URL"]?.ifBlank { null },
                env["AI_API_KEY"]?.ifBlank { null },
                env["AI_MODEL"]?.ifBlank { null },
            ),
        )
    }
}
