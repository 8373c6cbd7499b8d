/*
 * Builds class diagrams from the workspace index. Every type in every listed file is collected,
 * and each type's relations are computed once up front. Then either one type with its neighbours
 * is chosen, or all types in the files of a scope. The chosen types are capped. Relations are kept
 * only between kept types or toward names no file declares, and those names become external
 * placeholder classes. TypeHeaders does all header parsing, and resolve picks among same-named
 * types.
 */
package com.altatix.diagram.classes

import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.WorkspaceManager

/** Draws class diagrams from the index: the types of a scope, or one type and the types around it. */
class ClassDiagramManager(private val workspace: WorkspaceManager) {

    /**
     * With [typeId], the type and the types it extends, implements or holds, and those that do so
     * to it; otherwise the types declared in the files of [scope] ("" for the whole folder). Null
     * when the type is unknown or the scope declares none.
     */
    fun diagram(scope: String, typeId: String?): ClassDiagram? {
        val index = workspace.index
        // Types are collected from the whole folder even for a one-type diagram, because the name
        // lookup and the search for types pointing at the center both need every type.
        val types = index.tree().files.flatMap { file -> index.outline(file).filter { it.kind in TYPES } }
        val byName = types.groupBy { it.name }
        // Relations are computed for every type, not only shown ones, so types that point at the
        // center can be found among all of them.
        val relations = types.associate { it.id to relationsOf(it, index, byName) }
        val shown: List<SymbolResponse>
        var skipped = 0
        if (typeId != null) {
            val center = types.firstOrNull { it.id == typeId } ?: return null
            // The center's external targets end up in near too, but they match no type id, so only
            // declared types are added.
            val near = relations.getValue(center.id).map { it.to }.toSet() +
                relations.filterValues { list -> list.any { it.to == center.id } }.keys
            // The center always comes first, so the MAX_CLASSES cut never drops it.
            shown = listOf(center) + types.filter { it.id in near && it.id != center.id }
        } else {
            // The scope "src/a" takes "src/a/B.kt" and the file "src/a" itself, but not
            // "src/ab/C.kt".
            val files = types.map { it.file }.distinct().filter { scope.isEmpty() || it == scope || it.startsWith("$scope/") }
            if (files.isEmpty()) return null
            // With 200 matching files, the first 150 are read and skipped becomes 50.
            val read = files.take(MAX_FILES).toSet()
            skipped = files.size - read.size
            shown = types.filter { it.file in read }
        }
        // With 75 shown types, 60 are kept and omitted becomes 15.
        val kept = shown.take(MAX_CLASSES)
        val ids = kept.map { it.id }.toSet()
        // A relation into a type dropped by the cut disappears instead of pointing at a class that
        // is not drawn.
        val links = kept.flatMap { relations.getValue(it.id) }.filter { it.to in ids || it.to.startsWith(EXTERNAL) }
        val externals = links.filter { it.to.startsWith(EXTERNAL) }.distinctBy { it.to }.map {
            val name = it.to.removePrefix(EXTERNAL)
            // distinctBy keeps the first relation seen for each external name, so its kind alone
            // decides interface or class.
            DiagramClass(it.to, name, if (it.kind == "implements") "interface" else "class", name, emptyList(), "", 0, 0, true)
        }
        return ClassDiagram(kept.map { classOf(it) } + externals, links, shown.size - kept.size, skipped)
    }

    private fun classOf(type: SymbolResponse): DiagramClass {
        val kotlin = kotlin(type.file)
        val members = workspace.classInfo(type.id)?.members.orEmpty()
            .filter { it.callable || it.kind in PROPERTIES }
            .map {
                // For interface members, Java headers without a modifier read as public rather
                // than package.
                val (visibility, signature) = TypeHeaders.visibility(it.signature, kotlin, type.kind == "interface")
                ClassMember(it.name, it.kind, visibility, signature)
            }
        return DiagramClass(type.id, type.name, type.kind, type.signature, members, type.file, type.startLine, type.endLine, false)
    }

    /** What [type] extends or implements (from its header) and the declared types its properties hold. */
    private fun relationsOf(type: SymbolResponse, index: CodeIndex, byName: Map<String, List<SymbolResponse>>): List<ClassRelation> {
        val kotlin = kotlin(type.file)
        val supers = TypeHeaders.supertypes(type.signature, kotlin).map { s ->
            val target = resolve(s.name, type, byName)
            // This rule applies only when the header does not say the kind. An unresolved name
            // falls to implements unless the declaring type is an interface.
            val kind = s.kind ?: when {
                type.kind == "interface" -> "extends"
                target != null && target.kind != "interface" -> "extends"
                else -> "implements"
            }
            // Unresolved names get an EXTERNAL-prefixed id so diagram can tell them apart and draw
            // placeholders.
            ClassRelation(type.id, target?.id ?: "$EXTERNAL${s.name}", kind, type.file, type.startLine)
        }
        // Each held type text is paired with its line: header val/var parameters use the type's
        // start line, and properties of this owner inside the type's line range use their own
        // line.
        val held = TypeHeaders.headerProperties(type.signature, kotlin).map { it to type.startLine } +
            index.outline(type.file)
                .filter { it.kind in PROPERTIES && it.owner == type.name && it.startLine in type.startLine..type.endLine }
                .map { TypeHeaders.propertyType(it.signature, kotlin) to it.startLine }
        // A type text such as "Map<String, Order>" yields String, Map and Order. Only names
        // resolving to another declared type give a has relation.
        val has = held.flatMap { (text, line) ->
            TypeHeaders.typeNames(text).mapNotNull { resolve(it, type, byName) }
                .filter { it.id != type.id }
                .map { ClassRelation(type.id, it.id, "has", type.file, line) }
        }
        // One relation is kept per target and kind, so a type held by several properties keeps the
        // first line found.
        return (supers + has).distinctBy { it.to to it.kind }
    }

    /** The declared type named [name] that [from] most likely means: in its file, then its folder, then any. */
    private fun resolve(name: String, from: SymbolResponse, byName: Map<String, List<SymbolResponse>>): SymbolResponse? {
        val candidates = byName[name] ?: return null
        val folder = from.file.substringBeforeLast('/', "")
        // Files without a slash share the "" folder. When neither the file nor the folder matches,
        // the first declared type with that name wins.
        return candidates.firstOrNull { it.file == from.file }
            ?: candidates.firstOrNull { it.file.substringBeforeLast('/', "") == folder }
            ?: candidates.first()
    }

    private fun kotlin(file: String) = file.endsWith(".kt") || file.endsWith(".kts")

    private companion object {
        const val MAX_CLASSES = 60
        const val MAX_FILES = 150
        const val EXTERNAL = "external:"
        val TYPES = setOf("class", "interface", "object", "enum", "record")
        val PROPERTIES = setOf("property", "field")
    }
}
