/*
 * Tests the SDK's request layer, its execute-response parsing, its field validators and its models
 * against the local HTTPS gateway that startGateway runs. The call helper sends one request
 * through ConnectionManager with the callback that fits its scope, then returns the single event
 * recorded. Each assertion therefore pins exactly one callback call for a given scope and gateway
 * status. The other tests pass handmade JSON straight to ApiService.parseExecuteResponse,
 * FieldsValidationUtils and the model parsers. Robolectric supplies the Android context that the
 * country list needs.
 */
package com.velneto.payment

import com.valdator.solapp.BuildConfig
import com.velneto.payment.intefaces.ApnCallback
import com.velneto.payment.intefaces.BuyNowCallback
import com.velneto.payment.intefaces.CheckBinCallback
import com.velneto.payment.intefaces.ExecutePaymentCallback
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.intefaces.PollingCallback
import com.velneto.payment.models.BanksList
import com.velneto.payment.models.Bin
import com.velneto.payment.models.Country
import com.velneto.payment.models.Payment
import com.velneto.payment.services.ApiService
import com.velneto.payment.services.ConnectionManager
import com.velneto.payment.services.ConnectionManager.RequestMethod.GET
import com.velneto.payment.services.ConnectionManager.RequestMethod.POST
import com.velneto.payment.services.ConnectionManager.Scope
import com.velneto.payment.utils.FieldsValidationUtils
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The generic failure text the SDK is expected to give for declined, unknown, unreachable or
     * unparsable answers, compared verbatim, accents included.
     */
    private val ops = "Ops! Qualcosa è andato storto. Riprova più tardi."

    /**
     * Resets ApiService's endpoint and licence before every test, so the trailing-slash endpoint
     * set in one test does not carry into the next; Gateway.start keeps the first server it
     * started.
     */
    @Before
    fun gateway() = startGateway()

    /** Records every answer of every scope's callback (those whose types clash through apn, polling, generic). */
    private class Answers : ExecutePaymentCallback, CheckBinCallback, BuyNowCallback {
        // One entry per callback call, formatted "kind: value" so that assertions compare plain
        // strings and can tell the overloads apart.
        val events = ArrayList<String>()
        override fun onSuccess() { events += "success" }
        override fun onFailure(reason: String?) { events += "failure: $reason" }
        override fun on3DSecRequired(html2show: String?) { events += "3ds: $html2show" }
        override fun on3DSec2Required(urlShow: String?) { events += "3ds2: $urlShow" }
        // Records only each bin's card length, in the gateway's order, which puts the longest
        // matching start_bin_value first.
        override fun onSuccess(bins: ArrayList<Bin>?) { events += "bins: " + bins!!.map { it.cardLenght } }
        override fun onSuccess(rc: String?) { events += "rc: $rc" }
        // These three are separate objects because their onSuccess and onFailure signatures clash
        // with the overloads above. They still write to the same events list.
        val generic = object : GenericCallback {
            override fun onSuccess(response: JSONObject) { events += "json: $response" }
            override fun onFailure(error: String) { events += "failure: $error" }
        }
        val polling = object : PollingCallback {
            override fun onSuccess(rc: String) { events += "rc: $rc" }
            override fun onFailure(reason: String?) { events += "failure: $reason" }
        }
        val apn = object : ApnCallback {
            override fun onSuccess(url: String) { events += "url: $url" }
            override fun onFailure(reason: String) { events += "failure: $reason" }
        }
    }

    /**
     * An empty body sends GET and any other body sends POST. With licence false the x-license-key
     * header is left out, and the gateway answers that with 401 "Licence key missing". single()
     * makes the test fail unless exactly one callback has already fired when
     * ConnectionManager.call returns.
     */
    private fun call(scope: Scope, path: String, body: String = "", licence: Boolean = true): String {
        val answers = Answers()
        val headers = HashMap<String, String>()
        if (licence) headers["x-license-key"] = BuildConfig.velneto_license_android
        ConnectionManager.call(scope, "${BuildConfig.velneto_endpoint}$path", if (body.isEmpty()) GET else POST, headers, body,
            when (scope) { Scope.APN_PAYMENT -> answers.apn; Scope.VERIFY_PAYMENT -> answers.polling
                Scope.Generic -> answers.generic; else -> answers })
        return answers.events.single()
    }

    @Test
    fun apiServiceReachesTheGatewayWhateverTheEndpointsTrailingSlash() {
        // The gateway drops empty path segments, so a doubled slash still routes. The test checks
        // that the request gets through and returns the payment configured next.
        ApiService.setEndPointAndLicence(BuildConfig.velneto_endpoint + "/", BuildConfig.velneto_license_android, true)
        ApiService.paymentConfiguration("card-1", "IT")
        val answers = Answers()
        ApiService.getPayment(answers.generic)
        // getPayment answers on a worker thread, so the main looper is driven until an event
        // arrives rather than the list being read at once.
        waitFor("the answer") { answers.events.isNotEmpty() }
        assertTrue(answers.events.single(), answers.events.single().startsWith("json: {\"item\":{"))
        assertEquals("card-1", JSONObject(answers.events.single().removePrefix("json: ")).getJSONObject("item").getString("_id"))
    }

    @Test
    fun connectionManagerAnswersPerScopeAndStatus() {
        assertEquals("bins: [15]", call(Scope.CHECK_BIN, "/wizard/v1/bin/check", """{"bin":"378282"}"""))
        // The gateway has no payment "none" and answers 404 with {"message":"Payment not found"},
        // and that message is what the failure carries.
        assertEquals("failure: Payment not found", call(Scope.EXECUTE, "/wizard/v1/payment/execute/none", "{}"))
        val buyNow = """{"paymentId":"all-8","buynowMethod":"satispay","shopUserMobilePhone":"%s"}"""
        // This phone is in neither of the gateway's buynow lists, so all-8 is left pending (rc
        // IGFS_890) and its poll count starts at 0. The second number instead falls into the
        // IGFS_814 branch, which is expected to reach the app as the generic failure.
        assertEquals("rc: IGFS_890", call(Scope.BUY_NOW, "/wizard/v1/payments/buynow", buyNow.format("+393471234567")))
        assertEquals("failure: $ops", call(Scope.BUY_NOW, "/wizard/v1/payments/buynow", buyNow.format("+390000000000")))
        // This relies on the buy-now call above: the first poll raises all-8's count to 1. The
        // answer is still IGFS_890, so confirmAfterPolls in the data is above 1.
        assertEquals("rc: IGFS_890", call(Scope.VERIFY_PAYMENT, "/wizard/v1/payments/verify/all-8/satispay"))
        // No buy-now was started for all-9, so the gateway has no poll count for it and answers
        // 404.
        assertEquals("failure: No buy-now payment pending", call(Scope.VERIFY_PAYMENT, "/wizard/v1/payments/verify/all-9/satispay"))
        // circuitOf upper-cases "wechat" to WECHAT, which card-1's circuits lack, so the gateway
        // answers 400.
        assertEquals("failure: Circuit not enabled",
            call(Scope.APN_PAYMENT, "/wizard/v1/payments/apn", """{"paymentId":"card-1","APN":"wechat"}"""))
        assertEquals("failure: Licence key missing", call(Scope.Generic, "/wizard/v1/payment/getPayment/card-1", licence = false))
        // /elsewhere fails the wizard/v1 prefix, and the gateway answers with a 404 HTML page
        // instead of JSON. The SDK is expected to report its licence/URL message, trailing space
        // included.
        assertEquals("failure: Licenza e/o Url errati ", call(Scope.Generic, "/elsewhere"))
        val unreachable = Answers()
        // A .invalid host never resolves. The call is still expected to fail through the callback,
        // synchronously and exactly once.
        ConnectionManager.call(Scope.Generic, "https://nowhere.invalid/", GET, HashMap(), "", unreachable.generic)
        assertEquals(listOf("failure: $ops"), unreachable.events)
    }

    @Test
    fun executeResponseDecidesTheStep() {
        // Parses straight from JSON with no network, using a fresh Answers for each shape.
        fun parse(json: String) = Answers().also { ApiService.parseExecuteResponse(JSONObject(json), it) }.events
        // isHTML true sends the HTML to 3-D Secure. With isHTML false, error false means success
        // and error true means the generic failure. Without an error key, Description becomes the
        // failure text, and with neither key the JSONException escapes to the caller.
        assertEquals(listOf("3ds: <p/>"), parse("""{"response":"<p/>","isHTML":true}"""))
        assertEquals(listOf("success"), parse("""{"response":{"error":false,"description_status":"OK"},"isHTML":false}"""))
        assertEquals(listOf("failure: $ops"), parse("""{"response":{"error":true,"description_status":"KO"},"isHTML":false}"""))
        assertEquals(listOf("failure: Carta scaduta"), parse("""{"response":{"Description":"Carta scaduta"},"isHTML":false}"""))
        assertThrows(JSONException::class.java) { parse("""{"response":{},"isHTML":false}""") }
        assertEquals(listOf("3ds2: https://acs/x"), parse("""{"response":"\"https://acs/x\"","is3D2":true}"""))
        assertEquals(listOf("failure: $ops"), parse("""{"response":"x"}"""))
        assertEquals(listOf("failure: Transaction already executed"), parse("""{"state":"EXECUTED"}"""))
    }

    @Test
    fun luhnAndExpiryRules() {
        // Luhn sums: for 4111111111111111 the doubled digits give 7×2 + 8 = 22, plus eight
        // undoubled 1s, which makes 30. That is a multiple of 10. Ending in 2 gives 31 and fails.
        assertTrue(FieldsValidationUtils.luhnCheck("4111111111111111"))
        assertFalse(FieldsValidationUtils.luhnCheck("4111111111111112"))
        // A space is not stripped: the check throws instead of returning false.
        assertThrows(NumberFormatException::class.java) { FieldsValidationUtils.luhnCheck("4111 1111") }
        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence +1. The current month must still count as valid,
        // e.g. "05/24" during May 2024.
        val thisMonth = "%02d/%02d".format(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100)
        assertTrue(FieldsValidationUtils.dateVerifier(thisMonth))
        assertTrue(FieldsValidationUtils.dateVerifier("12/99"))
        assertFalse(FieldsValidationUtils.dateVerifier("12/20"))
        // Months outside 01–12 are rejected even with a far-off year.
        assertFalse(FieldsValidationUtils.dateVerifier("00/99"))
        assertFalse(FieldsValidationUtils.dateVerifier("13/99"))
    }

    @Test
    fun modelsParseTheGatewaysShapes() {
        // The payment is fetched live, so the payer carries the "PIT-<id>" token that the gateway
        // adds to every payer when it loads its data.
        val payment = Payment(gatewayPayment("saved-5"))
        assertEquals(listOf("VISA", "MASTERCARD", "AMEX"), payment.brands)
        assertEquals(true, payment.settings.isTokenizationActive)
        assertEquals("PIT-saved-5", payment.payer!!.payInstrToken)
        assertEquals(listOf("1111", "4444"), payment.payer!!.cards.map { it.last_4 })
        assertNull(payment.implicitLabel)
        // settings is required: without it the constructor throws instead of defaulting.
        assertThrows(JSONException::class.java) { Payment(gatewayPayment("saved-5").apply { remove("settings") }) }

        // An object with no bins gives an empty list, not an exception.
        assertEquals(listOf<Bin>(), Bin.getBins(JSONObject()))
        val banks = BanksList.getBanksList(JSONObject("""{"result":[{"serviceId":"B1","country":"IT","serviceAlias":[{"name":"Uno"},{"name":"Due"}]}]}"""))
        // Each alias name gets the bank's country appended after a space.
        assertEquals(listOf("Uno IT", "Due IT"), banks.single().serviceAlias)
        assertEquals("+39 Italia", Country.getCountryList(RuntimeEnvironment.getApplication()).first().toString())
    }
}
