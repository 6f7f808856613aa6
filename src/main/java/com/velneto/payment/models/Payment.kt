/*
 * Builds a serializable payment record from a JSON object, copying scalar fields through JSONUtils
 * and rebuilding products, payer, settings and implicit label as their own model objects. The
 * no-argument constructor leaves strings empty, lists empty, settings at their default and the
 * nullable objects null, and the JSON constructor overwrites that state. Keys "products",
 * "brands", "circuits" and "settings" are read with org.json getters that throw JSONException when
 * absent, while "payer" and "implicit_label" stay null when missing.
 */
package com.velneto.payment.models

import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class Payment :Serializable {
    var transaction_type:String? = ""
    var currency:String? = ""
    var language:String? = ""
    var state:String? = ""
    var transaction_timeout:String? = ""
    var brand:String? = ""
    var tenant:String? = ""
    var countryCode:String? = ""
    var _id:String? = ""
    var products = ArrayList<Product>()
    var amount:String? = ""
    var redirect_successUrl:String? = ""
    var redirect_failureUrl:String? = ""
    var callback_url:String? = ""
    var brands = ArrayList<String>()
    var circuits = ArrayList<String>()
    var settings = Settings()
    var tokenize:Boolean? = null
    var payer:Payer? = null
    var implicitLabel:ImplicitLabel? = null

    constructor()

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this() {
        transaction_type = JSONUtils.getStringValue(jsonObject,"transaction_type")
        currency = JSONUtils.getStringValue(jsonObject,"currency")
        language = JSONUtils.getStringValue(jsonObject,"language")
        state = JSONUtils.getStringValue(jsonObject,"state")
        transaction_timeout = JSONUtils.getStringValue(jsonObject,"transaction_timeout")
        brand = JSONUtils.getStringValue(jsonObject,"brand")
        tenant = JSONUtils.getStringValue(jsonObject,"tenant")
        countryCode = JSONUtils.getStringValue(jsonObject,"countryCode")
        _id = JSONUtils.getStringValue(jsonObject,"_id")
        tokenize = JSONUtils.getBooleanValue(jsonObject,"tokenize")

        // The list is replaced rather than appended to, so each element of "products" becomes one
        // Product in array order, and an empty array yields an empty list.
        products = ArrayList()
        val arryProduct = jsonObject.getJSONArray("products")
        for (i in 0 until arryProduct.length()){
            products.add(Product(arryProduct.getJSONObject(i)))
        }
        amount = JSONUtils.getStringValue(jsonObject,"amount")
        redirect_successUrl = JSONUtils.getStringValue(jsonObject,"redirect_successUrl")
        redirect_failureUrl = JSONUtils.getStringValue(jsonObject,"redirect_failureUrl")
        callback_url = JSONUtils.getStringValue(jsonObject,"callback_url")

        // has() guards the optional payer so a missing key leaves payer null instead of throwing.
        if(jsonObject.has("payer")) {
            val payerObject = jsonObject.getJSONObject("payer")
            payer = Payer(payerObject)
        }

        brands = ArrayList()
        val arrayBrands = jsonObject.getJSONArray("brands")
        for (i in 0 until arrayBrands.length()){
            brands.add(arrayBrands.getString(i))
        }

        circuits = ArrayList()
        val arrayCircuits = jsonObject.getJSONArray("circuits")
        for (i in 0 until arrayCircuits.length()){
            circuits.add(arrayCircuits.getString(i))
        }

        val settingsObject = jsonObject.getJSONObject("settings")
        settings = Settings(settingsObject)

        // The JSON key is "implicit_label" though the property is implicitLabel, so renaming
        // either one breaks the mapping.
        if(jsonObject.has("implicit_label")) {
            val implicitLabelObject = jsonObject.getJSONObject("implicit_label")
            implicitLabel = ImplicitLabel(implicitLabelObject)
        }
    }

}
