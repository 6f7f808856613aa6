package com.velneto.payment

import com.velneto.payment.utils.Logger
import com.velneto.payment.utils.Utils

class ExecuteFailureRunnable(private val executeCall: ExecuteCall, private val reason: String?) :
    Runnable {

    /**
     * The loader is hidden first. With showBack false the reason, possibly null, goes to the
     * callback. Otherwise the alert shows it, empty when there is none.
     */
    override fun run() {
        Logger.d("Execute-Failure")
        executeCall.fragment.dismissLoader()
        if (!executeCall.fragment.showBack) {
            executeCall.fragment.resultExecutePaymentCallback?.onExecuteFailure(reason)
        } else {
            Utils.showAlertError(
                executeCall.fragment.resultExecutePaymentCallback,
                executeCall.fragment.context,
                executeCall.fragment.layoutInflater,
                executeCall.fragment.activity,
                reason ?: ""
            )
        }
    }
}
