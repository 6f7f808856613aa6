/*
 * Receives APN setup results and posts each one to the fragment's activity UI thread, where a URL
 * opens a web view and a failure shows an error.
 */
package com.velneto.payment

import com.velneto.payment.intefaces.ApnCallback
import com.velneto.payment.services.ApiService

class ApnInitCallback(
    val fragment: FragmentPayment,
    private val apnType: ApiService.Apn
) : ApnCallback {
    override fun onSuccess(url: String) {
        // If the fragment has no activity, the result is dropped.
        fragment.activity?.runOnUiThread(ApnUrlRunnable(this, url))
    }

    override fun onFailure(reason: String) {
        fragment.activity?.runOnUiThread(ApnErrorRunnable(this, reason))
    }

}
