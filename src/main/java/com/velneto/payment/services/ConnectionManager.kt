/*
 * Sends one HTTPS request and turns its outcome into a call on a callback whose type depends on
 * the scope. call opens the connection, writes the body for any method except GET, reads the
 * response text and tries to parse it as JSON. The Scope value decides which interface the untyped
 * callback is cast to and how a 200 response is unpacked. Non-200 responses and any thrown
 * exception go to that callback's onFailure. The whole exchange blocks the calling thread until
 * the response has been read.
 */
package com.velneto.payment.services

import com.velneto.payment.intefaces.ApnCallback
import com.velneto.payment.intefaces.BuyNowCallback
import com.velneto.payment.intefaces.CheckBinCallback
import com.velneto.payment.intefaces.ExecutePaymentCallback
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.intefaces.PollingCallback
import com.velneto.payment.models.Bin
import com.velneto.payment.utils.JSONUtils
import com.velneto.payment.utils.Logger
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ConnectionManager {


    /***************** core methods: global consts, call *************************/


    enum class Scope {
        EXECUTE,
        CHECK_BIN,
        BUY_NOW,
        VERIFY_PAYMENT,
        APN_PAYMENT,
        /**
         * Scopes with no branch of their own in the when blocks below, such as this one and
         * Generic, are handled through GenericCallback.
         */
        MY_BANK_PAYMENT,
        Generic
    }

    enum class RequestMethod { GET, POST, PUT, DELETE }

    /*** Synchronously calls the API for given [scope], [url], [requestMethod], [headers], [body] and [callback]
     * @param scope one of [ConnectionManager.Scope] values
     * @param url to be called
     * @param requestMethod one of [ConnectionManager.RequestMethod] values
     * @param headers map containing basic headers and eventually others
     * @param body string containing the body to send
     * @param callback the callback for returning data
     */
    fun call(scope: Scope, url: String, requestMethod: RequestMethod, headers: HashMap<String, String>, body: String, callback: Any){
        try {
            // Only https URLs pass this cast; an http URL makes it throw, and the outer catch
            // reports the generic failure message.
            val connection: HttpsURLConnection = URL(url).openConnection() as HttpsURLConnection
            connection.requestMethod = requestMethod.name
            // This is set before the custom headers, so an entry named Content-type in headers
            // replaces it.
            connection.setRequestProperty("Content-type", "application/json")
            headers.forEach {
                connection.setRequestProperty(it.key,it.value)
            }
            connection.useCaches = false
            connection.doInput = true
            // For GET the body is never sent, even if it is not empty.
            if (requestMethod != RequestMethod.GET) {
                connection.doOutput = true
                val wr = DataOutputStream(connection.outputStream)
                wr.write(body.toByteArray())
                wr.flush()
                wr.close()
            }
            Logger.d(body)
            // A 302 body is read from inputStream but, not being 200, still goes to onFailure
            // below. If errorStream is null, the InputStreamReader constructor throws and the
            // outer catch reports the generic message.
            val reader = if(connection.responseCode != HttpURLConnection.HTTP_OK  && connection.responseCode != HttpURLConnection.HTTP_MOVED_TEMP) BufferedReader(InputStreamReader(connection.errorStream))
            else BufferedReader(InputStreamReader(connection.inputStream))

            val text = reader.readText()
            reader.close()

            // This stays an empty object when the text is not JSON. On a 200 reply, scopes that
            // read keys from it then throw into the outer catch, while GenericCallback receives
            // the empty object.
            var result = JSONObject()

            // stays set only when the response is not valid JSON
            var errorMsg = "Licenza e/o Url errati "

            try {
                result = JSONObject(text)
                errorMsg = ""
            }
            catch (ex:Exception){

            }
            Logger.d(text)

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                try{
                    // A body that is not JSON keeps the default text; a JSON body gives its
                    // "message", empty when it has none.
                    if (errorMsg.isEmpty()) errorMsg = JSONUtils.getStringValue(result, "message")// parse error
                    Logger.d("ERRORE --->", errorMsg)
                }
                catch (e:Exception){

                }

                // A callback of the wrong type throws ClassCastException here. The outer catch
                // then repeats the same cast, which throws again and leaves call uncaught.
                when (scope) {
                    Scope.EXECUTE -> (callback as ExecutePaymentCallback).onFailure(errorMsg)
                    Scope.CHECK_BIN -> (callback as CheckBinCallback).onFailure(errorMsg)
                    Scope.APN_PAYMENT -> (callback as ApnCallback).onFailure(errorMsg)
                    Scope.BUY_NOW -> (callback as BuyNowCallback).onFailure(errorMsg)
                    Scope.VERIFY_PAYMENT -> (callback as PollingCallback).onFailure(errorMsg)
                    else -> (callback as GenericCallback).onFailure(errorMsg)
                }
            }
            else {
                when (scope) {
                    Scope.EXECUTE -> ApiService.parseExecuteResponse(result, callback as ExecutePaymentCallback)
                    Scope.CHECK_BIN -> (callback as CheckBinCallback).onSuccess(Bin.getBins(result))
                    Scope.APN_PAYMENT -> {
                        // getInt throws when "code" is absent or not numeric, which ends in the
                        // outer catch rather than in the else branch.
                        if (result.getInt("code") == 200 && result.has("result") && !result.isNull("result")) {
                            (callback as ApnCallback).onSuccess(result.getString("result"))
                        } else
                            (callback as ApnCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                    }
                    Scope.BUY_NOW -> {
                        val res = result.getJSONObject("result")
                        Logger.d("Result", res.toString())
                        Logger.d("Result", res.has("rc").toString())
                        // If rc is "IGFS_000", onSuccess gets "IGFS_000"; any other rc fails. With
                        // no rc, the else branch's getString throws, so the outer catch reports
                        // the generic failure.
                        if(res.has("rc") && res.getString("rc") != "IGFS_890" && res.getString("rc") != "IGFS_000"){
                            (callback as BuyNowCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                        }
                        else{
                            (callback as BuyNowCallback).onSuccess(res.getString("rc"))
                        }
                    }
                    // A reply with no "result" key counts as success with an empty string. A
                    // "result" object that lacks "rc" throws and is reported as a failure.
                    Scope.VERIFY_PAYMENT -> {
                        if(result.has("result")){
                            val res = result.getJSONObject("result")
                            (callback as PollingCallback).onSuccess(res.getString("rc"))
                        }
                        else  (callback as PollingCallback).onSuccess("")
                    }
                    else -> (callback as GenericCallback).onSuccess(result)
                }
            }
        } catch (ex: Exception) {
            // Every exception thrown above ends here, whatever its cause, and the callback only
            // ever sees this one fixed message.
            Logger.printStacktrace(ex)
            when (scope) {
                Scope.EXECUTE -> (callback as ExecutePaymentCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                Scope.CHECK_BIN -> (callback as CheckBinCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                Scope.APN_PAYMENT -> (callback as ApnCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                Scope.BUY_NOW -> (callback as BuyNowCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                Scope.VERIFY_PAYMENT -> (callback as PollingCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")

                else -> (callback as GenericCallback).onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
            }
        }
    }

    /**
     * Joins the lines with their line breaks dropped, so "a\nb" becomes "ab". It returns an empty
     * string on any read error and does not close the reader.
     */
    private fun parseBody(stream: InputStream): String {
        val reader = BufferedReader(InputStreamReader(stream))
        val builder = StringBuilder()

        try {
            var line = reader.readLine()

            while (line != null) {
                builder.append(line)
                line = reader.readLine()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

        return builder.toString()
    }
}
