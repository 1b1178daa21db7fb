/*
 * Tests the wallpaper viewer. Each test opens ViewWallpaperActivity with an MLWallpaper extra,
 * optionally waits until the full image shows, then drives the set, save, share and favorite
 * actions. Sharing is checked through the chooser intent, the copy written under filesDir/shared,
 * and that copy's removal once the chooser returns. Saving is checked through the permission
 * request and the file in the public folder. File contents are compared by their leading bytes
 * with PNG and JPEG.
 */
package com.syreno.mlwallpapersnew

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import com.syreno.mlwallpapersnew.activity.ViewWallpaperActivity
import com.syreno.mlwallpapersnew.managers.FavoriteManager
import com.syreno.mlwallpapersnew.model.MLWallpaper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.start.AppHost
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ViewWallpaperTest : ServerTest() {

    private val red = Color.rgb(198, 40, 40)

    /**
     * The image name selects which served file is loaded; the other fields stay fixed.
     */
    private fun view(name: String = "red_dawn.png", loaded: Boolean = true): ViewWallpaperActivity {
        val intent = Intent().putExtra("wallpaper", MLWallpaper("7", "Red Dawn", name, "1", "2020-01-01 10:00:00"))
        return open(intent, loaded)
    }

    private fun open(intent: Intent, loaded: Boolean): ViewWallpaperActivity {
        val activity = AppHost.start(ViewWallpaperActivity::class.java, intent).visible().get()
        val touchImage = activity.findViewById<ImageView>(R.id.touch_image)
        // With loaded false the test goes on without waiting, for cases where the image never
        // arrives.
        if (loaded) AppHost.waitFor { touchImage.visibility == View.VISIBLE }
        return activity
    }

    private fun favoriteIconColor(activity: Activity): Int {
        AppHost.waitFor { true }
        val icon = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorite).icon
        // Reads one pixel of the toolbar's favorite icon. Its colour tells an empty heart from a
        // full one.
        return (icon as BitmapDrawable).bitmap.getPixel(12, 12)
    }

    /**
     * The first size bytes, padded with zeros when the file is shorter.
     */
    private fun head(file: File, size: Int) = file.readBytes().copyOf(size)

    @Test
    fun tappingAWallpaperOpensItWithItsTitleAndFullImage() {
        serve(wallpapers = listOf("7\tRed Dawn\tred_dawn.png\t1\t2020-01-01 10:00:00"))
        val main = AppHost.launch().visible().get()
        val grid = main.findViewById<RecyclerView>(R.id.recycler_wallpaper)
        AppHost.waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performClick()

        // Starts the viewer from the intent the grid tap recorded.
        val activity = open(shadowOf(main).nextStartedActivity, true)

        assertEquals("Red Dawn", activity.supportActionBar!!.title)
        assertEquals(red, shownColor(activity.findViewById(R.id.touch_image)))
    }

    @Test
    fun setSaveAndShareBeforeTheImageIsInSayImageNotLoad() {
        serverDown()
        val activity = view("never_loaded.png", loaded = false)

        // On an image that never loaded, each of the three actions must only show the toast and
        // start nothing.
        for (action in listOf<() -> Unit>({ activity.findViewById<View>(R.id.fab_set).performClick() },
                { activity.findViewById<View>(R.id.fab_save).performClick() },
                { shadowOf(activity).clickMenuItem(R.id.action_share) })) {
            // Reset so that each action's toast is checked on its own, not left over from the
            // previous one.
            ShadowToast.reset()
            action()
            assertEquals("Image not load", ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theHeartAddsAndRemovesTheFavoriteAndShowsWhichAcrossVisits() {
        // The image need not load here; favorites are read and written through FavoriteManager.
        serverDown()
        val favorites = FavoriteManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        val empty = Color.rgb(224, 224, 224)
        val full = Color.rgb(229, 57, 53)
        val activity = view(loaded = false)
        assertEquals(empty, favoriteIconColor(activity))

        shadowOf(activity).clickMenuItem(R.id.action_favorite)
        // The tap stores the whole wallpaper under its id.
        assertEquals("Red Dawn", favorites["7"]!!.title)
        assertEquals(full, favoriteIconColor(activity))
        // A fresh viewer for the same wallpaper also shows the full heart, so the icon follows the
        // store, not the activity.
        assertEquals(full, favoriteIconColor(view(loaded = false)))

        // A second tap on the same activity removes the favorite.
        shadowOf(activity).clickMenuItem(R.id.action_favorite)
        assertNull(favorites["7"])
        assertEquals(empty, favoriteIconColor(activity))
        assertEquals(empty, favoriteIconColor(view(loaded = false)))
    }

    @Test
    fun shareOffersTheImageThroughTheFileProviderAndRemovesItAfter() {
        serve()
        val activity = view()

        shadowOf(activity).clickMenuItem(R.id.action_share)

        // The chooser is started for a result, and returning from it is what removes the copy.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val share = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stream is a content URI from the app's file provider, pointing at
        // shared/red_dawn.png.
        assertEquals(Uri.parse("content://com.syreno.mlwallpapersnew.myfileprovider/shared/red_dawn.png"),
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val file = File(activity.filesDir, "shared/red_dawn.png")
        // The copy exists while the chooser is open and starts with the PNG bytes.
        assertArrayEquals(PNG, head(file, 4))
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        // Returning from the chooser deletes the copy. waitFor also covers a deletion done off the
        // main thread.
        AppHost.waitFor { !file.exists() }
    }

    @Test
    fun sharedImageTakesTheFormatItsExtensionNames() {
        val dir = serve()
        // The same PNG content under a .JPG name.
        File(dir, "upload/red_dawn.png").copyTo(File(dir, "upload/red.JPG"))
        val activity = view("red.JPG")

        shadowOf(activity).clickMenuItem(R.id.action_share)

        // The extension, here in upper case, decides the format of the copy.
        assertArrayEquals(JPEG, head(File(activity.filesDir, "shared/red.JPG"), 2))
    }

    @Test
    fun aNameThatLeavesTheSharedFolderStartsNoShare() {
        val dir = serve()
        File(dir, "upload/away").mkdirs()
        // A name with a folder part, away/x.png, served from a subfolder.
        File(dir, "upload/red_dawn.png").copyTo(File(dir, "upload/away/x.png"))
        val outside = tmp.newFolder()
        val activity = view("away/x.png")
        File(activity.filesDir, "shared").mkdirs()
        // shared/away is a link to a folder outside shared, so the copy's real path would leave
        // the shared folder.
        Files.createSymbolicLink(File(activity.filesDir, "shared/away").toPath(), outside.toPath())

        shadowOf(activity).clickMenuItem(R.id.action_share)

        // No chooser is started, and nothing is written through the link.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(File(outside, "x.png").exists())
    }

    /** Taps save on a loaded image, without the permission, and answers the request with the given result. */
    private fun saveAnswering(result: Int): ViewWallpaperActivity {
        serve()
        val activity = view()
        activity.findViewById<View>(R.id.fab_save).performClick()
        // The request code and the asked-for permission are checked before the request is answered
        // directly.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(ViewWallpaperActivity.MY_PERMISSIONS_REQUEST, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        // Answers every requested permission with the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        return activity
    }

    /**
     * Must match the served image's name.
     */
    private val saved get() = File(Environment.getExternalStoragePublicDirectory("mlwallpaper2019"), "red_dawn.png")

    @Test
    fun saveAsksForThePermissionAndWhenGrantedWritesToThePublicFolder() {
        saveAnswering(PackageManager.PERMISSION_GRANTED)
        // A granted answer writes the image, which starts with the PNG bytes.
        assertArrayEquals(PNG, head(saved, 4))
    }

    @Test
    fun saveRefusedThePermissionSaysSo() {
        saveAnswering(PackageManager.PERMISSION_DENIED)
        assertEquals("Please request permission.", ShadowToast.getTextOfLatestToast())
        // A refusal shows the toast and writes nothing.
        assertFalse(saved.exists())
    }

    companion object {
        /**
         * Leading bytes that copied files are compared with.
         */
        val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    }
}
