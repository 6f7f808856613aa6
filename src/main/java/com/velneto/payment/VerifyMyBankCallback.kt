/*
 * Reads the URL on the worker thread. Then, on the UI thread, it closes the loader and either
 * opens the page or shows the error dialog.
 */
package com.velneto.payment

import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.utils.JSONUtils
import com.velneto.payment.utils.Utils
import org.json.JSONObject

/**
 * Opens the bank's page that MyBank's initiate answers with ("result"); the page's message decides
 * the payment.
 */
class VerifyMyBankCallback(private val fragment: FragmentPayment) : GenericCallback {
    override fun onSuccess(response: JSONObject) {
        val url = JSONUtils.getStringValue(response, "result")
        fragment.activity?.runOnUiThread {
            fragment.dismissLoader()
            // An empty result goes through onFailure with the app's MyBank validation message. The
            // page opens with the fragment's result callback, and the !! throws if that callback
            // is not set.
            if (url.isNotEmpty()) fragment.buildWebView("apn", url, fragment.resultExecutePaymentCallback!!, null)
            else onFailure(fragment.getString(R.string.validation_my_bank_erro))
        }
    }

    override fun onFailure(error: String) {
        fragment.activity?.runOnUiThread {
            fragment.dismissLoader()
            Utils.showAlertError(fragment.resultExecutePaymentCallback, fragment.context, fragment.layoutInflater, fragment.activity, error)
        }
    }
}
