/*
 * Serializable holder for a wallpaper record, with every field kept as a string.
 */
package com.syreno.mlwallpapersnew.model

import java.io.Serializable

class MLWallpaper(
    var id: String,
    var title: String,
    var name: String,
    var category: String,
    var time: String
) : Serializable
