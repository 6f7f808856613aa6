/*
 * Delivers a nullable Boolean enable state for a button to implementers.
 */
package com.velneto.payment.intefaces

interface ButtonStateCallback {
    fun isButtonEnable(state: Boolean?)
}
