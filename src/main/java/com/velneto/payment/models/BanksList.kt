/*
 * Parses a bank-list response into BanksList objects. getBanksList walks the "result" array and
 * builds one instance per element through the JSONObject constructor. That constructor copies
 * serviceId and country and turns each entry of the "serviceAlias" array into one alias string.
 */
package com.velneto.payment.models

import android.util.Log
import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class BanksList : Serializable {
    var serviceId = ""
    var country = ""
    var serviceAlias: ArrayList<String> = ArrayList()

    constructor() {}

    constructor(jsonObject: JSONObject) : this() {
        this.serviceId = JSONUtils.getStringValue(jsonObject, "serviceId")
        this.country = JSONUtils.getStringValue(jsonObject, "country")
        // getJSONArray throws JSONException if "serviceAlias" is missing or not an array, so the
        // whole parse fails instead of giving an empty alias list. The alias text uses the country
        // property set just above, so that assignment must come first.
        val serviceAlias: JSONArray = jsonObject.getJSONArray("serviceAlias")
        for (i in 0 until serviceAlias.length()) {
            // Each alias is stored as "<name> <country>"
            this.serviceAlias.add(serviceAlias.getJSONObject(i).getString("name")+" "+country)
        }

    }

    companion object {
        fun getBanksList(jsonObject: JSONObject): ArrayList<BanksList> {
            val lst: ArrayList<BanksList> = ArrayList()
            // Example: a "result" of two objects gives a list of two in the same order, so lst[i]
            // is the item built from result index i, which the logging below relies on.
            val result: JSONArray = jsonObject.getJSONArray("result")
            for (i in 0 until result.length()) {
                val jsonObject = result.getJSONObject(i)
                lst.add(BanksList(jsonObject))
                Log.e("serviceAlias",result.getJSONObject(i).toString())
                Log.e("ServiceId",lst[i].serviceId)
            }
            return lst
        }
    }

}
