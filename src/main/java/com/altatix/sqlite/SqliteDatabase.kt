/*
 * Wraps one Exposed Database over a SQLite file. open creates the folder, the file and any missing
 * tables and columns, and writes the schema version into user_version before it hands the database
 * out. read, write and close all take the same ReentrantLock, so only one of them runs at a time
 * in this process. A thread that already holds the lock can call again without blocking on itself.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file opened with its [Schema]. Transactions run one at a time, since SQLite takes
 * one writer.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {
    private val lock = ReentrantLock()

    /** The tables of a database, the version they were written for, and its name. */
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    /** Runs [block] in a transaction, as [write] does: nothing keeps it from writing. */
    fun <T> read(block: JdbcTransaction.() -> T): T = lock.withLock { transaction(database) { block() } }

    /** Runs [block] in a transaction whose changes are committed together. */
    fun <T> write(block: JdbcTransaction.() -> T): T = lock.withLock { transaction(database) { block() } }

    /**
     * close waits for any running transaction to finish before it unregisters the database.
     */
    override fun close() = lock.withLock { TransactionManager.closeAndUnregister(database) }

    companion object {
        /** Opens the file at [path], creating it and the schema's missing tables and columns. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // parent is null only for a path at a filesystem root, and then no folder is made.
            path.toAbsolutePath().parent?.let(Files::createDirectories)
            val db = SqliteDatabase(Database.connect("jdbc:sqlite:${path.toAbsolutePath()}", driver = "org.sqlite.JDBC"))
            db.write {
                // Tables that already exist are left alone here; only the columns they lack are
                // added next.
                SchemaUtils.create(*schema.tables.toTypedArray())
                val missing = SchemaUtils.addMissingColumnsStatements(*schema.tables.toTypedArray())
                missing.forEach { exec(it) }
                // user_version is set to schema.version on every open, whatever the file held
                // before.
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return db
        }
    }
}
