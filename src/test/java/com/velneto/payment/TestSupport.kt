package com.velneto.payment

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdator.solapp.BuildConfig
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.intefaces.ResultExecutePaymentCallback
import com.velneto.payment.services.ApiService
import com.velneto.payment.services.ConnectionManager
import gateway.Gateway
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Starts the gateway stand-in and configures ApiService as the app does, before anything logs. */
fun startGateway() {
    Gateway.start()
    ApiService.setEndPointAndLicence(BuildConfig.velneto_endpoint, BuildConfig.velneto_license_android, true)
}

/** Runs the main looper until the condition holds; answers come from ApiService's worker threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Lets the main looper's clock run, for the SDK's delayed dialogs and polls. */
fun elapse(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

/** Taps the field and types one character at a time, as a keyboard does, so each watcher sees each step. */
fun EditText.type(text: String) {
    requestFocus()
    var activity = context
    while (activity !is Activity) activity = (activity as ContextWrapper).baseContext
    shadowOf(activity).setCurrentFocus(this) // Robolectric's activity reports the focus that a test gives it
    text.forEach { append(it.toString()) }
}

/** Types the number as a user does: the BIN check answers while the rest is typed. */
fun FragmentPayment.typeCard(number: String, expiry: String = "1230", cvv: String = "123") {
    mFieldCardNumber!!.type(number.take(6))
    waitFor("the BIN check") { cardNumberLength != 23 }
    mFieldCardNumber!!.type(number.drop(6))
    v.findViewById<EditText>(R.id.velneto_form_expiration).type(expiry)
    mFieldCvv!!.type(cvv)
}

/** Fills the card form and taps pay, which the valid card has enabled. */
fun FragmentPayment.pay(number: String) {
    typeCard(number)
    check(mFieldPay!!.isEnabled) { "pay is disabled" }
    mFieldPay!!.performClick()
}

/** What the SDK reports to the integrating app. */
class Results : ResultExecutePaymentCallback {
    val events = ArrayList<String>()
    override fun onExecuteSuccess() { events += "success" }
    override fun onExecuteFailure(reason: String?) { events += "failure: $reason" }
}

/** The fragment in a host activity, for the payment that the app configured. */
fun host(paymentId: String, fragment: FragmentPayment): FragmentPayment {
    ApiService.paymentConfiguration(paymentId, "IT")
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    elapse(0.1) // a frame: the views get laid out and can take the focus
    return fragment
}

/** The payment as the gateway holds it now, asked for as the SDK asks. */
fun gatewayPayment(paymentId: String): JSONObject {
    var item = JSONObject()
    val headers = hashMapOf("x-license-key" to BuildConfig.velneto_license_android)
    ConnectionManager.call(ConnectionManager.Scope.Generic, "${BuildConfig.velneto_endpoint}/wizard/v1/payment/getPayment/$paymentId",
        ConnectionManager.RequestMethod.GET, headers, "", object : GenericCallback {
            override fun onSuccess(response: JSONObject) { item = response.getJSONObject("item") }
            override fun onFailure(error: String) = throw AssertionError(error)
        })
    return item
}

/** The latest dialog that the SDK showed, while it shows. */
fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The header of the result dialog that shows, if one does. */
fun resultHeader() = shownDialog()?.findViewById<TextView>(R.id.header_text_result_dialog)?.text?.toString()

/** The payment page that shows: its web view's shadow, with what it loaded and its JavaScript interface. */
fun paymentPage() = shownDialog()?.findViewById<WebView>(R.id.web_container)?.let { shadowOf(it) }

/** What the page posts to the SDK when the payment ends, then the SDK's 2.5 s before it reports. */
fun ShadowWebView.post(message: String) {
    (getJavascriptInterface("ReactNativeWebview") as PostMessageInterceptor).postMessage(message, "")
    elapse(2.5)
}

/** Picks an item of the dropdown as the user's tap does: the field takes its text, then the listener hears of it. */
fun AutoCompleteTextView.pick(item: String) {
    setText(item)
    val position = (0 until adapter.count).first { adapter.getItem(it) == item }
    onItemClickListener.onItemClick(ListView(context).also { it.adapter = adapter }, null, position, position.toLong())
}
