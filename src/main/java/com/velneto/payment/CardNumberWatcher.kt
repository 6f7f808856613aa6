/*
 * Formats and checks the card number field of FragmentPayment as the user types. Each change
 * strips spaces and, once six digits are present, asks ApiService.checkBin for the card length,
 * which caps the field when the answer arrives. Meanwhile it inserts group spaces, sets the CVV
 * length by card type and, from nine digits on, shows or hides the brand error. State lives in the
 * fragment: _ccNumber holds the previous text so that deletions are not reformatted, and
 * cardNumberLength records the current cap.
 */
package com.velneto.payment

import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velneto.payment.intefaces.CheckBinCallback
import com.velneto.payment.models.Bin
import com.velneto.payment.services.ApiService

class CardNumberWatcher(private val fragment: FragmentPayment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (TextUtils.isEmpty(s)) {
            fragment.mFieldCvv?.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(3))

            // A new length filter does not shorten text that is already entered, so a 4-digit CVV
            // left from an AMEX number is trimmed by hand and revalidated.
            if (fragment.mFieldCvv?.text != null && fragment.mFieldCvv?.text?.length == 4) {
                fragment.mFieldCvv?.setText(
                    fragment.mFieldCvv?.text.toString().dropLast(1))
                fragment.cvvValidation()
            }

        } else {
            val ccNumber = s.toString().replace(" ", "")
            if (ccNumber.length >= 6) {
                ApiService.checkBin(ccNumber, object : CheckBinCallback {
                    override fun onSuccess(bins: ArrayList<Bin>?) {
                        // An empty BIN list gives the fallback cap of 23, and a null list gives 0.
                        // Otherwise only the first BIN's length is used.
                        var lenMax: Int = if (bins != null && bins.isEmpty()) {
                            23
                        } else {
                            if (bins != null) {
                                // one extra position for every separating space
                                val groups: ArrayList<Int> = ArrayList<Int>()
                                // The loop adds one entry per started block of four digits. For
                                // example, cardLenght 16 gives i = 0, 4, 8, 12, so four groups and
                                // 4 - 1 + 16 = 19. A length of 15 gives 4 - 1 + 15 = 18.
                                var i = 0
                                while (i < bins[0].cardLenght!!.toInt()) {
                                    groups.add(1)
                                    i += 4
                                }
                                groups.size - 1 + bins[0].cardLenght!!.toInt()

                            } else {
                                0
                            }
                        }


                        fragment.cardNumberLength = lenMax

                        fragment.mFieldCardNumber?.filters =
                            arrayOf<InputFilter>(InputFilter.LengthFilter(lenMax))
                    }

                    override fun onFailure(reason: String?) {

                        // This is the same fallback cap as for an empty BIN list.
                        fragment.cardNumberLength = 23


                        fragment.mFieldCardNumber?.filters =
                            arrayOf<InputFilter>(InputFilter.LengthFilter(fragment.cardNumberLength))
                    }

                })
            }

            if (fragment.cardType == "AMEX") {


                // Spaces are added only when the text grew since the last call, so backspacing
                // over a space does not put it back. AMEX is grouped 4-6-5, for example "1234
                // 567890 12345".
                if (s!!.length > fragment._ccNumber.length) {
                    when (s.length) {
                        5 -> s.insert(4, " ")
                        12 -> s.insert(11, " ")
                        18 -> s.insert(17, " ")
                        22 -> s.insert(22, " ")
                    }
                }
                fragment.mFieldCvv?.filters =
                    arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            } else {
                // Other cards are grouped in fours: typing the fifth digit turns "12345" into
                // "1234 5".
                if (s!!.length > fragment._ccNumber.length) {
                    when (s.length) {
                        5 -> s.insert(4, " ")
                        10 -> s.insert(9, " ")
                        15 -> s.insert(14, " ")
                        20 -> s.insert(19, " ")
                    }
                }
                fragment.mFieldCvv?.filters =
                    arrayOf<InputFilter>(InputFilter.LengthFilter(3))
            }
            // Each s.insert re-enters afterTextChanged before this line. The nested call sees a
            // length one past the case that matched, so it adds no second space, and both calls
            // store the same text.
            fragment._ccNumber = s.toString()
            fragment.checkCircuit(ccNumber)
            // Brand errors are judged only from nine digits on. Shorter input always hides the
            // error layout.
            if (ccNumber.length >= 9) {


                if (!fragment.isBrandInList(fragment.cardType)) {
                    fragment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                        View.VISIBLE
                    fragment.v.findViewById<TextView>(R.id.error_text).text =
                        fragment.getString(R.string.number_cc_not_valid)
                } else {
                    // A brand in the list can still be refused when its circuit is not enabled in
                    // the payment's brands, which shows a separate message.
                    if (!fragment.isCiurcuitEnable(
                            fragment.payment.brands,
                            fragment.cardType
                        )
                    ) {
                        fragment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                            View.VISIBLE
                        fragment.v.findViewById<TextView>(R.id.error_text).text =
                            fragment.getString(R.string.circuit_not_enable)
                    } else {
                        fragment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                            View.GONE
                    }
                }
            } else {
                fragment.v.findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
            }

        }
    }
}
