package com.altatix.supercanvas.scene

import com.altatix.scene.look.Looks
import com.altatix.supercanvas.canvas.model.AiProviders

/**
 * Reads a part's kind — the look it should wear — from the words it already carries.
 *
 * Every text is split into lowercase words, and the word set is matched against known
 * names, so an S3 box becomes a storage drum, Redis a cache.
 */
object PartKinds {

  /** Brand names that carry a logo. Checked before the AI providers. */
  private val LOGOS: List<Pair<Set<String>, String>> = listOf(
    setOf("postgres", "postgresql") to "postgresql",
    setOf("mysql") to "mysql",
    setOf("sqlite") to "sqlite",
    setOf("mongo", "mongodb") to "mongodb",
    setOf("redis") to "redis",
    setOf("mariadb") to "mariadb",
    setOf("elasticsearch") to "elasticsearch",
    setOf("cassandra") to "apachecassandra",
    setOf("supabase") to "supabase",
    setOf("kafka") to "apachekafka",
    setOf("rabbitmq") to "rabbitmq",
    setOf("docker") to "docker",
    setOf("kubernetes", "k8s") to "kubernetes",
    setOf("terraform") to "terraform",
    setOf("nginx") to "nginx",
    setOf("cloudflare") to "cloudflare",
    setOf("firebase") to "firebase",
    setOf("vercel") to "vercel",
    setOf("stripe") to "stripe",
    setOf("graphql") to "graphql",
    setOf("react") to "react",
    setOf("kotlin") to "kotlin",
    setOf("spring") to "spring",
    setOf("github") to "github",
    setOf("grafana") to "grafana",
    setOf("prometheus") to "prometheus",
    setOf("sentry") to "sentry",
  )

  /** The logo slug for a part, read from the words it carries — or null for "just a shape". */
  fun logo(vararg texts: String?): String? {
    // Words are compared whole, so "postgres-db" yields postgres and db, but "databases" matches
    // no "database" entry.
    val said = words(*texts)
    // The first listed entry wins: "Postgres and Redis" gets the postgresql logo because postgres
    // comes earlier in LOGOS.
    return LOGOS.firstOrNull { (names, _) -> names.any { it in said } }?.second
      ?: AiProviders.named(said)?.slug
  }

  /** Most specific first: an AI model before anything else, so "Claude API Service" is an LLM, not a service. */
  private val RULES: List<Pair<Set<String>, String>> =
    listOf(
      // Providers and model words derive from [AiProviders], so there is no second list to keep in step.
      (AiProviders.ALL.flatMap { it.words } + AiProviders.MODEL_WORDS).toSet() to "model",
      setOf("redis", "memcached", "memcache", "elasticache", "cache", "valkey") to "cache",
      setOf("elasticsearch", "opensearch", "solr", "algolia", "meilisearch", "index", "search") to "index",
      setOf("s3", "amazons3", "gcs", "googlecloudstorage", "bucket", "blob", "storage", "minio", "cloudinary") to
        "storage",
      setOf("kafka", "sns", "pubsub", "topic", "eventbridge", "nats") to "topic",
      setOf("sqs", "rabbitmq", "queue", "celery", "sidekiq", "bullmq") to "queue",
      setOf(
        "db", "database", "postgres", "postgresql", "mysql", "mariadb", "sqlite", "mongo", "mongodb",
        "dynamodb", "dynamo", "rds", "aurora", "cassandra", "supabase", "firestore", "sql", "store",
      ) to "database",
      setOf("cdn", "cloudfront", "cloudflare", "fastly", "akamai") to "cdn",
      setOf("dns", "route53") to "dns",
      setOf("lb", "alb", "elb", "nginx", "haproxy", "balancer", "traefik", "envoy") to "load-balancer",
      setOf("gateway", "ingress", "kong", "apigee", "proxy") to "gateway",
      setOf("worker", "job", "jobs", "cron", "consumer", "scheduler") to "worker",
      setOf("users", "customers", "people", "visitors") to "users",
      setOf("user", "customer", "admin", "person", "actor") to "user",
      // A device, before a generic client / browser / phone: "iPhone app" must be an iphone.
      setOf("iphone", "ios", "ipados") to "iphone",
      setOf("android") to "android",
      setOf("ipad", "tablet") to "tablet",
      setOf("smartwatch", "watchos", "wearos", "applewatch") to "watch",
      setOf("laptop", "macbook") to "laptop",
      setOf("desktop", "pc", "imac", "electron") to "desktop",
      setOf("browser", "chrome", "safari", "firefox") to "browser",
      setOf("mobile", "phone") to "phone",
      setOf("web", "frontend", "client", "react", "nextdotjs", "vuedotjs", "angular", "svelte", "spa") to "client",
      setOf("vault", "secrets", "secret", "kms") to "vault",
      setOf("token", "jwt", "session", "oauth", "auth0", "okta") to "token",
      setOf("prometheus", "grafana", "datadog", "monitor", "monitoring", "metrics", "sentry", "newrelic") to
        "monitor",
      setOf("log", "logs", "logging", "elk", "loki", "splunk") to "log",
      setOf("stripe", "paypal", "twilio", "sendgrid", "provider", "external", "internet", "thirdparty") to
        "internet",
      setOf(
        "api", "service", "server", "backend", "lambda", "function", "microservice", "docker", "kubernetes",
        "nodedotjs", "spring", "ktor", "django", "flask", "rails", "express", "fastapi",
      ) to "service",
    )

  /**
   * Both sets hold whole lowercase words, compared after the same split that [words] does.
   */
  private val STARTS = setOf("start", "begin", "begins", "starts")
  private val ENDS = setOf("end", "ends", "finish", "finished", "done", "stop")

  /** The look a node wears, read from the words it carries; null when nothing matches. */
  fun guess(vararg texts: String?): String? {
    // Null or empty texts give an empty set, which no rule matches, so the result is null.
    val said = words(*texts)

    // List order decides ties. "Kafka queue" matches topic before queue, and "Redis store" matches
    // cache before database.
    return RULES.firstOrNull { (names, _) -> names.any { it in said } }?.second
  }

  /**
   * The look of an oval: `start` or `end` by its words first, then what it names. [ofPart]
   * is not used here: it defaults to `service`, which would turn an oval that says nothing
   * into a gear.
   */
  fun ofOval(text: String): String? {
    val said = words(text)

    // STARTS is checked before ENDS, so "start or end" wears `start`.
    return when {
      said.any { it in STARTS } -> "start"
      // An oval that says nothing reaches [guess] and gets null rather than `service`.
      said.any { it in ENDS } -> "end"
      else -> guess(text)
    }
  }

  /** Looks a vague `component` may take from its words. */
  private val COMPONENT_LOOKS = setOf("worker", "service", "gateway", "load-balancer")

  /** Looks a vague `store` may take from its words. */
  private val STORE_LOOKS = setOf("cache", "index", "storage")

  /**
   * The look of a part. A vague kind (`store`, `component`) takes a fitting look from its
   * words, and a `topic` whose words say queue becomes a `queue`; otherwise a known kind
   * stands, then the words decide, then `service`.
   */
  fun ofPart(kind: String?, vararg texts: String?): String {
    // Guessed once and shared by every branch below; it is null when no rule matches.
    val guessed = guess(*texts)

    return when {
      // A `store` whose words say `database` is not upgraded here. It keeps `store` if [Looks]
      // knows that look.
      kind == "store" && guessed != null && guessed in STORE_LOOKS -> guessed
      kind == "component" && guessed != null && guessed in COMPONENT_LOOKS -> guessed
      // A `topic` whose words guess anything but queue keeps `topic` through the next branch when
      // [Looks] knows it.
      kind == "topic" && guessed == "queue" -> "queue"
      // A kind that [Looks] does not know is dropped in favour of the words, then `service`.
      kind != null && Looks.look(kind) != null -> kind
      else -> guessed ?: "service"
    }
  }

  /**
   * Splitting happens after lowercasing, on anything outside a-z and 0-9, so "Amazon S3 Bucket"
   * gives {amazon, s3, bucket}. Non-ASCII letters act as separators.
   */
  private fun words(vararg texts: String?): Set<String> =
    texts.filterNotNull()
      .flatMap { it.lowercase().split(Regex("[^a-z0-9]+")) }
      .filter { it.isNotEmpty() }
      .toSet()
}
