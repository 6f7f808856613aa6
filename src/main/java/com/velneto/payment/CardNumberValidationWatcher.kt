/*
 * Formats card-number input as the user types and links it to a BIN lookup, the CVV length and the
 * brand checks held on the activity. Each edit strips spaces, and once six digits are present it
 * asks ApiService.checkBin for the card length. Spaces are inserted only when the text grows,
 * judged against the previous text kept in activity._ccNumber. The AMEX branch groups digits 4-6-5
 * and allows a four-digit CVV, while the other branch uses groups of four and a three-digit CVV.
 * From nine digits on, the activity's brand list and enabled circuits decide which error, if any,
 * is shown.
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

class CardNumberValidationWatcher(private val activity: PaymentActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Clearing the field resets the CVV limit to three, cuts a four-digit CVV down to three
        // and revalidates it, then returns before any formatting.
        if (TextUtils.isEmpty(s)) {
            activity.mFieldCvv?.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(3)

                )
            )
            if (activity.mFieldCvv?.text?.length == 4) {
                activity.mFieldCvv?.setText(activity.mFieldCvv?.text.toString().dropLast(1))
                activity.cvvValidation()
            }
            return
        }
        val ccNumber = s.toString().replace(" ", "")
        // The lookup is repeated on every edit past six digits; its answer only changes the length
        // limit, and it arrives apart from the rest of this method.
        if (ccNumber.length >= 6) {
            ApiService.checkBin(ccNumber, object : CheckBinCallback {
                override fun onSuccess(bins: ArrayList<Bin>?) {
                    // 23 is the fallback limit: it stays when bins is an empty list and is
                    // restored on failure, while a null list sets the limit to 0.
                    var len = 23
                    if (bins == null || bins.isNotEmpty()) {
                        if (bins != null) {
                            // One extra character for each space between groups of four digits
                            val groups = ArrayList<Int?>()
                            // Counts groups of four: a cardLenght of 16 gives i = 0, 4, 8, 12, so
                            // four groups, lastIndex 3 and a limit of 16 + 3 = 19 characters;
                            // cardLenght!! throws if it is null.
                            var i = 0
                            while (i < bins[0].cardLenght!!.toInt()) {
                                groups.add(1)
                                i += 4
                            }
                            bins[0].cardLenght?.let { len = it.toInt() + groups.lastIndex }
                        } else {
                            len = 0
                        }
                    }
                    activity.cardNumberLength = len
                    activity.mFieldCardNumber?.filters = arrayOf<InputFilter>(
                        InputFilter.LengthFilter(activity.cardNumberLength)
                    )
                }

                override fun onFailure(reason: String?) {
                    activity.cardNumberLength = 23
                    activity.mFieldCardNumber?.filters = arrayOf<InputFilter>(
                        InputFilter.LengthFilter(activity.cardNumberLength)
                    )
                }
            })
        }
        if (activity.cardType == "AMEX") {
            // Spaces are added only when the text got longer than the previous value, so deleting
            // never re-adds one; for AMEX the fifth digit turns 12345 into 1234 5, and the twelfth
            // gives 1234 567890 1.
            if (activity._ccNumber.length < s!!.length) {
                // Inserting re-enters this watcher with a length one higher, which matches no
                // case, so no second space is added.
                when (s.length) {
                    5 -> {
                        s.insert(4, " ")
                    }
                    12 -> {
                        s.insert(11, " ")
                    }
                    18 -> {
                        s.insert(17, " ")
                    }
                    22 -> {
                        s.insert(22, " ")
                    }
                }
            }
            activity.mFieldCvv?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4)
            )
        } else {
            if (activity._ccNumber.length < s!!.length) {
                when (s.length) {
                    5 -> {
                        s.insert(4, " ")
                    }
                    10 -> {
                        s.insert(9, " ")
                    }
                    15 -> {
                        s.insert(14, " ")
                    }
                    20 -> {
                        s.insert(19, " ")
                    }
                }
            }
            activity.mFieldCvv?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3)
            )
        }
        // Stored with its spaces, so the next call compares formatted lengths.
        activity._ccNumber = s.toString()
        activity.checkCircuit(ccNumber)
        // Below nine digits any shown error is hidden; from nine on, an unknown brand shows
        // number_cc_not_valid before the enabled-circuit check is tried.
        if (ccNumber.length >= 9) {
            if (!activity.isBrandInList(activity.cardType)) {
                activity.findViewById<LinearLayout>(R.id.error_layout).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.error_text)
                    .text = activity.getString(R.string.number_cc_not_valid)
            } else {
                if (!activity.isCircuitEnable(activity.brands, activity.cardType)) {
                    activity.findViewById<LinearLayout>(R.id.error_layout).visibility =
                        View.VISIBLE
                    activity.findViewById<TextView>(R.id.error_text)
                        .text = activity.getString(R.string.circuit_not_enable)
                } else {
                    activity.findViewById<LinearLayout>(R.id.error_layout).visibility =
                        View.GONE
                }
            }
        } else {
            activity.findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
        }
    }

}
