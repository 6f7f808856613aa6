/*
 * Fetches the payment data from ApiService, lists the payment circuits it names, and opens
 * PaymentActivity for the one the user taps, then passes that screen's result back to this
 * screen's caller. The adapter shares the paymentsType and brands lists, which the getPayment
 * success callback fills on the UI thread before it refreshes the adapter. A failed fetch shows an
 * error dialog for five seconds, then sets an ERROR result and finishes. A tap maps the row's
 * label back to a PaymentType by comparing it with the same string resources used to build the
 * list.
 */
package com.velneto.payment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velneto.payment.FragmentPayment.PaymentType
import com.velneto.payment.FragmentPayment.ViewType
import com.velneto.payment.adapters.GetPaymentAdapter
import com.velneto.payment.intefaces.GenericCallback
import com.velneto.payment.intefaces.ResultExecutePaymentCallback
import com.velneto.payment.models.Card
import com.velneto.payment.models.Payment
import com.velneto.payment.services.ApiService
import com.velneto.payment.utils.Utils
import org.json.JSONObject

class PaymentSelectorActivity : AppCompatActivity() {

    /**
     * Declared as ArrayAdapter but built as GetPaymentAdapter, so onDestroy casts it back to reach
     * the adapter's timer.
     */
    private var arrayAdapter: ArrayAdapter<String>? = null
    private var resultExecutePaymentCallback: ResultExecutePaymentCallback? = null
    /**
     * Localized labels, one for each known circuit code, in the order the server lists them.
     */
    private val paymentsType = ArrayList<String>()
    private val brands = ArrayList<String>()
    /**
     * Replaced by the parsed "item" once getPayment succeeds; a tap before that forwards a default
     * Payment.
     */
    var item:Payment = Payment()
    val cardsList = ArrayList<Card>()

    companion object {
        // Reassigned in each onCreate, so the relay below always reads the most recently created
        // activity.
        var instance: PaymentSelectorActivity = PaymentSelectorActivity()
        // Request code for PaymentActivity, matched in onActivityResult.
        const val REQUEST_CODE = 901
        // OK, ERROR and CANCELED are the result codes this screen sets for its caller: OK and
        // ERROR through sendResult, CANCELED on back press.
        const val OK = 902
        const val ERROR = 903
        const val CANCELED = 904
        // Forwards execution results to the callback of the current activity instance
        val resultExecutePaymentCallback: ResultExecutePaymentCallback = object : ResultExecutePaymentCallback {
            override fun onExecuteSuccess() {
                instance.resultExecutePaymentCallback?.onExecuteSuccess()
            }
            override fun onExecuteFailure(error: String?) {
                instance.resultExecutePaymentCallback?.onExecuteFailure(error)
            }
        }
    }

    //Override Function
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_all_payment)
        val list_view = findViewById<ListView>(R.id.list_view)
        supportActionBar?.hide()
        Log.d("VERSIONE --->", "SDK Velneto Android versione ${Utils.showVersionSdk()}")

        Utils.showVersionSdk()
        // Until this runs, the relay reads the companion's own instance, whose callback is null,
        // so results are dropped.
        instance = this

        //set callback for result execution
        resultExecutePaymentCallback = intent.getSerializableExtra("resultExecutePaymentCallback") as ResultExecutePaymentCallback?
        val viewType = intent.getSerializableExtra("viewType") as ViewType?

        //Set Up list with payment option
        arrayAdapter = GetPaymentAdapter(this, this, R.layout.listview_item, R.id.textViewList, paymentsType, brands)
        // The adapter holds the same lists that the fetch fills, so adding labels and calling
        // notifyDataSetChanged redraws the rows.
        list_view.adapter = arrayAdapter

        //Get Payment Data
        ApiService.getPayment(object : GenericCallback {
            override fun onSuccess(response: JSONObject) {
                this@PaymentSelectorActivity.runOnUiThread {
                    // Labels are cleared before refilling so that a repeated success does not list
                    // a circuit twice.
                    paymentsType.clear()
                    item = Payment(response.getJSONObject("item"))
                    // A null language throws here before any label is added.
                    Utils.setLocale(item.language!!, this@PaymentSelectorActivity)
                    val circuits = response.getJSONObject("item").getJSONArray("circuits")
                    val brandsArray = response.getJSONObject("item").getJSONArray("brands")
                    for (i in 0 until brandsArray.length()) {
                        brands.add(brandsArray.getString(i))
                    }
                    for (i in 0 until circuits.length()) {

                        // Codes without a branch add nothing, e.g. ["WECHAT", "OTHER",
                        // "CREDITCARD"] gives two rows, the WeChat label and then the credit card
                        // label.
                        when (circuits.getString(i)) {
                            "CREDITCARD" -> paymentsType.add(resources.getString(R.string.credit_card))
                            "WECHAT" -> paymentsType.add(resources.getString(R.string.wechat_pay))
                            "ALIPAY" -> paymentsType.add(resources.getString(R.string.alipay_circuit))
                            "BPAY" -> paymentsType.add(resources.getString(R.string.bpay))
                            "SATISPAY" -> paymentsType.add(resources.getString(R.string.satispay))
                            "MYBANK" -> paymentsType.add(resources.getString(R.string.my_bank_circuit))
                        }
                    }
                    arrayAdapter?.notifyDataSetChanged()
                }
            }

            override fun onFailure(errorMessage: String) {

                // The dialog is built on the UI thread because views may only be touched there.
                this@PaymentSelectorActivity.runOnUiThread {
                    val builder = AlertDialog.Builder(this@PaymentSelectorActivity)
                    val view = this@PaymentSelectorActivity.layoutInflater.inflate(R.layout.dialog_result_execute, null)

                    val message = view.findViewById<TextView>(R.id.header_text_result_dialog)

                    val image = view.findViewById<ImageView>(R.id.image_result_dialog)
                    image.background = (this@PaymentSelectorActivity.resources.getDrawable(R.drawable.ko))
                    message.text = errorMessage

                    // Not cancelable, so the user cannot close it before the timed close reports
                    // the error.
                    builder.setCancelable(false)
                    builder.setView(view)
                    val dialog: AlertDialog = builder.create()
                    dialog.show()

                    // Created inside runOnUiThread, so the delayed block runs on the main thread.
                    val handler = Handler()
                    handler.postDelayed({
                        // A screen destroyed meanwhile (rotated, closed) has lost the dialog's window
                        if (isDestroyed) return@postDelayed
                        dialog.dismiss()

                        // sendResult sets ERROR for any message other than "Success", with the
                        // message under "result".
                        this@PaymentSelectorActivity.sendResult(errorMessage)
                        this@PaymentSelectorActivity.finish()
                    }, 5000L)
                }
            }

        })

        //Items listener
        list_view.setOnItemClickListener { _: AdapterView<*>, view: View, _: Int, _: Long ->
            val textViewToChange = view.findViewById<TextView>(R.id.textViewList)
            // Works only while the adapter shows the paymentsType text in textViewList; an
            // unmatched label falls back to CREDIT_CARD.
            val paymentType: PaymentType = when {
                textViewToChange.text == resources.getString(R.string.credit_card) -> PaymentType.CREDIT_CARD
                textViewToChange.text == resources.getString(R.string.wechat_pay) -> PaymentType.WECHAT
                textViewToChange.text == resources.getString(R.string.alipay_circuit) -> PaymentType.ALIPAY
                textViewToChange.text == resources.getString(R.string.bpay) -> PaymentType.BANCOMATPAY
                textViewToChange.text == resources.getString(R.string.satispay) -> PaymentType.SATISPAY
                textViewToChange.text == resources.getString(R.string.my_bank_circuit) -> PaymentType.MY_BANK
                else -> PaymentType.CREDIT_CARD
            }

            // Forwards the chosen type, the viewType from the incoming intent (possibly null) and
            // the parsed item.
            val pay = Intent(this, PaymentActivity::class.java)
            pay.putExtra("paymentType", paymentType)
            pay.putExtra("viewType", viewType)
            pay.putExtra("item", item)
            startActivityForResult(pay, REQUEST_CODE)
        }

    }
 override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
{
    super.onActivityResult(requestCode, resultCode, data)
    // Any result but RESULT_CANCELED is forwarded unchanged and this screen closes; a cancel keeps
    // the list open for another choice.
    if (requestCode == REQUEST_CODE) {
        if (resultCode != RESULT_CANCELED) {
            setResult(resultCode, data)
            this.finish()
        }
    }
}

    /**
     * sendResult() gives OK with "Success", while sendResult("timeout") gives ERROR with
     * "timeout".
     */
    fun sendResult(data: String = "Success") {
        val dataIntent = Intent()
        dataIntent.putExtra("result", data)
        setResult(if (data == "Success") OK else ERROR, dataIntent)
    }

    /**
     * The cast is null-safe, so an adapter never created is simply skipped.
     */
    override fun onDestroy() {
        (arrayAdapter as GetPaymentAdapter?)?.timer?.cancel()
        super.onDestroy()
    }

    /**
     * Reports CANCELED to the caller, and super then closes the screen.
     */
    override fun onBackPressed() {
        setResult(CANCELED)
        super.onBackPressed()
    }


}
