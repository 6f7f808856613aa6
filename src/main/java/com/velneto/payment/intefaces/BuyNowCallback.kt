/*
 * Reports an outcome as a nullable result code, or a nullable failure reason.
 */
package com.velneto.payment.intefaces

interface BuyNowCallback {
    fun onSuccess(rc: String?)
    fun onFailure(reason: String?)
}
