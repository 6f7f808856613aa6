/*
 * Passes a JSONObject on success, whose handler may throw JSONException, or an error string.
 */
package com.velneto.payment.intefaces

import org.json.JSONException
import org.json.JSONObject

interface GenericCallback {
    @Throws(JSONException::class)
    fun onSuccess(response: JSONObject)
    fun onFailure(error: String)
}
