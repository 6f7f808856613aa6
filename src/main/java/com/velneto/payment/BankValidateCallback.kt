package com.velneto.payment

import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.models.BanksList
import org.json.JSONObject

/**
 * Fills banks with the MyBank list and the autocomplete with the banks' aliases, the values that
 * the fragment looks up in serviceAlias when one is picked.
 */
class BankValidateCallback(
    private val fragment: FragmentPayment,
    private val banks: ArrayList<BanksList>,
    private var adapter: ArrayAdapter<String>?,
    private val view: View
) : GenericCallback {
    override fun onSuccess(response: JSONObject) {
        val result = BanksList.getBanksList(response)
        fragment.activity?.runOnUiThread {
            banks.addAll(result)
            adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item, banks.flatMap { it.serviceAlias })
            view.findViewById<AutoCompleteTextView>(R.id.autocomplete_textview).setAdapter(adapter)
            fragment.dismissLoader()
        }
    }

    override fun onFailure(error: String) {
        fragment.dismissLoader()
    }
}
