/*
 * Thin wrapper over android.util.Log. Each method writes only when loggerEnabled or enableDebug is
 * true. d(log) uses the fixed "SDK" tag, and the other methods take a tag.
 */
package com.velneto.payment.utils

import android.util.Log
import com.velneto.payment.services.ApiService

object Logger {

    private var TAG = "SDK"

    private var loggerEnabled: Boolean = false

    /**
     * Copied once from ApiService.enableDebug, when Logger is first accessed. While loggerEnabled
     * stays false, a null here makes every call throw at the !!.
     */
    private var enableDebug: Boolean? =
        ApiService.enableDebug

    fun d(log: String) {
        if (loggerEnabled || enableDebug!!) {
            Log.d(TAG, log)
        }
    }

    fun d(tag: String, log: String) {
        if (loggerEnabled || enableDebug!!) {
            Log.d(tag, log)
        }
    }

    fun e(tag: String, log: String) {
        if (loggerEnabled || enableDebug!!) {
            Log.e(tag, log)
        }
    }

    fun i(tag: String, log: String) {
        if (loggerEnabled || enableDebug!!) {
            Log.i(tag, log)
        }
    }

    fun printStacktrace(e: Exception) {
        if (loggerEnabled || enableDebug!!) {
            e.printStackTrace()
        }
    }

}
