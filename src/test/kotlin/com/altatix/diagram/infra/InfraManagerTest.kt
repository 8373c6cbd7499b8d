/*
 * Checks that InfraManager reads the resources in the sample's .tf file into nodes with their line
 * spans, and turns an attribute that refers to another resource into an edge. rootFor maps a file
 * path to the root folder that diagram takes, and a folder with no such files gives null.
 */
package com.altatix.diagram.infra

import com.altatix.diagram.SampleFolder
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InfraManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `reads resources and the references between them`() {
        val infra = InfraManager(SampleFolder.open(dir))
        val root = infra.rootFor("infra/main.tf")!!
        val d = infra.diagram(root)!!
        assertEquals(
            listOf(
                InfraNode("aws_s3_bucket.logs", "logs", "resource", "aws_s3_bucket", "infra/main.tf", 1, 3),
                InfraNode("aws_cloudfront_distribution.cdn", "cdn", "resource", "aws_cloudfront_distribution", "infra/main.tf", 5, 10),
            ),
            d.nodes,
        )
        assertEquals(
            listOf(InfraEdge("aws_cloudfront_distribution.cdn", "aws_s3_bucket.logs", "origin", "reference", "infra/main.tf", 8)),
            d.edges,
        )
        assertNull(infra.diagram("app"))
    }
}
