/*
 * Holds app-wide constants and helpers: endpoint paths built by templating one server base, item
 * type tags, a shared bitmap slot, generic Gson parsing, a day-of-month check, and a sync step.
 * The sync step fetches the server's deletion list, parses it with JsonToObject, and uses the type
 * tags to route each entry to the wallpaper, category or favorite manager. Everything sits in the
 * companion object, so callers use Utils members without an instance.
 */
package com.syreno.mlwallpapersnew.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syreno.mlwallpapersnew.managers.CategoryManager
import com.syreno.mlwallpapersnew.managers.FavoriteManager
import com.syreno.mlwallpapersnew.managers.WallpaperManager
import com.syreno.mlwallpapersnew.model.MLDeleteItem
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class Utils {

    companion object {
        const val URL_SERVER = "https://wallpapers.example/mlwallpaper/v1"
        const val URL_LIST_CG = "$URL_SERVER/list_category"
        const val URL_LIST_WP = "$URL_SERVER/list_wallpapers"
        const val URL_LIST_DELETE = "$URL_SERVER/list_delete"
        const val REQUEST_IMAGE = "https://wallpapers.example/mlwallpaper/upload/"
        const val REQUEST_THUMBNAIL = "https://wallpapers.example/mlwallpaper/upload/thumbnail/"
        const val TYPE_WALLPAPER = "wallpaper"
        const val TYPE_CATEGORY = "category"

        /**
         * Process-wide mutable slot that keeps the last assigned bitmap referenced until it is
         * reassigned or set to null.
         */
        var bitmapTransfer: Bitmap? = null

        /**
         * T is inferred at the call site and is not checked against type, so a mismatch only
         * surfaces as a cast failure where the result is used.
         */
        fun <T> JsonToObject(string: String, type: Type): T {
            val gson = Gson()
            return gson.fromJson(string, type)
        }

        // True when the day of month of the given date equals today's day of month
        @SuppressLint("SimpleDateFormat")
        fun isDayOfMonthToday(dateStr: String): Boolean {
            var result = false

            val calendar = Calendar.getInstance()
            var today = calendar.get(Calendar.DATE).toString()

            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            // Calendar.DATE is unpadded (1..31), while the "dd" pattern yields two digits, so day
            // 5 becomes "05" to compare equal.
            if (today.length < 2) {
                today = "0$today"
            }

            try {
                // Text that does not match the pattern throws ParseException, which is caught, so
                // the method returns false.
                val date = format.parse(dateStr)
                val dayFormat = SimpleDateFormat("dd")
                val day = dayFormat.format(date)

                // Month and year are ignored, so any date on the 15th matches when today is the
                // 15th.
                result = day == today
                Log.d("SELISIH HARI", "$day == $today")
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return result
        }

        // Removes locally stored wallpapers and categories that the server lists as deleted
        fun cekDeleteItem(context: Context) {
            HttpHandler("GET", URL_LIST_DELETE, null, object : HttpHandler.ResponseListener {
                override fun onSuccessResponse(response: String?) {
                    if (response != null) {
                        // The anonymous TypeToken subclass keeps the full generic type
                        // ArrayList<MLDeleteItem>, which erasure would otherwise lose.
                        val listDelete: ArrayList<MLDeleteItem> = JsonToObject(response, object : TypeToken<ArrayList<MLDeleteItem>>() {}.type)

                        val manager = WallpaperManager.getInstance(context)
                        val managerCategory = CategoryManager.getInstance(context)
                        val managerFavorite = FavoriteManager.getInstance(context)

                        listDelete.forEach {
                            // The favorite entry with the same id is removed too, so favorites
                            // never keep a deleted wallpaper; typeItem values other than the two
                            // tags are skipped.
                            if (it.typeItem == TYPE_WALLPAPER) {
                                manager.delete(it.idItem)
                                managerFavorite.delete(it.idItem)
                            }

                            if (it.typeItem == TYPE_CATEGORY) {
                                // Wallpapers stored under the deleted category id are removed as
                                // well.
                                managerCategory.delete(it.idItem)
                                manager.deleteFromCategoryId(it.idItem)
                            }
                        }

                    }
                }

                override fun onErrorResponse(error: String?) {

                }
            }).start()
        }
    }

}
