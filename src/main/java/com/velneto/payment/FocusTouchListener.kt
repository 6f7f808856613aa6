package com.velneto.payment

import android.view.MotionEvent
import android.view.View

/** Gives the 3-D Secure web view the focus when touched, so its fields take the keyboard. */
object FocusTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && !v.hasFocus()) v.requestFocus()
        return false
    }
}
