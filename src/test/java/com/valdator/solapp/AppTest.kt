package com.valdator.solapp

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.velneto.payment.FragmentPayment
import com.velneto.payment.startGateway
import com.velneto.payment.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun gateway() = startGateway()

    @Test
    fun paymentActivityShowsTheCardFormOfItsPayment() {
        val activity = Robolectric.buildActivity(PaymentActivity::class.java,
            Intent().putExtra("paymentID", "card-1")).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame) as FragmentPayment
        waitFor("the payment") { fragment.payment._id == "card-1" }
        assertEquals(View.VISIBLE, fragment.v.findViewById<ConstraintLayout>(R.id.container_layout).visibility)
    }
}
