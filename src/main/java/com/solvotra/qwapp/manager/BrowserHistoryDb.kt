/*
 * Keeps a SQLite table of viewed goods keyed by id, created on first open at version 1. insert
 * replaces any row with the same id, so a goods re-viewed keeps one row with its newest
 * createTime. history reads every row into GoodsHistoryItem objects sorted by createTime, newest
 * first.
 */
package com.solvotra.qwapp.manager

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.entity.GoodsHistoryItem

/** The goods the user looked at, once each, newest first. */
class BrowserHistoryDb private constructor() : SQLiteOpenHelper(AppApplication.app, "browser_history.db", null, 1) {
    companion object {
        private var instance: BrowserHistoryDb? = null

        /**
         * Created on first call and reused afterwards; it needs AppApplication.app, which
         * AppApplication.onCreate sets.
         */
        fun getInstance(): BrowserHistoryDb = instance ?: BrowserHistoryDb().also { instance = it }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE history (id TEXT PRIMARY KEY, price TEXT, name TEXT, img TEXT, createTime INTEGER)")
    }

    /**
     * Empty: with version 1 fixed in the constructor there is no older schema to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun insert(item: GoodsHistoryItem) {
        val values = ContentValues()
        values.put("id", item.id)
        values.put("price", item.price)
        values.put("name", item.name)
        values.put("img", item.img)
        values.put("createTime", item.createTime)
        writableDatabase.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deletes by id only; the other fields of item are ignored.
     */
    fun delete(item: GoodsHistoryItem) {
        writableDatabase.delete("history", "id = ?", arrayOf(item.id))
    }

    fun clear() {
        writableDatabase.delete("history", null, null)
    }

    val history: List<GoodsHistoryItem>
        get() = readableDatabase.query("history", null, null, null, null, null, "createTime DESC").use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                GoodsHistoryItem().apply {
                    // Index-based reads rely on the CREATE TABLE column order, which a query with
                    // null columns returns.
                    id = it.getString(0)
                    price = it.getString(1)
                    name = it.getString(2)
                    img = it.getString(3)
                    createTime = it.getLong(4)
                }
            }.toList()
        }
}
