/*
 * Writes four small source files into a directory and opens it as a workspace for the diagram
 * tests. The Kotlin file has supertypes, an interface, and a function with a loop, continue, an
 * if/else-if chain, a throw and an early return. The Java file has a class whose switch lets case
 * 0 fall through. The SQL file has tables linked by a foreign key, and the Terraform file has two
 * resources, one referring to the other.
 */
package com.altatix.diagram

import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path

/** A small folder for the diagram tests: Kotlin and Java classes, a schema and a Terraform module. */
object SampleFolder {
    /**
     * Keys are paths relative to the folder; values are raw strings whose shared indentation is
     * removed on writing.
     */
    private val files = mapOf(
        "app/Shop.kt" to """
            package app

            class Shop(private val store: Store) : Base(), Store {
                private val items: MutableList<Item> = mutableListOf()

                override fun find(id: Int): Item? = items.firstOrNull { it.id == id }

                fun total(limit: Int): Int {
                    var sum = 0
                    for (item in items) {
                        if (item.id > limit) {
                            continue
                        }
                        sum += find(item.id)?.id ?: 0
                    }
                    if (sum > 100) {
                        throw IllegalStateException("too much")
                    } else if (sum == 0) {
                        return -1
                    }
                    return sum
                }
            }

            interface Store {
                fun find(id: Int): Item?
            }

            open class Base

            class Item(val id: Int, val name: String)
        """,
        "app/Report.java" to """
            package app;

            public class Report extends Printer implements Runnable {
                private Shop shop;

                public void run() {
                    switch (shop.total(3)) {
                        case 0:
                            print("none");
                        case 1:
                            print("one");
                            break;
                        default:
                            print("many");
                    }
                }
            }

            class Printer {
                void print(String text) { }
            }
        """,
        "db/schema.sql" to """
            -- the shop's tables
            CREATE TABLE users (
                id INTEGER PRIMARY KEY,
                name VARCHAR(80) NOT NULL
            );
            CREATE TABLE orders (
                id INTEGER PRIMARY KEY,
                user_id INTEGER NOT NULL,
                FOREIGN KEY (user_id) REFERENCES users(id)
            );
            CREATE TABLE lines (id INTEGER, order_id INTEGER, price NUMERIC(10, 2));
        """,
        "infra/main.tf" to """
            resource "aws_s3_bucket" "logs" {
              bucket = "shop-logs"
            }

            resource "aws_cloudfront_distribution" "cdn" {
              # served from the bucket
              origin {
                domain_name = aws_s3_bucket.logs.bucket_domain_name
              }
            }
        """,
    )

    /** Writes the folder into [dir] and opens it. */
    fun open(dir: Path): WorkspaceManager {
        for ((path, text) in files) {
            val file = dir.resolve(path)
            // Parent folders such as app, db and infra are created before writing, and
            // createDirectories accepts folders that already exist.
            Files.createDirectories(file.parent)
            // trimIndent removes the common leading indentation and the blank first and last
            // lines, and a newline is added so each file ends with one.
            Files.writeString(file, text.trimIndent() + "\n")
        }
        // The manager is opened on the written folder before it is returned, so callers get it
        // ready to use.
        return WorkspaceManager().also { it.open(dir.toString()) }
    }
}
