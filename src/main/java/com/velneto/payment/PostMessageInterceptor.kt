/*
 * Receives postMessage calls from a WebView page's JavaScript and, 2.5 seconds later, closes the
 * 3-D Secure dialog without running its dismiss listener. Only the exact message
 * "velneto_SUCCESS_message" is reported as success, and any other message as the failure "Errore
 * 3ds", on the activity's UI thread.
 */
package com.velneto.payment

import android.app.Activity
import android.os.Handler
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AlertDialog
import com.velneto.payment.intefaces.ResultExecutePaymentCallback
import com.velneto.payment.utils.Logger

class PostMessageInterceptor(private val resultExecutePaymentCallback: ResultExecutePaymentCallback, val dialog: AlertDialog?, val activity: Activity?){
    @JavascriptInterface
    fun postMessage(message: String?, detail: String?) {
        Logger.d("Execute-3DSecure Operation Completed")
        val handler = Handler()
        handler.postDelayed({
            // The page has reported: closing it now is not the user leaving the payment
            dialog?.setOnDismissListener(null)
            dialog?.dismiss()
            Logger.d("Execute-3DSecure WebView Dismissed")
            Logger.d("POST MESSAGE", message!!)
            // With a null activity, neither callback runs.
            if (message != "velneto_SUCCESS_message") {
                activity?.runOnUiThread {
                    resultExecutePaymentCallback.onExecuteFailure("Errore 3ds")
                }
            } else activity?.runOnUiThread { resultExecutePaymentCallback.onExecuteSuccess() }

        }, 2500)
    }
}
