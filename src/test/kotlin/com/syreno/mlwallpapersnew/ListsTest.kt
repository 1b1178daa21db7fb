/*
 * Tests the three list tabs of the main screen. Each test serves rows through ServerTest, launches
 * the app with open(), switches tabs through the bottom navigation, and reads the grid back as
 * titles, counts, badges and thumbnail colours. The grid field is looked up again after every tab
 * switch, category open or up, because the grid may then belong to a new view. assertPagedTo
 * drives paging by scrolling to the last shown item and waiting for the adapter to grow. It is
 * repeated after a restart, after an up, and after a detach and attach, to check that paging
 * survives each.
 */
package com.syreno.mlwallpapersnew

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syreno.mlwallpapersnew.activity.ViewWallpaperActivity
import com.syreno.mlwallpapersnew.managers.CategoryManager
import com.syreno.mlwallpapersnew.managers.FavoriteManager
import com.syreno.mlwallpapersnew.managers.WallpaperManager
import com.syreno.mlwallpapersnew.model.MLCategory
import com.syreno.mlwallpapersnew.model.MLWallpaper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.start.AppHost
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ListsTest : ServerTest() {

    /**
     * Kept so a test can drive the activity's lifecycle, as the restart test does.
     */
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var activity: AppCompatActivity
    private lateinit var grid: RecyclerView

    private fun open() {
        // visible() attaches the window so the grid lays out and creates its children.
        controller = AppHost.launch().visible()
        activity = controller.get() as AppCompatActivity
        grid = activity.findViewById(R.id.recycler_wallpaper)
    }

    private fun tab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        // Runs pending main-looper work, so the tab's fragment is in place before the grid is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        grid = activity.findViewById(R.id.recycler_wallpaper)
    }

    /** The titles shown once the grid holds them, after a second for the eye, as a user's next tap would. */
    private fun titles(count: Int): List<String> {
        // Waits until at least count rows are laid out. gridTitles then reads whatever rows are
        // shown.
        AppHost.waitFor { grid.childCount >= count }
        // Advances the main looper's clock by a second, so tasks delayed within that time run
        // before the titles are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return AppHost.gridTitles(grid)
    }

    /** The grid holds a first page of 20; scrolling to its end appends the next page, until all are in. */
    private fun assertPagedTo(total: Int) {
        // A page holds 20 items. With 25 rows the loop scrolls once and ends at 25; with 45 rows
        // it scrolls twice, through 20, 40 and 45.
        assertEquals(20, grid.adapter!!.itemCount)
        while (grid.adapter!!.itemCount < total) {
            val shown = grid.adapter!!.itemCount
            grid.scrollToPosition(shown - 1)
            // Waits for growth, not for a set size, so a last page shorter than 20 also ends the
            // loop. The final assert then rejects an overshoot.
            AppHost.waitFor { grid.adapter!!.itemCount > shown }
        }
        assertEquals(total, grid.adapter!!.itemCount)
    }

    private fun up() {
        // Clicks the toolbar's home item, which leads from a category's wallpapers back to the
        // category list.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        shadowOf(Looper.getMainLooper()).idle()
        grid = activity.findViewById(R.id.recycler_wallpaper)
    }

    private fun noContentShown(): Boolean {
        // The label is read only after the progress indicator is gone, so a list that is still
        // loading does not count as empty.
        AppHost.waitFor { activity.findViewById<View>(R.id.loading_progress).visibility == View.GONE }
        return activity.findViewById<View>(R.id.tv_no_content).visibility == View.VISIBLE
    }

    private fun store(count: Int) {
        val manager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
        // The times are one minute apart, so each wallpaper is newer than the one before and W2
        // lists above W1.
        for (i in 1..count) manager.add(MLWallpaper("$i", "W$i", "w$i.png", "1", String.format("2020-01-01 10:%02d:00", i)))
    }

    @Test
    fun wallpaperTabStoresTheListAndShowsTheNewestWithThumbnailAndBadge() {
        // Today's date in the rows' format, so row 2 counts as added today.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Picks a day of month unlike today's, in a long-past year, so row 3 never falls on
        // today's day number whenever the test runs.
        val otherDay = if (today.endsWith("-01")) "2001-01-02" else "2001-01-01"
        // A stored copy of wallpaper 1 with another title. After the fetch the store holds 3
        // entries and the grid shows the served title, so the row was updated, not added twice.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
            .add(MLWallpaper("1", "Old title", "red_dawn.png", "1", "2020-01-01 10:00:00"))
        serve(wallpapers = listOf(
            "1\tRed Dawn\tred_dawn.png\t1\t2000-01-01 10:00:00",
            "2\tBlue Wave\tblue_wave.png\t1\t$today 09:00:00",
            "3\tGreen Hill\tgreen_hill.png\t2\t$otherDay 10:00:00"))

        open()

        // Newest first: today's Blue Wave, then Green Hill, then Red Dawn from the oldest year.
        assertEquals(listOf("Blue Wave", "Green Hill", "Red Dawn"), titles(3))
        assertEquals(3, WallpaperManager.getInstance(activity).getList().size)
        val newest = grid.getChildAt(0)
        // Only the row dated today carries the "new" badge.
        assertEquals(View.VISIBLE, newest.findViewById<View>(R.id.frame_badge).visibility)
        assertEquals("new", newest.findViewById<TextView>(R.id.badge).text.toString())
        assertEquals(View.GONE, grid.getChildAt(1).findViewById<View>(R.id.frame_badge).visibility)
        val thumbnail = newest.findViewById<ImageView>(R.id.image)
        // Waits for the thumbnail to replace the placeholder before its middle pixel is read.
        AppHost.waitFor { shownColor(thumbnail) != PLACEHOLDER }
        assertEquals(Color.rgb(21, 101, 192), shownColor(thumbnail))
    }

    @Test
    fun wallpaperTabShowsWhatIsStoredWhenTheServerIsDown() {
        store(2)
        serverDown()

        open()

        // With the server down, the grid falls back to the stored list, still newest first.
        assertEquals(listOf("W2", "W1"), titles(2))
    }

    @Test
    fun everyTabShowsTheNoContentLabelWhenNothingIsStored() {
        serve()
        open()
        // Checked for each tab in turn, since each tab has its own list and its own empty case.
        assertTrue(noContentShown())
        tab(R.id.navigation_category)
        assertTrue(noContentShown())
        tab(R.id.navigation_favorite)
        assertTrue(noContentShown())
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPage() {
        // 25 rows force a second page of 5.
        serve(wallpapers = (1..25).map { "$it\tW$it\tw$it.png\t1\t2020-01-01 10:00:00" })
        open()
        titles(1)
        assertPagedTo(25)
    }

    @Test
    fun categoryTabStoresTheCategoriesAndShowsThemWithCountAndThumbnailPaged() {
        val categories = (1..21).map { "$it\tCat $it\tabstract.png" }
        serve(wallpapers = listOf("1\tRed Dawn\tred_dawn.png\t21\t2020-01-01 10:00:00",
            "2\tBlue Wave\tblue_wave.png\t21\t2020-01-02 10:00:00"), categories = categories)
        open()
        titles(2)

        tab(R.id.navigation_category)

        // The last served category is listed first.
        assertEquals("Cat 21", titles(1)[0])
        val stored = CategoryManager.getInstance(activity)
        assertEquals(21, stored.getList().size)
        // update() replaces the stored count of Cat 21, and getList(0, 1), a first page of one
        // item, returns the new value.
        stored.update(MLCategory("21", "Cat 21", "abstract.png", 5))
        assertEquals(5, stored.getList(0, 1)[0].count)
        val first = grid.getChildAt(0)
        // The badge shows 2, the number of served wallpapers whose category field is 21.
        assertEquals("2", first.findViewById<TextView>(R.id.badge).text.toString())
        val thumbnail = first.findViewById<ImageView>(R.id.image)
        AppHost.waitFor { shownColor(thumbnail) != PLACEHOLDER }
        assertEquals(Color.rgb(123, 31, 162), shownColor(thumbnail))
        assertPagedTo(21)
    }

    @Test
    fun openingACategoryShowsItsWallpapersAndUpReturns() {
        serve(wallpapers = listOf("1\tRed Dawn\tred_dawn.png\t1\t2020-01-01 10:00:00",
            "2\tBlue Wave\tblue_wave.png\t1\t2020-01-02 10:00:00",
            "3\tGreen Hill\tgreen_hill.png\t2\t2020-01-03 10:00:00"),
            categories = listOf("1\tAbstract\tabstract.png", "2\tNature\tnature.png"))
        open()
        titles(3)
        tab(R.id.navigation_category)
        titles(2)
        val bar = activity.supportActionBar!!
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val coordinator = navigation.parent as CoordinatorLayout

        // The second row is Abstract, category 1, because the list shows the last served category
        // first.
        grid.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        grid = activity.findViewById(R.id.recycler_wallpaper)

        // Only category 1's wallpapers are shown, newest first; Green Hill belongs to category 2.
        assertEquals(listOf("Blue Wave", "Red Dawn"), titles(2))
        assertEquals("Abstract", bar.title)
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Inside a category the bottom navigation slides fully away and refuses nested scrolls, so
        // scrolling cannot bring it back.
        AppHost.waitFor { navigation.translationY == navigation.height.toFloat() }
        assertFalse(coordinator.onStartNestedScroll(grid, grid, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))

        up()

        // Up restores the category list, the app title and the navigation, which again accepts
        // vertical scrolls.
        assertEquals(listOf("Nature", "Abstract"), titles(2))
        assertEquals(activity.getString(R.string.app_name), bar.title)
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP == 0)
        AppHost.waitFor { navigation.translationY == 0f }
        assertTrue(coordinator.onStartNestedScroll(grid, grid, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
    }

    @Test
    fun favoriteTabShowsTheStoredFavoritesWithoutBadgePaged() {
        val favorites = FavoriteManager.getInstance(RuntimeEnvironment.getApplication())
        for (i in 1..21) favorites.add(MLWallpaper("$i", "Fav $i", "red_dawn.png", "1", "2020-01-01 10:00:00"))
        serve()
        open()

        tab(R.id.navigation_favorite)

        assertEquals("Fav 21", titles(1)[0])
        // Favorites never show the badge.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById<View>(R.id.frame_badge).visibility)
        grid.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ViewWallpaperActivity::class.java.name, opened.component!!.className)
        // Tapping a favorite opens the viewer with the wallpaper as a serializable extra under
        // "wallpaper".
        assertEquals("Fav 21", (opened.getSerializableExtra("wallpaper") as MLWallpaper).title)
        assertPagedTo(21)

        // Detaching and attaching the fragment tears down and rebuilds its view. The rebuilt grid
        // must again start with one page of 20 and page to the end.
        val favorite = activity.supportFragmentManager.findFragmentById(R.id.frame_container)!!
        activity.supportFragmentManager.beginTransaction().detach(favorite).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(favorite).commitNow()
        grid = activity.findViewById(R.id.recycler_wallpaper)
        titles(1)
        assertPagedTo(21)
    }

    @Test
    fun categoryPagingReachesTheLastCategoryAfterTheAppReturnsAndAfterUp() {
        serve(categories = (1..45).map { "$it\tCat $it\tabstract.png" })
        open()
        tab(R.id.navigation_category)
        titles(1)

        // A full pause-to-resume cycle before paging. All 45 items must still be reachable
        // afterwards, in three pages.
        controller.pause().stop().restart().start().resume()
        assertPagedTo(45)

        // Opens the first category and goes back up, then pages the whole list once more.
        grid.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        up()
        titles(1)
        assertPagedTo(45)
    }

    companion object {
        /**
         * The colour a thumbnail shows while its image has not arrived. Tests wait for it to
         * change.
         */
        val PLACEHOLDER = Color.rgb(189, 189, 189)
    }
}
