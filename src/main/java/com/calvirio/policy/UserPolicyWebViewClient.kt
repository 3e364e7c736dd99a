package com.calvirio.policy

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.calvirio.utils.AppHelper

/**
 * Shared URL Handler
 * Ensures that links always open in external browser
 * Sends broadcast to enable touch when a page has finished loading
 */
class UserPolicyWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Listeners for this action re-enable touch once a page has finished loading.
        LocalBroadcastManager.getInstance(view.context).sendBroadcast(
            Intent("com.zimmerbiomet.calvirio.enable_touch")
                .putExtra("com.zimmerbiomet.calvirio.enable_touch.value", true)
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returns true only when view and request are both non-null, so the link opens in another
        // activity. Otherwise false lets the WebView load it.
        return AppHelper.ifNotNull(view, request) { v, r ->
            v.context.startActivity(Intent(Intent.ACTION_VIEW, r.url))
            true
        } ?: false
    }
}
