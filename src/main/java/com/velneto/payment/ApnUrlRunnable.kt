/*
 * Opens the fragment's "apn" web view for the given URL and throws if the fragment's result
 * callback is still null.
 */
package com.velneto.payment

class ApnUrlRunnable(private val apnCallback: ApnInitCallback, private val url: String) : Runnable {
    override fun run() {
        apnCallback.fragment.buildWebView(
            "apn",
            url,
            apnCallback.fragment.resultExecutePaymentCallback!!,
            apnCallback
        )
    }
}
