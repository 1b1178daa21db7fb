package com.syreno.mlwallpapersnew

import android.support.design.widget.BottomNavigationView
import android.view.View
import com.syreno.mlwallpapersnew.activity.MainActivity
import com.syreno.mlwallpapersnew.fragment.DashboardFragment
import com.syreno.mlwallpapersnew.managers.CategoryManager
import com.syreno.mlwallpapersnew.managers.FavoriteManager
import com.syreno.mlwallpapersnew.managers.WallpaperManager
import com.syreno.mlwallpapersnew.model.MLCategory
import com.syreno.mlwallpapersnew.model.MLWallpaper
import org.junit.Assert.assertEquals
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
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_banner).visibility)
    }

    @Test
    fun startRemovesTheItemsTheServerListsAsDeleted() {
        val app = RuntimeEnvironment.getApplication()
        val wallpapers = WallpaperManager.getInstance(app)
        val categories = CategoryManager.getInstance(app)
        val favorites = FavoriteManager.getInstance(app)
        for (id in listOf("1", "2")) wallpapers.add(MLWallpaper(id, "W$id", "w$id.png", "1", "2026-01-0$id 10:00:00"))
        for (id in listOf("3", "4")) wallpapers.add(MLWallpaper(id, "W$id", "w$id.png", "2", "2026-01-0$id 10:00:00"))
        favorites.add(MLWallpaper("1", "W1", "w1.png", "1", ""))
        favorites.add(MLWallpaper("3", "W3", "w3.png", "2", ""))
        categories.add(MLCategory("1", "One", "one.png", 2))
        categories.add(MLCategory("2", "Two", "two.png", 2))
        serve(deleted = listOf("1\t1\twallpaper", "2\t2\tcategory"))

        AppHost.launch()
        AppHost.waitFor { categories.getList().size == 1 }

        assertEquals(listOf("2"), wallpapers.getList().map { it.id })
        assertEquals(listOf("3"), favorites.getList().map { it.id })
        assertEquals(listOf("1"), categories.getList().map { it.id })
    }
}
