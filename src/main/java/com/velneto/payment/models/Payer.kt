/*
 * Builds a Payer from a JSON object, copying its identifiers, payInstrToken and timestamps. Each
 * element of the "cards" array is turned into a Card through that class's JSON constructor.
 */
package com.velneto.payment.models

import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class Payer : Serializable {
    var _id: String? = ""
    var merchant: String? = ""
    var merid: String? = ""
    var cards: ArrayList<Card> = ArrayList()
    var payInstrToken: String? = ""
    var createdAt: String? = ""
    var updatedAt: String? = ""
    /**
     * Starts as null and only gets a value when the JSON constructor runs.
     */
    var __v: Int? = null


    constructor() {}
    constructor(jsonObject: JSONObject) : this() {
        _id = JSONUtils.getStringValue(jsonObject, "_id")
        merchant = JSONUtils.getStringValue(jsonObject, "merchant")
        merid = JSONUtils.getStringValue(jsonObject, "merid")
        cards = ArrayList()
        // getJSONArray throws JSONException when "cards" is missing or not an array, so the
        // constructor fails instead of leaving the card list empty.
        val arr: JSONArray = jsonObject.getJSONArray("cards")
        for (i in 0 until arr.length()) {
            cards.add(Card(arr.getJSONObject(i)))
        }
       payInstrToken = JSONUtils.getStringValue(jsonObject, "payInstrToken")
        createdAt = JSONUtils.getStringValue(jsonObject, "createdAt")
        updatedAt = JSONUtils.getStringValue(jsonObject, "updatedAt")
        __v = JSONUtils.getIntValue(jsonObject, "__v")


    }


}
