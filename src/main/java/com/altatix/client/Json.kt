/*
 * Holds the shared Jackson mapper, built with Kotlin support, that the program parses and writes
 * JSON with.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper the program reads and writes with; it knows Kotlin data classes. */
object Json {
    /**
     * Properties that the target class does not declare are ignored instead of failing the read.
     */
    val mapper: ObjectMapper = jacksonMapperBuilder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** Writes [value] as a JSON string. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
