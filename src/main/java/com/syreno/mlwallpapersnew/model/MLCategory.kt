/*
 * Serializable holder for a category record: id, category, categoryDP and a count.
 */
package com.syreno.mlwallpapersnew.model

import java.io.Serializable

class MLCategory(var id: String, var category: String, var categoryDP: String, var count: Int) :
    Serializable
