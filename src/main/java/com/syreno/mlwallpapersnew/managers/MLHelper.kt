/*
 * Creates the single SQLite file shared by the wallpaper, category and favorite managers, each of
 * which builds its own MLHelper on that file.
 */
package com.syreno.mlwallpapersnew.managers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MLHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Runs once when the file is first created. The transaction makes the three tables appear
     * together or not at all.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE wallpaper (_id INTEGER, title TEXT, name TEXT, category_id TEXT, time TEXT)")
            db.execSQL("CREATE TABLE category (_id INTEGER, category_name TEXT, dp_category TEXT, count INTEGER)")
            db.execSQL("CREATE TABLE favorite (_id INTEGER, title TEXT, name TEXT)")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    companion object {

        private const val DB_NAME = "MLWallpaperLegendsHD.db"
        private const val DB_VERSION = 1
    }
}
