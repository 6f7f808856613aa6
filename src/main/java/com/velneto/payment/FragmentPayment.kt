/*
 * Shows a payment form inside a Fragment and wires it according to PaymentType: card entry with
 * live validation, a phone number with a country prefix, a bank picker, or a web page for APN
 * payments. For cards, text watchers and focus listeners on the number, expiry and CVV fields set
 * three status flags. setStatusButton turns those flags into the pay view's enabled state, or into
 * a ButtonStateCallback call when the view is INLINE. Network work goes through ApiService with
 * callback objects that receive this fragment, and showLoader and dismissLoader open and close a
 * translucent dialog around those requests. The secondary constructors must set the type, view
 * type and callbacks before onCreateView runs, because initialize and bindElements read them.
 */
package com.velneto.payment

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.velneto.payment.intefaces.ApnCallback
import com.velneto.payment.intefaces.ButtonStateCallback
import com.velneto.payment.intefaces.ExecutePaymentCallback
import com.velneto.payment.intefaces.ResultExecutePaymentCallback
import com.velneto.payment.models.BanksList
import com.velneto.payment.models.Card
import com.velneto.payment.models.Country
import com.velneto.payment.models.Payment
import com.velneto.payment.services.ApiService
import com.velneto.payment.utils.FieldsValidationUtils
import com.velneto.payment.utils.Utils

import it.adapter.CardsAdapter

import java.io.Serializable
import java.util.regex.Pattern

/**
 * Implements View.OnClickListener only for the phone pay view registered in bindElements. The
 * no-arg constructor leaves paymentType at CREDIT_CARD and viewPayment at DEFAULT.
 */
class FragmentPayment() : Fragment(), View.OnClickListener {

    /**
     * Assigned in initialize. Reading it before onCreateView throws
     * UninitializedPropertyAccessException, and the listeners and executeCall look up the error
     * views and the tokenize checkbox through it.
     */
    lateinit var v: View
    /**
     * Holds only the dialog made by the latest showLoader call, because each call creates a new
     * Dialog and overwrites this reference; dismissLoader closes that one.
     */
    private var progressbarAlert: Dialog? = null
    /**
     * Created and shown in buildWebView, then handed to PostMessageInterceptor together with the
     * activity.
     */
    var alertDialog: AlertDialog? = null

    /**
     * The card fields are bound only for CREDIT_CARD and stay null for other payment types, which
     * is why every access uses ?. or !!.
     */
    var mFieldCardNumber: EditText? = null
    private var mFieldCardPicture: ImageView? = null
    private var mFieldExpiration: EditText? = null
    var mFieldCvv: EditText? = null
    private var mFieldName: EditText? = null
    private var mFieldSurname: EditText? = null
    private var mFieldPhoneNumber: EditText? = null
    /**
     * Bound to a different view id per payment type (velneto_form_pay, velneto_form_pay_phone or
     * velneto_form_pay_drop). Outside INLINE, setStatusButton toggles its isEnabled.
     */
    var mFieldPay : TextView? = null

    /**
     * Each flag becomes true only when its own field passes its checks. setStatusButton requires
     * all three for a card payment.
     */
    private var mFieldCardNumberStatus = false
    private var mFieldExpirationStatus = false
    private var mFieldCvvStatus = false
    /**
     * Set to true when a suggestion is picked in the bank autocomplete. Set back to false once the
     * typed text is no longer contained in the chosen bank's serviceAlias.
     */
    private var bankSelectorStatus = false
    /**
     * Passed unchanged as the last argument of ApiService.executePayment in executeCall.
     */
    var cvvTokenize: String? = null

    private val FAILURE = "FAILURE"
    val SUCCESS = "SUCCESS"

    /**
     * Overwritten in buyNow with the selected Country's code before it is prefixed to the phone
     * number.
     */
    private var prefisso: String? = "+39"
    private var spinner: Spinner? = null
    var method: ApiService.BuyNowMethod? = null
    /**
     * executeCall stores a new ExecuteCall here each time and passes it to
     * ApiService.executePayment.
     */
    private var executePaymentCallback: ExecutePaymentCallback? = null
    private lateinit var arrayAdapter: ArrayAdapter<String>
    /**
     * The last bank picked from the autocomplete. Its serviceId is copied into validationServiceId
     * on each pick.
     */
    private var bank : BanksList? = null

    var adapter: CardsAdapter? = null
    /**
     * checkCircuit sets this to MASTERCARD, VISA, AMEX, DINERS, MAESTRO or null. The CVV rule,
     * isBrandInList, isCiurcuitEnable and executeCall all read it.
     */
    var cardType : String? = null

    private var paymentType: PaymentType = PaymentType.CREDIT_CARD
    var viewPayment: ViewType = ViewType.DEFAULT
    /**
     * checkCircuit compares the raw text length of the card number field against this value,
     * counting every character the field holds.
     */
    var cardNumberLength = 23

    /**
     * Stays empty until a bank is picked. executeVerifyMyBank sends whatever value it holds at
     * that moment.
     */
    private var validationServiceId: String = ""

    /**
     * executeCall reads amount and payer.payInstrToken from it, and the card focus checks read its
     * brands list. Until it is replaced, it is a fresh Payment().
     */
    var payment: Payment = Payment()
    var cards: ArrayList<Card> = arrayListOf()
    /**
     * Only its card_id is read, as an argument of executePayment.
     */
    var selectedCard = Card()
    /**
     * The constructors replace this only with a non-empty value. onCreateView applies it through
     * Utils.setLocale before inflating.
     */
    var language: String? = "EN"
    var _ccNumber = ""
    /**
     * Copied from showBackComp in the constructors. It decides whether the back arrow of the
     * chosen layout is shown and wired.
     */
    var showBack = false

    var resultExecutePaymentCallback: ResultExecutePaymentCallback? = null
    /**
     * Only the five-argument constructor sets this. With the four-argument one, an INLINE view
     * reports no button state, because setStatusButton calls it through ?..
     */
    private var buttonStateCallback: ButtonStateCallback? = null

    /**
     * showBack comes from the companion's showBackComp, not from a parameter, so that value must
     * be set before this constructor runs. A null or empty language keeps the default.
     */
    constructor (
        paymentType: PaymentType,
        viewType: ViewType,
        language: String?,
        resultExecutePaymentCallback: ResultExecutePaymentCallback?,
        buttonStateCallback: ButtonStateCallback?
    ) : this() {
        this.paymentType = paymentType
        this.showBack = showBackComp
        if (!language.isNullOrEmpty()) this.language = language
        this.viewPayment = viewType
        this.resultExecutePaymentCallback = resultExecutePaymentCallback
        this.buttonStateCallback = buttonStateCallback
    }

    /**
     * Same as the five-argument constructor but leaves buttonStateCallback null, so INLINE
     * readiness is never reported to the host.
     */
    constructor (
        paymentType: PaymentType,
        viewType: ViewType,
        language: String?,
        resultExecutePaymentCallback: ResultExecutePaymentCallback?
    ) : this() {
        this.paymentType = paymentType
        this.showBack = showBackComp
        if (!language.isNullOrEmpty()) this.language = language
        this.viewPayment = viewType
        this.resultExecutePaymentCallback = resultExecutePaymentCallback
    }


    /**
     * Each value picks one layout in initialize and one branch in bindElements. ALIPAY and WECHAT
     * share a layout, and so do SATISPAY and BANCOMATPAY.
     */
    enum class PaymentType : Serializable {
        CREDIT_CARD, SATISPAY, BANCOMATPAY, MY_BANK, WECHAT, ALIPAY
    }

    /**
     * INLINE hides the built-in button row and reports readiness through ButtonStateCallback.
     * COMPACT hides only the name and surname fields. DEFAULT shows everything.
     */
    enum class ViewType {
        DEFAULT, COMPACT, INLINE
    }

    /**
     * The locale is set before inflation so that the layout's strings resolve in the chosen
     * language. activity!! throws if the fragment is not attached.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        language?.let { Utils.setLocale(it, activity!!) }
        return initialize(inflater, container)
    }

    /**
     * The when is exhaustive over PaymentType, so a new enum value needs a layout here and a
     * branch in bindElements before this compiles.
     */
    private fun initialize(inflater: LayoutInflater, container: ViewGroup?): View? {
        val layout = when (paymentType) {
            PaymentType.CREDIT_CARD -> R.layout.fragment_payment_complete
            PaymentType.ALIPAY, PaymentType.WECHAT -> R.layout.fragment_webview
            PaymentType.SATISPAY, PaymentType.BANCOMATPAY -> R.layout.fragment_phonenumber_payment
            PaymentType.MY_BANK -> R.layout.dropdown_layout
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(layout, container, false)
        bindElements(v)
        return v
    }

    private fun bindElements(v: View) {
        when (paymentType) {
            PaymentType.CREDIT_CARD -> {
                // The loader opens before ApiService.getPayment below starts and stays open until
                // dismissLoader is called.
                showLoader()
                mFieldName = v.findViewById(R.id.velneto_form_name)
                mFieldSurname = v.findViewById(R.id.velneto_form_surname)
                mFieldCardNumber = v.findViewById(R.id.velneto_form_card_number)
                mFieldCardPicture = v.findViewById(R.id.velneto_form_card_miniature)
                mFieldExpiration = v.findViewById(R.id.velneto_form_expiration)
                mFieldCvv = v.findViewById(R.id.velneto_form_cvv)
                mFieldPay = v.findViewById(R.id.velneto_form_pay)
                // INLINE also hides the buttons row, because the host supplies its own pay control
                // and is told about readiness through buttonStateCallback.
                when (viewPayment) {
                    ViewType.INLINE -> {
                        v.findViewById<EditText>(R.id.velneto_form_name)?.visibility = View.GONE
                        v.findViewById<EditText>(R.id.velneto_form_surname)?.visibility =
                            View.GONE
                        v.findViewById<RelativeLayout>(R.id.buttons)?.visibility = View.GONE
                    }
                    ViewType.COMPACT -> {
                        v.findViewById<EditText>(R.id.velneto_form_name)?.visibility = View.GONE
                        v.findViewById<EditText>(R.id.velneto_form_surname)?.visibility =
                            View.GONE
                    }
                    else -> {}
                }
                // When saved cards exist and the card form container is showing, back returns to
                // the saved-card list instead of popping the back stack. Example: cards not empty
                // and the form visible → the list is shown and the form hidden. Otherwise the
                // fragment is popped.
                if (showBack) {
                    v.findViewById<ImageView>(R.id.back_step).visibility = View.VISIBLE
                    v.findViewById<ImageView>(R.id.back_step)!!.setOnClickListener {
                        if (!cards.isNullOrEmpty() && v.findViewById<ConstraintLayout>(R.id.container_layout).visibility == View.VISIBLE) {
                            v.findViewById<LinearLayout>(R.id.cardListLayout).visibility = View.VISIBLE
                            v.findViewById<ConstraintLayout>(R.id.container_layout).visibility = View.GONE
                        } else {
                            fragmentManager?.popBackStack()
                        }
                    }
                }
                // Attaches the field validators and the pay click handler. The request below then
                // hands this fragment and its root view to PaymentCallback.
                settingsCreditCard()

                ApiService.getPayment(PaymentCallback(this, v))
            }
            PaymentType.SATISPAY, PaymentType.BANCOMATPAY -> {
                mFieldPhoneNumber = v.findViewById(R.id.velneto_form_phone)
                mFieldPay = v.findViewById(R.id.velneto_form_pay_phone)
                if (viewPayment == ViewType.INLINE) {
                    v.findViewById<RelativeLayout>(R.id.buttons_phone)?.visibility = View.GONE
                }
                // The fragment itself is the click listener here, so onClick both starts buyNow
                // and rebuilds the view.
                v.findViewById<View>(R.id.velneto_form_pay_phone).setOnClickListener(this)
                if (showBack) {
                    v.findViewById<ImageView>(R.id.back_step_phone).visibility = View.VISIBLE
                    v.findViewById<ImageView>(R.id.back_step_phone)!!.setOnClickListener {
                        fragmentManager?.popBackStack()
                    }
                }
                if (paymentType == PaymentType.SATISPAY){
                    v.findViewById<ImageView>(R.id.logo).setImageDrawable(resources.getDrawable(R.drawable.satispay_logo))
                } else{
                    v.findViewById<ImageView>(R.id.logo).setImageDrawable(resources.getDrawable(R.drawable.bpay))
                }
                // buyNow casts spinner.selectedItem to Country, so a country must be selected
                // before the pay view is clicked.
                spinner = v.findViewById(R.id.spinner_pref)
                val countryList = Country.getCountryList(context!!)
                val adapter = context?.let { it1 ->
                    ArrayAdapter<Country>(
                        it1,
                        android.R.layout.simple_spinner_dropdown_item,
                        countryList
                    )
                }
                adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner?.adapter = adapter
            }
            (PaymentType.MY_BANK) -> {
                if (viewPayment == ViewType.INLINE) {
                    v.findViewById<RelativeLayout>(R.id.buttons_drop).visibility = View.GONE
                }
                mFieldPay = v.findViewById(R.id.velneto_form_pay_drop)
                if (showBack) {
                    v.findViewById<ImageView>(R.id.back_step_drop).visibility = View.VISIBLE
                    v.findViewById<ImageView>(R.id.back_step_drop)!!.setOnClickListener {
                        fragmentManager?.popBackStack()
                    }
                }

                showLoader()
                // The same list instance is given to BankValidateCallback and searched by the item
                // click listener below, so a pick can resolve only against entries added to this
                // list.
                val banks = arrayListOf<BanksList>()
                val myBankAdapter: ArrayAdapter<String>? = null
                ApiService.myBankValidate(
                    ApiService.MyBankType.validate, null, BankValidateCallback(
                        this, banks, myBankAdapter, v
                    )
                )

                v.findViewById<AutoCompleteTextView>(R.id.autocomplete_textview)
                    .onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Picks the first bank whose serviceAlias contains the clicked entry. If
                        // none matches, bank is null and the bank!! below throws.
                        bank = banks.firstOrNull {
                            it.serviceAlias.contains(parent.getItemAtPosition(position))
                        }
                        // The status is set and the button refreshed before serviceId is copied,
                        // so the pay view is enabled in the same call that records the chosen
                        // bank.
                        bankSelectorStatus = true
                        setStatusButton()
                        validationServiceId = bank!!.serviceId
                    }
                }

                v.findViewById<AutoCompleteTextView>(R.id.autocomplete_textview)
                    .addTextChangedListener(object : TextWatcher {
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

                        // This watcher only clears the flag and never sets it. Typing a bank name
                        // in full without picking a suggestion therefore leaves the pay view
                        // disabled.
                        override fun afterTextChanged(s: Editable?) {
                            if (bank != null && !bank!!.serviceAlias.contains(
                                    v.findViewById<AutoCompleteTextView>(
                                        R.id.autocomplete_textview
                                    ).text.toString()
                                )
                            ) {
                                bankSelectorStatus = false
                                setStatusButton()
                            }
                        }
                    })

                v.findViewById<View>(R.id.velneto_form_pay_drop).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        executeVerifyMyBank()
                    }
                })
            }

            // The APN request starts as soon as the view is bound; no form is shown first.
            PaymentType.ALIPAY, PaymentType.WECHAT -> apnInit()
        }

    }

    /**
     * Outside INLINE, the pay view starts disabled and only setStatusButton turns it on. In INLINE
     * mode there is no click handler here at all.
     */
    private fun settingsCreditCard() {
        cardNumberValidation()
        expirationDateValidation()
        cvvValidation()

        if (viewPayment != ViewType.INLINE) {
            mFieldPay?.isEnabled = false
            mFieldPay?.setOnClickListener {
                executeCall()
            }
        }
    }

    /**
     * The patterns are tried in a fixed order (MASTERCARD, VISA, AMEX, DINERS, MAESTRO), and the
     * first match wins. Because find() is used with ^ anchors, only the leading digits count: "4"
     * is already VISA, "56" is MASTERCARD, "6304" falls through to MAESTRO, and "34" is AMEX.
     */
    fun checkCircuit(cardNumber: String) {
        val visaPattern = "^4\\d{0,15}"
        val maestroPattern = "^(10|21|62|63|64|67|69|82|84)|^(?:5[7]\\d{0,2}|6304|67\\d{0,2})\\d{0,12}"
        val masterCardPattern = "^(22|23|24|25|26|27|56|70|91|98)|^(5[0-5]\\d{0,2}|22[2-9]\\d{0,1}|2[3-7]\\d{0,2})\\d{0,12}"
        val amexPattern = "^3[47]\\d{0,13}"

        val dinersPattern = "^3(?:0([0-5]|9)|[689]\\d?)\\d{0,11}"

        // The icon starts as the generic card. It is replaced only when a pattern matches and a
        // context is attached; a detached fragment sets a null drawable.
        var cardImage: Drawable? = resources.getDrawable(R.drawable.card_generic)
        // A number that no pattern matches has no card type, as it has the generic icon
        cardType = null

        Pattern.compile(masterCardPattern).matcher(cardNumber).find().apply {
            if (this) {
                cardImage = context?.let { ContextCompat.getDrawable(it, R.drawable.card_mastercard) }
                cardType = "MASTERCARD"
            }

            else {
                Pattern.compile(visaPattern).matcher(cardNumber).find().apply {
                    if (this) {
                        cardImage = context?.let { ContextCompat.getDrawable(it, R.drawable.card_visa) }
                        cardType = "VISA"
                    } else {
                        Pattern.compile(amexPattern).matcher(cardNumber).find().apply {
                            if (this) {
                                cardImage = context?.let { ContextCompat.getDrawable(it, R.drawable.card_amex) }
                                cardType = "AMEX"
                            } else {
                                Pattern.compile(dinersPattern).matcher(cardNumber).find().apply {
                                    if (this) {
                                        cardImage = context?.let { ContextCompat.getDrawable(it, R.drawable.card_diners) }
                                        cardType = "DINERS"
                                    } else {
                                        Pattern.compile(maestroPattern).matcher(cardNumber).find().apply {
                                            if (this) {
                                                cardImage = context?.let { ContextCompat.getDrawable(it, R.drawable.card_maestro) }
                                                cardType = "MAESTRO"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reaching full length alone sets the number status to true, and the Luhn and brand checks
        // happen later in the focus listener, which can reset it. Moving focus to the expiry field
        // takes focus from the number field, which fires that listener.
        if (mFieldCardNumber?.length() == cardNumberLength) {
            mFieldCardNumberStatus = true
            context?.run {
                mFieldCardNumber?.setTextColor(
                    ContextCompat.getColor(this, R.color.accepted)
                )
            }
            mFieldExpiration?.requestFocus()
            mFieldCardNumber?.isActivated = false
            // Only the error text is updated here and the error layout's visibility is left as it
            // was. The layout is hidden only when the expiry date is already valid.
            if (!mFieldExpirationStatus) {
                v.findViewById<TextView>(R.id.error_text).text =
                    getString(R.string.expiry_date_not_valid)
            } else {
                v.findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
            }
        } else {
            mFieldCardNumberStatus = false
        }

        mFieldCardPicture?.setImageDrawable(cardImage)
        setStatusButton()
    }

    /**
     * Only CREDIT_CARD and MY_BANK are handled. For phone and APN payments the pay view is never
     * enabled or disabled by this method.
     */
    private fun setStatusButton() {
        when (paymentType) {
            PaymentType.CREDIT_CARD -> {
                when (viewPayment) {
                    ViewType.INLINE -> {
                        buttonStateCallback?.let {
                            if (mFieldCardNumberStatus && mFieldExpirationStatus && mFieldCvvStatus) {
                                it.isButtonEnable(true)
                            } else {
                                it.isButtonEnable(false)
                            }
                        }
                    }
                    else -> {
                        mFieldPay?.isEnabled = mFieldCardNumberStatus && mFieldExpirationStatus && mFieldCvvStatus
                    }
                }
            }
            PaymentType.MY_BANK -> {
                when (viewPayment) {
                    ViewType.INLINE -> {
                        if (bankSelectorStatus) {
                            buttonStateCallback?.isButtonEnable(true)
                        } else {
                            buttonStateCallback?.isButtonEnable(false)
                        }
                    }
                    else -> {
                        mFieldPay?.isEnabled = bankSelectorStatus
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The focus listener ignores hasFocus, so it runs both when the field gains focus and when it
     * loses it. An empty field skips both checks and only refreshes the button.
     */
    private fun cardNumberValidation() {
        mFieldCardNumber?.addTextChangedListener(CardNumberWatcher(this))
        mFieldCardNumber?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The Luhn check runs on the text with spaces removed, for example "4111 1111"
                // becomes "41111111".
                if (this@FragmentPayment.mFieldCardNumber!!.text.isNotEmpty() && !FieldsValidationUtils.luhnCheck(
                        this@FragmentPayment.mFieldCardNumber?.text.toString().replace(" ", "")
                    )
                ) {
                    mFieldCardNumber?.setTextColor(resources.getColor(R.color.pan_textColor))
                    // Even when the Luhn check fails, a card whose type is not in payment.brands
                    // gets the circuit message rather than the invalid-number message.
                    if (!isCiurcuitEnable(payment.brands, cardType)) {
                        this@FragmentPayment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                            View.VISIBLE
                        this@FragmentPayment.v.findViewById<TextView>(R.id.error_text).text =
                            getString(R.string.circuit_not_enable)
                    } else {
                        this@FragmentPayment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                            View.VISIBLE
                        this@FragmentPayment.v.findViewById<TextView>(R.id.error_text).text =
                            getString(R.string.number_cc_not_valid)
                    }
                    // isActivated is set to true on every error path here and back to false on the
                    // success path.
                    mFieldCardNumber?.isActivated = true
                    mFieldCardNumberStatus = false
                    setStatusButton()
                    return
                }

                if (this@FragmentPayment.mFieldCardNumber!!.text.isNotEmpty() && FieldsValidationUtils.luhnCheck(
                        this@FragmentPayment.mFieldCardNumber?.text.toString().replace(" ", "")
                    )
                ) {
                    // When the Luhn check passes, an unknown type is reported before a disabled
                    // circuit. Only a known and enabled type marks the number valid.
                    when {
                        !isBrandInList(cardType) -> {
                            this@FragmentPayment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                                View.VISIBLE
                            this@FragmentPayment.v.findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.number_cc_not_valid)
                            mFieldCardNumber?.isActivated = true
                            mFieldCardNumberStatus = false
                        }
                        !isCiurcuitEnable(payment.brands, cardType) -> {
                            this@FragmentPayment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                                View.VISIBLE
                            mFieldCardNumber?.isActivated = true
                            mFieldCardNumberStatus = false
                            this@FragmentPayment.v.findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.circuit_not_enable)
                        }
                        else -> {
                            mFieldCardNumberStatus = true
                            this@FragmentPayment.v.findViewById<LinearLayout>(R.id.error_layout).visibility =
                                View.GONE
                            mFieldCardNumber?.isActivated = false
                            mFieldCardNumber?.setTextColor(resources.getColor(R.color.accepted))
                        }
                    }
                }
                setStatusButton()
            }
        }
    }

    /**
     * Null brands gives false. Example: brands ["VISA"] with "VISA" gives true, and with "AMEX" or
     * null gives false.
     */
    internal fun isCiurcuitEnable(brands: ArrayList<String>?, cardTypeSelected: String?): Boolean{
        return brands?.contains(cardTypeSelected) ?: false
    }

    /**
     * Accepts exactly the five strings checkCircuit can assign. Null or any other value gives
     * false.
     */
    internal fun isBrandInList(cardTypeSelected: String?) : Boolean{
        when (cardTypeSelected) {
            "MASTERCARD" -> return true
            "AMEX" -> return true
            "VISA" -> return true
            "MAESTRO" -> return true
            "DINERS" -> return true
        }
        return false
    }


    private fun expirationDateValidation() {

        mFieldExpiration?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Inserts or removes the "/" separator of the MM/YY expiry date while typing
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing "1" then "2" gives "12/". Backspace on "12/3" first yields "12/", which
                // the third branch turns into "12". Typing "5" after "12" then yields "125", which
                // the last branch formats as "12/5". Each setText re-enters this watcher with
                // start 0 and before equal to the old length, which matches none of the branches
                // for these texts.
                if (s.length == 2 && before == 0) {
                    mFieldExpiration?.setText(s.toString() + "/")
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                } else if (s.length == 3 && before == 1 && start == 2) {
                    mFieldExpiration?.setText(
                        s.toString().substring(0, 2)
                    )
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                } else if (s.length == 3 && before == 1 && !(s.toString().startsWith("/")) && start != 1) {
                    mFieldExpiration?.setText(
                        s.toString().replace("/", "")
                    )
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                } else if (s.length == 3 && before == 0) {
                    mFieldExpiration?.setText(
                        String.format(
                            "%s/%s",
                            s.toString().substring(0, 2),
                            s.toString().substring(2, 3)
                        )
                    )
                    mFieldExpiration?.setSelection(mFieldExpiration?.text.toString().length)
                }
                setStatusButton()
            }

            override fun afterTextChanged(s: Editable) {
                // The regex needs a two-digit month from 00 to 19 and a year from 10 to 99 at the
                // end of the text. "07/28" passes on to dateVerifier, while "07/05" fails because
                // the year may not start with 0.
                if (Pattern.compile("(([0-1][0-9])/([1-9][0-9]))$").matcher(s).find()) {
                    if (FieldsValidationUtils.dateVerifier(s.toString())) {
                        mFieldExpirationStatus = true
                        mFieldExpiration?.setTextColor(resources.getColor(R.color.accepted))
                        mFieldCvv?.requestFocus()
                        mFieldExpiration?.isActivated = false
                        // A valid expiry date still leaves the number error text in place when the
                        // number status is false; the error layout is hidden only when both are
                        // valid.
                        if (!mFieldCardNumberStatus) {
                            v.findViewById<TextView>(R.id.error_text).text =
                                getString(R.string.number_cc_not_valid)
                        } else {
                            v.findViewById<LinearLayout>(R.id.error_layout).visibility = View.GONE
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
        // This listener can only set the expiry status to true. Setting it to false is left to the
        // text watcher above.
        mFieldExpiration?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                val expirationDate = mFieldExpiration?.text.toString()
                if (expirationDate.isNotEmpty()) {
                    if (!Pattern.compile("(([0-1][0-9])/([1-9][0-9]))$")
                            .matcher(expirationDate).find() || !FieldsValidationUtils.dateVerifier(
                            expirationDate
                        )
                    ) {
                        mFieldExpiration?.isActivated = true
                        this@FragmentPayment.v.findViewById<LinearLayout>(R.id.error_layout).visibility = View.VISIBLE
                        mFieldExpiration?.setTextColor(resources.getColor(R.color.pan_textColor))
                        this@FragmentPayment.v.findViewById<TextView>(R.id.error_text).text =
                            getString(R.string.expiry_date_not_valid)
                    } else {
                        mFieldExpirationStatus = true
                    }
                }
                setStatusButton()
            }
        }
    }

    /**
     * The rule uses the cardType known at typing time. Changing the card number afterwards does
     * not re-run it until the CVV text changes again.
     */
    internal fun cvvValidation() {
        mFieldCvv?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(
                text: CharSequence,
                start: Int,
                lengthBefore: Int,
                lengthAfter: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {

                // AMEX accepts three or more characters. Every other type needs exactly three, for
                // example "1234" on a VISA card leaves the status false, and an AMEX "12" also
                // ends false through the second check.
                if (cardType == "AMEX") {
                    if (mFieldCvv?.length()!! >= 3) {
                        mFieldCvvStatus = true
                        mFieldCvv?.setTextColor(resources.getColor(R.color.accepted))
                        setStatusButton()
                        return
                    }
                }

                if (cardType != "AMEX" && mFieldCvv?.length() == 3) {
                    mFieldCvvStatus = true
                    mFieldCvv?.setTextColor(resources.getColor(R.color.accepted))
                    Utils.hideKeyBoard(mFieldCvv, activity)
                } else {
                    mFieldCvvStatus = false
                    mFieldCvv?.setTextColor(resources.getColor(R.color.pan_textColor))
                }

                setStatusButton()
            }
        })
    }

    /**
     * The type string chooses how the page loads: "3Ds2" loads url as an address, "3Ds" passes url
     * to loadData as an HTML document, and "apn" loads an address with a close button and a
     * dismiss listener that gets resultExecutePaymentCallback. Any other type shows an empty
     * WebView. PostMessageInterceptor is exposed to page scripts under the name ReactNativeWebview
     * once the dialog is shown.
     */
    internal fun buildWebView(
        type: String,
        url: String,
        resultExecutePaymentCallback: ResultExecutePaymentCallback,
        callback: ApnCallback?
    ) {
        val alert = AlertDialog.Builder(context!!)
        val view = layoutInflater.inflate(R.layout.alert_webview, null)
        alert.setView(view)
        val wv = view.findViewById<WebView>(R.id.web_container)
                wv.settings.javaScriptEnabled = true
                wv.isFocusableInTouchMode = true
                wv.isFocusable = true
                wv.isVerticalScrollBarEnabled = true
                alert.setCancelable(false)

                when (type) {
                    "3Ds2" -> {
                        alert.setCancelable(false)
                        setFocus(wv)
                        Log.d(tag, "Execute-3D2Secure WebView Generation")
                        alert.setTitle("3D2 Secure")
                        wv.loadUrl(url)
                    }
                    "3Ds" -> {
                        alert.setCancelable(false)
                        setFocus(wv)
                        Log.d(tag, "Execute-3DSecure WebView Generation")
                        alert.setTitle("3D Secure")
                        wv.loadData(url, "text/html", "UTF-8")
                    }
                    "apn" -> {
                        alert.setNegativeButton("close", WebViewCloseListener)
                        alert.setCancelable(true)
                        alert.setOnDismissListener(
                            WebViewDismissListener(
                                resultExecutePaymentCallback
                            )
                        )
                        wv.setWebViewClient(WebViewApnClient(callback))
                        wv.loadUrl(url)
                    }
                }
                wv.webViewClient = WebViewDefaultClient()

        alertDialog = alert.create()
        alertDialog?.show()
        wv.addJavascriptInterface(
            PostMessageInterceptor(
                resultExecutePaymentCallback,
                alertDialog, activity
            ), "ReactNativeWebview"
        )
        view.findViewById<EditText>(R.id.editText).isFocusable = true
        view.findViewById<EditText>(R.id.editText).requestFocus()
    }

    /**
     * Posts its work through runOnUiThread, so it may be called from any thread. With no activity
     * or context, nothing is shown. The dialog is cancelable, so the back key can close it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun showLoader() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                progressbarAlert = context?.let { Dialog(it, android.R.style.Theme_Translucent_NoTitleBar) }
                progressbarAlert?.setContentView(R.layout.loader_layout)
                progressbarAlert?.setCancelable(true)
                progressbarAlert?.show()
            }
        })
    }

    /**
     * Used only by the two 3D Secure branches. It requests focus downward and hands touch handling
     * to FocusTouchListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setFocus(wv: WebView) {
        wv.requestFocus(View.FOCUS_DOWN)
        wv.setOnTouchListener(FocusTouchListener)
    }

    /**
     * Closes only the dialog currently held in progressbarAlert. Does nothing when no activity is
     * attached or no loader was created.
     */
    fun dismissLoader(){
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                progressbarAlert?.dismiss()
            }
        })
    }

    /**
     * Shared by every instance and read only in the constructors, so changing it later does not
     * affect fragments that already exist.
     */
    companion object {
        var showBackComp = false
    }

    /**
     * Only the phone pay id triggers a payment, but the detach and attach below run for every
     * click that reaches this method.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.velneto_form_pay_phone -> this.buyNow()
        }

        // Recreates the fragment view by detaching and reattaching it
        val ft: FragmentTransaction? = fragmentManager?.beginTransaction()
        // Runs right after buyNow has started its request. Reattaching calls onCreateView again,
        // which rebinds the views and refills the country spinner.
        ft?.let { it?.detach(this)?.attach(this)?.commit() }

    }

    /**
     * When ApiService.country is null, no request is made and the web page never opens.
     */
    fun apnInit() {
        val type =
            if (paymentType == PaymentType.ALIPAY) ApiService.Apn.alipay else ApiService.Apn.wechat
        ApiService.country?.let {
            ApiService.apnPayment(
                "wechatest1",
                it,
                type,
                ApnInitCallback(this, type)
            )
        }
    }

    /**
     * Shows the loader, then asks ApiService to initiate with the serviceId of the last picked
     * bank, or an empty string if none was picked.
     */
    fun executeVerifyMyBank() {
        showLoader()
        ApiService.myBankValidate(
            ApiService.MyBankType.initiate,
            validationServiceId,
            VerifyMyBankCallback(this)
        )
    }

    /**
     * The number sent is the country code followed directly by the typed digits, for example code
     * "X" and text "123" give "X123". method!! holds, because method is assigned on the line
     * before.
     */
    fun buyNow() {
        prefisso = (spinner?.selectedItem as Country).code
        method =
            if (paymentType == PaymentType.SATISPAY) ApiService.BuyNowMethod.satispay else ApiService.BuyNowMethod.bancomatpay
        ApiService.buynow(
            method!!,
            prefisso + mFieldPhoneNumber?.text,
            BuyNowCallbackHandler(this)
        )
    }


    /**
     * The arguments are positional, so their order must match ApiService.executePayment. The card
     * number has its spaces removed, and the expiry "07/28" becomes "0728".
     */
    fun executeCall(){
        showLoader()
        executePaymentCallback = ExecuteCall(this)
        val pan = mFieldCardNumber?.text.toString().replace(" ", "")
        val cvv = mFieldCvv?.text.toString()
        val expiry = mFieldExpiration?.text.toString().replace("/", "")

        // Saving the card is requested only when the tokenize checkbox is both visible and
        // checked. A hidden checkbox always sends false.
        val save = v.findViewById<CheckBox>(R.id.flag_tokenize).let {
            if (it.visibility == View.VISIBLE) {
                it.isChecked
            } else {
                false
            }
        }

        ApiService.executePayment(
            pan,
            cvv,
            expiry,
            cardType,
            save,
            payment?.amount,
            selectedCard?.card_id,
            payment?.payer?.payInstrToken,
            executePaymentCallback!!,
            cvvTokenize
        )
    }
}
