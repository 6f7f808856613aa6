/*
 * Collects UI helpers for the payment screen: showing and hiding the soft keyboard, reporting a
 * payment result, switching the display language and returning the SDK version string.
 * showResultExcuteCall is the entry point for a result. For the INLINE view type it calls the
 * callback at once. For other view types it shows a success or error dialog, which closes itself
 * after five seconds and then notifies the callback. Dialog work goes through runOnUiThread, so a
 * null activity means nothing is shown and the callback never fires.
 */
package com.velneto.payment.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.velneto.payment.FragmentPayment
import com.velneto.payment.R
import com.velneto.payment.intefaces.ResultExecutePaymentCallback
import java.util.Locale

//it is class that include some useful function
object Utils {

    /**
     * This is the result type that counts as success. The match is exact and case-sensitive, and
     * any other value is treated as a failure.
     */
    private var SUCCESS = "SUCCESS"

    //    it hide keyboard
    fun hideKeyBoard(view: View?, activity: Activity?) {
        // The window token comes from the activity's focused view, or from the given view when
        // no view has the focus.
        val focusedView = activity?.currentFocus
        // A null view skips hiding entirely, even when the activity has a focused view. A null
        // activity makes the cast to InputMethodManager throw.
        if (view != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow((focusedView ?: view).windowToken, 0)
        }
    }

    // it show system keyboard
    fun showKeyBoard(activity: Activity?) {
        // toggleSoftInput hides the keyboard if it is already showing. A null activity throws at
        // the !!.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    //it shows error dialog.
    fun showAlertError(
        resultExecutePaymentCallback: ResultExecutePaymentCallback?,
        context: Context?,
        layoutInflater: LayoutInflater,
        activity: Activity?,
        message: String
    ) {
        val dialogBuilder: AlertDialog.Builder? = if (context != null) {
            AlertDialog.Builder(context)
        } else {
            null
        }

        val dialogView: View = layoutInflater.inflate(R.layout.dialog_result_execute, null)
        val dialogHeaderText = dialogView.findViewById<TextView>(R.id.header_text_result_dialog)
        val image_result_dialog = dialogView.findViewById<ImageView>(R.id.image_result_dialog)
        // context is required here despite the nullable parameter. A null context throws before
        // any dialog is shown.
        image_result_dialog.setBackground(context!!.resources.getDrawable(R.drawable.ko))
        dialogHeaderText.text = message
        dialogBuilder?.setCancelable(false)
        dialogBuilder?.setView(dialogView)
        activity?.runOnUiThread {
            val alertDialog = dialogBuilder?.create()
            alertDialog?.show()
            // Handler() without a looper binds to the current thread. Inside runOnUiThread that is
            // the main thread, so dismissal and the failure callback run there after 5000 ms.
            Handler().postDelayed({
                alertDialog?.dismiss()
                resultExecutePaymentCallback?.onExecuteFailure(message)
            }, 5000)
        }
    }

    //it show success dialog
    fun showAlertSuccess(
        fragmentManager: FragmentManager?, context: Context?, activity: Activity?,
        resultExecutePaymentCallback: ResultExecutePaymentCallback?
    ) {
        // Uses a full-screen translucent Dialog without a title bar, unlike the AlertDialog used
        // for errors. context must be non-null.
        val dialog = Dialog(context!!, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_result_execute)
        val dialogHeaderText = dialog.findViewById<TextView>(R.id.header_text_result_dialog)
        val image_result_dialog = dialog.findViewById<ImageView>(R.id.image_result_dialog)
        val textDialogExecute = dialog.findViewById<TextView>(R.id.textDialogExecute)
        val res: Resources? = context.resources
        image_result_dialog.setImageDrawable(res?.getDrawable(R.drawable.ok))
        dialogHeaderText.setText(R.string.dialog_header_success)
        textDialogExecute.setText(R.string.dialog_execute_success)
        activity?.runOnUiThread {
            dialog.show()
            // Here the success callback runs before the dialog is dismissed, whereas the error
            // path dismisses the dialog first.
            Handler().postDelayed({
                resultExecutePaymentCallback?.onExecuteSuccess()
                dialog.dismiss()
            }, 5000)
        }
    }

    //it show dialog when arrive result from exculeCall
    fun showResultExcuteCall(
        context: Context?,
        layoutInflater: LayoutInflater?,
        fragmentManager: FragmentManager?,
        viewType: FragmentPayment.ViewType?,
        activity: Activity?,
        type: String,
        reason: String?,
        resultExecutePaymentCallback: ResultExecutePaymentCallback
    ) {
        activity?.runOnUiThread {
            // INLINE results skip the dialogs and reach the callback immediately, passing reason
            // as it is, possibly null. Other view types, including a null viewType, go through the
            // five-second dialogs.
            if (viewType == FragmentPayment.ViewType.INLINE) {
                if (type == SUCCESS)
                    resultExecutePaymentCallback.onExecuteSuccess()
                else
                    resultExecutePaymentCallback.onExecuteFailure(reason)
            } else {
                if (type == SUCCESS) {
                    showAlertSuccess(fragmentManager, context, activity, resultExecutePaymentCallback)
                } else
                    showAlertError(resultExecutePaymentCallback, context, layoutInflater!!, activity, reason ?: "")
            }
        }

    }

    // it allow change Language for SDK on running
    fun setLocale(langCode: String, activity: Activity) {
        val myLocale = Locale(langCode)
        val res = activity.resources
        val conf = res.configuration
        val newConfig = Configuration(conf)
        // Sets the JVM-wide default locale as well as the base context's resource configuration.
        // Only resources resolved after this call use the new language, and views already showing
        // text keep their old text.
        Locale.setDefault(myLocale)
        newConfig.setLocale(myLocale)
        activity.baseContext.resources.updateConfiguration(newConfig, activity.baseContext.resources.displayMetrics)
    }

    //it gives version of SDK
    fun showVersionSdk(): String {
        // The version is a fixed literal, so it changes only when this line is edited.
        return "1.9.6"
    }

}
