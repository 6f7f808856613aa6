/*
 * Robolectric tests that drive the app as React Native would. They take PaymentModule from
 * MainApplication's package list, start payments through navigateToPayment, run the started screen
 * from its intent, and hand its result back to the module, which resolves the shared promise. A
 * gateway is started before each test, and each wait goes through waitFor with a named condition.
 */
package com.valdator.solapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import com.velneto.payment.FragmentPayment
import com.velneto.payment.elapse
import com.velneto.payment.pay
import com.velneto.payment.paymentPage
import com.velneto.payment.pick
import com.velneto.payment.post
import com.velneto.payment.resultHeader
import com.velneto.payment.startGateway
import com.velneto.payment.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The application Robolectric creates must be MainApplication, or this cast throws.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val reactContext = ReactApplicationContext(app)
    private var resolved: Any? = null
    /**
     * Resolution records the first argument, and any rejection fails the test at once.
     */
    private val promise = PromiseImpl({ resolved = it[0] }, { throw AssertionError("rejected") })

    @Before
    fun gateway() = startGateway()

    /** The packages of MainApplication's host, as React Native's instance manager asks for them. */
    @Suppress("UNCHECKED_CAST")
    private fun packages() = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

    /** What React Native does for the module: creates it, gives it the current activity, initializes it. */
    private fun module(current: Activity?): PaymentModule {
        // single() throws unless there is exactly one PaymentPackage and it gives exactly one
        // module.
        val module = packages().filterIsInstance<PaymentPackage>().single().createNativeModules(reactContext).single() as PaymentModule
        // onHostResume makes the activity current. With null there is none, and the last test
        // shows that navigateToPayment then starts nothing.
        if (current != null) reactContext.onHostResume(current)
        module.initialize()
        return module
    }

    private fun currentActivity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The screen that navigateToPayment started, run from its intent; its request code for the result. */
    private inline fun <reified T : Activity> started(current: Activity): Pair<T, Int> {
        // Takes the activity the module started for a result and checks its class, so a wrong
        // screen fails here.
        val started = shadowOf(current).nextStartedActivityForResult
        assertEquals(T::class.java.name, started.intent.component!!.className)
        // The screen runs from that very intent, so it sees the extras the module put in it.
        return Robolectric.buildActivity(T::class.java, started.intent).setup().get() to started.requestCode
    }

    /** The screen's result, handed back to the module as React Native's activity delegate does. */
    private fun Activity.resultTo(current: Activity, requestCode: Int) =
        reactContext.onActivityResult(current, requestCode, shadowOf(this).resultCode, shadowOf(this).resultIntent)

    /**
     * Both payment screens host FragmentPayment in R.id.frame; any other fragment there makes the
     * cast throw.
     */
    private fun fragmentOf(activity: androidx.fragment.app.FragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.frame) as FragmentPayment

    @Test
    fun paymentActivityShowsTheCardFormOfItsPayment() {
        // The screen is built directly, with only the paymentID extra and no module involved.
        val activity = Robolectric.buildActivity(PaymentActivity::class.java,
            Intent().putExtra("paymentID", "card-1")).setup().get()
        val fragment = fragmentOf(activity)
        // The ids match once the loaded payment has been stored on the fragment.
        waitFor("the payment") { fragment.payment._id == "card-1" }
        assertEquals(View.VISIBLE, fragment.v.findViewById<View>(R.id.container_layout).visibility)
    }

    @Test
    fun reactNativeLoadsPaymentModuleThroughTheAppsPackage() {
        assertTrue(packages().any { it is MainReactPackage })
        val module = module(null)
        assertEquals("PaymentModule", module.name)
        // The constants give JavaScript the two Activity result codes, the same values the promise
        // later resolves with.
        assertEquals(mapOf("OK" to Activity.RESULT_OK, "CANCELED" to Activity.RESULT_CANCELED), module.constants)
        module.showDebugInfo()
        // The visible effect of showDebugInfo checked here is a log line under the PaymentModule
        // tag.
        assertTrue(ShadowLog.getLogsForTag("PaymentModule").any { it.msg == "Show debug info called" })
    }

    @Test
    fun creditCardPaymentFailsThenSucceedsAndResolvesThePromise() {
        val current = currentActivity()
        module(current).navigateToPayment("card-9", "creditCard", promise)
        val (screen, requestCode) = started<PaymentActivity>(current)
        assertEquals("card-9", screen.intent.getStringExtra("paymentID"))
        val fragment = fragmentOf(screen)
        waitFor("the payment") { fragment.payment._id == "card-9" }

        // The gateway declines this number: the failure toast shows and the screen stays open for
        // another try.
        fragment.pay("4000000000000002")
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "Failure" }
        assertFalse(screen.isFinishing)

        // The number field is emptied so the second pay starts from a blank field.
        fragment.mFieldCardNumber!!.setText("")
        fragment.pay("4111111111111111")
        waitFor("the success dialog") { resultHeader() != null }
        // Moves past the success dialog's five seconds; only after that do the success toast and
        // the finish show.
        elapse(5.0)
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        // Finishing alone resolves nothing; the promise waits until the screen's result reaches
        // the module.
        assertNull(resolved)
        screen.resultTo(current, requestCode)
        assertEquals(Activity.RESULT_OK, resolved)
    }

    @Test
    fun otherMethodsPayThroughTheBankScreen() {
        val current = currentActivity()
        module(current).navigateToPayment("all-3", "myBank", promise)
        // For the myBank method the module starts PaymentActivityMb rather than PaymentActivity.
        val (screen, requestCode) = started<PaymentActivityMb>(current)
        val fragment = fragmentOf(screen)
        val banks = fragment.v.findViewById<AutoCompleteTextView>(R.id.autocomplete_textview)
        // The three aliases from the gateway's bank list fill the autocomplete through
        // BankValidateCallback.
        waitFor("the banks") { banks.adapter?.count == 3 }
        banks.pick("Banca Alfa IT")
        fragment.mFieldPay!!.performClick()
        waitFor("the bank's page") { paymentPage() != null }
        // The page's message alone settles the payment: the success toast, the finish, and then
        // RESULT_OK once the result is handed back.
        paymentPage()!!.post("velneto_SUCCESS_message")
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        screen.resultTo(current, requestCode)
        assertEquals(Activity.RESULT_OK, resolved)
    }

    @Test
    fun withoutAnActivityNothingStartsForeignResultsAreIgnoredAndBackCancels() {
        // With no current activity nothing starts, and the promise stays unresolved, as the check
        // after the next step confirms.
        module(null).navigateToPayment("card-1", "creditCard", promise)
        assertNull(shadowOf(app).nextStartedActivity)

        val current = currentActivity()
        module(current).navigateToPayment("card-1", "creditCard", promise)
        val (screen, requestCode) = started<PaymentActivity>(current)
        // A request code the module never used is ignored, and the promise stays open.
        reactContext.onActivityResult(current, requestCode + 100, Activity.RESULT_OK, null)
        assertNull(resolved)
        // Back finishes the screen with RESULT_CANCELED, which resolves the promise once it is
        // handed back.
        screen.onBackPressed()
        screen.resultTo(current, requestCode)
        assertEquals(Activity.RESULT_CANCELED, resolved)
    }
}
