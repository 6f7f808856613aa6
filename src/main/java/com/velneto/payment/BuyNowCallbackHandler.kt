/*
 * Handles the answer to a buy-now request for FragmentPayment. A confirmed result code ends the
 * flow at once, and any other code starts repeated verifyPayment checks until one confirms or
 * fails. Every outcome ends in one of two ways, chosen by the fragment's showBack flag: false
 * hands the result to resultExecutePaymentCallback, and true shows a success or error alert
 * through Utils. The loader shown before polling stays up across retries. It is dismissed only on
 * a confirmed code or a failure. The fragment's method must be non-null once polling starts,
 * because each check reads it with !!.
 */
package com.velneto.payment

import android.os.Handler
import com.velneto.payment.intefaces.BuyNowCallback
import com.velneto.payment.intefaces.PollingCallback
import com.velneto.payment.services.ApiService
import com.velneto.payment.utils.Utils

class BuyNowCallbackHandler(private val fragment: FragmentPayment) :
    BuyNowCallback {
    override fun onSuccess(rc: String?) {

        // Any other rc, null included, is not a failure: the payment is checked again through
        // verifyPayment polling.
        // Answers arrive on ApiService's worker thread; the result is shown on the UI thread
        if (rc == "IGFS_000") fragment.activity?.runOnUiThread {
            if (!fragment.showBack) {
                fragment.resultExecutePaymentCallback?.onExecuteSuccess()
            } else {
                Utils.showAlertSuccess(
                    fragment.childFragmentManager,
                    fragment.context,
                    fragment.activity,
                    fragment.resultExecutePaymentCallback
                )
            }
        } else {

            // The loader stays visible for the whole polling period and is not hidden between
            // retries.
            fragment.showLoader()
            ApiService.verifyPayment(fragment.method!!, object : PollingCallback {
                override fun onSuccess(rc: String) {
                    fragment.activity?.runOnUiThread {
                        // The Handler is created inside runOnUiThread, so it binds to the main
                        // looper and the delayed retry runs on the UI thread.
                        val handler = Handler()
                        if (rc != "IGFS_000") {
                            // poll again until the payment is confirmed
                            handler.postDelayed({
                                // Here this is the enclosing PollingCallback object, not the
                                // lambda, so every retry reports back to this same handler. A code
                                // that never becomes IGFS_000 repeats the check every 5000 ms with
                                // no count kept.
                                ApiService.verifyPayment(fragment.method!!, this)
                            }, 5000)
                        } else {
                            fragment.dismissLoader()
                            if (!fragment.showBack) {
                                fragment.resultExecutePaymentCallback?.onExecuteSuccess()
                            } else {
                                Utils.showAlertSuccess(
                                    fragment.childFragmentManager,
                                    fragment.context,
                                    fragment.activity,
                                    fragment.resultExecutePaymentCallback
                                )
                            }
                        }
                    }
                }

                // A polling failure ends the cycle, since no further verifyPayment call is
                // scheduled from here.
                override fun onFailure(reason: String?) {
                    fragment.activity?.runOnUiThread {
                        if (!fragment.showBack) {
                            fragment.resultExecutePaymentCallback?.onExecuteFailure(reason)
                        } else {
                            fragment.activity?.runOnUiThread {
                                Utils.showAlertError(
                                    fragment.resultExecutePaymentCallback,
                                    fragment.context,
                                    fragment.layoutInflater,
                                    fragment.activity,
                                    reason!!
                                )
                            }
                        }
                        fragment.dismissLoader()
                    }
                }
            })
        }
    }

    /**
     * This handles a failure of the buy-now request itself, before any polling, in the same two
     * ways as a polling failure.
     */
    override fun onFailure(reason: String?) {
        fragment.activity?.runOnUiThread {

            if (!fragment.showBack) {
                fragment.resultExecutePaymentCallback?.onExecuteFailure(reason)
            } else {

                Utils.showAlertError(
                    fragment.resultExecutePaymentCallback,
                    fragment.context,
                    fragment.layoutInflater,
                    fragment.activity,
                    reason!!
                )
            }
            fragment.dismissLoader()
        }
    }

}
