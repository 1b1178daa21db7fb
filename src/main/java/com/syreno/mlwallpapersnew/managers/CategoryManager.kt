/*
 * Reads and writes rows of the category table in the SQLite file opened through MLHelper, turning
 * each row into an MLCategory and back. Callers get the manager from getInstance, which keeps one
 * manager per application context. Each method asks the helper for a writable or readable
 * database, runs one statement, and closes any cursor before it returns. Lists and search order
 * rows by _id descending and page them with an offset and a limit, while add inserts or updates by
 * _id.
 */
package com.syreno.mlwallpapersnew.managers

import android.content.ContentValues
import android.content.Context

import com.syreno.mlwallpapersnew.model.MLCategory

class CategoryManager(context: Context) {

    /**
     * Kept so getInstance can tell whether the cached manager was built for the same application
     * context.
     */
    val context: Context
    private var categoryHelper: MLHelper

    init {
        this.context = context
        categoryHelper = MLHelper(context)
    }

    // Updates the row with the same id if it exists, otherwise inserts a new one
    fun add(mlCategory: MLCategory) {
        val db = categoryHelper.writableDatabase

        // The category table declares no key or unique constraint on _id, so this one-row lookup
        // is what keeps ids from repeating. A string id such as "007" is compared as the number 7
        // against the INTEGER column.
        val cursor = db.query(TABLE_NAME, arrayOf(COLUMN_ID), "$COLUMN_ID = ?", arrayOf(mlCategory.id), null, null, null, "1")
        if (cursor.moveToFirst()) {
            val values = ContentValues()
            values.put(CategoryManager.COLUMN_CATEGORY_NAME, mlCategory.category)
            values.put(CategoryManager.COLUMN_DP_CATEGORY, mlCategory.categoryDP)
            values.put(CategoryManager.COLUMN_COUNT, mlCategory.count)
            // The id read back from the found row is written straight into the clause, so every
            // row holding that id gets the new values.
            db.update(CategoryManager.TABLE_NAME, values, "$COLUMN_ID = ${cursor.getLong(COLUMN_ID_INDEX)}", null)
        } else {
            val values = ContentValues()
            values.put(CategoryManager.COLUMN_ID, mlCategory.id)
            values.put(CategoryManager.COLUMN_CATEGORY_NAME, mlCategory.category)
            values.put(CategoryManager.COLUMN_DP_CATEGORY, mlCategory.categoryDP)
            values.put(CategoryManager.COLUMN_COUNT, mlCategory.count)
            // The id goes into an INTEGER column, so a numeric string is stored as a number and
            // later comes back from getList as "7", not "007".
            db.insert(CategoryManager.TABLE_NAME, null, values)
        }
        cursor.close()
    }

    fun update(mlCategory: MLCategory) {
        val db = categoryHelper.writableDatabase

        val values = ContentValues()
        values.put(CategoryManager.COLUMN_CATEGORY_NAME, mlCategory.category)
        values.put(CategoryManager.COLUMN_DP_CATEGORY, mlCategory.categoryDP)
        values.put(CategoryManager.COLUMN_COUNT, mlCategory.count)
        // Unlike add, this inserts nothing when no row has the id, and the call then changes zero
        // rows.
        db.update(CategoryManager.TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(mlCategory.id))
    }

    fun delete(id: String) {
        val db = categoryHelper.writableDatabase
        db.delete(CategoryManager.TABLE_NAME, "$COLUMN_ID = ?", arrayOf(id))
    }

    /**
     * LIMIT is built as "offset, limit", so offset 20 and limit 10 skip the 20 highest ids and
     * return the next 10.
     */
    fun getList(offset: Int, limit: Int): ArrayList<MLCategory> {
        val db = categoryHelper.readableDatabase

        val list = ArrayList<MLCategory>()
        val cursor = db.query(CategoryManager.TABLE_NAME, null, null, null, null, null, "$COLUMN_ID DESC", "$offset, $limit")
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                // Columns are read by fixed position. This works only because a null projection
                // returns them in the order MLHelper created them: _id, category_name,
                // dp_category, count.
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                val category = cursor.getString(CategoryManager.COLUMN_CATEGORY_NAME_INDEX)
                val categoryDP = cursor.getString(CategoryManager.COLUMN_DP_CATEGORY_INDEX)
                val count = cursor.getLong(CategoryManager.COLUMN_COUNT_INDEX).toInt()
                list.add(MLCategory(id, category, categoryDP, count))
            }
        }
        cursor.close()
        return list
    }

    /**
     * Uses the same mapping as the paged overload but returns every row, highest id first. An
     * empty table gives an empty list.
     */
    fun getList(): ArrayList<MLCategory> {
        val db = categoryHelper.readableDatabase

        val list = ArrayList<MLCategory>()
        val cursor = db.query(CategoryManager.TABLE_NAME, null, null, null, null, null, "$COLUMN_ID DESC", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(COLUMN_ID_INDEX).toString()
                val category = cursor.getString(CategoryManager.COLUMN_CATEGORY_NAME_INDEX)
                val categoryDP = cursor.getString(CategoryManager.COLUMN_DP_CATEGORY_INDEX)
                val count = cursor.getLong(CategoryManager.COLUMN_COUNT_INDEX).toInt()
                list.add(MLCategory(id, category, categoryDP, count))
            }
        }
        cursor.close()
        return list
    }

    fun search(query: String, offset: Int, limit: Int): ArrayList<MLCategory> {
        val db = categoryHelper.readableDatabase

        val list = ArrayList<MLCategory>()
        // The query is bound as a parameter and wrapped in % on both sides, so "mage" matches any
        // name containing it, ignoring ASCII case as SQLite LIKE does. With ESCAPE '$', a caller
        // can pass "$%" to match a literal percent sign.
        val cursor = db.query(CategoryManager.TABLE_NAME, null, "$COLUMN_CATEGORY_NAME LIKE '%' || ? || '%' ESCAPE '$'", arrayOf(query), null, null, "$COLUMN_ID DESC", "$offset, $limit")
        while (cursor.moveToNext()) {
            val id = cursor.getLong(COLUMN_ID_INDEX).toString()
            val category = cursor.getString(CategoryManager.COLUMN_CATEGORY_NAME_INDEX)
            val categoryDP = cursor.getString(CategoryManager.COLUMN_DP_CATEGORY_INDEX)
            val count = cursor.getLong(CategoryManager.COLUMN_COUNT_INDEX).toInt()
            list.add(MLCategory(id, category, categoryDP, count))
        }
        cursor.close()
        return list
    }

    companion object {

        const val COLUMN_CATEGORY_NAME = "category_name"
        const val COLUMN_DP_CATEGORY = "dp_category"
        const val COLUMN_ID = "_id"
        const val COLUMN_COUNT = "count"
        const val TABLE_NAME = "category"
        /**
         * These positions must match the column order of the category table in MLHelper.
         */
        const val COLUMN_CATEGORY_NAME_INDEX = 1
        const val COLUMN_DP_CATEGORY_INDEX = 2
        const val COLUMN_ID_INDEX = 0
        const val COLUMN_COUNT_INDEX = 3

        private var instance: CategoryManager? = null

        /**
         * Returns the application's one manager, so that its database is opened once.
         */
        @Synchronized
        fun getInstance(context: Context): CategoryManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context == app } ?: CategoryManager(app).also { instance = it }
        }
    }
}
