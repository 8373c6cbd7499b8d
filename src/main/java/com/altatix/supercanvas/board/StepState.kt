/*
 * Step states, each written to JSON by Jackson as its lowercase id string.
 */
package com.altatix.supercanvas.board

import com.fasterxml.jackson.annotation.JsonValue

enum class StepState(@get:JsonValue val id: String) {
    RUNNING("running"),
    DONE("done"),
    FAILED("failed"),
}
