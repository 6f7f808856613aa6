/*
 * Builds Bin records from a JSON response. getBins reads the "items" array and passes each element
 * to the JSONObject constructor. That constructor copies the snake_case and underscore-prefixed
 * keys into camelCase string fields, and puts "__v" into the integer v. Bin is open, so it can be
 * subclassed. Every string field is nullable and stays null when the no-argument constructor is
 * used.
 */
package com.velneto.payment.models

import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Bin : Serializable {


    var id: String? = null
    /**
     * binLenght and cardLenght hold the values as strings, exactly as received, so they must be
     * parsed before any numeric use.
     */
    var binLenght: String? = null
    var startBinValue: String? = null
    var cardLenght: String? = null
    var serviceType: String? = null
    var serviceTypeDesc: String? = null
    var cardOrganization: String? = null
    var cardOrganizationDesc: String? = null
    var areaOfEvent: String? = null
    /**
     * Filled from the key "area_of_event_desc", so the property name and the JSON key differ in
     * spelling.
     */
    var areoOfEventDesc: String? = null
    var binCountry: String? = null
    var binCountryDesc: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    /**
     * Holds the "__v" value and stays 0 when the object is built without JSON.
     */
    var v = 0


    constructor() {}
    constructor(jsonObject: JSONObject) : this() {
        id = JSONUtils.getStringValue(jsonObject, "_id")
        binLenght = JSONUtils.getStringValue(jsonObject, "bin_length")
        startBinValue = JSONUtils.getStringValue(jsonObject, "start_bin_value")
        cardLenght = JSONUtils.getStringValue(jsonObject, "card_length")
        serviceType = JSONUtils.getStringValue(jsonObject, "service_type")
        serviceTypeDesc = JSONUtils.getStringValue(jsonObject, "service_type_desc")
        cardOrganization = JSONUtils.getStringValue(jsonObject, "card_organization")
        cardOrganizationDesc = JSONUtils.getStringValue(jsonObject, "card_organization_desc")
        areaOfEvent = JSONUtils.getStringValue(jsonObject, "area_of_event")
        areoOfEventDesc = JSONUtils.getStringValue(jsonObject, "area_of_event_desc")
        binCountry = JSONUtils.getStringValue(jsonObject, "bin_country")
        binCountryDesc = JSONUtils.getStringValue(jsonObject, "bin_country_desc")
        createdAt = JSONUtils.getStringValue(jsonObject, "createdAt")
        updatedAt = JSONUtils.getStringValue(jsonObject, "updatedAt")
        v = JSONUtils.getIntValue(jsonObject, "__v")
    }

    companion object {
        fun getBins(jsonObject: JSONObject): ArrayList<Bin> {
            val binList: ArrayList<Bin> = ArrayList()
            try {
                // Indexing a missing "items" key throws JSONException, which the catch below
                // handles.
                val items = jsonObject["items"] as JSONArray
                for (i in 0 until items.length()) {
                    val jsonObject = items.getJSONObject(i)
                    binList.add(Bin(jsonObject))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return binList
        }
    }
}
