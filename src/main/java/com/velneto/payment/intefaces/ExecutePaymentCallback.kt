/*
 * Reports success, a failure reason, or a required step carrying HTML or a URL.
 */
package com.velneto.payment.intefaces

interface ExecutePaymentCallback {
    fun onSuccess()
    fun onFailure(reason: String?)
    fun on3DSecRequired(html2show: String?)
    fun on3DSec2Required(urlShow: String?)
}
