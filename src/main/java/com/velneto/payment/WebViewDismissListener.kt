package com.velneto.payment

import android.content.DialogInterface
import com.velneto.payment.intefaces.ResultExecutePaymentCallback

/** Closing the payment page before it reports counts as a failed payment. */
class WebViewDismissListener(private val callback: ResultExecutePaymentCallback?) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        dialog.dismiss()
        callback?.onExecuteFailure("")
    }
}
