/*
 * Maps diagram parts to looks from the Looks catalogue. A database table gets one fixed look, an
 * infrastructure part is matched by the words in it, and control-flow steps and class-diagram
 * types are matched by their kind string. Every name this code passes to Looks.named is a key of
 * that catalogue, because named uses getValue and fails on any other name.
 */
package com.altatix.scene.look

/** The looks that the parts of each kind of diagram wear. */
object BlockLooks {

    /** A database table. */
    val TABLE: BlockLook = Looks.named("table")

    /** Words in an infrastructure part that tell its look; the first rule that matches wins. */
    private val SYSTEMS: List<Pair<Set<String>, String>> = listOf(
        setOf("module") to "component",
        setOf("redis", "memcached", "elasticache", "cache") to "cache",
        setOf("elasticsearch", "opensearch", "search") to "index",
        setOf("s3", "bucket", "storage", "blob", "gcs") to "storage",
        setOf("sns", "topic", "pubsub", "kafka", "msk", "eventbridge") to "topic",
        setOf("sqs", "queue") to "queue",
        setOf("db", "rds", "database", "dynamodb", "sql", "aurora", "postgres", "postgresql", "mysql", "firestore") to
            "database",
        setOf("cloudfront", "cdn") to "cdn",
        setOf("route53", "dns") to "dns",
        setOf("lb", "alb", "elb", "nlb", "balancer") to "load-balancer",
        setOf("gateway", "apigateway", "ingress") to "gateway",
        setOf("kms", "secret", "secretsmanager", "vault") to "vault",
        setOf("iam", "role", "policy", "token") to "token",
        setOf("cloudwatch", "alarm", "monitor", "metric") to "monitor",
        setOf("log", "logs") to "log",
        setOf("batch", "job", "cron", "scheduler", "worker") to "worker",
        setOf("lambda", "function", "instance", "ec2", "ecs", "eks", "container", "cluster", "service", "app", "vm") to
            "service",
    )

    /** An infrastructure part, told by the words of its [kind], [detail] and [label]; a plain box when none tells. */
    fun system(kind: String, detail: String, label: String): BlockLook {
        // After lowercasing, the text is split on every run of characters other than letters and
        // digits, so "User-DB" gives {user, db}. Rules then match whole words only, so "dbx" does
        // not count as "db".
        val words = listOf(kind, detail, label)
            .flatMap { it.lowercase().split(Regex("[^a-z0-9]+")) }
            .filter { it.isNotEmpty() }
            .toSet()
        // The order of SYSTEMS decides overlaps: "Postgres cache" meets the cache rule before the
        // database one, and "service module" becomes a component because the module rule comes
        // first. When no word matches, the part falls back to the plain box look.
        val look = SYSTEMS.firstOrNull { (names, _) -> names.any { it in words } }?.second ?: "box"
        return Looks.named(look)
    }

    /** A step of a function's control flow, by its kind (start, step, decision, loop, return, throw, end). */
    fun step(kind: String): BlockLook = when (kind) {
        "start" -> Looks.named("start")
        "end", "return" -> Looks.named("end")
        // A throw ends the flow too, and says so in red.
        "throw" -> BlockLook("end", "red")
        "decision", "loop" -> Looks.named("decision")
        else -> Looks.named("box")
    }

    /** A type of a class diagram, coloured by its kind (class, interface, object, enum, record). */
    fun type(kind: String): BlockLook = when (kind) {
        "interface", "trait", "protocol" -> BlockLook("type", "purple")
        "enum" -> BlockLook("type", "green")
        "object" -> BlockLook("type", "yellow")
        "record" -> BlockLook("type", "pink")
        else -> Looks.named("type")
    }
}
