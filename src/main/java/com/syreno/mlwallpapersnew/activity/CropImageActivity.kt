/*
 * Lets the user crop a picture handed over through the shared static Utils.bitmapTransfer and set
 * the result as the system wallpaper. The caller must fill that field before starting the
 * activity; onCreate reads it once and clears it, and finishes straight away if it was empty. An
 * interstitial ad is requested at start, and the save and cancel handlers show it when it is
 * ready. Closing the ad is then what ends the activity; otherwise the handlers call finish
 * themselves.
 */
package com.syreno.mlwallpapersnew.activity

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.syreno.mlwallpapersnew.utils.CropImageView
import com.syreno.mlwallpapersnew.R
import com.syreno.mlwallpapersnew.utils.Utils
import kotlinx.android.synthetic.main.activity_crop_image.*

import java.io.IOException

class CropImageActivity : AppCompatActivity(){

    private lateinit var interstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Clearing the static field after handing the bitmap to the view means each transfer is
        // used once and the static no longer holds the image.
        if (Utils.bitmapTransfer != null) {
            cropImageView.setImageBitmap(Utils.bitmapTransfer)
            Utils.bitmapTransfer = null
        }else{
            finish()
        }

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels

        cropImageView.setCompressQuality(100) // Set compress quality
        // The cropped output is capped at the screen's pixel size, for example 1080x1920, so the
        // wallpaper bitmap is no larger than the display.
        cropImageView.setOutputMaxSize(width,height) // Set output max size
        cropImageView.setCropMode(CropImageView.CropMode.FREE) //Set crop mode

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.ad_intersitial_id)
        interstitialAd.adListener = object : AdListener(){
            // This is the path that ends the activity when save or cancel showed the ad.
            override fun onAdClosed() {
                finish()
            }

            override fun onAdLoaded() {

            }

            // A failed load asks for another ad, so one may be ready by the time the user saves or
            // cancels.
            override fun onAdFailedToLoad(errorCode: Int) {
                loadInterstitial()
            }
        }
        loadInterstitial()
    }

    /**
     * Returns true only when an ad was loaded and shown.
     */
    private fun showInterstitial(): Boolean {
        var isShowing = false
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
            isShowing = true
        }
        return isShowing
    }

    fun loadInterstitial(){
        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
    }


    fun onClickSaveButton(v: View){

        val bitmap = cropImageView.croppedBitmap
        // A null crop result does nothing: there is no toast and the activity stays open.
        if (bitmap != null) {
            if (!setMlWallpaper(bitmap)) {
                Toast.makeText(this,"Set wallpaper failed",Toast.LENGTH_LONG).show()
                return
            }
            Toast.makeText(this,"Set wallpaper success",Toast.LENGTH_LONG).show()
            // After a successful set, the activity finishes directly, or through onAdClosed when
            // an ad is shown.
            if (interstitialAd.isLoaded) {
                showInterstitial()
            }else{
                finish()
            }

        }
    }

    // True once the system took the bitmap.
    private fun setMlWallpaper(bitmap: Bitmap): Boolean
    {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // The display size is passed as the desired wallpaper dimensions before the bitmap is
        // applied.
        val wallpaperManager = WallpaperManager.getInstance(this)
        try{
            wallpaperManager.setWallpaperOffsetSteps(1f,1f)
            wallpaperManager.suggestDesiredDimensions(width,height)

            wallpaperManager.setBitmap(bitmap)
            return true
        }catch (e:IOException){
            e.printStackTrace()
        }
        return false

    }

    /**
     * Cancel leaves without saving, through the same ad-or-finish path as a successful save.
     */
    fun onClickBatalButton(v: View){
        if (interstitialAd.isLoaded) {
            showInterstitial()
        }else{
            finish()
        }
    }

    fun onClickRotateButton(v: View){
        // Each tap turns the image another 90 degrees.
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D)
    }
}
