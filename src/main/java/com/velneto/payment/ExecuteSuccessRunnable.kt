/*
 * Hides the loader of the ExecuteCall's fragment, then shows the success result through
 * Utils.showResultExcuteCall, passing an empty message and the execute-payment callback, which
 * must be non-null.
 */
package com.velneto.payment

import com.velneto.payment.utils.Utils

class ExecuteSuccessRunnable(private val executeCall: ExecuteCall) : Runnable {
    override fun run() {

        executeCall.fragment.dismissLoader()
        Utils.showResultExcuteCall(
            executeCall.fragment.context,
            executeCall.fragment.layoutInflater,
            executeCall.fragment.fragmentManager,
            executeCall.fragment.viewPayment,
            executeCall.fragment.activity,
            executeCall.fragment.SUCCESS,
            "",
            executeCall.fragment.resultExecutePaymentCallback!!
        )
    }
}
