package com.velneto.payment.models

import java.io.Serializable
import org.json.JSONObject

/**
 * A product line of a payment. Serializable because Payment travels whole; the SDK reads none of
 * its fields.
 */
class Product(jsonObject: JSONObject) : Serializable
