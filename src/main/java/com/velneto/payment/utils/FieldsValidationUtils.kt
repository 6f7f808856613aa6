/*
 * Validates payment card input: luhnCheck applies the Luhn checksum to a card number string, and
 * dateVerifier checks that an expiry written as "MM/YY" is not in the past. Both read only their
 * argument, plus the device clock for the date, and report through the return value.
 */
package com.velneto.payment.utils

import java.util.Calendar

object FieldsValidationUtils {

    //luhnCheck is utility for check credit card number.
    fun luhnCheck(cardNumber: String): Boolean {
        val digits = IntArray(cardNumber.length)

        // Each character is parsed on its own, so any non-digit, including a space, throws
        // NumberFormatException. An empty string gives an empty array, a sum of 0 and a result of
        // true.
        for (i in cardNumber.indices) {
            digits[i] = Integer.parseInt(cardNumber.substring(i, i + 1))
        }

        // Doubles every second digit counting from the right, starting with the one before the
        // last. A doubled value over 9 becomes its digit sum, e.g. 7 → 14 → 4 + 1 = 5. For "18",
        // the 1 becomes 2, and 2 + 8 = 10 passes.
        for (i in digits.size - 2 downTo 0 step 2) {
            var j = digits[i]
            j *= 2
            if (j > 9) {
                j = j % 10 + 1
            }
            digits[i] = j
        }

        var sum = 0
        for (digit in digits) {
            sum += digit
        }
        return if (sum % 10 == 0) {
            Logger.d("Card number is a valid credit card number")
            true
        } else {
            Logger.d("Card number is an invalid credit card number")
            false
        }
    }

    fun dateVerifier(date: String): Boolean {

        val splitDateString = date.split("/")
        // The month is made zero-based to match Calendar.MONTH, and the two-digit year is read as
        // 20YY. Input without "/" throws on index 1, and non-numeric parts throw
        // NumberFormatException.
        val splitMonth = splitDateString[0].toInt()-1
        val splitYear = splitDateString[1].toInt()+2000

        var validDate = false

        if(splitDateString[0].toInt() !=0){
            val now = Calendar.getInstance()
            if (splitYear > now.get(Calendar.YEAR)){
                if(splitMonth +1 <13){
                    validDate =true
                }

            }
            else if(splitYear == now.get(Calendar.YEAR)){
                // Within the current year, the current month itself still counts as valid.
                if(splitMonth >= now.get(Calendar.MONTH)){
                    if(splitMonth + 1 < 13){
                        validDate =true
                    }
                }
            }
        }

        return validDate

    }
}
