/*
 * A success-or-failure callback that extends Serializable, so it fits where Serializable values
 * are expected.
 */
package com.velneto.payment.intefaces

import java.io.Serializable

interface ResultExecutePaymentCallback : Serializable {
    fun onExecuteSuccess()
    fun onExecuteFailure(reason: String?)
}
