/*
 * Shows a privacy page, bundled as an HTML asset, in a WebView. The action bar's close icon
 * finishes the activity.
 */
package com.syreno.mlwallpapersnew.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.syreno.mlwallpapersnew.R
import kotlinx.android.synthetic.main.activity_privacy_and_policy.*

class PrivacyAndPolicyActivity : AppCompatActivity() {

    private var urlPrivacy = "file:///android_asset/MLWallpapersNew.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_and_policy)

        // The theme must provide an action bar; otherwise the forced unwrap throws at start.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        wabView.loadUrl(urlPrivacy)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId){
            android.R.id.home  -> {
                // Home acts as the close button and simply finishes.
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
