/*
 * Reacts to the answer of a buy-now request by showing a translucent result dialog on the
 * activity, which closes after five seconds. A return code of IGFS_000 counts as immediate
 * success. Any other code starts a status poll through ApiService.verifyPayment. Its
 * PollingCallback reschedules itself every five seconds until the code becomes IGFS_000 or the
 * poll fails, and the loader shown before polling stays up until then. The activity's method must
 * be non-null whenever polling runs, and only the polled success path notifies
 * resultExecutePaymentCallback and then finishes the activity.
 */
package com.velneto.payment

import android.app.Dialog
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import com.velneto.payment.intefaces.BuyNowCallback
import com.velneto.payment.intefaces.PollingCallback
import com.velneto.payment.services.ApiService

class BuyNowCallbackImpl(private val activity: PaymentActivity) : BuyNowCallback {
    override fun onSuccess(rc: String?) {
        // Answers arrive on ApiService's worker thread, and a Dialog needs the UI thread
        if (rc == "IGFS_000") activity.runOnUiThread {
            // Success on the first answer only dismisses the dialog after five seconds; it neither
            // notifies resultExecutePaymentCallback nor finishes the activity, unlike the polled
            // success below.
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.dialog_result_execute)
            val dialogText = dialog.findViewById<TextView>(R.id.header_text_result_dialog)
            val imageView = dialog.findViewById<ImageView>(R.id.image_result_dialog)
            val textExecute = dialog.findViewById<TextView>(R.id.textDialogExecute)
            imageView.setImageDrawable(activity.resources?.getDrawable(R.drawable.ok))
            dialogText.setText(R.string.dialog_header_success)
            textExecute.setText(R.string.dialog_execute_success)
            dialog.show()
            Handler().postDelayed(Runnable { dialog.dismiss() }, 5000L)
        } else {
            // Any code other than IGFS_000, null included, lands here; this branch is outside
            // runOnUiThread, so showLoader and the first verifyPayment call run on whatever thread
            // delivered onSuccess.
            activity.showLoader()
            // activity.method!! throws if method is null, and the same property is read again on
            // every retry.
            ApiService.verifyPayment(
                activity.method!!,
                object : PollingCallback {
                    override fun onSuccess(rc: String) {
                        activity.runOnUiThread {
                            // Created inside runOnUiThread, so the Handler uses the main looper
                            // and each scheduled retry starts there.
                            val handler = Handler()
                            if (rc != "IGFS_000") {
                                // Payment not confirmed yet: poll again later
                                handler.postDelayed(
                                    {
                                        // Here this is the enclosing PollingCallback, so every
                                        // retry reports to the same object; there is no retry
                                        // limit, and polling repeats every 5000 ms until IGFS_000
                                        // arrives or onFailure runs.
                                        ApiService.verifyPayment(
                                            activity.method!!,
                                            this
                                        )
                                    },
                                    5000
                                )
                            } else {
                                val dialog =
                                    Dialog(
                                        activity,
                                        android.R.style.Theme_Translucent_NoTitleBar
                                    )
                                dialog.setContentView(R.layout.dialog_result_execute)
                                val dialogText =
                                    dialog.findViewById<TextView>(R.id.header_text_result_dialog)
                                val imageView =
                                    dialog.findViewById<ImageView>(R.id.image_result_dialog)
                                val textExecute =
                                    dialog.findViewById<TextView>(R.id.textDialogExecute)
                                imageView.setImageDrawable(
                                    activity.resources?.getDrawable(R.drawable.ok)
                                )
                                dialogText.setText(R.string.dialog_header_success)
                                textExecute.setText(R.string.dialog_execute_success)
                                dialog.show()
                                // After five seconds the dialog closes, the activity's callback
                                // gets onExecuteSuccess and the activity finishes; the ? skips the
                                // notification when no callback is set.
                                Handler().postDelayed(
                                    {
                                        dialog.dismiss()
                                        activity.resultExecutePaymentCallback?.onExecuteSuccess()
                                        activity.finish()
                                    },
                                    5000L
                                )
                                // The loader is hidden at once, while the dialog stays up for its
                                // five seconds.
                                activity.dismissLoader()
                            }
                        }
                    }

                    // A failed poll ends polling: it shows the ko image with reason as the message
                    // and hides the loader, but neither notifies the activity's callback nor
                    // finishes the activity.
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
                            Handler().postDelayed({ dialog.dismiss() }, 5000L)
                            activity.dismissLoader()
                        }
                    }
                }
            )
        }
    }

    /**
     * Failure of the buy-now request itself shows the same ko dialog with reason, and leaves the
     * loader, the activity's callback and the activity's lifecycle untouched.
     */
    override fun onFailure(reason: String?) {
        activity.runOnUiThread {
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.setContentView(R.layout.dialog_result_execute)
            val dialogText = dialog.findViewById<TextView>(R.id.header_text_result_dialog)
            val imageView = dialog.findViewById<ImageView>(R.id.image_result_dialog)
            val textExecute = dialog.findViewById<TextView>(R.id.textDialogExecute)
            imageView.setImageDrawable(activity.resources?.getDrawable(R.drawable.ko))
            dialogText.setText(R.string.dialog_execute_failure)
            // A null reason leaves the message line empty.
            textExecute.setText(reason)
            dialog.show()
            Handler().postDelayed({
                dialog.dismiss()
            }, 5000L)
        }
    }

}
