/*
 * Parses the getPayment reply on the worker thread. Then, on the UI thread, it stores the payment
 * and its cards on the fragment and shows either the save-card checkbox or the implicit-save
 * label, as the tokenization settings decide. When there are cards, it switches to the saved-card
 * list. Failures close the loader and show the error dialog.
 */
package com.velneto.payment

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.models.Payment
import com.velneto.payment.utils.Utils
import org.json.JSONObject

/**
 * Loads the payment of getPayment into the fragment: its saved cards and its tokenization
 * settings, then the saved-card list through CardsOnSuccessHandler.
 */
class PaymentCallback(val fragment: FragmentPayment, val view: View) : GenericCallback {
    override fun onSuccess(response: JSONObject) {
        // Parsed here, so a malformed item fails on the worker thread and reaches onFailure
        val item = Payment(response.getJSONObject("item"))
        fragment.activity?.runOnUiThread {
            fragment.payment = item
            // A payment with no payer or no cards gives an empty list, so the card form stays on
            // screen.
            fragment.cards = item.payer?.cards ?: arrayListOf()
            val settings = item.settings
            // Only true and false match these tests, so a null flag counts as off and shows
            // neither control.
            if (settings.isTokenizationActive == true && settings.isTokenizationImplicitActive == false) {
                view.findViewById<CheckBox>(R.id.flag_tokenize).visibility = View.VISIBLE
            }
            if (settings.isTokenizationActive == true && settings.isTokenizationImplicitActive == true && item.tokenize == true) {
                val label = item.implicitLabel
                view.findViewById<TextView>(R.id.text_tokenize).apply {
                    // The first non-empty label is taken in the order IT, FR, EN. For example, an
                    // empty IT with a set FR gives FR. When all three are empty or missing, the
                    // app's save_implicit_token string is used.
                    text = listOf(label?.IT, label?.FR, label?.EN).firstOrNull { !it.isNullOrEmpty() }
                        ?: fragment.getString(R.string.save_implicit_token)
                    visibility = View.VISIBLE
                }
            }
            if (fragment.cards.isNotEmpty()) CardsOnSuccessHandler(this).run()
            fragment.dismissLoader()
        }
    }

    override fun onFailure(error: String) {
        fragment.activity?.runOnUiThread {
            fragment.dismissLoader()
            Utils.showAlertError(fragment.resultExecutePaymentCallback, fragment.context, fragment.layoutInflater, fragment.activity, error)
        }
    }
}
