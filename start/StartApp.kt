/*
 * The start: the wallpaper server's stand-in on the sample data, then the manifest's launcher
 * activity under Robolectric (the app's host here), which reaches the server through the JVM's
 * proxy settings. It lets the first screen load, prints the titles that the grid shows, and ends,
 * stopping the server. Run: mvn -q test -Dtest=StartApp
 * AppHost is the host's part of that, which the tests share.
 */
package stubs.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.syreno.mlwallpapersnew.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.WallpaperServer
import java.io.File
import java.time.Duration

/**
 * Holds no state of its own: what it sets up lives in JVM system properties, Robolectric's
 * environment and FileProvider's static cache, so startServer has to run before launch for the
 * app's first requests to reach the server.
 */
object AppHost {

    /** Starts the server on the data folder, points the JVM's proxy settings at it and trusts its certificate. */
    fun startServer(dataDir: File): WallpaperServer {
        // Port 0 makes the system pick a free proxy port, which server.port reads back on the next
        // lines.
        val server = WallpaperServer(dataDir, 0).start()
        // Being JVM-wide, these settings reach the app's own HTTPS clients without touching the
        // app's code, and the trust store lets the server's self-made certificate pass
        // verification.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        System.setProperty("javax.net.ssl.trustStore", WallpaperServer.keyStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", WallpaperServer.PASSWORD)
        return server
    }

    /** Starts the manifest's launcher activity. */
    fun launch(): ActivityController<out Activity> {
        val app = RuntimeEnvironment.getApplication()
        // The !! throws a NullPointerException at once if the manifest declares no launcher
        // activity.
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the resolved intent, so the manifest alone decides what starts; the
        // cast is unchecked because Class.forName returns Class<*>.
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
    }

    /**
     * Starts an activity with the intent the app gave it, with Picasso's provider set up first.
     * FileProvider keeps its paths for the process, and Robolectric gives each test a new data
     * folder: they are dropped, as a new process would have none.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent): ActivityController<T> {
        // Reflection reaches FileProvider's private static sCache; clearing it makes FileProvider
        // read its paths again against this test's data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Picasso takes its context from this provider, so it must exist before setup runs the
        // activity's onCreate.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.syreno.mlwallpapersnew.com.squareup.picasso")
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Lets time pass, 50 ms of the app's clock a step, running the main looper and waiting for
     * background work, until the condition holds (20 s at most).
     */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is wall time, not the shadow clock, so a condition that never holds fails
        // after 20 real seconds however far the app's clock has moved.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            // idleFor moves the paused main looper's clock 50 ms ahead and runs every task due by
            // then, so delayed posts fire too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(20)
        }
    }

    /**
     * Reads only the grid's attached child views, so items not laid out are missing; a child with
     * no TextView of id title gives null and text throws.
     */
    fun gridTitles(grid: RecyclerView): List<String> =
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The relative path resolves against the JVM's working directory.
        val server = AppHost.startServer(File("stubs/server/sample"))
        try {
            // visible() attaches the window so views get measured and laid out, which the grid
            // needs before it has children.
            val activity = AppHost.launch().visible().get()
            val grid = activity.findViewById<RecyclerView>(R.id.recycler_wallpaper)
            val noContent = activity.findViewById<TextView>(R.id.tv_no_content)
            // Either outcome ends the wait, items in the grid or the no-content message; otherwise
            // waitFor throws after 20 s.
            AppHost.waitFor { grid.childCount > 0 || noContent.visibility == android.view.View.VISIBLE }
            println("Wallpaper tab shows: " + AppHost.gridTitles(grid))
        } finally {
            // Stopping in finally frees the proxy port and server even when launching or waiting
            // throws.
            server.stop()
        }
    }
}
