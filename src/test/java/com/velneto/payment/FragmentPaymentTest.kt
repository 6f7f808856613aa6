/*
 * Robolectric tests of FragmentPayment against a gateway started before each test, one per payment
 * type or flow. Each test builds the fragment with a shared Results recorder, hosts it for a
 * payment id, and drives its views. It then checks what reached results.events and, where it
 * matters, what the gateway now holds. The card, buyNow and errorShownThenReported helpers bundle
 * the common setups and the error-dialog check.
 */
package com.velneto.payment

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velneto.payment.FragmentPayment.PaymentType
import com.velneto.payment.FragmentPayment.ViewType
import com.velneto.payment.intefaces.ButtonStateCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentPaymentTest {
    /**
     * Records each result the fragment reports, in order, as strings such as "success" or
     * "failure: " followed by the reason.
     */
    private val results = Results()
    /**
     * The report that both the declined card and the refused phone payment are expected to give.
     */
    private val failure = "failure: Ops! Qualcosa è andato storto. Riprova più tardi."

    @Before
    fun gateway() = startGateway()

    /**
     * Hosts a fragment and returns once its payment is loaded. By default the fragment is a
     * compact card form with "IT"; passing another fragment tests other view types or callbacks.
     */
    private fun card(paymentId: String, fragment: FragmentPayment =
        FragmentPayment(PaymentType.CREDIT_CARD, ViewType.COMPACT, "IT", results)): FragmentPayment {
        host(paymentId, fragment)
        waitFor("the payment") { fragment.payment._id == paymentId }
        return fragment
    }

    /** The gateway's message shows in the error dialog, and reaches the app when the dialog closes. */
    private fun errorShownThenReported(message: String) {
        // The dialog header shows the gateway's message. Only after the dialog's five seconds does
        // the same message reach results as a failure.
        waitFor("the error") { resultHeader() == message }
        elapse(5.0)
        assertEquals(listOf("failure: $message"), results.events)
    }

    /**
     * Looks views up in the fragment's inflated root, v.
     */
    private fun FragmentPayment.view(id: Int) = v.findViewById<View>(id)

    private fun FragmentPayment.text(id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun cardFormFormatsChecksAndEnablesPay() {
        val fragment = card("card-1")
        assertEquals(View.GONE, fragment.view(R.id.velneto_form_name).visibility)
        // Six digits are enough for the BIN lookup, whose answer sets cardNumberLength.
        fragment.mFieldCardNumber!!.type("378282")
        waitFor("the BIN check") { fragment.cardNumberLength == 18 }
        fragment.mFieldCardNumber!!.type("246310005")
        // The lookup's card type groups the digits 4-6-5 and shows the card_amex miniature.
        assertEquals("3782 822463 10005", fragment.mFieldCardNumber!!.text.toString())
        assertEquals(R.drawable.card_amex,
            shadowOf(fragment.v.findViewById<ImageView>(R.id.velneto_form_card_miniature).drawable).createdFromResId)
        // Five digits are typed and four are kept: for this card type the CVV is capped at four.
        fragment.mFieldCvv!!.type("12345")
        assertEquals("1234", fragment.mFieldCvv!!.text.toString())

        // A new form: the AMEX lookups still on their way would set its length cap again.
        val visa = card("card-1")
        // typeCard fills the number, expiry and CVV. For this 16-digit card the CVV is capped at
        // three, so the fourth digit is dropped.
        visa.typeCard("4111111111111111", "1230", "1234")
        assertEquals("4111 1111 1111 1111", visa.mFieldCardNumber!!.text.toString())
        assertEquals("12/30", visa.text(R.id.velneto_form_expiration))
        assertEquals("123", visa.mFieldCvv!!.text.toString())
        assertTrue(visa.mFieldPay!!.isEnabled)
        // Two CVV digits leave the form incomplete, so pay is disabled again.
        visa.mFieldCvv!!.setText("12")
        assertFalse(visa.mFieldPay!!.isEnabled)
    }

    @Test
    fun cardNumberAndExpiryErrorsFollowTheInput() {
        val fragment = card("card-1")
        // The lookup for this prefix answers with a circuit the payment does not enable; the next
        // prefix is rejected as an invalid number.
        fragment.mFieldCardNumber!!.type("362272062")
        assertEquals(View.VISIBLE, fragment.view(R.id.error_layout).visibility)
        assertEquals(fragment.getString(R.string.circuit_not_enable), fragment.text(R.id.error_text))
        fragment.mFieldCardNumber!!.setText("")
        fragment.mFieldCardNumber!!.type("999999999")
        assertEquals(fragment.getString(R.string.number_cc_not_valid), fragment.text(R.id.error_text))
        // Replacing the text with a valid start hides the error at once.
        fragment.mFieldCardNumber!!.setText("4111")
        assertEquals(View.GONE, fragment.view(R.id.error_layout).visibility)

        val expiry = fragment.v.findViewById<EditText>(R.id.velneto_form_expiration)
        // The expiry error is checked after focus has moved on to the CVV field.
        expiry.type("0120")
        fragment.mFieldCvv!!.requestFocus()
        assertEquals(fragment.getString(R.string.expiry_date_not_valid), fragment.text(R.id.error_text))
    }

    @Test
    fun paymentTheGatewayDoesNotKnowShowsItsError() {
        // host is used without waiting, because this payment never loads and the error dialog is
        // its only result.
        host("card-0", FragmentPayment(PaymentType.CREDIT_CARD, ViewType.COMPACT, "IT", results))
        errorShownThenReported("Payment not found")
    }

    @Test
    fun approvedCardShowsSuccessThenReportsIt() {
        val fragment = card("card-2")
        fragment.pay("4111111111111111")
        waitFor("the success dialog") { resultHeader() == fragment.getString(R.string.dialog_header_success) }
        // Nothing is reported while the success dialog is open.
        assertEquals(listOf<String>(), results.events)
        elapse(5.0)
        assertEquals(listOf("success"), results.events)
    }

    @Test
    fun declinedCardReportsTheFailure() {
        card("card-3").pay("4000000000000002")
        waitFor("the result") { results.events.isNotEmpty() }
        assertEquals(listOf(failure), results.events)
    }

    @Test
    fun threeDSecurePageDecidesTheResultByItsMessage() {
        val fragment = card("card-3")
        fragment.pay("4000000000003220")
        waitFor("the 3-D Secure page") { paymentPage() != null }
        // The 3-D Secure page is loaded as HTML data rather than a URL, and that HTML holds the
        // success message.
        assertTrue(paymentPage()!!.lastLoadData.data.contains("velneto_SUCCESS_message"))
        paymentPage()!!.post("velneto_SUCCESS_message")
        // A success message from the page reports at once, without any result dialog.
        assertEquals(null, shownDialog())
        // Paying again on the same fragment opens a new page, whose error message adds a failure
        // after the earlier success.
        fragment.mFieldPay!!.performClick()
        waitFor("the page again") { paymentPage() != null }
        paymentPage()!!.post("velneto_ERROR_message")
        assertEquals(listOf("success", "failure: Errore 3ds"), results.events)
    }

    @Test
    fun threeDSecure2OpensItsUrl() {
        card("card-3").pay("4000000000003063")
        waitFor("the 3DS2 page") { paymentPage() != null }
        // 3DS2 loads a URL instead of HTML, and that URL carries the payment id.
        assertEquals("https://pay.velneto.it/wizard/v1/3ds2/card-3", paymentPage()!!.lastLoadedUrl)
    }

    @Test
    fun savedCardPaysByTokenWithItsCvv() {
        val fragment = card("saved-1")
        // A payer with saved cards opens on the list, not on the form.
        assertEquals(View.VISIBLE, fragment.view(R.id.cardListLayout).visibility)
        assertEquals(View.GONE, fragment.view(R.id.container_layout).visibility)
        val row = fragment.v.findViewById<RecyclerView>(R.id.cardList).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("**** **** **** 1111", row.findViewById<TextView>(R.id.text_pan).text.toString())
        // Pay waits for the row's own CVV field; three digits there enable it.
        assertFalse(fragment.mFieldPay!!.isEnabled)
        row.findViewById<EditText>(R.id.velneto_form_cvv_tokenize).type("123")
        assertTrue(fragment.mFieldPay!!.isEnabled)
        fragment.mFieldPay!!.performClick()
        waitFor("the success dialog") { resultHeader() == fragment.getString(R.string.dialog_header_success) }
        elapse(5.0)
        assertEquals(listOf("success"), results.events)
    }

    @Test
    fun cancelIconDeletesTheCardAtTheGatewayAndAddCardShowsTheForm() {
        val fragment = card("saved-2")
        val list = fragment.v.findViewById<RecyclerView>(R.id.cardList)
        // Clicks the cancel icon of the second row; the gateway's copy loses that card and the
        // list shrinks to one.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.cancel).performClick()
        waitFor("the list without the card") { list.adapter!!.itemCount == 1 }
        // tok-visa is left as the first and only card on the payer.
        assertEquals("tok-visa", gatewayPayment("saved-2").getJSONObject("payer").getJSONArray("cards").getJSONObject(0).getString("card_id"))
        assertEquals(1, gatewayPayment("saved-2").getJSONObject("payer").getJSONArray("cards").length())
        // add_card then switches back to the form, as CardsOnSuccessHandler wires it.
        fragment.view(R.id.add_card).performClick()
        assertEquals(View.GONE, fragment.view(R.id.cardListLayout).visibility)
        assertEquals(View.VISIBLE, fragment.view(R.id.container_layout).visibility)
    }

    @Test
    fun checkedSaveFlagSavesTheCardOnThePayer() {
        val fragment = card("card-4")
        val flag = fragment.v.findViewById<CheckBox>(R.id.flag_tokenize)
        // The checkbox is visible because this payment has tokenization on but not implicit.
        assertEquals(View.VISIBLE, flag.visibility)
        flag.isChecked = true
        fragment.pay("5555555555554444")
        waitFor("the success dialog") { resultHeader() != null }
        // A new fragment for the same payment loads the payer's cards again, which now hold the
        // card just paid.
        val again = card("card-4", FragmentPayment(PaymentType.CREDIT_CARD, ViewType.COMPACT, "IT", results))
        assertEquals(listOf("4444"), again.cards.map { it.last_4 })
    }

    @Test
    fun implicitTokenizationShowsItsLabelInsteadOfTheFlag() {
        val fragment = card("implicit-1")
        // With implicit tokenization the checkbox stays hidden and the label chosen by
        // PaymentCallback shows in its place.
        assertEquals(View.GONE, fragment.view(R.id.flag_tokenize).visibility)
        assertEquals(View.VISIBLE, fragment.view(R.id.text_tokenize).visibility)
        assertEquals("La carta verrà salvata per i prossimi acquisti", fragment.text(R.id.text_tokenize))
    }

    /**
     * Shared setup for phone payments: it hosts the fragment without waiting, checks the default
     * prefix, types the number and taps the phone pay button.
     */
    private fun buyNow(type: PaymentType, paymentId: String, phone: String): FragmentPayment {
        val fragment = host(paymentId, FragmentPayment(type, ViewType.COMPACT, "IT", results))
        assertEquals("+39 Italia", fragment.v.findViewById<Spinner>(R.id.spinner_pref).selectedItem.toString())
        fragment.v.findViewById<EditText>(R.id.velneto_form_phone).type(phone)
        fragment.view(R.id.velneto_form_pay_phone).performClick()
        return fragment
    }

    @Test
    fun satispayConfirmedAtOnceSucceeds() {
        val fragment = buyNow(PaymentType.SATISPAY, "all-1", "3330000000")
        assertEquals(R.drawable.satispay_logo,
            shadowOf(fragment.v.findViewById<ImageView>(R.id.logo).drawable).createdFromResId)
        waitFor("the result") { results.events.isNotEmpty() }
        assertEquals(listOf("success"), results.events)
    }

    @Test
    fun bancomatPayPendingIsPolledUntilConfirmed() {
        buyNow(PaymentType.BANCOMATPAY, "all-2", "3471234567")
        // Each check moves one second on, giving the pending payment's polling time to run until
        // it is confirmed.
        waitFor("the confirmation") { elapse(1.0); results.events.isNotEmpty() }
        assertEquals(listOf("success"), results.events)
    }

    @Test
    fun refusedBuyNowReportsTheFailure() {
        // The gateway refuses this number, and the refusal is reported as the generic failure.
        buyNow(PaymentType.SATISPAY, "all-3", "0000000000")
        waitFor("the result") { results.events.isNotEmpty() }
        assertEquals(listOf(failure), results.events)
    }

    @Test
    fun myBankPickEnablesPayAndTheBankPageDecides() {
        val fragment = host("all-4", FragmentPayment(PaymentType.MY_BANK, ViewType.COMPACT, "IT", results))
        val banks = fragment.v.findViewById<AutoCompleteTextView>(R.id.autocomplete_textview)
        waitFor("the banks") { banks.adapter?.count == 3 }
        // Pay stays disabled until an alias is picked from the list.
        assertFalse(fragment.mFieldPay!!.isEnabled)
        banks.pick("Banca Beta IT")
        assertTrue(fragment.mFieldPay!!.isEnabled)
        fragment.mFieldPay!!.performClick()
        waitFor("the bank's page") { paymentPage() != null }
        // The URL opened is the one from the bank's initiate reply, and it carries the payment id.
        assertEquals("https://bank-beta.example/mybank?paymentId=all-4", paymentPage()!!.lastLoadedUrl)
        paymentPage()!!.post("velneto_SUCCESS_message")
        assertEquals(listOf("success"), results.events)
    }

    @Test
    fun alipayOpensThePaymentPageAndClosingItFails() {
        // This type opens its payment page straight away, with no form to fill.
        host("all-5", FragmentPayment(PaymentType.ALIPAY, ViewType.COMPACT, "IT", results))
        waitFor("the Alipay page") { paymentPage() != null }
        assertEquals("https://pay.velneto.it/wizard/v1/apn/alipay/all-5", paymentPage()!!.lastLoadedUrl)
        (shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Draining the main looper lets the dismiss listener run. Closing the page reports a
        // failure with no reason text, hence "failure: ".
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failure: "), results.events)
    }

    @Test
    fun wechatGatewayErrorShowsTheError() {
        host("card-5", FragmentPayment(PaymentType.WECHAT, ViewType.COMPACT, "IT", results))
        // The gateway's error for this payment's circuit is shown and then reported.
        errorShownThenReported("Circuit not enabled")
    }

    @Test
    fun inlineFormHasNoPayButtonAndReportsItsState() {
        // Every state the fragment reports through ButtonStateCallback, in order.
        val states = ArrayList<Boolean?>()
        val fragment = card("card-6", FragmentPayment(PaymentType.CREDIT_CARD, ViewType.INLINE, "IT", results,
            object : ButtonStateCallback { override fun isButtonEnable(state: Boolean?) { states += state } }))
        // The inline form hides its buttons, so the state callback takes the place of the pay
        // button's enabled state.
        assertEquals(View.GONE, fragment.view(R.id.buttons).visibility)
        fragment.typeCard("4111111111111111")
        // A complete card reports true; cutting the CVV to one digit reports false.
        assertEquals(true, states.last())
        fragment.mFieldCvv!!.setText("1")
        assertEquals(false, states.last())
    }
}
