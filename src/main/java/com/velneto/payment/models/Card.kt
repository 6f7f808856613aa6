/*
 * Holds one saved card read from a JSON object, copying each of eight keys into a string field of
 * the same name. Payer builds its card list from these objects. Fields start as empty strings, so
 * a Card made with the no-argument constructor holds "" rather than null.
 */
package com.velneto.payment.models

import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONObject

class Card : Serializable {

    var network: String? = ""
    var status: String? = ""
    var tsp: String?  = ""
    var card_id: String?  = ""
    var first_6: String? = ""
    var last_4: String? = ""
    var expires_at: String? = ""
    var created_at: String? = ""

    constructor(){}

    /**
     * Every field is overwritten here, replacing the "" defaults with whatever getStringValue
     * returns for each key.
     */
    constructor(jsonObject: JSONObject) : this() {
        this.network = JSONUtils.getStringValue(jsonObject, "network")
        this.status = JSONUtils.getStringValue(jsonObject, "status")
        this.tsp = JSONUtils.getStringValue(jsonObject, "tsp")
        this.card_id = JSONUtils.getStringValue(jsonObject, "card_id")
        this.first_6 = JSONUtils.getStringValue(jsonObject, "first_6")
        this.last_4 = JSONUtils.getStringValue(jsonObject, "last_4")
        this.expires_at = JSONUtils.getStringValue(jsonObject, "expires_at")
        this.created_at = JSONUtils.getStringValue(jsonObject, "created_at")

    }

}
