/*
 * Sums up an index as modules and a role for each file. It takes the file tree and call graph from
 * the CodeIndex, gives each file one role by first-matching rules on its folders, name and
 * extension, and places each file in a module found from build manifests or by splitting the
 * largest group of code. Call edges whose ends lie in different modules become each module's list
 * of modules it calls into. The result depends only on the index passed in.
 */
package com.altatix.workspace

/**
 * What the opened folder is made of, derived from its index: its [modules] and the role of each
 * file ([roles]: path to role, such as "api", "service", "data access", "model", "test").
 */
data class ProjectMapFacts(val modules: List<ProjectModule>, val roles: Map<String, String>) {

    companion object {
        /**
         * A folder holding one of these files counts as a module root, and the file itself takes
         * the role "build".
         */
        private val MANIFESTS = setOf(
            "pom.xml", "build.gradle", "build.gradle.kts", "package.json", "go.mod", "Cargo.toml",
            "pyproject.toml", "setup.py",
        )
        /**
         * Keys are lowercase because extension() lowercases, so "Main.KT" counts as Kotlin.
         */
        private val LANGUAGES = mapOf(
            "kt" to "Kotlin", "kts" to "Kotlin", "java" to "Java", "py" to "Python", "js" to "JavaScript",
            "jsx" to "JavaScript", "ts" to "TypeScript", "tsx" to "TypeScript", "go" to "Go", "rs" to "Rust",
            "c" to "C", "h" to "C", "cpp" to "C++", "cs" to "C#", "rb" to "Ruby", "php" to "PHP",
            "swift" to "Swift", "scala" to "Scala", "groovy" to "Groovy", "sql" to "SQL", "tf" to "Terraform",
        )
        /**
         * Code extensions drive module splitting and the name rules; SQL and Terraform still count
         * toward languages.
         */
        private val CODE = LANGUAGES.keys - setOf("sql", "tf")
        /**
         * The splitting loop starts no new round once this many groups exist.
         */
        private const val MOST_MODULES = 16
        /**
         * Compared with lowercased folder names, which is why "androidtest" is lowercase.
         */
        private val TEST_DIRS = setOf("test", "tests", "__tests__", "spec", "androidtest")
        private val DOCS = setOf("md", "txt", "rst", "adoc")
        private val UI = setOf("html", "htm", "css", "scss", "less", "vue", "svelte", "jsx", "tsx")
        private val CONFIG = setOf("properties", "yml", "yaml", "toml", "ini", "conf", "json", "xml", "env")
        /**
         * Matched on the name without its last extension: "UserServiceTest.kt" and "app.test.js"
         * (base "app.test") are both tests.
         */
        private val TEST_NAME = Regex("(Test|Tests|Spec|IT|_test|\\.test|\\.spec)$")
        /**
         * Only the ending of the base name counts: "UserDto" is "model", while "DtoMapper" is
         * "data access".
         */
        private val NAMED_ROLES = listOf(
            Regex("(Controller|Resource|Routes?|Routing|Handler|Endpoint|Api)$") to "api",
            Regex("(Repository|Repo|Dao|Store|Table|Mapper)$") to "data access",
            Regex("(Service|Manager|Engine|Processor|Worker|Job)$") to "service",
            Regex("(Config|Configuration|Settings|Properties)$") to "config",
            Regex("(Util|Utils|Helper|Helpers|Extensions)$") to "utility",
            Regex("(Model|Dto|DTO|Entity|Request|Response|Event)$") to "model",
        )

        /** The modules and file roles of [index]'s folder. */
        fun of(index: CodeIndex): ProjectMapFacts {
            val files = index.tree().files
            val graph = index.graph()
            // A file is an entry point when it holds a non-class node whose label up to its first
            // "(" is exactly "main".
            val mains = graph.nodes.filter { it.kind != "class" && it.label.substringBefore('(') == "main" }.map { it.file }.toSet()
            val kinds = index.fileKinds()
            // Roles never depend on modules; kinds[it] may be null for a file with no recorded
            // kind.
            val roles = files.associateWith { role(it, index, kinds[it], it in mains) }
            val moduleOf = modules(files)
            val byId = graph.nodes.associateBy { it.id }
            // Keeps only edges whose two ends are known nodes in different modules: an edge from a
            // file in "api" to one in "core" yields "api" to "core".
            val calls = graph.edges.mapNotNull { e ->
                val from = byId[e.from]?.file?.let(moduleOf) ?: return@mapNotNull null
                val to = byId[e.to]?.file?.let(moduleOf) ?: return@mapNotNull null
                (from to to).takeIf { from != to }
            }.groupBy({ it.first }, { it.second })
            // Sorting by path puts the root "" first; languages are ordered by file count, and
            // calls are deduplicated and sorted.
            val modules = files.groupBy(moduleOf).toSortedMap().map { (path, inside) ->
                ProjectModule(
                    path,
                    inside.size,
                    inside.mapNotNull { LANGUAGES[extension(it)] }.groupingBy { it }.eachCount()
                        .entries.sortedByDescending { it.value }.map { it.key },
                    inside.groupingBy { roles.getValue(it) }.eachCount(),
                    calls[path].orEmpty().distinct().sorted(),
                )
            }
            return ProjectMapFacts(modules, roles)
        }

        /**
         * A file's module: the deepest folder with a build manifest when the folder has modules of
         * its own. Otherwise the code is split by folders: the group holding the most code files
         * is split into its subfolders while it holds at least 40% of them, and each group is
         * named by the deepest folder its files share. Other files go to the deepest module
         * around them, else to their top folder.
         */
        private fun modules(files: List<String>): (String) -> String {
            // Folders holding a manifest; a manifest at the root alone gives "", which does not
            // count as nested.
            val manifests = files.filter { it.substringAfterLast('/') in MANIFESTS }.map(::folder).distinct()
            if (manifests.any { it.isNotEmpty() }) {
                // With "app/pom.xml" and "lib/pom.xml", "app/src/A.kt" maps to "app" and
                // "README.md" to "".
                return { f -> manifests.filter { inside(it, f) }.maxByOrNull { it.length } ?: "" }
            }
            val code = files.filter { extension(it) in CODE }
            // Starts from the one root group "", which contains every path.
            val groups = mutableListOf("")
            // A group is dropped only when no code file sits directly in it, so every code file
            // stays inside some group.
            fun groupOf(f: String) = groups.filter { inside(it, f) }.maxBy { it.length }
            while (groups.size < MOST_MODULES) {
                val members = code.groupBy(::groupOf)
                // Files are regrouped each round because new subgroups take files from their
                // parent.
                val (largest, held) = members.entries.maxByOrNull { it.value.size } ?: break
                // With 100 code files, a largest group of 39 ends the loop and one of 40 is split.
                if (held.size * 10 < code.size * 4) break
                // Each file below the group names the child folder it lies under: splitting ""
                // with "src/a/X.kt" and "lib/Y.kt" adds "src" and "lib", and splitting "src" then
                // adds "src/a".
                val below = held.filter { folder(it) != largest }
                    .map { f -> listOf(largest, f.removePrefix("$largest/").substringBefore('/')).filter(String::isNotEmpty).joinToString("/") }
                    .distinct()
                // A group whose code all sits directly in its own folder cannot split, which ends
                // the loop.
                if (below.isEmpty()) break
                groups += below
                // The parent stays while it still has code files of its own, so they remain
                // grouped under it.
                if (held.none { folder(it) == largest }) groups -= largest
            }
            // Each group is renamed to the deepest folder all its files share: a group "src" whose
            // files all lie in "src/a/x" becomes "src/a/x".
            val named = code.groupBy(::groupOf).values.map { held ->
                held.map { folder(it).split('/') }
                    .reduce { a, b -> a.zip(b).takeWhile { it.first == it.second }.map { it.first } }
                    .joinToString("/")
            }
            // Any file, code or not, goes to the longest named folder containing it; when none
            // does, "docs/a.md" goes to "docs" and "a.md" to "".
            return { f ->
                named.filter { inside(it, f) }.maxByOrNull { it.length } ?: f.substringBefore('/', "")
            }
        }

        /**
         * Rules are tried top to bottom and the first match wins: "src/test/Main.kt" is "test"
         * even when it holds main, and a ".json" inside "k8s" is "infrastructure", not "config".
         */
        private fun role(path: String, index: CodeIndex, kind: String?, main: Boolean): String {
            val name = path.substringAfterLast('/')
            val base = name.substringBeforeLast('.')
            val ext = extension(path)
            val dirs = path.lowercase().split('/').dropLast(1)
            return when {
                dirs.any { it in TEST_DIRS } || TEST_NAME.containsMatchIn(base) -> "test"
                name in MANIFESTS || name.startsWith("settings.gradle") || name == "Makefile" -> "build"
                ext in setOf("tf", "tfvars", "hcl") || name.startsWith("Dockerfile") ||
                    name.startsWith("docker-compose") || dirs.any { it == "k8s" || it == "helm" } -> "infrastructure"
                ext == "sql" || dirs.any { it.startsWith("migration") } -> "schema"
                ext in DOCS -> "docs"
                ext in UI -> "ui"
                ext in CONFIG -> "config"
                // Only code files reach the rules below.
                ext !in CODE -> "other"
                main -> "entry point"
                else -> NAMED_ROLES.firstOrNull { it.first.containsMatchIn(base) }?.second ?: when {
                    kind == "record" || kind == "enum" -> "model"
                    // A file counts as a model when it declares types and every one of their
                    // signatures contains "data class"; a file with no types falls through.
                    index.outline(path).filter { it.kind in Declaration.TYPES }
                        .let { types -> types.isNotEmpty() && types.all { "data class" in it.signature } } -> "model"
                    kind == "interface" -> "interface"
                    else -> "source"
                }
            }
        }

        /**
         * "" when the name has no dot, so "Makefile" gives "", while ".env" gives "env".
         */
        private fun extension(path: String): String = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()

        private fun folder(path: String): String = path.substringBeforeLast('/', "")

        /**
         * The root "" contains everything; the added "/" keeps "app" from containing
         * "application/x".
         */
        private fun inside(folder: String, path: String): Boolean = folder.isEmpty() || path.startsWith("$folder/")
    }
}

/**
 * One module of the folder: its [path] ("" for the root), how many [files] it has, its
 * [languages] (most files first), how many files take each role, and the modules its code
 * [calls] into.
 */
data class ProjectModule(
    val path: String,
    val files: Int,
    val languages: List<String>,
    val roles: Map<String, Int>,
    val calls: List<String>,
)
