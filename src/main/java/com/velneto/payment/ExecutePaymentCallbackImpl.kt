/*
 * Turns the outcome of a payment execution into UI on the activity, switching to the UI thread
 * first in every method. Success and failure both hide the loader at once and show a result dialog
 * for five seconds. After that they report onExecuteSuccess, or onExecuteFailure with the reason,
 * to the activity's resultExecutePaymentCallback and finish the activity. The two 3-D Secure
 * answers hide the loader and open the activity's web view, tagged "3Ds" for HTML content or
 * "3Ds2" for a URL.
 */
package com.velneto.payment

import android.app.Dialog
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import com.velneto.payment.intefaces.ExecutePaymentCallback
import com.velneto.payment.utils.Logger

class ExecutePaymentCallbackImpl(private val activity: PaymentActivity) : ExecutePaymentCallback {
    override fun onSuccess() {
        activity.runOnUiThread {
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.dialog_result_execute)
            val dialogText = dialog.findViewById<TextView>(R.id.header_text_result_dialog)
            val imageView = dialog.findViewById<ImageView>(R.id.image_result_dialog)
            val textExecute = dialog.findViewById<TextView>(R.id.textDialogExecute)
            imageView.setImageDrawable(
                activity.resources?.getDrawable(R.drawable.ok)
            )
            dialogText.setText(R.string.dialog_header_success)
            textExecute.setText(R.string.dialog_execute_success)
            dialog.show()
            // The callback runs after the dismiss and before finish, and the ? skips it when no
            // callback is registered.
            Handler().postDelayed(
                {
                    dialog.dismiss()
                    activity.resultExecutePaymentCallback?.onExecuteSuccess()
                    activity.finish()
                },
                5000L
            )
            activity.dismissLoader()
        }
    }

    override fun onFailure(reason: String?) {
        activity.runOnUiThread {
            val dialog =
                Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.dialog_result_execute)
            val dialogText =
                dialog.findViewById<TextView>(R.id.header_text_result_dialog)
            val imageView =
                dialog.findViewById<ImageView>(R.id.image_result_dialog)
            val textExecute =
                dialog.findViewById<TextView>(R.id.textDialogExecute)
            imageView.setImageDrawable(
                activity.resources?.getDrawable(R.drawable.ko)
            )
            dialogText.setText(R.string.dialog_execute_failure)
            textExecute.setText(reason)
            dialog.show()
            // The same reason, possibly null, goes both to the dialog text and to
            // onExecuteFailure.
            Handler().postDelayed(
                {
                    dialog.dismiss()
                    activity.resultExecutePaymentCallback?.onExecuteFailure(
                        reason
                    )
                    activity.finish()
                },
                5000L
            )
            activity.dismissLoader()
        }
    }

    override fun on3DSecRequired(html2show: String?) {
        activity.runOnUiThread {
            Logger.d("Execute-3DSecure obtained")
            activity.dismissLoader()
            // A null html2show only hides the loader; resultExecutePaymentCallback!! throws if no
            // callback is set when a page arrives.
            if (html2show != null) {
                activity.buildWebView(
                    "3Ds",
                    html2show,
                    activity.resultExecutePaymentCallback!!,
                    null
                )
            }
        }
    }

    override fun on3DSec2Required(urlShow: String?) {
        activity.runOnUiThread {
            Logger.d("Execute-3DSecure obtained")
            activity.dismissLoader()
            if (urlShow != null) {
                // Like the HTML case, but it passes a URL under the 3Ds2 tag; the last argument is
                // null in both.
                activity.buildWebView("3Ds2", urlShow, activity.resultExecutePaymentCallback!!, null)
            }
        }
    }

}
