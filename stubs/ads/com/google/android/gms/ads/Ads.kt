/*
 * Stand-in for the ad service's client library (com.google.android.gms.ads), which can't be had
 * here. Only the members the app calls. No ad ever fills: loads do nothing, nothing is ever loaded,
 * and no listener is called back (CropImageActivity reloads on every failed load, so a failure
 * callback would loop), so every caller takes its no-ad branch.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        /**
         * The device id is ignored and build gives an empty request; the library's builder records
         * it so that device gets test ads.
         */
        fun addTestDevice(deviceId: String): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
    }
}
