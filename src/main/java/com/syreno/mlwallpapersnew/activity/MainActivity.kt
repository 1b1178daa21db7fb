/*
 * Hosts the app's main screen. Three fragments swap in one container under a bottom navigation
 * bar. A banner ad and a placeholder view stay hidden until an ad actually loads. An interstitial
 * ad is shown on request. The public helpers let the fragments hide or slide the navigation bar,
 * show a loading overlay with slide animations, and show a progress counter. These helpers and
 * showInterstitial use lateinit fields and views set up in onCreate, so they must only be called
 * after onCreate has run.
 */
package com.syreno.mlwallpapersnew.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.syreno.mlwallpapersnew.R
import com.syreno.mlwallpapersnew.fragment.CategoryFragment
import com.syreno.mlwallpapersnew.fragment.DashboardFragment
import com.syreno.mlwallpapersnew.fragment.FavoriteFragment
import com.syreno.mlwallpapersnew.utils.BottomNavigationBehavior
import com.syreno.mlwallpapersnew.utils.Utils
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    private lateinit var interstitialAd: InterstitialAd
    private lateinit var animLoadShow: Animation
    private lateinit var animLoadHide: Animation

    lateinit var bottomNavigationBehavior: BottomNavigationBehavior

    // When this callback runs, selectedItemId still holds the previous tab. A fragment is replaced
    // only when the user switches tabs. For example, on the wallpaper tab, tapping category puts
    // in a new CategoryFragment, while tapping wallpaper again returns true and rebuilds nothing.
    // An unknown id returns false, so that item is not selected. commitAllowingStateLoss lets the
    // swap happen even after state is saved, at the cost that it may be lost on restore.
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_category -> {
                    if (navigation.selectedItemId != R.id.navigation_category){
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.frame_container, CategoryFragment())
                                .commitAllowingStateLoss()
                    }
                    return true
                }
                R.id.navigation_wallpaper -> {
                    if (navigation.selectedItemId != R.id.navigation_wallpaper) {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.frame_container, DashboardFragment())
                                .commitAllowingStateLoss()
                    }
                    return true
                }
                R.id.navigation_favorite -> {
                    if (navigation.selectedItemId != R.id.navigation_favorite) {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.frame_container, FavoriteFragment())
                                .commitAllowingStateLoss()
                    }
                    return true
                }

            }
            return false
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        bottomNavigationBehavior = BottomNavigationBehavior()
        // The cast assumes the navigation view sits directly in a CoordinatorLayout; any other
        // parent throws ClassCastException here.
        val layoutParams = navigation.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = bottomNavigationBehavior
        // The dashboard fragment is shown first; a recreated activity keeps the fragment it restored.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.frame_container, DashboardFragment())
                    .commitAllowingStateLoss()
        }

        MobileAds.initialize(this, getString(R.string.ad_app_id))
        // Requests from the listed test device receive test ads instead of live ones.
        val adRequest = AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build()
        adView.loadAd(adRequest)
        // The banner and its placeholder start hidden, so no empty space shows unless an ad
        // arrives.
        adView.visibility = View.GONE
        view_banner.visibility = View.GONE

        adView.adListener = object : AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()

                adView.visibility = View.VISIBLE
                view_banner.visibility = View.VISIBLE

                //start change banner view height
                adView.post {
                    val bannerLayoutParams = view_banner.layoutParams
                    bannerLayoutParams.height = adView.height
                    view_banner.layoutParams = bannerLayoutParams
                }
                // end change banner view height
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                adView.visibility = View.GONE
                view_banner.visibility = View.GONE
            }
        }

        Utils.cekDeleteItem(this)

        navigation.isClickable = true

        animLoadShow = AnimationUtils.loadAnimation(this, R.anim.right_to_lift)
        animLoadHide = AnimationUtils.loadAnimation(this, R.anim.left_to_right)

        // No load is requested here. The first showInterstitial call finds nothing loaded, starts
        // a load and returns false. A later call then shows the ad, and closing it requests the
        // next one.
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.ad_intersitial_id)
        interstitialAd.adListener = object : AdListener(){
            override fun onAdLoaded() {

            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdClosed() {
                // Reloading after each close keeps an ad ready for the next request.
                loadInterstitial()
            }
        }
    }

    fun showInterstitial(): Boolean {
        var isShowing = false
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
            isShowing = true
        }else{
            loadInterstitial()
        }
        return isShowing
    }

    fun loadInterstitial(){
        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
    }

    fun showNavigation(){
        navigation.isClickable = true
        navigation.animate().translationY(0f)
    }

    fun hideNavigation(){
        navigation.isClickable = false
        // Moving the bar down by its own height slides it fully off screen, and clicks on it are
        // disabled while it is hidden.
        navigation.animate().translationY(navigation.height.toFloat())
    }

    fun showLoad() {
        lin_load_page.visibility = View.VISIBLE
        lin_load_page.startAnimation(animLoadShow)
    }

    fun hideLoad(){
        lin_load_page.startAnimation(animLoadHide)
        lin_load_page.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    fun updateProgressCount(progress: Int,max: Int){
        tv_no.text = "$progress/$max"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item throws here. Home pops the fragment back stack rather than finishing the
        // activity.
        return when (item!!.itemId){
            android.R.id.home  -> {
                supportFragmentManager.popBackStack()
                true
            }
            R.id.action_about  -> {
                val i = Intent(this, PrivacyAndPolicyActivity::class.java)
                startActivity(i)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
