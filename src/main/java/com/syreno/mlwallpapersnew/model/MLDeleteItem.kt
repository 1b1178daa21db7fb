/*
 * A plain holder that pairs an id with an item's id and type.
 */
package com.syreno.mlwallpapersnew.model

class MLDeleteItem(var id: String, var idItem: String, var typeItem: String)
