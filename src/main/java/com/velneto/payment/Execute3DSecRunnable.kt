/*
 * Hides the fragment's loader, then shows html2show, when non-null, in the fragment's web view as
 * a 3Ds page with the payment callback.
 */
package com.velneto.payment

import com.velneto.payment.utils.Logger

class Execute3DSecRunnable(private val executeCall: ExecuteCall, private val html2show: String?) :
    Runnable {

    override fun run() {
        Logger.d("Execute-3DSecure obtained")
        executeCall.fragment.dismissLoader()
        html2show?.let { executeCall.fragment.buildWebView("3Ds", it, executeCall.fragment.resultExecutePaymentCallback!!, null) }
    }
}
