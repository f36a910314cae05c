package com.lorlara.common.extension

import android.annotation.SuppressLint
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's WebView settings: JavaScript and DOM storage on, pages fit the width, local pages may
 * read files, and links open inside the view.
 */
@SuppressLint("SetJavaScriptEnabled")
fun init(webView: WebView) {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        useWideViewPort = true
        loadWithOverviewMode = true
        allowFileAccess = true
        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    }
    webView.webViewClient = WebViewClient()
}
