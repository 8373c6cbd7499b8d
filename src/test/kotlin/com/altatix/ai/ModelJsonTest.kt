package com.altatix.ai

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ModelJsonTest {
    @Test
    fun `finds the object in a reply and takes fences off`() {
        val reply = "Here it is {not json} then:\n```json\n{\"a\":\"}\",\"b\":[1,{\"c\":2}]}\n```\nDone."
        assertEquals("""{"a":"}","b":[1,{"c":2}]}""", ModelJson.objectIn(reply))
        assertEquals("""{"a":"}","b":[1,{"c":2}]}""", ModelJson.unfenced(reply))
        assertEquals("{\"x\":1}", ModelJson.unfenced("  {\"x\":1}\n"))
        assertNull(ModelJson.objectIn("no object here"))
        assertNull(ModelJson.objectIn("cut off {\"a\": [1, 2"))
    }
}
