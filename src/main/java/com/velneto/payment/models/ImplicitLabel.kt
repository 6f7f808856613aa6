/*
 * Holds a label in up to three languages, read from the keys IT, EN and FR.
 */
package com.velneto.payment.models

import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONObject

class ImplicitLabel : Serializable {
    var IT: String? = null
    var EN: String? = null
    var FR: String? = null

    constructor() {}
    constructor(jsonObject: JSONObject) : this() {
        // Each key is read only when present, so a missing language leaves its field null.
        if (jsonObject.has("IT")) {
            IT = JSONUtils.getStringValue(jsonObject, "IT")
        }
        if (jsonObject.has("EN")) {
            EN = JSONUtils.getStringValue(jsonObject, "EN")
        }
        if (jsonObject.has("FR")) {
            FR = JSONUtils.getStringValue(jsonObject, "FR")
        }
    }
}
