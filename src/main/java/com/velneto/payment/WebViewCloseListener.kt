package com.velneto.payment

import android.content.DialogInterface

/** The web view dialog's close button. */
object WebViewCloseListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
