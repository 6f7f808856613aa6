/*
 * Holds four nullable feature flags and fills them from a JSON object through
 * JSONUtils.getBooleanValue; the no-argument constructor leaves every flag null, and Payment uses
 * that state as its default settings.
 */
package com.velneto.payment.models

import com.velneto.payment.utils.JSONUtils
import java.io.Serializable
import org.json.JSONObject

class Settings:Serializable {
    var isShoppingCartActive: Boolean? = null
    var isAddressesActive: Boolean? = null
    var isTokenizationActive: Boolean? = null
    var isTokenizationImplicitActive: Boolean? = null

    constructor()

    /**
     * Each flag is read by a key that matches its property name exactly.
     */
    constructor(jsonObject: JSONObject) : this() {
        isShoppingCartActive = JSONUtils.getBooleanValue(jsonObject,"isShoppingCartActive")
        isAddressesActive = JSONUtils.getBooleanValue(jsonObject,"isAddressesActive")
        isTokenizationActive = JSONUtils.getBooleanValue(jsonObject,"isTokenizationActive")
        isTokenizationImplicitActive = JSONUtils.getBooleanValue(jsonObject,"isTokenizationImplicitActive")
    }

}
