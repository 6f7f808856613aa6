/*
 * Holds one payment session's configuration in a singleton and turns each SDK operation into an
 * HTTP request against endPoint. Callers set endPoint and licence with setEndPointAndLicence and
 * the payment id with paymentConfiguration. Each request method then builds a header map with the
 * licence key and a JSON body, and passes both to ConnectionManager.call along with a Scope and
 * the caller's callback. All of this runs on a new thread. Most methods read the shared fields
 * inside that thread, so the fields should be set before any request method is called.
 * parseExecuteResponse maps the JSON returned by the execute request onto the outcomes of
 * ExecutePaymentCallback.
 */
package com.velneto.payment.services

import android.util.Log
import com.velneto.payment.intefaces.ApnCallback
import com.velneto.payment.intefaces.BuyNowCallback
import com.velneto.payment.intefaces.CheckBinCallback
import com.velneto.payment.intefaces.ExecutePaymentCallback
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.intefaces.PollingCallback
import com.velneto.payment.services.ConnectionManager.RequestMethod.DELETE
import com.velneto.payment.services.ConnectionManager.RequestMethod.GET
import com.velneto.payment.services.ConnectionManager.RequestMethod.POST
import com.velneto.payment.services.ConnectionManager.Scope
import com.velneto.payment.services.ConnectionManager.Scope.Generic
import com.velneto.payment.utils.Logger
import org.json.JSONObject

object ApiService {

    /**
     * Constant names are lowercase because they are written directly into URLs and bodies; for
     * example, verifyPayment with satispay builds a URL ending in verify/<paymentID>/satispay.
     */
    enum class BuyNowMethod { bancomatpay, satispay }
    enum class Apn { alipay, wechat }
    enum class MyBankType { validate, initiate, result }

    /**
     * Starts as an empty string rather than null, so checkInitialize already counts it as set
     * before paymentConfiguration runs. It is interpolated into several URL paths.
     */
    var paymentID: String? = ""
    /**
     * When null, the string templates below render it as the text null, so the URL begins with
     * null/wizard.
     */
    var endPoint: String? = null
    var licence: String? = null
    var enableDebug: Boolean? = null
    /**
     * Defaults to IT and is overwritten by paymentConfiguration; in this object it is read only by
     * checkInitialize.
     */
    var country: String? = "IT"

    /**
     * An empty paymentId is still stored; only a debug log records it.
     */
    fun paymentConfiguration(paymentId: String, countryCode: String){
        country = countryCode
        paymentID = paymentId
        if (paymentId.isEmpty()) Logger.d("ERRORE ---->", "paymentId non inserito")
    }

    /**
     * Null or empty values are stored anyway and only logged. enableDebug is kept here but is not
     * read by any method in this object.
     */
    fun setEndPointAndLicence(endPoint: String?, licence: String?, enableDebug: Boolean = false) {
        this.endPoint = endPoint
        this.licence = licence
        this.enableDebug = enableDebug

        if (endPoint.isNullOrEmpty() || licence.isNullOrEmpty())
            Logger.d("ERRORE--->", "Url e/o Licenza non inizializzati")
    }

    fun executePayment(
        cardNumber: String?, cardCvv: String?, cardExpiration: String?, cardBrand: String? /*Può essere null*/,
        tokenize: Boolean?, amount: String?, payCardToken: String?, payInstrToken: String?,
        cb: ExecutePaymentCallback, cvvTokenize: String?
    ) {
        checkInitialize()

        // A trailing slash on endPoint is dropped, so it does not double up with the path; the
        // "//" of the scheme stays.
        val url = "${endPoint?.trimEnd('/')}/wizard/v1/payment/execute/$paymentID"

        // The request runs on a new thread, so the calling thread returns at once; cb is handed to
        // ConnectionManager, which is responsible for invoking it.
        Thread(Runnable {

            // Without a saved card token the full card data is sent, otherwise the tokenized card is charged
            val request = if (payCardToken.isNullOrEmpty()) JSONObject().apply {
                put("card_number", cardNumber)
                put("tokenize", tokenize)
                put("card_cvv", cardCvv)
                put("card_expiration", cardExpiration)
                put("card_brand", cardBrand)
            }.toString()
            else JSONObject().apply {
                put("amount", amount)
                put("payCardToken", payCardToken)
                put("payInstrToken", payInstrToken)
                put("paymentID", paymentID)
                put("card_cvv",cvvTokenize)
            }.toString()

            // The licence key header is added only when licence is non-null, whereas the methods
            // from buynow onward throw when it is missing.
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                licence?.let { put("x-license-key", it) }
            }

            ConnectionManager.call(Scope.EXECUTE, url, POST, headers, request, cb)

        }).start()
    }

    /**
     * Dispatches on the shape of the JSON. {"response":"<html>","isHTML":true} calls
     * on3DSecRequired with the HTML. When isHTML is false, response must be an object. When isHTML
     * is absent, {"response":"\"abc\"","is3D2":true} calls on3DSec2Required with abc. A JSON
     * object without a response key is reported as an already executed transaction.
     */
    fun parseExecuteResponse(json: JSONObject, cb: ExecutePaymentCallback)
    {
        if(json.has("response")) {
            if (json.has("isHTML")) {
                if (json.getBoolean("isHTML")) {
                    val response = json.getString("response")
                    cb.on3DSecRequired(response)
                } else {
                    val responseObj = json.getJSONObject("response")
                    // Without description_status, the server's Description text goes straight to
                    // onFailure; if Description is also absent, getString throws JSONException to
                    // the caller.
                    if(!responseObj.has("description_status")) {
                        cb.onFailure(responseObj.getString("Description"))
                        return
                    }
                    val statusMsg = responseObj.getString("description_status")
                    // getBoolean throws JSONException when error is missing. The user sees a fixed
                    // message, while statusMsg only goes to the log.
                    if(responseObj.getBoolean("error"))
                    {
                        cb.onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                        Logger.d("Error parseExecuteResponse", statusMsg)
                    } else {
                        cb.onSuccess()
                    }
                }
            } else {
                if (json.has("is3D2") && json.getBoolean("is3D2")) {
                    val response = json.getString("response")
                    // Every double quote in the string is removed, not only the surrounding pair.
                    cb.on3DSec2Required(response.replace("\"", ""))
                } else {
                    cb.onFailure("Ops! Qualcosa è andato storto. Riprova più tardi.")
                    Logger.d("Error parseExecuteResponse", "isHTML parameter missing in response")
                }
            }
        } else{
            // This branch is also taken for any reply that lacks the response key, whatever else
            // it contains.
            cb.onFailure("Transaction already executed")
        }
    }


    fun checkBin(cardNumber: String, cb: CheckBinCallback) {
        Thread(Runnable {
            val url = "${endPoint?.trimEnd('/')}/wizard/v1/bin/check"
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                licence?.let { put("x-license-key", it) }
            }

            val request = JSONObject().apply {
                // The whole cardNumber value is sent as bin; nothing here shortens it to a prefix.
                put("bin", cardNumber)
            }.toString()

            ConnectionManager.call(Scope.CHECK_BIN, url, POST, headers, request, cb)
        }).start()
    }

    fun buynow(buynowMethod: BuyNowMethod, shopUserMobilePhone: String, cb: BuyNowCallback) {
        Thread(Runnable {

            val url = "${endPoint?.trimEnd('/')}/wizard/v1/payments/buynow"
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                // A null licence throws NullPointerException on the worker thread before
                // ConnectionManager.call. No request is then made and cb is never called. The same
                // rule holds in verifyPayment, apnPayment, myBankValidate, getPayment and
                // deleteCard.
                put("x-license-key", licence ?: throw NullPointerException())
            }
            val body = JSONObject().apply {
                put("paymentId", paymentID)
                // The enum constant is put into the body, so its lowercase name is what the body
                // represents.
                put("buynowMethod", buynowMethod)
                put("shopUserMobilePhone", shopUserMobilePhone)
            }
            ConnectionManager.call(Scope.BUY_NOW, url, POST, headers, body.toString(), cb)

        }).start()
    }

    fun verifyPayment(buynowMethod: BuyNowMethod, cb: PollingCallback) {
        Thread(Runnable {
            // Both paymentID and the enum name become path segments, so a blank paymentID leaves
            // an empty segment between verify and the method.
            val url = "${endPoint?.trimEnd('/')}/wizard/v1/payments/verify/$paymentID/$buynowMethod"

            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                put("x-license-key", licence ?: throw NullPointerException())
                // This is the only request that asks for Italian-language responses.
                put("Accept-Language", "it")
            }

            // GET requests pass an empty string as the body.
            ConnectionManager.call(Scope.VERIFY_PAYMENT, url, GET, headers, "", cb)

        }).start()
    }


    fun apnPayment(orderDesc: String, addrCountryCode: String, apn: Apn, cb: ApnCallback) {
        Thread(Runnable {
            val url = "${endPoint?.trimEnd('/')}/wizard/v1/payments/apn"
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                put("x-license-key", licence ?: throw NullPointerException())
            }
            val body = JSONObject().apply {
                put("OrderDesc", orderDesc)
                put("AddrCountryCode", addrCountryCode)
                put("paymentId", paymentID)
                // The APN key is uppercase here, while the other keys in this body use mixed case.
                put("APN", apn)
            }
            ConnectionManager.call(Scope.APN_PAYMENT, url, POST, headers, body.toString(), cb)

        }).start()
    }

    fun myBankValidate(
        type: MyBankType,
        validationServiceID: String?,
        cb: GenericCallback
    ) {

        Thread(Runnable {
            val url = "${endPoint?.trimEnd('/')}/wizard/v1/payments/mybank"
            // The URL, headers and body are written at error level, which also covers successful
            // calls.
            Log.e("url", url)
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                put("x-license-key", licence ?: throw NullPointerException())
            }
            // The map minus operator returns a copy without the key, so the licence key is left
            // out of the log while the headers actually sent keep it.
            Log.e("header", (headers - "x-license-key").toString())
            val body = JSONObject().apply {
                put("paymentId", paymentID)
                put("type", type)
            }
            Log.e("Body", body.toString())

            // validationServiceID is added only for initiate. It is put after the body was logged,
            // so the log never shows it; for validate and result the parameter is ignored.
            if (type == MyBankType.initiate)
                body.put("validationServiceID", validationServiceID)
            ConnectionManager.call(Scope.MY_BANK_PAYMENT, url, POST, headers, body.toString(), cb)

        }).start()
    }


    fun getPayment(cb: GenericCallback) {
        Thread(Runnable {

            // paymentID is read when the thread runs, not when getPayment is called.
            val url = "${endPoint?.trimEnd('/')}/wizard/v1/payment/getPayment/$paymentID"
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                put("x-license-key", licence ?: throw NullPointerException())
            }
            // getPayment and deleteCard both use the Generic scope, unlike the other requests,
            // which each pass their own scope.
            ConnectionManager.call(Generic, url, GET, headers, "", cb)

        }).start()
    }

    fun deleteCard(payInstrToken: String, payCardToken: String, cb: GenericCallback)
    {
        Thread(Runnable {

            // Both tokens are placed into the path exactly as given, with no URL encoding, in the
            // order payInstrToken then payCardToken.
            val url = "${endPoint?.trimEnd('/')}/wizard/v1/payments/card/$payInstrToken/$payCardToken"
            val headers = HashMap<String, String>().apply {
                put("Content-type", "application/json")
                put("x-license-type", "ANDROID")
                put("x-license-key", licence ?: throw NullPointerException())
            }
            // DELETE, like GET here, sends an empty body string.
            ConnectionManager.call(Generic, url, DELETE, headers, "", cb)

        }).start()
    }

    /**
     * @return True se le variabili endpoint, country, licence e paymentID sono settate
     */

    fun checkInitialize(): Boolean = endPoint != null && country != null && licence != null && paymentID != null

}
