/*
 * Reads typed values out of org.json objects, using fallbacks instead of exceptions, and loads the
 * bundled country.json asset as text. Each getter returns 0, 0.0, "" or false when the object is
 * null, the key is absent or the value can't be converted. Only the int and boolean getters pass
 * the JSONException to Logger.
 */
package com.velneto.payment.utils

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

object JSONUtils {

    private val tag = JSONUtils::class.java.simpleName

    //it retrives double value
    fun getDoubleValue(objJSON: JSONObject?, key: String): Double {
        var value = 0.0
        if (objJSON != null) {
            try {
                if (objJSON.has(key)) {
                    value = objJSON.getDouble(key)
                }
            } catch (e: JSONException) {
            }

        }
        return value
    }

    //it retrives int value
    fun getIntValue(objJSON: JSONObject?, key: String): Int {
        var value = 0
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the result at 0.
        if (objJSON != null && !objJSON.isNull(key)) {
            try {
                value = objJSON.getInt(key)
            } catch (e: JSONException) {
                Logger.printStacktrace(e)
            }

        }
        return value
    }

    //it retrives string value
    fun getStringValue(objJSON: JSONObject?, key: String): String {
        var value = ""
        if (objJSON != null) {
            try {
                if (objJSON.has(key)) {
                    value = objJSON.getString(key)
                    // A JSON null read through getString comes back as the text "null". It is
                    // mapped to "" so that callers see a single empty value.
                    if (value == "null") {
                        value = ""
                    }
                }
            } catch (e: JSONException) {
            }

        }
        return value
    }

    //it retrives boolean
    fun getBooleanValue(objJSON: JSONObject?, key: String): Boolean {
        var value = false
        if (objJSON != null) {
            try {
                if (objJSON.has(key)) {
                    value = objJSON.getBoolean(key)
                }
            } catch (e: JSONException) {
                Logger.printStacktrace(e)
            }

        }
        return value
    }

    fun loadJSONFromAsset(context: Context): String {
        var json: String? = null
        try {
            var stream: InputStream? = null
            if (context.assets != null) {
                stream = context.assets.open("country.json")
            }
            // The whole file is read in a single read call into a buffer sized by available(),
            // then decoded with the platform default charset. If assets is null, the !! throws
            // NullPointerException, which the IOException catch does not handle.
            val size: Int = stream!!.available()
            val buffer = ByteArray(size)
            stream.read(buffer)
            stream.close()
            val charset = Charset.defaultCharset()
            json = String(buffer, charset)
        } catch (ex: IOException) {

        }
        // An IOException leaves json null, so the failure surfaces here as a NullPointerException
        // rather than as an empty string.
        json ?: throw NullPointerException()
        return json
    }

}
