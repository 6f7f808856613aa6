/*
 * Loads a country list from a JSON asset. getCountryList reads the asset text through
 * JSONUtils.loadJSONFromAsset, parses it, and turns each element of its "items" array into a
 * Country. Each Country is filled from the upper-case keys CODE, DESC and COUNTRY.
 */
package com.velneto.payment.models

import android.content.Context
import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class Country : Serializable {
    var code: String? = ""
    var desc: String? = ""
    var country: String? = ""

    constructor() {}
    constructor(jsonObject: JSONObject) : this() {
        this.code = JSONUtils.getStringValue(jsonObject, "CODE")
        this.desc = JSONUtils.getStringValue(jsonObject, "DESC")
        this.country = JSONUtils.getStringValue(jsonObject, "COUNTRY")
    }

    override fun toString(): String {
        // Example: code "IT" and desc "Italy" give "IT Italy". A null field prints as the text
        // "null" in the template.
        return "$code $desc"
    }

    companion object {
        fun getCountryList(context: Context): ArrayList<Country> {
            val countries: ArrayList<Country> = ArrayList()

                val json = JSONUtils.loadJSONFromAsset(context)
                // There is no try/catch here, so a malformed asset or a missing "items" array
                // throws JSONException to the caller.
                val jsonObject = JSONObject(json)
                val jsonArray: JSONArray = jsonObject.getJSONArray("items")
                for (i in 0 until jsonArray.length()) {
                    val item: JSONObject = jsonArray.getJSONObject(i)
                    countries.add(Country(item))
                }

            return countries
        }
    }
}
