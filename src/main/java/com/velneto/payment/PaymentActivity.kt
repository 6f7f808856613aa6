/*
 * Collects and validates payment details for one payment type, then hands them to ApiService and
 * reports the outcome to the calling activity. onCreate reads the payment type, view type and
 * Payment from the intent extras. bindElements then shows the layout for that type and wires its
 * listeners, which set the per-field status flags and call setStatusButton to enable or disable
 * the pay action. Network callbacks arrive off the UI thread, so they switch back with
 * runOnUiThread before touching views. Every path ends in resultExecutePaymentCallback, which
 * calls sendResult and finishes the activity.
 */
package com.velneto.payment

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velneto.payment.intefaces.ApnCallback
import com.velneto.payment.intefaces.ButtonStateCallback
import com.velneto.payment.intefaces.BuyNowCallback
import com.velneto.payment.intefaces.ExecutePaymentCallback
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.intefaces.ResultExecutePaymentCallback
import com.velneto.payment.models.BanksList
import com.velneto.payment.models.Card
import com.velneto.payment.models.Country
import com.velneto.payment.models.Payment
import com.velneto.payment.services.ApiService
import com.velneto.payment.utils.FieldsValidationUtils
import com.velneto.payment.utils.JSONUtils
import com.velneto.payment.utils.Utils

import it.adapter.CardsAdapter

import java.util.ArrayList
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Implements View.OnClickListener only for the phone pay button, which the SATISPAY and
 * BANCOMATPAY branches register with setOnClickListener(this); every other button uses its own
 * lambda.
 */
class PaymentActivity : AppCompatActivity(), View.OnClickListener {

    private var arrayAdapter: ArrayAdapter<String>? = null
    private var bank: BanksList? = null
    /**
     * True only while the MyBank text field holds an alias of the bank picked from the dropdown;
     * it is the only input setStatusButton checks for MY_BANK.
     */
    private var bankSelectorStatus = false
    private var buttonStateCallback: ButtonStateCallback? = null
    private var executePaymentCallback: ExecutePaymentCallback? = null
    /**
     * The three status flags below are set by the card number, expiry and CVV listeners, and
     * setStatusButton requires all three to be true before it enables paying by card.
     */
    private var mFieldCardNumberStatus = false
    var mFieldCvv: EditText? = null
    private var mFieldCvvStatus = false
    private var mFieldExpirationStatus = false
    private var mFieldCardPicture: ImageView? = null
    private var mFieldExpiration: EditText? = null
    private var mFieldName: EditText? = null
    private var mFieldPhoneNumber: EditText? = null
    var mFieldCardNumber: EditText? = null
    private var mFieldSurname: EditText? = null
    private var showBack: Boolean = false
    private var spinner: Spinner? = null
    private var paymentType = FragmentPayment.PaymentType.CREDIT_CARD
    private val FAILURE: String = "FAILURE"
    private val SUCCESS: String = "SUCCESS"
    var cardType: String? = null
    /**
     * Dialling prefix put in front of the phone number in buyNow; it is overwritten there with the
     * code of the country chosen in the spinner.
     */
    private var prefisso: String? = "+39"
    private var viewPayment: FragmentPayment.ViewType = FragmentPayment.ViewType.DEFAULT
    /**
     * Full text length of the card number field, spaces included, that checkCircuit requires
     * before it runs the Luhn check on the digits.
     */
    var cardNumberLength: Int = 23
    /**
     * Service id of the chosen MyBank bank, set when a dropdown item is picked and sent by
     * executeVerifyMyBank.
     */
    private var validationServiceId: String = ""
    private var payment: Payment? = Payment()
    private var cards: ArrayList<Card>? = ArrayList()
    /**
     * Saved card chosen in the card list; the add_card action resets it to a new Card(), and
     * executeCall sends its card_id.
     */
    private var selectedCard: Card? = Card()
    var adapter: CardsAdapter? = null
    var brands: ArrayList<String>? = ArrayList()
    private var progressbarAlert: Dialog? = null
    var _ccNumber: String = ""
    /**
     * CVV typed for a saved card, passed by the card list click callback and forwarded as the last
     * argument of executePayment.
     */
    private var cvvTokenize: String? = null
    var alertDialog: AlertDialog? = null
    var resultExecutePaymentCallback: ResultExecutePaymentCallback? = null
    private var mFieldPay: TextView? = null
    var method: ApiService.BuyNowMethod? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pament_activity_layout)
        supportActionBar?.hide()

        Log.d("VERSIONE --->", "SDK Velneto Android versione ${Utils.showVersionSdk()}")

        // The paymentType extra is required: the cast to a non-null type throws if it is absent.
        // viewType and item are optional and keep their defaults when missing.
        this.paymentType = intent.getSerializableExtra("paymentType") as FragmentPayment.PaymentType
        if (intent.getSerializableExtra("viewType") != null) {
            this.viewPayment = intent.getSerializableExtra("viewType") as FragmentPayment.ViewType
        }
        if (intent.getSerializableExtra("item") != null) {
            this.payment = intent.getSerializableExtra("item") as Payment?
            this.cards = payment?.payer?.cards
            brands = payment?.brands
        }
        // Shared by the card, MyBank and APN flows: success stores an OK result, failure stores an
        // ERROR result carrying the reason, and both close the activity.
        resultExecutePaymentCallback = object : ResultExecutePaymentCallback {
            override fun onExecuteSuccess() {
                this@PaymentActivity.sendResult()
                finish()
            }

            override fun onExecuteFailure(reason: String?) {
                this@PaymentActivity.sendResult(reason)
                finish()
            }
        }
        bindElements()
    }

    // Visibile Layout depend: PaymentType parameter
    private fun bindElements() {
        // Payment types with no branch here show no layout and wire nothing.
        when (paymentType) {
            FragmentPayment.PaymentType.CREDIT_CARD -> {
                findViewById<View>(R.id.cc_layout).visibility = View.VISIBLE
                mFieldName = findViewById(R.id.velneto_form_name)
                mFieldSurname = findViewById(R.id.velneto_form_surname)
                mFieldCardNumber = findViewById(R.id.velneto_form_card_number)
                mFieldCardPicture = findViewById(R.id.velneto_form_card_miniature)
                mFieldExpiration = findViewById(R.id.velneto_form_expiration)
                mFieldCvv = findViewById(R.id.velneto_form_cvv)
                mFieldPay = findViewById(R.id.velneto_form_pay)
                // The tokenize checkbox is shown only when tokenization is on but not implicit;
                // executeCall reads the checkbox only while it is visible.
                if (payment?.settings?.isTokenizationActive!!) {
                    if (!payment?.settings?.isTokenizationImplicitActive!!) {
                        findViewById<CheckBox>(R.id.flag_tokenize).visibility = View.VISIBLE
                    }
                }
                // For implicit tokenization a label is shown instead of the checkbox; its text is
                // the first non-empty of the IT, FR and EN labels, or the bundled string when none
                // is set or the label object is null.
                if (payment?.settings?.isTokenizationActive!! && payment?.settings?.isTokenizationImplicitActive!! && payment?.tokenize!!) {
                    val implicitMsg = payment?.implicitLabel
                    val textView = findViewById<TextView>(R.id.text_tokenize)
                    if (implicitMsg != null) {
                        if (!implicitMsg.IT.isNullOrEmpty()) {
                            textView.text = implicitMsg.IT
                        } else if (!implicitMsg.FR.isNullOrEmpty()) {
                            textView.text = implicitMsg.FR
                        } else if (!implicitMsg.EN.isNullOrEmpty()) {
                            textView.text = implicitMsg.EN
                        } else {
                            textView.text = resources.getString(R.string.save_implicit_token)
                        }
                    } else {
                        textView.text = resources.getString(R.string.save_implicit_token)
                    }

                    findViewById<TextView>(R.id.text_tokenize).visibility = View.VISIBLE
                }

                // With saved cards the list is shown first and the manual form stays hidden until
                // add_card is tapped, which also clears the card selection.
                if (!cards.isNullOrEmpty()) {
                    findViewById<LinearLayout>(R.id.cardListLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.container_layout).visibility = View.GONE
                    findViewById<TextView>(R.id.add_card).setOnClickListener {
                        findViewById<LinearLayout>(R.id.cardListLayout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.container_layout).visibility =
                            View.VISIBLE
                        selectedCard = Card()
                    }
                    val linearLayoutManager = LinearLayoutManager(this)
                    findViewById<RecyclerView>(R.id.cardList).layoutManager =
                        linearLayoutManager
                    adapter = payment?.let {
                        CardsAdapter(
                            it,
                            cards!!,
                            object : CardsAdapter.CardsViewHolder.OnCardClickedListener {
                                // Picking a saved card stores it with its CVV, enables pay and
                                // redraws the list so only the item at currentIndex shows as
                                // selected.
                                override fun onCardClicked(currentIndex: Int, card: Card, cvv: String?) {
                                    selectedCard = card
                                    cvvTokenize = cvv
                                    mFieldPay?.isEnabled = true
                                    adapter?.lastSelectedPosition = currentIndex
                                    adapter?.notifyDataSetChanged()
                                }

                                override fun cvvNotValid() {
                                    mFieldPay?.isEnabled = false
                                }

                                // Removes the card on the server first; the local list changes
                                // only after a successful response, on the UI thread, and a
                                // failure leaves the list as it was.
                                override fun onCancel(currentIndex: Int) {
                                    ApiService.deleteCard(
                                        payment?.payer?.payInstrToken!!,
                                        cards?.get(currentIndex)?.card_id!!,
                                        object : GenericCallback {
                                            override fun onSuccess(response: JSONObject) {
                                                runOnUiThread {
                                                    cards?.removeAt(currentIndex)
                                                    adapter?.notifyDataSetChanged()
                                                }
                                            }

                                            override fun onFailure(error: String) {}
                                        })
                                }
                            }
                        )
                    }
                    findViewById<RecyclerView>(R.id.cardList).adapter = adapter
                }

                // Compact and inline views ask only for the card data, so name and surname are
                // hidden.
                if (viewPayment == FragmentPayment.ViewType.COMPACT || viewPayment == FragmentPayment.ViewType.INLINE) {
                    mFieldName?.visibility = View.GONE
                    mFieldSurname?.visibility = View.GONE
                }

                findViewById<ImageView>(R.id.back_step).visibility = View.VISIBLE
                // With saved cards, back returns from the manual form to the card list; from the
                // list, or when there are no saved cards, it leaves the activity.
                findViewById<ImageView>(R.id.back_step).setOnClickListener {
                    if (!cards.isNullOrEmpty()) {
                        if (findViewById<ConstraintLayout>(R.id.container_layout).visibility == View.VISIBLE) {
                            findViewById<LinearLayout>(R.id.cardListLayout).visibility =
                                View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.container_layout).visibility =
                                View.GONE
                        } else {
                            onBackPressed()
                        }
                    } else {
                        onBackPressed()
                    }
                }
                // Called last so the validation listeners attach to the fields bound above.
                settingsCreditCard()
            }
            FragmentPayment.PaymentType.ALIPAY, FragmentPayment.PaymentType.WECHAT -> {
                apnInit()
            }
            FragmentPayment.PaymentType.MY_BANK -> {


                findViewById<View>(R.id.mybank_layout).visibility = View.VISIBLE
                mFieldPay = findViewById(R.id.velneto_form_pay_drop)
                findViewById<ImageView>(R.id.back_step_drop).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.back_step_drop).setOnClickListener {
                    onBackPressed()
                }
                // The loader stays up until the bank list request answers, on success or failure.
                showLoader()
                var banks = ArrayList<BanksList>()
                var adapter: ArrayAdapter<*>? = null
                ApiService.myBankValidate(ApiService.MyBankType.validate, null,
                    object : GenericCallback {
                        override fun onSuccess(response: JSONObject) {
                            val banksResult = BanksList.getBanksList(response)
                            runOnUiThread {
                            dismissLoader()
                            if (!banksResult.isNullOrEmpty()) {
                                banksResult?.forEach { item ->
                                    banks.add(item)
                                }
                                // Each bank can have several aliases, and flatMap puts all of them
                                // in the dropdown as separate entries, so picking any alias
                                // selects the same bank.
                                adapter = ArrayAdapter(
                                    this@PaymentActivity,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    banks.flatMap { it.serviceAlias }
                                )
                                adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                findViewById<AutoCompleteTextView>(R.id.autocomplete_textview).setAdapter(
                                    adapter
                                )
                            }
                            }
                        }

                        override fun onFailure(error: String) {
                            dismissLoader()
                        }
                    })

                // The chosen bank is the first one whose alias list contains the picked text, e.g.
                // picking an alias shared by two banks selects the earlier one.
                findViewById<AutoCompleteTextView>(R.id.autocomplete_textview).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, _, position, _ ->
                        bank = banks.firstOrNull {
                            it.serviceAlias.contains(
                                parent.getItemAtPosition(
                                    position
                                )
                            )
                        }
                        bankSelectorStatus = true
                        setStatusButton()
                        validationServiceId = bank!!.serviceId
                    }
                findViewById<AutoCompleteTextView>(R.id.autocomplete_textview).addTextChangedListener(
                    object : TextWatcher {
                        // Editing the text after a pick, so it no longer equals one of that bank's
                        // aliases, turns the pay button off again; picking a new item is the only
                        // way to turn it back on.
                        override fun afterTextChanged(s: Editable) {
                            if (bank != null && !bank!!.serviceAlias.contains(findViewById<AutoCompleteTextView>(R.id.autocomplete_textview).text.toString())) {
                                bankSelectorStatus = false
                                setStatusButton()
                            }
                        }

                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                        }

                    })
                findViewById<TextView>(R.id.velneto_form_pay_drop).setOnClickListener {
                    executeVerifyMyBank()
                }
            }
            // SATISPAY and BANCOMATPAY share the phone layout; they differ only in the logo and in
            // the method buyNow chooses.
            FragmentPayment.PaymentType.SATISPAY -> {
                findViewById<View>(R.id.buy_now_layout).visibility = View.VISIBLE
                mFieldPhoneNumber = findViewById(R.id.velneto_form_phone)
                mFieldPay = findViewById(R.id.velneto_form_pay_phone)
                findViewById<TextView>(R.id.velneto_form_pay_phone).setOnClickListener(this)
                findViewById<ImageView>(R.id.back_step_phone).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.back_step_phone).setOnClickListener {
                    onBackPressed()
                }
                if (paymentType == FragmentPayment.PaymentType.SATISPAY) {
                    findViewById<ImageView>(R.id.logo).setImageDrawable(resources.getDrawable(R.drawable.satispay_logo))
                } else {
                    findViewById<ImageView>(R.id.logo).setImageDrawable(resources.getDrawable(R.drawable.bpay))
                }
                // Country.getCountryList fills the prefix spinner; buyNow casts the selected item
                // to Country, so the spinner must hold Country items.
                spinner = findViewById(R.id.spinner_pref)
                val list: ArrayList<Country> = Country.getCountryList(this@PaymentActivity)
                val adapter = ArrayAdapter(
                    this@PaymentActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    list
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner?.adapter = adapter
            }
            FragmentPayment.PaymentType.BANCOMATPAY -> {
                findViewById<View>(R.id.buy_now_layout).visibility = View.VISIBLE
                mFieldPhoneNumber = findViewById(R.id.velneto_form_phone)
                mFieldPay = findViewById(R.id.velneto_form_pay_phone)
                findViewById<TextView>(R.id.velneto_form_pay_phone).setOnClickListener(this)
                findViewById<ImageView>(R.id.back_step_phone).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.back_step_phone).setOnClickListener {
                    onBackPressed()
                }
                if (paymentType == FragmentPayment.PaymentType.SATISPAY) {
                    findViewById<ImageView>(R.id.logo).setImageDrawable(resources.getDrawable(R.drawable.satispay_logo))
                } else {
                    findViewById<ImageView>(R.id.logo).setImageDrawable(resources.getDrawable(R.drawable.bpay))
                }
                spinner = findViewById(R.id.spinner_pref)
                val list: ArrayList<Country> = Country.getCountryList(this@PaymentActivity)
                val adapter = ArrayAdapter(
                    this@PaymentActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    list
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner?.adapter = adapter

            }
            else -> {
            }
        }
    }


    /**
     * Attaches the three field validators; outside the INLINE view the pay button starts disabled
     * and runs executeCall when tapped, while in INLINE the button state goes through
     * buttonStateCallback instead.
     */
    private fun settingsCreditCard() {
        cardNumberValidation()
        expirationDateValidation()
        cvvValidation()

        if (this.viewPayment != FragmentPayment.ViewType.INLINE) {
            mFieldPay?.isEnabled = false
            mFieldPay?.setOnClickListener {
                executeCall()
            }
        }

    }

    /**
     * Works out the card brand from the typed prefix and sets cardType and the icon, then, once
     * the field is full, runs the Luhn check to set the number status.
     */
    fun checkCircuit(number: String) {
        var card_icon: Drawable? = resources.getDrawable(R.drawable.card_generic)
        val pMastercardBegin =
            Pattern.compile("^(22|23|24|25|26|27|56|70|91|98)|^(5[0-5]\\d{0,2}|22[2-9]\\d{0,1}|2[3-7]\\d{0,2})\\d{0,12}")
        val pVisaBegin = Pattern.compile("^4\\d{0,15}")
        val pAmexBegin = Pattern.compile("^3[47]\\d{0,13}")
        val pDinersBegin = Pattern.compile("^3(?:0([0-5]|9)|[689]\\d?)\\d{0,11}")
        val pMaestroBegin =
            Pattern.compile("^(10|21|62|63|64|67|69|82|84)|^(?:5[7]\\d{0,2}|6304|67\\d{0,2})\\d{0,12}")
        // The patterns are tried in order and the first match wins, e.g. "41" gives VISA, "34"
        // gives AMEX, "36" gives DINERS and "63" gives MAESTRO; an unmatched prefix leaves the
        // generic icon and an empty cardType.
        if (pMastercardBegin
                .matcher(number)
                .find()
        ) {
            card_icon = ContextCompat.getDrawable(this, R.drawable.card_mastercard)
            cardType = "MASTERCARD"
        } else if (pVisaBegin
                .matcher(number)
                .find()
        ) {
            card_icon = ContextCompat.getDrawable(this, R.drawable.card_visa)
            cardType = "VISA"
        } else if (pAmexBegin
                .matcher(number)
                .find()
        ) {
            card_icon = ContextCompat.getDrawable(this, R.drawable.card_amex)
            cardType = "AMEX"
        } else if (pDinersBegin.matcher(
                number
            ).find()
        ) {
            card_icon = ContextCompat.getDrawable(this, R.drawable.card_diners)
            cardType = "DINERS"
        } else if (pMaestroBegin.matcher(number).find()) {
            card_icon = ContextCompat.getDrawable(this, R.drawable.card_maestro)
            cardType = "MAESTRO"
        } else {
            cardType = ""
        }

        // Example: with cardNumberLength 23, a shorter field keeps the status false whatever the
        // digits; at 23 characters the spaces are removed and the digits must pass luhnCheck.
        if ((mFieldCardNumber?.length() == cardNumberLength)) {
            if (FieldsValidationUtils.luhnCheck(mFieldCardNumber?.text.toString().replace(" ", ""))) {
                mFieldCardNumberStatus = true
                mFieldCardNumber?.setTextColor(ContextCompat.getColor(this, R.color.accepted))
                // A valid number moves focus to the expiry field; the error text is switched to
                // the expiry message when the expiry is not yet valid, otherwise the error strip
                // is hidden.
                mFieldExpiration?.requestFocus()
                mFieldCardNumber?.isActivated = false
                if (!mFieldExpirationStatus) {
                    findViewById<TextView>(R.id.error_text).text =
                        getString(R.string.expiry_date_not_valid)
                } else {
                    findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
                }
            } else {
                mFieldCardNumberStatus = false
            }
        } else {
            mFieldCardNumberStatus = false
        }


        mFieldCardPicture?.setImageDrawable(card_icon)
        setStatusButton()
    }

    /**
     * Single place that turns the field status flags into the pay button state, either on
     * mFieldPay or, in INLINE, through buttonStateCallback; types other than CREDIT_CARD and
     * MY_BANK are left alone.
     */
    private fun setStatusButton() {
        when (paymentType) {
            FragmentPayment.PaymentType.CREDIT_CARD -> {
                when (viewPayment) {
                    FragmentPayment.ViewType.DEFAULT, FragmentPayment.ViewType.COMPACT -> {
                        mFieldPay?.isEnabled =
                            mFieldCardNumberStatus && mFieldExpirationStatus && mFieldCvvStatus
                    }
                    FragmentPayment.ViewType.INLINE -> {
                        // A null buttonStateCallback leaves the safe call a no-op in both
                        // branches, so inline state is reported only when a callback is set.
                        if ((buttonStateCallback != null)
                            && mFieldCardNumberStatus && mFieldExpirationStatus && mFieldCvvStatus
                        ) {
                            buttonStateCallback?.isButtonEnable(true)
                        } else {
                            buttonStateCallback?.isButtonEnable(false)
                        }
                    }
                    else -> {}
                }
            }
            FragmentPayment.PaymentType.MY_BANK -> {
                when (viewPayment) {
                    FragmentPayment.ViewType.DEFAULT, FragmentPayment.ViewType.COMPACT -> {
                        mFieldPay?.isEnabled = bankSelectorStatus
                    }
                    FragmentPayment.ViewType.INLINE -> {
                        buttonStateCallback?.isButtonEnable(bankSelectorStatus)
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * The text watcher gets this activity; the focus listener runs on both focus gain and focus
     * loss, since it ignores the view and the focus flag.
     */
    private fun cardNumberValidation() {
        mFieldCardNumber?.addTextChangedListener(CardNumberValidationWatcher(this))
        mFieldCardNumber?.onFocusChangeListener =
            View.OnFocusChangeListener { _, _ ->

                if ((mFieldCardNumber?.text?.length ?: 0 > 0)) {
                    if (!FieldsValidationUtils.luhnCheck(
                            mFieldCardNumber?.text.toString().replace(" ", "")
                        )
                    ) {
                        mFieldCardNumber?.setTextColor(resources.getColor(R.color.pan_textColor))
                        if (!isCircuitEnable(brands, cardType)) {
                            findViewById<LinearLayout>(R.id.error_layout).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.circuit_not_enable)
                        } else {
                            findViewById<LinearLayout>(R.id.error_layout).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.number_cc_not_valid)
                        }
                        mFieldCardNumber?.isActivated = true
                        setStatusButton()
                        return@OnFocusChangeListener
                    }
                }
                // Number passing Luhn: it must belong to a known brand and to the allowed brands,
                // e.g. with brands ["VISA"] a valid number starting with 5 resolves to MASTERCARD
                // and shows circuit_not_enable.
                if ((mFieldCardNumber?.text?.length ?: 0 > 0)) {
                    if (FieldsValidationUtils.luhnCheck(
                            mFieldCardNumber?.text.toString().replace(" ", "")
                        )
                    ) {
                        if (!isBrandInList(cardType)) {
                            findViewById<LinearLayout>(R.id.error_layout).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.number_cc_not_valid)
                            mFieldCardNumber?.isActivated = true
                            mFieldCardNumberStatus = false
                        } else {
                            if (!isCircuitEnable(brands, cardType)) {
                                findViewById<LinearLayout>(R.id.error_layout).visibility =
                                    View.VISIBLE
                                findViewById<TextView>(R.id.error_text).text =
                                    getString(R.string.circuit_not_enable)
                                mFieldCardNumber?.isActivated = true
                                mFieldCardNumberStatus = false
                            } else {
                                findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
                                mFieldCardNumberStatus = true
                                mFieldCardNumber?.isActivated = false
                                mFieldCardNumber?.setTextColor(resources.getColor(R.color.accepted))
                            }
                        }
                    }
                }
                setStatusButton()
            }
    }

    /**
     * Returns true only when both arguments are non-null and brands holds cardType exactly; a null
     * list, a null type or an empty type not in the list gives false.
     */
    fun isCircuitEnable(brands: ArrayList<String>?, cardType: String?): Boolean {
        if (brands != null) {
            return cardType != null && brands.contains(cardType)
        }

        return false
    }

    /**
     * Accepts exactly the five brand names checkCircuit can assign; the empty string set for an
     * unmatched prefix returns false.
     */
    fun isBrandInList(cardType: String?): Boolean {
        return when (cardType) {
            "MASTERCARD" -> true
            "AMEX" -> true
            "VISA" -> true
            "MAESTRO" -> true
            "DINERS" -> true
            else -> false
        }
    }

    private fun expirationDateValidation() {
        mFieldExpiration?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Keeps the expiry as MM/YY while typing; each setText here fires the watcher again
            // with before equal to the old length, so that nested call falls through these cases.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing the second digit adds the slash, e.g. "12" becomes "12/", and the cursor
                // moves to the end.
                if ((s.toString().length == 2) && before == 0) {
                    mFieldExpiration?.setText("$s/")
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                } else if ((s.toString().length == 3) && before == 1 && start == 2) {
                    mFieldExpiration?.setText(s.toString().substring(0, 2))
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                } else if ((s.toString().length == 3) && before == 1 && !s.toString()
                        .startsWith("/") && start != 1
                ) {
                    mFieldExpiration?.setText(s.toString().replace("/", ""))
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                } else if ((s.toString().length == 3) && before == 0) {
                    val result = s.toString().substring(0, 2) + "/" + s.toString().substring(2, 3)
                    mFieldExpiration?.setText(result)
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                }
                setStatusButton()
            }

            override fun afterTextChanged(s: Editable) {
                // The text must end in two month-like digits, a slash and a year whose first digit
                // is 1 to 9, e.g. "12/25" passes this step and "12/05" does not, before
                // dateVerifier is asked.
                if (Pattern.compile("(([0-1][0-9])/([1-9][0-9]))$")
                        .matcher(s)
                        .find()
                ) {
                    if (FieldsValidationUtils.dateVerifier(s.toString())) {
                        mFieldExpirationStatus = true
                        mFieldExpiration?.setTextColor(resources.getColor(R.color.accepted))
                        // A valid expiry moves focus to the CVV field; the shared error strip is
                        // hidden only when the card number is valid too.
                        mFieldCvv?.requestFocus()
                        mFieldExpiration?.isActivated = false
                        if (!mFieldCardNumberStatus) {
                            findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.number_cc_not_valid)
                        } else {
                            findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
                        }
                    } else {
                        mFieldExpirationStatus = false
                        mFieldExpiration?.setTextColor(resources.getColor(R.color.pan_textColor))
                    }
                } else {
                    mFieldExpirationStatus = false
                    mFieldExpiration?.setTextColor(resources.getColor(R.color.pan_textColor))
                }
                setStatusButton()
            }
        })
        // Shows the expiry error only for non-empty text that fails the pattern or dateVerifier;
        // an empty field just clears the status.
        mFieldExpiration?.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            var expirationDateText: String = (mFieldExpiration?.text).toString()

            if (expirationDateText.isNotEmpty()) {
                if (!Pattern.compile("(([0-1][0-9])/([1-9][0-9]))$")
                        .matcher(expirationDateText)
                        .find() || (!FieldsValidationUtils.dateVerifier(expirationDateText))
                ) {

                    mFieldExpiration?.setTextColor(resources.getColor(R.color.pan_textColor))
                    findViewById<LinearLayout>(R.id.error_layout).visibility = View.VISIBLE
                    mFieldExpiration?.isActivated = true
                    findViewById<TextView>(R.id.error_text).text =
                        getString(R.string.expiry_date_not_valid)
                } else {
                    mFieldExpirationStatus = true
                }
            } else {
                mFieldExpirationStatus = false
            }
            setStatusButton()
        }
    }

    fun cvvValidation() {
        mFieldCvv?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // For AMEX, three or more characters are accepted; other card types need exactly
            // three, and the keyboard is hidden when they are reached.
            override fun afterTextChanged(s: Editable) {

                when {
                    cardType == "AMEX" -> {
                        if (mFieldCvv!!.length() >= 3) {
                            mFieldCvvStatus = true
                            mFieldCvv?.setTextColor(resources.getColor(R.color.accepted))
                            setStatusButton()
                            return
                        }
                    }
                }
                // An AMEX CVV shorter than three characters ends up here with the status cleared,
                // since the first condition is false for AMEX.
                if (cardType != "AMEX" && mFieldCvv != null && mFieldCvv!!.length() == 3) {
                    mFieldCvvStatus = true
                    mFieldCvv?.setTextColor(resources.getColor(R.color.accepted))
                    if (mFieldCvv != null)
                        Utils.hideKeyBoard(mFieldCvv!!, this@PaymentActivity)
                } else {
                    mFieldCvvStatus = false
                    mFieldCvv?.setTextColor(resources.getColor(R.color.pan_textColor))
                }
                setStatusButton()
            }
        })
    }


    /**
     * Shows a non-cancellable dialog with a JavaScript-enabled WebView; type picks how url is
     * used: "3Ds" loads it as inline HTML, "3Ds2" and "apn" load it as an address, and an unknown
     * type loads nothing.
     */
    fun buildWebView(
        type: String,
        url: String,
        resultExecutePaymentCallback: ResultExecutePaymentCallback,
        apnCallback: ApnCallback?
    ) {
        val builder = AlertDialog.Builder(this@PaymentActivity)
        val view = layoutInflater.inflate(R.layout.alert_webview, null)
        builder.setView(view)
        val web: WebView = view.findViewById(R.id.web_container)
        web.settings.javaScriptEnabled = true
        web.isVerticalScrollBarEnabled = true
        builder.setCancelable(false)
        when (type) {
            "3Ds" -> {
                builder.setCancelable(false)
                builder.setTitle("3D Secure")
                web.loadData(url, "text/html", "UTF-8")
            }
            "3Ds2" -> {
                builder.setCancelable(false)
                builder.setTitle("3D2 Secure")
                web.loadUrl(url)

            }
            "apn" -> {
                // Only the apn dialog can be closed by the user; dismissing it in any way reports
                // a failure with an empty reason, which sendResult turns into an ERROR result, and
                // closes the activity.
                builder.setNegativeButton("close") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.setCancelable(true)
                builder.setOnDismissListener {
                    it.dismiss()
                    resultExecutePaymentCallback.onExecuteFailure("")
                    finish()
                }
                web.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        url?.let { apnCallback?.onSuccess(it) }
                    }
                }
                web.loadUrl(url)
            }
        }
        web.webViewClient = DefaultWebViewClient()

        val alertDialog = builder.create()
        // Kept in a field so other code can reach the open dialog; the local name shadows it.
        this.alertDialog = alertDialog
        alertDialog.show()
        // The page can call into PostMessageInterceptor under the name ReactNativeWebview; it
        // receives the result callback, the dialog and this activity.
        web.addJavascriptInterface(
            PostMessageInterceptor(
                resultExecutePaymentCallback,
                alertDialog,
                this@PaymentActivity
            ), "ReactNativeWebview"
        )
    }

    /**
     * Declares no overrides, so it acts as a plain WebViewClient, which makes links open inside
     * the WebView and not in an external browser.
     */
    private inner class DefaultWebViewClient : WebViewClient()


    /**
     * Both loader methods post to the UI thread, so network callbacks can call them from any
     * thread.
     */
    fun showLoader() {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.progressBar).visibility =
                View.VISIBLE
        }
    }

    fun dismissLoader() {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.velneto_form_pay_phone) {
            buyNow()
        }
    }

    /**
     * Alipay is used only for ALIPAY and WeChat otherwise; the two string arguments are passed to
     * apnPayment exactly as written.
     */
    fun apnInit() {
        val type =
            if (paymentType == FragmentPayment.PaymentType.ALIPAY) ApiService.Apn.alipay else ApiService.Apn.wechat
        ApiService.apnPayment(
            "wechatest1",
            "IT",
            type,
            object : ApnCallback {
                override fun onSuccess(url: String) {
                    runOnUiThread {
                        dismissLoader()
                        // The returned address opens in the closable apn dialog.
                        buildWebView("apn", url, resultExecutePaymentCallback!!, null)
                    }
                }

                override fun onFailure(reason: String) {
                    dismissLoader()
                    runOnUiThread { resultExecutePaymentCallback?.onExecuteFailure(getString(R.string.validation_my_bank_erro)) }

                }

            })
    }


    /**
     * Sends the service id chosen in the bank dropdown; a non-empty result string is opened as an
     * address in the apn web dialog.
     */
    fun executeVerifyMyBank() {
        showLoader()
        ApiService.myBankValidate(
            ApiService.MyBankType.initiate,
            validationServiceId,
            object : GenericCallback {
                override fun onSuccess(response: JSONObject) {
                    val result = JSONUtils.getStringValue(response, "result")
                    runOnUiThread {
                        if (!result.isNullOrEmpty()) {
                            dismissLoader()
                            buildWebView("apn", result, resultExecutePaymentCallback!!, null)
                        } else onFailure("")
                    }
                }

                override fun onFailure(error: String) {
                    dismissLoader()
                    runOnUiThread { resultExecutePaymentCallback?.onExecuteFailure(getString(R.string.validation_my_bank_erro)) }
                }

            })
    }

    /**
     * Builds the phone number from the selected country's code and the typed digits, e.g. prefix
     * "+39" and "123456" give "+39123456", and BuyNowCallbackImpl handles the reply.
     */
    fun buyNow() {
        this.prefisso = (spinner?.selectedItem as Country).code

        method =
            if (paymentType == FragmentPayment.PaymentType.SATISPAY) ApiService.BuyNowMethod.satispay else ApiService.BuyNowMethod.bancomatpay
        ApiService.buynow(
            method!!, prefisso + mFieldPhoneNumber?.text.toString(),
            BuyNowCallbackImpl(this)
        )
    }

    /**
     * Field text is normalised before sending: spaces are removed from the number and the slash
     * from the expiry, e.g. "12/25" is sent as "1225".
     */
    fun executeCall() {
        showLoader()
        executePaymentCallback = ExecutePaymentCallbackImpl(this)


        ApiService.executePayment(
            mFieldCardNumber?.text.toString().replace(" ", ""),
            mFieldCvv?.text.toString(),
            mFieldExpiration?.text.toString().replace("/", ""),
            cardType,
            (findViewById<CheckBox>(R.id.flag_tokenize).visibility == View.VISIBLE && findViewById<CheckBox>(
                R.id.flag_tokenize
            ).isChecked),
            payment?.amount,
            selectedCard?.card_id,
            payment?.payer?.payInstrToken,
            executePaymentCallback!!,
            cvvTokenize
        )
    }

    /**
     * Only the exact text "Success" gives the OK code; any other reason, an empty string or null,
     * gives ERROR, and the reason is returned under the "result" extra.
     */
    fun sendResult(reason: String? = "Success") {
        val returnIntent = Intent()
        returnIntent.putExtra("result", reason)
        setResult(if (reason == "Success") PaymentSelectorActivity.OK else PaymentSelectorActivity.ERROR, returnIntent)

    }

    /**
     * After the normal back handling, the whole task is finished and removed from recents.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAndRemoveTask()
    }

}
