/*
 * Stores rows of the favorite table, which holds only an id, title and name, and reads them back
 * as MLWallpaper objects whose category and time are empty strings. getInstance hands out one
 * manager per application context. Each method opens the database through its MLHelper, runs one
 * statement or query, and closes its cursor. add inserts or updates by _id, get looks up one id,
 * and both lists are ordered by _id descending.
 */
package com.syreno.mlwallpapersnew.managers

import android.content.ContentValues
import android.content.Context

import com.syreno.mlwallpapersnew.model.MLWallpaper

class FavoriteManager(context: Context) {

    /**
     * Compared in getInstance to decide whether the cached manager can be reused.
     */
    var context: Context
    private var favoriteHelper: MLHelper

    init {
        this.context = context
        favoriteHelper = MLHelper(context)
    }

    // Updates the row with the same id if it exists, otherwise inserts a new one
    fun add(mlWallpaper: MLWallpaper) {
        val db = favoriteHelper.writableDatabase

        // No unique constraint exists on _id, so this lookup chooses between update and insert and
        // keeps one row per id.
        val cursor = db.query(FavoriteManager.TABLE_NAME, arrayOf(COLUMN_ID), "$COLUMN_ID = ?", arrayOf(mlWallpaper.id), null, null, null, "1")
        if (cursor.moveToFirst()) {
            val values = ContentValues()
            values.put(FavoriteManager.COLUMN_TITLE, mlWallpaper.title)
            values.put(FavoriteManager.COLUMN_NAME, mlWallpaper.name)
            db.update(FavoriteManager.TABLE_NAME, values, "$COLUMN_ID = ${cursor.getLong(COLUMN_ID_INDEX)}", null)
        } else {
            val values = ContentValues()
            values.put(FavoriteManager.COLUMN_ID, mlWallpaper.id)
            values.put(FavoriteManager.COLUMN_TITLE, mlWallpaper.title)
            values.put(FavoriteManager.COLUMN_NAME, mlWallpaper.name)
            db.insert(FavoriteManager.TABLE_NAME, null, values)
        }
        cursor.close()
    }

    /**
     * Returns null when no row has the id. Otherwise it returns a wallpaper whose category and
     * time are empty, because the table has no such columns. As an operator, it can be called as
     * manager[id].
     */
    operator fun get(id: String): MLWallpaper? {
        val db = favoriteHelper.writableDatabase

        var mlWallpaper: MLWallpaper? = null
        val cursor = db.query(FavoriteManager.TABLE_NAME, null, "$COLUMN_ID = ?", arrayOf(id), null, null, null, "1")
        if (cursor.moveToFirst()) {
            val wallId = cursor.getLong(COLUMN_ID_INDEX).toString()
            val title = cursor.getString(FavoriteManager.COLUMN_TITLE_INDEX)
            val name = cursor.getString(FavoriteManager.COLUMN_NAME_INDEX)
            mlWallpaper = MLWallpaper(wallId, title, name, "", "")
        }
        cursor.close()
        return mlWallpaper
    }

    fun update(mlWallpaper: MLWallpaper) {
        val db = favoriteHelper.writableDatabase

        val values = ContentValues()
        values.put(FavoriteManager.COLUMN_TITLE, mlWallpaper.title)
        values.put(FavoriteManager.COLUMN_NAME, mlWallpaper.name)
        // This changes nothing when the id is absent; only add inserts.
        db.update(FavoriteManager.TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(mlWallpaper.id))
    }

    fun delete(id: String) {
        val db = favoriteHelper.writableDatabase
        db.delete(FavoriteManager.TABLE_NAME, "$COLUMN_ID = ?", arrayOf(id))
    }

    fun getList(offset: Int, limit: Int): ArrayList<MLWallpaper> {
        val db = favoriteHelper.readableDatabase

        val list = ArrayList<MLWallpaper>()
        // Offset 0 with limit 10 returns the ten highest ids, and offset 10 returns the next ten.
        val cursor = db.query(FavoriteManager.TABLE_NAME, null, null, null, null, null, "$COLUMN_ID DESC", "$offset, $limit")
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                // Positions 1 and 2 follow the column order of the favorite table created in
                // MLHelper.
                val title = cursor.getString(FavoriteManager.COLUMN_TITLE_INDEX)
                val name = cursor.getString(FavoriteManager.COLUMN_NAME_INDEX)
                list.add(MLWallpaper(id, title, name, "", ""))
            }
        }
        cursor.close()
        return list
    }

    fun getList(): ArrayList<MLWallpaper> {
        val db = favoriteHelper.readableDatabase

        val list = ArrayList<MLWallpaper>()
        // Returns every favourite, highest id first, or an empty list.
        val cursor = db.query(FavoriteManager.TABLE_NAME, null, null, null, null, null, "$COLUMN_ID DESC", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                val title = cursor.getString(FavoriteManager.COLUMN_TITLE_INDEX)
                val name = cursor.getString(FavoriteManager.COLUMN_NAME_INDEX)
                list.add(MLWallpaper(id, title, name, "", ""))
            }
        }
        cursor.close()
        return list
    }

    companion object {

        const val COLUMN_TITLE = "title"
        const val COLUMN_NAME = "name"
        const val COLUMN_ID = "_id"
        const val TABLE_NAME = "favorite"
        const val COLUMN_TITLE_INDEX = 1
        const val COLUMN_NAME_INDEX = 2
        const val COLUMN_ID_INDEX = 0

        private var instance: FavoriteManager? = null

        /**
         * Returns the application's one manager, so that its database is opened once.
         */
        @Synchronized
        fun getInstance(context: Context): FavoriteManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context == app } ?: FavoriteManager(app).also { instance = it }
        }
    }
}
