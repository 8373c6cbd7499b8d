package com.altatix.supercanvas.canvas.store

import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.chat.store.BoardChatsTable
import com.altatix.supercanvas.page.store.PagesTable

/**
 * Canvas storage schema: boards, their asset bytes, chat history, and the
 * published pages.
 */
object CanvasSchema {
    /**
     * The chat and page tables from other packages are registered in this same supercanvas schema.
     */
    val schema: SqliteDatabase.Schema = SqliteDatabase.Schema(
        3,
        listOf(
            BoardsTable,
            BoardAssetsTable,
            BoardChatsTable,
            PagesTable,
        ),
        name = "supercanvas",
    )
}
