/*
 * serve() writes the given rows into a fresh temporary folder, copies the sample images beside
 * them, and starts a WallpaperServer on that folder through AppHost. stopServer() stops the server
 * after each test. Tests that need the server extend this class.
 */
package com.syreno.mlwallpapersnew

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import stubs.server.WallpaperServer
import stubs.start.AppHost
import java.io.File

/** A test against the server's stand-in, on a data folder that the test writes. */
abstract class ServerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private var server: WallpaperServer? = null

    /** Serves the rows given, each row's fields joined by tabs, with the sample's images. */
    fun serve(wallpapers: List<String> = emptyList(), categories: List<String> = emptyList(),
              deleted: List<String> = emptyList()): File {
        // A new folder on every call, so a second serve() in one test never sees the first call's
        // files.
        val dir = tmp.newFolder()
        File(dir, "wallpapers.tsv").writeText(wallpapers.joinToString("\n"))
        File(dir, "categories.tsv").writeText(categories.joinToString("\n"))
        File(dir, "deleted.tsv").writeText(deleted.joinToString("\n"))
        // The path is relative to the directory the tests run in.
        File("stubs/server/sample/upload").copyRecursively(File(dir, "upload"))
        server = AppHost.startServer(dir)
        return dir
    }

    /** The proxy settings point at a server that no longer answers. */
    fun serverDown() {
        serve()
        server?.stop()
        // Cleared so the stop after the test does not run on it a second time.
        server = null
    }

    @After
    fun stopServer() {
        server?.stop()
    }
}

/** The colour at the middle of the bitmap an image view shows. */
fun shownColor(view: ImageView): Int {
    val bitmap = (view.drawable as BitmapDrawable).bitmap
    // The middle pixel, for example (50, 30) in a 100 by 60 bitmap.
    return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
}
