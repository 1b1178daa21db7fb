/*
 * Tests the main screen's frame around the lists: which fragment the launcher opens and keeps
 * across recreation, the start-up removal of items the server lists as deleted, the about page in
 * a CustomWebView, and how the bottom navigation follows nested scrolls. Scrolls are driven by
 * calling the CoordinatorLayout's nested-scroll entry points directly with the grid as target. The
 * coordinator passes them on to the behavior set on the navigation.
 */
package com.syreno.mlwallpapersnew

import android.support.design.widget.BottomNavigationView
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.view.View
import com.syreno.mlwallpapersnew.activity.PrivacyAndPolicyActivity
import com.syreno.mlwallpapersnew.utils.CustomWebView
import org.robolectric.Shadows.shadowOf
import com.syreno.mlwallpapersnew.activity.MainActivity
import com.syreno.mlwallpapersnew.fragment.CategoryFragment
import com.syreno.mlwallpapersnew.fragment.DashboardFragment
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
import stubs.start.AppHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {

    @Test
    fun launcherOpensWallpaperTabWithThreeTabsAndNoBanner() {
        serve()
        val activity = AppHost.launch().get()

        assertTrue(activity is MainActivity)
        val fragment = (activity as MainActivity).supportFragmentManager.findFragmentById(R.id.frame_container)
        assertTrue(fragment is DashboardFragment)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(3, navigation.menu.size())
        assertEquals(R.id.navigation_wallpaper, navigation.selectedItemId)
        // Both the ad view and the banner are hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_banner).visibility)
    }

    @Test
    fun aRecreatedActivityKeepsTheSelectedTabsFragment() {
        serve()
        val controller = AppHost.launch().visible()
        controller.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_category
        // Runs the tab switch's pending work before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle()

        // recreate() rebuilds the activity. The selected tab and the category fragment must both
        // come back.
        val activity = controller.recreate().get() as MainActivity

        assertEquals(R.id.navigation_category, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame_container) is CategoryFragment)
    }

    @Test
    fun startRemovesTheItemsTheServerListsAsDeleted() {
        val app = RuntimeEnvironment.getApplication()
        val wallpapers = WallpaperManager.getInstance(app)
        val categories = CategoryManager.getInstance(app)
        val favorites = FavoriteManager.getInstance(app)
        // Ids 1 and 2 are in category 1, and ids 3 and 4 in category 2.
        for (id in listOf("1", "2")) wallpapers.add(MLWallpaper(id, "W$id", "w$id.png", "1", "2026-01-0$id 10:00:00"))
        for (id in listOf("3", "4")) wallpapers.add(MLWallpaper(id, "W$id", "w$id.png", "2", "2026-01-0$id 10:00:00"))
        // Favorites hold 1 and 3, one from each category.
        favorites.add(MLWallpaper("1", "W1", "w1.png", "1", ""))
        favorites.add(MLWallpaper("3", "W3", "w3.png", "2", ""))
        categories.add(MLCategory("1", "One", "one.png", 2))
        categories.add(MLCategory("2", "Two", "two.png", 2))
        // The expected outcome: wallpaper 1 leaves both the list and the favorites, and category 2
        // leaves along with wallpapers 3 and 4, while favorite 3 stays.
        serve(deleted = listOf("1\t1\twallpaper", "2\t2\tcategory"))

        AppHost.launch()
        // Waits until category 2 is gone. The checks below expect the other removals to be done by
        // then.
        AppHost.waitFor { categories.getList().size == 1 }

        assertEquals(listOf("2"), wallpapers.getList().map { it.id })
        assertEquals(listOf("3"), favorites.getList().map { it.id })
        assertEquals(listOf("1"), categories.getList().map { it.id })
    }

    @Test
    fun aboutShowsThePrivacyPageAndTheCloseIconEndsIt() {
        serve()
        val main = AppHost.launch().get()
        // The about item only starts the privacy activity, so the test starts it from the recorded
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_about)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyAndPolicyActivity::class.java.name, started.component!!.className)

        val about = AppHost.start(PrivacyAndPolicyActivity::class.java, started).get()

        val page = about.findViewById<CustomWebView>(R.id.wabView)
        assertEquals("file:///android_asset/MLWallpapersNew.html", shadowOf(page).lastLoadedUrl)
        // The page loaded is the bundled asset, and that asset is checked to mention Privacy.
        assertTrue(about.assets.open("MLWallpapersNew.html").reader().readText().contains("Privacy"))
        shadowOf(about).clickMenuItem(android.R.id.home)
        // Home in the toolbar finishes the page.
        assertTrue(about.isFinishing)
    }

    @Test
    fun theWebViewHandsAnAddressThatIsNoFileToAViewIntent() {
        val about = AppHost.start(PrivacyAndPolicyActivity::class.java, Intent()).get()
        val page = about.findViewById<CustomWebView>(R.id.wabView)

        // An address that is not a file goes to a view intent, while the shown page stays the
        // asset.
        page.loadUrl("http://wallpapers.example/privacy")

        val view = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("http://wallpapers.example/privacy"), view.data)
        assertEquals("file:///android_asset/MLWallpapersNew.html", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun theNavigationSlidesAwayWhileTheListScrollsDownAndBackUnlessSwitchedOff() {
        serve()
        val main = AppHost.launch().visible().get() as MainActivity
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        val coordinator = navigation.parent as CoordinatorLayout
        val list = main.findViewById<View>(R.id.recycler_wallpaper)
        // Each step first opens a nested scroll, which the behavior must accept, then delivers dy
        // as a pre-scroll.
        fun scroll(dy: Int) {
            assertTrue(coordinator.onStartNestedScroll(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
            coordinator.onNestedPreScroll(list, 0, dy, IntArray(2), ViewCompat.TYPE_TOUCH)
        }

        scroll(20)
        // dy 20 moves the navigation down 20.
        assertEquals(20f, navigation.translationY)
        scroll(1000)
        // dy 1000 exceeds the height, so the offset stops at the full height.
        assertEquals(navigation.height.toFloat(), navigation.translationY)
        scroll(-1000)
        // dy -1000 brings it back to 0 and no lower.
        assertEquals(0f, navigation.translationY)

        // Once scrolling is switched off, the start is refused, and a pre-scroll of 50 sent anyway
        // leaves the offset at 0.
        main.bottomNavigationBehavior.setScrollingNavigation(false)
        assertFalse(coordinator.onStartNestedScroll(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
        coordinator.onNestedPreScroll(list, 0, 50, IntArray(2), ViewCompat.TYPE_TOUCH)
        assertEquals(0f, navigation.translationY)
    }
}
