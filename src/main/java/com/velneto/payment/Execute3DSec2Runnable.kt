/*
 * Hides the loader of the ExecuteCall's fragment. When urlShow is non-null, it then opens the
 * fragment's web view in 3Ds2 mode on that URL, passing the execute-payment callback.
 */
package com.velneto.payment

import com.velneto.payment.utils.Logger

class Execute3DSec2Runnable(
    private val executeCall: ExecuteCall,
    private val urlShow: String?
) : Runnable {
    override fun run() {
        Logger.d("Execute-3DSecure obtained")
        executeCall.fragment.dismissLoader()

        urlShow?.let {
            executeCall.fragment.buildWebView(
                "3Ds2", it,
                executeCall.fragment.resultExecutePaymentCallback!!, null
            )
        }
    }
}
