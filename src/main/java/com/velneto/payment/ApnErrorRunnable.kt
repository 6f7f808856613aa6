/*
 * Runnable that, when run on the UI thread, shows an error alert with the failure reason through
 * the fragment held by the APN callback.
 */
package com.velneto.payment

import com.velneto.payment.utils.Utils

class ApnErrorRunnable(private val apnCallback: ApnInitCallback, private val reason: String) :
    Runnable {
    override fun run() {
        apnCallback.fragment.let { fragment ->
            Utils.showAlertError(
                fragment.resultExecutePaymentCallback,
                fragment.context,
                fragment.layoutInflater,
                fragment.activity,
                reason
            )

        }
    }
}
