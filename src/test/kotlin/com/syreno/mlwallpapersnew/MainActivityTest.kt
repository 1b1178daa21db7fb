package com.syreno.mlwallpapersnew

import android.support.design.widget.BottomNavigationView
import android.view.View
import com.syreno.mlwallpapersnew.activity.MainActivity
import com.syreno.mlwallpapersnew.fragment.DashboardFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.WallpaperServer
import stubs.start.AppHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private var server: WallpaperServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun launcherOpensWallpaperTabWithThreeTabsAndNoBanner() {
        server = AppHost.startServer(serverData(tmp.root))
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
}
