/*
 * Checks DatabaseManager's reading of the sample's .sql schema. rootFor maps a SQL file to its
 * folder and gives null for other files, and diagram gives tables with typed columns and line
 * spans. Edges come both from declared foreign keys and from column names that point at another
 * table. ReadSchemaTool wraps the manager for the chat agent and fails with a ToolFailure on a
 * folder with no SQL in it.
 */
package com.altatix.diagram.schema

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.diagram.SampleFolder
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DatabaseManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `reads tables, declared foreign keys and links from column names`() {
        val databases = DatabaseManager(SampleFolder.open(dir))
        assertEquals("db", databases.rootFor("db/schema.sql"))
        assertNull(databases.rootFor("app/Shop.kt"))
        val d = databases.diagram("db")!!

        val users = d.tables.single { it.id == "users" }
        assertEquals(listOf(SchemaColumn("id", "INTEGER"), SchemaColumn("name", "VARCHAR(80)")), users.columns)
        assertEquals(2 to 5, users.line to users.endLine)
        // "declared" marks a foreign key written in the schema; "name" marks a link read from a
        // column such as order_id that points at the orders table.
        assertEquals(
            listOf(
                SchemaEdge("orders", "users", listOf("user_id"), "declared", "db/schema.sql", 9),
                SchemaEdge("lines", "orders", listOf("order_id"), "name", "db/schema.sql", 11),
            ),
            d.edges,
        )
        assertNull(databases.diagram("app"))
    }

    @Test
    fun `read_schema refuses a folder without SQL`() {
        val tool = ReadSchemaTool(DatabaseManager(SampleFolder.open(dir)))
        val context = ToolContext()
        val failure = assertThrows(ToolFailure::class.java) {
            // The tool takes its folder from the "path" field of the JSON argument; runBlocking is
            // needed because call suspends.
            runBlocking { tool.call(Json.mapper.readTree("""{"path":"app"}"""), context) }
        }
        // The problem text is what the tool reports back, so its wording is checked exactly.
        assertEquals("There are no .sql files in app.", failure.problem)
    }
}
