/*
 * Reports an outcome: a URL string on success, or a failure reason.
 */
package com.velneto.payment.intefaces

interface ApnCallback {
    fun onSuccess(url: String)
    fun onFailure(reason: String)
}
