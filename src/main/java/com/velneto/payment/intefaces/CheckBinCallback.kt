/*
 * Delivers a nullable list of Bin results, or a nullable failure reason.
 */
package com.velneto.payment.intefaces

import com.velneto.payment.models.Bin

interface CheckBinCallback {
    fun onSuccess(bins: ArrayList<Bin>?)
    fun onFailure(reason: String?)
}
