/*
 * Drives the SDK's screens under Robolectric against the local gateway. These are the selector
 * activity that lists a payment's circuits, and PaymentActivity for new cards, saved cards, 3-D
 * Secure, buy-now polling, MyBank and APN pages. The sdk and selector helpers set the payment id
 * in ApiService first and then build the activity from the extras the SDK reads. Tests then type
 * as a keyboard would and drive the main looper until gateway answers arrive. They also advance
 * the clock past the SDK's delayed dialogs before reading the result code an activity finished
 * with.
 */
package com.velneto.payment

import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.velneto.payment.FragmentPayment.PaymentType
import com.velneto.payment.FragmentPayment.ViewType
import com.velneto.payment.models.Payment
import com.velneto.payment.services.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SdkActivitiesTest {
    @Before
    fun gateway() = startGateway()

    /** The SDK's payment screen as the selector opens it, for the payment that the app configured. */
    private fun sdk(type: PaymentType, paymentId: String): PaymentActivity {
        // The intent carries the payment as the gateway holds it now, saved cards included.
        // elapse(0.1) lets one frame pass so the views are laid out and can take focus.
        ApiService.paymentConfiguration(paymentId, "IT")
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
            .putExtra("paymentType", type).putExtra("item", Payment(gatewayPayment(paymentId)))
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get().also { elapse(0.1) }
    }

    /** The result code that the screen ended with; null while it runs. */
    private fun PaymentActivity.ended() = shadowOf(this).resultCode.takeIf { isFinishing }

    /**
     * The first six digits go in alone, and the rest only after cardNumberLength has moved off 23,
     * i.e. once the BIN check has answered. The expiry is typed as four digits, and pay must be
     * enabled before the click.
     */
    private fun PaymentActivity.pay(number: String) {
        mFieldCardNumber!!.type(number.take(6))
        waitFor("the BIN check") { cardNumberLength != 23 }
        mFieldCardNumber!!.type(number.drop(6))
        findViewById<EditText>(R.id.velneto_form_expiration).type("1230")
        mFieldCvv!!.type("123")
        val pay = findViewById<View>(R.id.velneto_form_pay)
        assertTrue(pay.isEnabled)
        pay.performClick()
    }

    private fun selector(paymentId: String): ActivityController<PaymentSelectorActivity> {
        ApiService.paymentConfiguration(paymentId, "IT")
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentSelectorActivity::class.java)
            .putExtra("viewType", ViewType.DEFAULT).putExtra("resultExecutePaymentCallback", Results())
        return Robolectric.buildActivity(PaymentSelectorActivity::class.java, intent).setup()
    }

    @Test
    fun selectorListsThePaymentsCircuitsWithTheirLogosUntilItEnds() {
        // Counts live threads with java.util.Timer's default "Timer-" names, to tell whether the
        // screen's brand-image timers are still running.
        val timers = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        val before = timers()
        val screen = selector("all-6")
        val list = screen.get().findViewById<ListView>(R.id.list_view)
        waitFor("the circuits") { list.adapter.count == 6 }
        assertEquals(listOf("Credit card", "Satispay", "Bancomat Pay", "MyBank", "Alipay", "WeChat Pay"),
            (0 until 6).map { list.adapter.getItem(it) })
        fun logo(row: Int) = list.adapter.getView(row, null, list).findViewById<ImageView>(R.id.logo_selector)
        // Row 3 shows a fixed drawable. The card row cycles through brand images on a timer, so
        // the test waits for the first brand's image.
        assertEquals(R.drawable.my_bank, shadowOf(logo(3).drawable).createdFromResId)
        val card = logo(0)
        waitFor("the first brand's image") { card.background?.let { shadowOf(it).createdFromResId } == R.drawable.cc_animation_visa }
        logo(0) // the row bound again: its timer replaces the last one
        screen.pause().stop().destroy()
        // The count only returns to the starting figure if every timer was cancelled on destroy,
        // including the one replaced by the second bind.
        waitFor("the brand images to stop cycling") { timers() == before }
    }

    @Test
    fun selectorShowsAGatewayErrorAndEndsWithError() {
        val activity = selector("unknown").get()
        // Unknown ids get the gateway's 404 message, shown as the dialog header. After 5 s the
        // selector finishes with ERROR.
        waitFor("the error") { resultHeader() == "Payment not found" }
        elapse(5.0)
        assertTrue(activity.isFinishing)
        assertEquals(PaymentSelectorActivity.ERROR, shadowOf(activity).resultCode)

        // A second selector is destroyed before the delay runs out. It must not finish afterwards,
        // so the delayed finish is expected to respect the activity's lifecycle.
        val rotated = selector("unknown")
        waitFor("the error") { resultHeader() == "Payment not found" }
        rotated.pause().stop().destroy()
        elapse(5.0)
        assertFalse(rotated.get().isFinishing)
    }

    @Test
    fun backOnTheSelectorCancels() {
        val activity = selector("all-6").get()
        activity.onBackPressed()
        // Back ends at once with CANCELED; no clock advance is needed.
        assertEquals(PaymentSelectorActivity.CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun tappedCircuitOpensThePaymentScreenWhoseResultComesBack() {
        val activity = selector("all-10").get()
        val list = activity.findViewById<ListView>(R.id.list_view)
        waitFor("the circuits") { list.adapter.count == 6 }
        // Row 4 is clicked. The started intent must carry the circuit type, the selector's view
        // type and the same payment.
        list.performItemClick(list.adapter.getView(4, null, list), 4, 4)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PaymentType.ALIPAY, started.intent.getSerializableExtra("paymentType"))
        assertEquals(ViewType.DEFAULT, started.intent.getSerializableExtra("viewType"))
        assertEquals("all-10", (started.intent.getSerializableExtra("item") as Payment)._id)

        // Robolectric only records activities started for result, so the test builds
        // PaymentActivity from the recorded intent itself.
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        waitFor("the Alipay page") { paymentPage() != null }
        // The page is the URL from the gateway's apn answer, i.e. apn/<APN>/<paymentId>.
        assertEquals("https://pay.velneto.it/wizard/v1/apn/alipay/all-10", paymentPage()!!.lastLoadedUrl)
        paymentPage()!!.post("velneto_SUCCESS_message")
        assertEquals(PaymentSelectorActivity.OK, payment.ended())
        // Passes the payment screen's result back to the selector as the system would, and the
        // selector then finishes with OK too.
        shadowOf(activity).receiveResult(started.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        assertTrue(activity.isFinishing)
        assertEquals(PaymentSelectorActivity.OK, shadowOf(activity).resultCode)
    }

    @Test
    fun approvedCardEndsWithOkAfterTheDialog() {
        val activity = sdk(PaymentType.CREDIT_CARD, "card-7")
        activity.pay("4111111111111111")
        waitFor("the success dialog") { resultHeader() == activity.getString(R.string.dialog_header_success) }
        // The result dialog stays up for a delay before the activity finishes, so the clock is
        // advanced 5 s first.
        elapse(5.0)
        assertEquals(902, activity.ended())
    }

    @Test
    fun declinedCardEndsWithErrorAfterTheDialog() {
        val activity = sdk(PaymentType.CREDIT_CARD, "card-8")
        // This number passes Luhn (2 + 4×2 = 10) and the form enables pay, so the failure comes
        // from the gateway's answer, not from the form.
        activity.pay("4000000000000002")
        waitFor("the failure dialog") { resultHeader() == activity.getString(R.string.dialog_execute_failure) }
        elapse(5.0)
        assertEquals(903, activity.ended())
        assertEquals("Ops! Qualcosa è andato storto. Riprova più tardi.", shadowOf(activity).resultIntent.getStringExtra("result"))
    }

    @Test
    fun cardFormTakesAnAutofilledCvvAndWantsAnExpiryBeforePay() {
        val activity = sdk(PaymentType.CREDIT_CARD, "card-8")
        activity.mFieldCvv!!.setText("123") // autofill fills a field that has no focus
        activity.mFieldCardNumber!!.type("411111")
        waitFor("the BIN check") { activity.cardNumberLength != 23 }
        activity.mFieldCardNumber!!.type("1111111111")
        val pay = activity.findViewById<View>(R.id.velneto_form_pay)
        // The card number and the autofilled CVV are not enough: pay stays disabled until the
        // expiry is typed.
        assertFalse(pay.isEnabled)
        activity.findViewById<EditText>(R.id.velneto_form_expiration).type("1230")
        assertTrue(pay.isEnabled)
    }

    @Test
    fun threeDSecurePageDecidesTheResult() {
        val activity = sdk(PaymentType.CREDIT_CARD, "card-8")
        // For this number the gateway answers with an HTML page (isHTML true). The payment only
        // ends once that page posts its success message.
        activity.pay("4000000000003220")
        waitFor("the 3-D Secure page") { paymentPage() != null }
        paymentPage()!!.post("velneto_SUCCESS_message")
        assertEquals(902, activity.ended())
    }

    @Test
    fun threeDSecure2OpensItsUrl() {
        sdk(PaymentType.CREDIT_CARD, "card-8").pay("4000000000003063")
        waitFor("the 3DS2 page") { paymentPage() != null }
        assertEquals("https://pay.velneto.it/wizard/v1/3ds2/card-8", paymentPage()!!.lastLoadedUrl)
    }

    @Test
    fun savedCardPaysByTokenWithItsCvv() {
        val activity = sdk(PaymentType.CREDIT_CARD, "saved-3")
        // Row 1 of the saved-card list. Typing a CVV there enables pay, and the gateway approves a
        // token payment only if both tokens match a stored card and the CVV has 3–4 digits.
        val row = activity.findViewById<RecyclerView>(R.id.cardList).findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<EditText>(R.id.velneto_form_cvv_tokenize).type("123")
        val pay = activity.findViewById<View>(R.id.velneto_form_pay)
        assertTrue(pay.isEnabled)
        pay.performClick()
        // Any result dialog suffices here; only the final code is checked.
        waitFor("the success dialog") { resultHeader() != null }
        elapse(5.0)
        assertEquals(902, activity.ended())
    }

    @Test
    fun cancelIconDeletesTheSavedCard() {
        val activity = sdk(PaymentType.CREDIT_CARD, "saved-4")
        val list = activity.findViewById<RecyclerView>(R.id.cardList)
        // The cancel icon on row 0 makes the gateway delete that card from the payment it holds.
        // The test checks both the on-screen list and the gateway's copy, where only tok-mc
        // remains.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.cancel).performClick()
        waitFor("the list without the card") { list.adapter!!.itemCount == 1 }
        val cards = gatewayPayment("saved-4").getJSONObject("payer").getJSONArray("cards")
        assertEquals(1, cards.length())
        assertEquals("tok-mc", cards.getJSONObject(0).getString("card_id"))
    }

    @Test
    fun satispayPendingIsPolledUntilConfirmed() {
        val activity = sdk(PaymentType.SATISPAY, "all-7")
        // The gateway only accepts a number with a leading "+", so success here also shows that
        // the SDK adds a prefix to the digits typed.
        activity.findViewById<EditText>(R.id.velneto_form_phone).type("3471234567")
        activity.findViewById<View>(R.id.velneto_form_pay_phone).performClick()
        waitFor("the loader") { activity.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE }
        // Each loop advances the clock 1 s so the SDK's poll fires again. Every verify call raises
        // the gateway's count until confirmAfterPolls, when it answers IGFS_000.
        waitFor("the confirmation") { elapse(1.0); activity.ended() != null }
        assertEquals(902, activity.ended())
    }

    @Test
    fun myBankPickedBankOpensItsPage() {
        val activity = sdk(PaymentType.MY_BANK, "all-9")
        val banks = activity.findViewById<AutoCompleteTextView>(R.id.autocomplete_textview)
        // The three banks come from the gateway's validate step, which drops each bank's url.
        waitFor("the banks") { banks.adapter?.count == 3 }
        // The item text is the alias name plus the bank's country, as BanksList builds it.
        banks.pick("Alfa Online IT")
        val pay = activity.findViewById<View>(R.id.velneto_form_pay_drop)
        assertTrue(pay.isEnabled)
        pay.performClick()
        waitFor("the bank's page") { paymentPage() != null }
        // The gateway's initiate step appends ?paymentId=<id> to the chosen bank's url.
        assertEquals("https://bank-alfa.example/mybank?paymentId=all-9", paymentPage()!!.lastLoadedUrl)
        paymentPage()!!.post("velneto_SUCCESS_message")
        assertEquals(902, activity.ended())
    }
}
