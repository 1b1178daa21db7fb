/*
 * Robolectric tests of the crop screen. Each test hands a bitmap to CropImageActivity through
 * Utils.bitmapTransfer and starts the activity via AppHost. It then checks what the CropImageView
 * shows, the bitmap it crops out, the rect it hands on after a drag, and what Save, Cancel and
 * Rotate do. Buttons are found by their text, the image matrix gives the view's scale and offset,
 * and the system wallpaper is read back through the WallpaperManager shadow. One test enters from
 * the wallpaper viewer, so the path from the viewer's set button to a new system wallpaper is
 * covered end to end.
 */
package com.syreno.mlwallpapersnew

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.syreno.mlwallpapersnew.activity.CropImageActivity
import com.syreno.mlwallpapersnew.activity.ViewWallpaperActivity
import com.syreno.mlwallpapersnew.model.MLWallpaper
import com.syreno.mlwallpapersnew.utils.CropImageView
import com.syreno.mlwallpapersnew.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.start.AppHost

@RunWith(RobolectricTestRunner::class)
class CropTest : ServerTest() {

    /**
     * Null until something sets the system wallpaper, which lets a test show that nothing was set.
     */
    private fun systemWallpaper(): Bitmap? =
        shadowOf(android.app.WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
            .getBitmap(android.app.WallpaperManager.FLAG_SYSTEM)

    /** A bitmap in four quarters: red top left, green top right, blue bottom left, white bottom right. */
    private fun quarters(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Erased white first, so the bottom-right quarter needs no rect of its own.
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint()
        for ((x, y, color) in listOf(Triple(0, 0, Color.RED), Triple(1, 0, Color.GREEN), Triple(0, 1, Color.BLUE))) {
            paint.color = color
            // Each Triple gives a quarter's column and row as 0 or 1. With width 100, column 1
            // spans x 50..100.
            Canvas(bitmap).drawRect(x * width / 2f, y * height / 2f, (x + 1) * width / 2f, (y + 1) * height / 2f, paint)
        }
        return bitmap
    }

    private fun crop(bitmap: Bitmap?): CropImageActivity {
        // The activity takes its bitmap from this static field, not from the intent, so the field
        // must be set before the start.
        Utils.bitmapTransfer = bitmap
        val activity = AppHost.start(CropImageActivity::class.java, Intent()).visible().get()
        AppHost.waitFor { true }
        return activity
    }

    private fun button(activity: CropImageActivity, text: String): View {
        // Relies on the button row being the second child of the crop view's parent and holding
        // only Buttons.
        val row = (activity.findViewById<View>(R.id.cropImageView).parent as ViewGroup).getChildAt(1) as ViewGroup
        // first() throws when no button has that text, which fails the test.
        return (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == text }
    }

    /**
     * Filled in getValues order: [0] is the x scale, and [2] and [5] are the x and y translation.
     */
    private fun matrixValues(view: CropImageView) = FloatArray(9).also { view.imageMatrix.getValues(it) }

    private fun shown(view: CropImageView) = (view.drawable as BitmapDrawable).bitmap

    @Test
    fun setFromTheViewerCropsAndSetsTheSystemWallpaper() {
        serve()
        val intent = Intent().putExtra("wallpaper", MLWallpaper("7", "Red Dawn", "red_dawn.png", "1", ""))
        val viewer = AppHost.start(ViewWallpaperActivity::class.java, intent).get()
        AppHost.waitFor { viewer.findViewById<View>(R.id.touch_image).visibility == View.VISIBLE }
        viewer.findViewById<View>(R.id.fab_set).performClick()
        val started = shadowOf(viewer).nextStartedActivity
        // Robolectric only records the started intent, so the test starts the crop screen from it
        // itself.
        assertEquals(CropImageActivity::class.java.name, started.component!!.className)

        val activity = AppHost.start(CropImageActivity::class.java, started).visible().get()
        AppHost.waitFor { true }
        val view = activity.findViewById<CropImageView>(R.id.cropImageView)
        assertEquals(180, shown(view).width)
        // The crop screen clears the transfer field once it has taken the bitmap.
        assertNull(Utils.bitmapTransfer)
        button(activity, "Save").performClick()

        // Save writes the crop as the system wallpaper. Its top-left pixel keeps the sample
        // image's colour, and the screen then finishes.
        assertEquals(Color.rgb(198, 40, 40), systemWallpaper()!!.getPixel(0, 0))
        assertEquals("Set wallpaper success", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelAndAMissingBitmapClose() {
        val activity = crop(quarters(100, 100))
        assertFalse(activity.isFinishing)
        button(activity, "Cancel").performClick()
        assertTrue(activity.isFinishing)
        // Cancel finishes without setting any wallpaper.
        assertNull(systemWallpaper())

        // With no bitmap transferred, the screen finishes on its own.
        assertTrue(crop(null).isFinishing)
    }

    @Test
    fun theCroppedBitmapIsThePartUnderTheBoxInImagePixelsCappedToTheOutputSize() {
        val view = crop(quarters(1000, 1000)).findViewById<CropImageView>(R.id.cropImageView)
        val values = matrixValues(view)
        // Screen pixels per image pixel. Dividing the box's screen size by it gives image pixels.
        val scale = values[0]

        // Taken before setOutputMaxSize, so this crop is capped by the default limit, which the
        // asserts below tie to the display size.
        val screen = view.croppedBitmap!!
        // Raising the cap lets the second crop come out at full image resolution.
        view.setOutputMaxSize(10000, 10000)
        val cropped = view.croppedBitmap!!

        // The test expects the default box to be 200 by 300 screen pixels. At scale 0.5 that is
        // 400 by 600 image pixels.
        assertEquals(Math.round(200 / scale), cropped.width)
        assertEquals(Math.round(300 / scale), cropped.height)
        // Red at the top left and blue at the bottom left show that the box starts at the image's
        // corner, stays in the left half, and reaches into the bottom half.
        assertEquals(Color.RED, cropped.getPixel(0, 0))
        assertEquals(Color.BLUE, cropped.getPixel(0, cropped.height - 1))
        val metrics = view.resources.displayMetrics
        // The capped crop fills the display height, is no wider than the display, and keeps the
        // full crop's aspect ratio within 0.01.
        assertTrue(screen.width <= metrics.widthPixels && screen.height == metrics.heightPixels)
        assertEquals(cropped.width.toFloat() / cropped.height, screen.width.toFloat() / screen.height, 0.01f)
    }

    @Test
    fun rotateTurnsTheImageNinetyDegrees() {
        val activity = crop(quarters(100, 60))
        val view = activity.findViewById<CropImageView>(R.id.cropImageView)

        button(activity, "Rotate").performClick()

        val turned = shown(view)
        assertEquals(60, turned.width)
        assertEquals(100, turned.height)
        // After the turn, the 100 by 60 image is 60 by 100. Red at (50,10) and blue at (10,10)
        // occur only for a clockwise turn, where the left column of red over blue becomes the top
        // row with blue on the left.
        assertEquals(Color.RED, turned.getPixel(50, 10))
        assertEquals(Color.BLUE, turned.getPixel(10, 10))
    }

    @Test
    fun theBoxResizesFromACornerMovesFromInsideAndIsHandedOnWhenLifted() {
        val view = crop(quarters(1000, 1000)).findViewById<CropImageView>(R.id.cropImageView)
        val values = matrixValues(view)
        // Screen position of the image's top-left corner. The drags are given relative to it.
        val x = values[2]
        val y = values[5]
        val handed = mutableListOf<Rect>()
        view.setOnUpCallback(object : CropImageView.OnUpCallback {
            override fun onRectFinished(rect: Rect) {
                handed.add(rect)
            }
        })
        fun drag(fromX: Float, fromY: Float, dx: Float, dy: Float) {
            // Drawing once lays out the box for the current matrix. Each drag is then one down,
            // one move and one up event.
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, fromX + dx, fromY + dy, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, fromX + dx, fromY + dy, 0))
        }

        // Grabs the bottom-right corner of the default 200 by 300 box and pulls it in by 50 and
        // 100, giving 150 by 200 at the origin.
        drag(x + 200, y + 300, -50f, -100f)
        // Starts inside the box away from the corners, so the whole box moves by 30,40 and keeps
        // its size.
        drag(x + 50, y + 50, 30f, 40f)
        // Moving 60 left from x+30 would push the box 30 past the image's left edge. The box stays
        // where it was rather than stopping at the edge, and the unchanged rect is still handed
        // on.
        drag(x + 100, y + 100, -60f, 0f)
        // A 40 move right stays inside the image and is taken, so x+30 becomes x+70.
        drag(x + 100, y + 100, 40f, 0f)

        assertEquals(Rect(x.toInt(), y.toInt(), (x + 150).toInt(), (y + 200).toInt()), handed[0])
        assertEquals(Rect((x + 30).toInt(), (y + 40).toInt(), (x + 180).toInt(), (y + 240).toInt()), handed[1])
        assertEquals(handed[1], handed[2])
        assertEquals(Rect((x + 70).toInt(), (y + 40).toInt(), (x + 220).toInt(), (y + 240).toInt()), handed[3])
    }

    @Test
    fun aCropViewWithAnImageSourceInItsLayoutIsBuilt() {
        // Builds the view from an attribute set with a src drawable, which is the constructor a
        // layout inflation uses.
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/image_placeholder").build()
        assertTrue(CropImageView(RuntimeEnvironment.getApplication(), attrs).drawable is BitmapDrawable)
    }
}
