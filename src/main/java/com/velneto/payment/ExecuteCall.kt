package com.velneto.payment

import com.velneto.payment.intefaces.ExecutePaymentCallback

/**
 * The fragment's ExecutePaymentCallback: each result arrives on ApiService's worker thread and is
 * posted to the UI thread as the matching Execute*Runnable.
 */
class ExecuteCall(val fragment: FragmentPayment) : ExecutePaymentCallback {
    override fun onSuccess() {
        fragment.activity?.runOnUiThread(ExecuteSuccessRunnable(this))
    }

    override fun onFailure(reason: String?) {
        fragment.activity?.runOnUiThread(ExecuteFailureRunnable(this, reason))
    }

    override fun on3DSecRequired(html2show: String?) {
        fragment.activity?.runOnUiThread(Execute3DSecRunnable(this, html2show))
    }

    override fun on3DSec2Required(urlShow: String?) {
        fragment.activity?.runOnUiThread(Execute3DSec2Runnable(this, urlShow))
    }
}
