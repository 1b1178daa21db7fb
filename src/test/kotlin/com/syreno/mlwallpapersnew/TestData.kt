package com.syreno.mlwallpapersnew

import java.io.File

/** Writes a data folder for the server's stand-in: each row's fields joined by tabs. */
fun serverData(dir: File, wallpapers: List<String> = emptyList(), categories: List<String> = emptyList(),
               deleted: List<String> = emptyList()): File {
    File(dir, "wallpapers.tsv").writeText(wallpapers.joinToString("\n"))
    File(dir, "categories.tsv").writeText(categories.joinToString("\n"))
    File(dir, "deleted.tsv").writeText(deleted.joinToString("\n"))
    return dir
}
