/*
 * Runs HttpHandler against the server that serve() starts. The listener records every call as text
 * that includes whether it ran on the main looper, so one list shows both what was delivered and
 * on which thread.
 */
package com.syreno.mlwallpapersnew

import android.os.Looper
import com.syreno.mlwallpapersnew.utils.HttpHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.start.AppHost

@RunWith(RobolectricTestRunner::class)
class HttpHandlerTest : ServerTest() {

    private val heard = mutableListOf<String>()

    private val listener = object : HttpHandler.ResponseListener {
        override fun onSuccessResponse(response: String?) {
            heard.add("success $response on main ${Looper.myLooper() == Looper.getMainLooper()}")
        }

        override fun onErrorResponse(error: String?) {
            heard.add("error $error on main ${Looper.myLooper() == Looper.getMainLooper()}")
        }
    }

    @Test
    fun anAnswerOutside2xxGoesToTheErrorListenerOnTheMainThread() {
        serve()
        HttpHandler("GET", "https://wallpapers.example/mlwallpaper/v1/list_nothing", null, listener).start()
        AppHost.waitFor { heard.isNotEmpty() }
        // An unknown path answers 404. It must arrive as an error, not as a success carrying an
        // error page.
        assertTrue(heard.single(), heard.single().startsWith("error HTTP 404"))
        assertTrue(heard.single().endsWith("on main true"))
    }

    @Test
    fun nothingIsHandedOnAfterCencel() {
        serve()
        val handler = HttpHandler("GET", "https://wallpapers.example/mlwallpaper/v1/list_wallpapers", null, listener)
        handler.start()
        // Cancelled right after start, before any answer. The second request's success shows the
        // listener still works, and the wait plus the sleep leave time for the cancelled answer to
        // arrive if it were going to.
        handler.cancel()
        HttpHandler("GET", "https://wallpapers.example/mlwallpaper/v1/list_delete", null, listener).start()
        AppHost.waitFor { heard.isNotEmpty() }
        Thread.sleep(300)
        AppHost.waitFor { true }
        // Only the second request is heard, and its body is expected to be an empty list.
        assertEquals(listOf("success [] on main true"), heard)
    }
}
