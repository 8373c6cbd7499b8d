package com.altatix.diagram.infra

/** The blocks of one Terraform module (the .tf files of one folder) and the references between them. */
data class InfraDiagram(
    val nodes: List<InfraNode>,
    val edges: List<InfraEdge>,
    val notes: List<String> = emptyList(),
)

/**
 * A resource, data source or module ([kind]). [id] is its address (`aws_s3_bucket.logs`,
 * `data.aws_ami.base`, `module.network`); [type] is the resource type, or a module's source.
 */
data class InfraNode(
    val id: String,
    val name: String,
    val kind: String,
    val type: String,
    val file: String,
    val line: Int,
    val endLine: Int,
)

/** A reference from one block to another: [kind] "reference" or "depends_on", [label] the argument it is in. */
data class InfraEdge(
    val from: String,
    val to: String,
    val label: String,
    val kind: String,
    val file: String,
    val line: Int,
)
