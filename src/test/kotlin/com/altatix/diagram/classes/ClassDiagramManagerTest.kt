/*
 * Checks that ClassDiagramManager reads the SampleFolder's Kotlin and Java headers into classes
 * and typed relations. The diagram for a folder lists each class with its members and their
 * visibility, and marks types that are used but not declared there as external. It links classes
 * by extends, implements and has. Passing a class id narrows the diagram to that class and its
 * neighbours, and a folder with no classes gives null.
 */
package com.altatix.diagram.classes

import com.altatix.diagram.SampleFolder
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClassDiagramManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `reads extends, implements and property types from Kotlin and Java headers`() {
        val classes = ClassDiagramManager(SampleFolder.open(dir))
        val d = classes.diagram("app", null)!!
        val names = d.classes.associate { it.id to it.name }
        // Relations are compared by class name rather than by id, and as a set, so order does not
        // matter.
        val relations = d.relations.map { Triple(names[it.from], names[it.to], it.kind) }.toSet()
        assertEquals(
            setOf(
                Triple("Shop", "Base", "extends"), Triple("Shop", "Store", "implements"),
                Triple("Shop", "Store", "has"), Triple("Shop", "Item", "has"),
                Triple("Report", "Printer", "extends"), Triple("Report", "Runnable", "implements"),
                Triple("Report", "Shop", "has"),
            ),
            relations,
        )
        // Runnable is referenced but not declared in the sample, so it is the only external class.
        assertEquals(listOf("Runnable"), d.classes.filter { it.external }.map { it.name })
        val shop = d.classes.single { it.name == "Shop" }
        assertEquals(ClassMember("items", "property", "private", "val items: MutableList<Item>"), shop.members.first())
        assertEquals("public", shop.members.single { it.name == "total" }.visibility)
        // A Java member with no modifier gets "package" visibility.
        assertEquals("package", d.classes.single { it.name == "Printer" }.members.single().visibility)

        // Around one type: the type and the types next to it.
        val base = d.classes.single { it.name == "Base" }
        // An empty folder with a focus id still finds the class: Base and the Shop that extends
        // it.
        assertEquals(setOf("Base", "Shop"), classes.diagram("", base.id)!!.classes.map { it.name }.toSet())
        assertNull(classes.diagram("nowhere", null))
    }
}
