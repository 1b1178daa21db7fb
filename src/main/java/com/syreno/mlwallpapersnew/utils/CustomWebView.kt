package com.syreno.mlwallpapersnew.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView

class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    WebView(context, attrs, defStyleAttr) {
    override fun loadUrl(url: String?) {
        if (url == null) {
            throw NullPointerException()
        }
        // This is a substring test, not a prefix check: the text may appear anywhere in the URL.
        if (url.contains("file:///")) {
            super.loadUrl(url)
        } else {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            context.startActivity(intent)
        }
    }
}
