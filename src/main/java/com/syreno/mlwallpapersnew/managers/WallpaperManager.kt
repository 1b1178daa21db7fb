/*
 * Reads and writes the wallpaper table, which links each wallpaper to a category through a text
 * category_id and stores a text time. getInstance returns one manager per application context.
 * Each method opens the database through its own MLHelper, runs one statement, and closes any
 * cursor. add inserts or updates by _id, and the list methods order rows by time descending. Two
 * delete methods remove either one wallpaper or every wallpaper of a category.
 */
package com.syreno.mlwallpapersnew.managers

import android.content.ContentValues
import android.content.Context

import com.syreno.mlwallpapersnew.model.MLWallpaper

class WallpaperManager(context: Context) {

    /**
     * Used by getInstance to check that the cached manager belongs to the current application
     * context.
     */
    var context: Context
    private var wallpaperHelper: MLHelper

    init {
        this.context = context
        wallpaperHelper = MLHelper(context)
    }

    // Updates the row with the same id if it exists, otherwise inserts a new one
    fun add(mlWallpaper: MLWallpaper) {
        val db = wallpaperHelper.writableDatabase

        // The wallpaper table declares no key on _id, so this lookup is what stops a second add of
        // the same id from creating a duplicate row.
        val cursor = db.query(TABLE_NAME, arrayOf(COLUMN_ID), "$COLUMN_ID = ?", arrayOf(mlWallpaper.id), null, null, null, "1")
        if (cursor.moveToFirst()) {
            val values = ContentValues()
            values.put(WallpaperManager.COLUMN_TITLE, mlWallpaper.title)
            values.put(WallpaperManager.COLUMN_NAME, mlWallpaper.name)
            values.put(WallpaperManager.COLUMN_CATEGORY_ID, mlWallpaper.category)
            values.put(WallpaperManager.COLUMN_TIME, mlWallpaper.time)
            // The id taken from the found row goes straight into the clause, so every row with
            // that id receives the new title, name, category and time.
            db.update(WallpaperManager.TABLE_NAME, values, "$COLUMN_ID = ${cursor.getLong(COLUMN_ID_INDEX)}", null)
        } else {
            val values = ContentValues()
            values.put(WallpaperManager.COLUMN_ID, mlWallpaper.id)
            values.put(WallpaperManager.COLUMN_TITLE, mlWallpaper.title)
            values.put(WallpaperManager.COLUMN_NAME, mlWallpaper.name)
            values.put(WallpaperManager.COLUMN_CATEGORY_ID, mlWallpaper.category)
            values.put(WallpaperManager.COLUMN_TIME, mlWallpaper.time)
            db.insert(WallpaperManager.TABLE_NAME, null, values)
        }
        cursor.close()
    }

    /**
     * The Int is bound as text and category_id is a TEXT column, so 5 matches a stored "5" but not
     * "05".
     */
    fun getListFromCategory(categoryId: Int): ArrayList<MLWallpaper> {
        val db = wallpaperHelper.readableDatabase

        val list = ArrayList<MLWallpaper>()
        // Because time is TEXT, DESC compares strings character by character, so "9" sorts above
        // "10".
        val cursor = db.query(TABLE_NAME, null, "$COLUMN_CATEGORY_ID = ?", arrayOf(categoryId.toString()), null, null, "$COLUMN_TIME DESC", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                val title = cursor.getString(COLUMN_TITLE_INDEX)
                val name = cursor.getString(COLUMN_NAME_INDEX)
                val categoryId = cursor.getString(COLUMN_CATEGORY_ID_INDEX)
                val time = cursor.getString(COLUMN_TIME_INDEX)
                list.add(MLWallpaper(id, title, name, categoryId, time))
            }
        }
        cursor.close()
        return list
    }

    fun update(mlWallpaper: MLWallpaper) {
        val db = wallpaperHelper.writableDatabase

        val values = ContentValues()
        values.put(WallpaperManager.COLUMN_TITLE, mlWallpaper.title)
        values.put(WallpaperManager.COLUMN_NAME, mlWallpaper.name)
        values.put(WallpaperManager.COLUMN_CATEGORY_ID, mlWallpaper.category)
        values.put(WallpaperManager.COLUMN_TIME, mlWallpaper.time)
        // This affects zero rows if the id is absent; unlike add, it never inserts.
        db.update(WallpaperManager.TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(mlWallpaper.id))
    }

    fun delete(id: String) {
        val db = wallpaperHelper.writableDatabase
        db.delete(WallpaperManager.TABLE_NAME, "$COLUMN_ID = ?", arrayOf(id))
    }

    /**
     * The argument is a category id, not a wallpaper id: every wallpaper whose category_id equals
     * it is removed.
     */
    fun deleteFromCategoryId(id: String) {
        val db = wallpaperHelper.writableDatabase
        db.delete(WallpaperManager.TABLE_NAME, "$COLUMN_CATEGORY_ID = ?", arrayOf(id))
    }

    fun getList(offset: Int, limit: Int): ArrayList<MLWallpaper> {
        val db = wallpaperHelper.readableDatabase

        val list = ArrayList<MLWallpaper>()
        // Offset 20 with limit 10 skips the 20 highest time values and returns the next 10.
        val cursor = db.query(WallpaperManager.TABLE_NAME, null, null, null, null, null, "$COLUMN_TIME DESC", "$offset, $limit")
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                // Positions 0 to 4 follow the wallpaper table's column order in MLHelper: _id,
                // title, name, category_id, time.
                val title = cursor.getString(COLUMN_TITLE_INDEX)
                val name = cursor.getString(COLUMN_NAME_INDEX)
                val categoryId = cursor.getString(COLUMN_CATEGORY_ID_INDEX)
                val time = cursor.getString(COLUMN_TIME_INDEX)
                list.add(MLWallpaper(id, title, name, categoryId, time))
            }
        }
        cursor.close()
        return list
    }

    fun getList(): ArrayList<MLWallpaper> {
        val db = wallpaperHelper.readableDatabase

        val list = ArrayList<MLWallpaper>()
        // Returns every wallpaper ordered by time, or an empty list when the table is empty.
        val cursor = db.query(WallpaperManager.TABLE_NAME, null, null, null, null, null, "$COLUMN_TIME DESC", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                val title = cursor.getString(COLUMN_TITLE_INDEX)
                val name = cursor.getString(COLUMN_NAME_INDEX)
                val categoryId = cursor.getString(COLUMN_CATEGORY_ID_INDEX)
                val time = cursor.getString(COLUMN_TIME_INDEX)
                list.add(MLWallpaper(id, title, name, categoryId, time))
            }
        }
        cursor.close()
        return list
    }

    companion object {

        const val COLUMN_TITLE = "title"
        const val COLUMN_NAME = "name"
        const val COLUMN_CATEGORY_ID = "category_id"
        const val COLUMN_TIME = "time"
        const val COLUMN_ID = "_id"
        const val TABLE_NAME = "wallpaper"
        const val COLUMN_TITLE_INDEX = 1
        const val COLUMN_NAME_INDEX = 2
        const val COLUMN_CATEGORY_ID_INDEX = 3
        const val COLUMN_TIME_INDEX = 4
        const val COLUMN_ID_INDEX = 0

        private var instance: WallpaperManager? = null

        /**
         * Returns the application's one manager, so that its database is opened once.
         */
        @Synchronized
        fun getInstance(context: Context): WallpaperManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context == app } ?: WallpaperManager(app).also { instance = it }
        }
    }
}
