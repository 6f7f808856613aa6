package com.velneto.payment

import android.webkit.WebView
import android.webkit.WebViewClient
import com.velneto.payment.intefaces.ApnCallback

/** Hands each page that the payment web view finishes loading to the callback. */
class WebViewApnClient(private val callback: ApnCallback?) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let { callback?.onSuccess(it) }
    }
}
