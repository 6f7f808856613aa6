/*
 * Brings up the gateway first, then opens one screen. Either it goes the React Native way
 * (MainApplication's package, PaymentModule, navigateToPayment, then the started PaymentActivity),
 * or it builds PaymentSelectorActivity straight from an intent. After a short settle, show() walks
 * the view tree for the visible texts and tries to draw the decor view into a PNG. A drawing
 * failure still leaves the printed texts as the result.
 */
package com.valdator.solapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.velneto.payment.FragmentPayment
import com.velneto.payment.PaymentSelectorActivity
import com.velneto.payment.Results
import com.velneto.payment.elapse
import com.velneto.payment.services.ApiService
import com.velneto.payment.startGateway
import com.velneto.payment.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as its users meet it: `mvn test -Dtest=Start` opens the card payment that
 * JavaScript asks PaymentModule for; with `-Dscreen=selector` the SDK's payment selector opens
 * instead, as an integrating app opens it. Either way against the gateway stand-in, and the screen
 * is written to target/<screen>.png with its texts printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class Start {
    @Test
    fun start() {
        // Started before either screen is built, because both screens ask the gateway for data
        // while loading.
        startGateway()
        val screen = if (System.getProperty("screen") == "selector") selector() else payment()
        // Half a second more so late replies and layout settle before the screen is captured.
        elapse(0.5)
        show(screen, System.getProperty("screen") ?: "payment")
    }

    /** React Native's part: the app's package gives PaymentModule, and JavaScript calls navigateToPayment. */
    private fun payment(): Activity {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val reactContext = ReactApplicationContext(app)
        @Suppress("UNCHECKED_CAST")
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>
        // The same path as AppTest's module(): the one module of the one PaymentPackage, with an
        // activity made current before initialize and the call.
        val module = packages.filterIsInstance<PaymentPackage>().single().createNativeModules(reactContext).single() as PaymentModule
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        reactContext.onHostResume(current)
        module.initialize()
        // The payment property picks the id, card-1 by default. The promise only prints what it
        // resolves with, and any rejection is dropped.
        module.navigateToPayment(System.getProperty("payment", "card-1"), "creditCard", PromiseImpl({ println("Resolved: ${it[0]}") }, {}))
        val started = shadowOf(current).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.frame) as FragmentPayment
        // Waits for the very payment the intent asked for, so the form is filled when drawn.
        waitFor("the payment") { fragment.payment._id == started.intent.getStringExtra("paymentID") }
        return screen
    }

    private fun selector(): Activity {
        // ApiService is set up with the payment id, all-1 by default, and "IT" before the activity
        // is built, because the intent below carries no payment id.
        ApiService.paymentConfiguration(System.getProperty("payment", "all-1"), "IT")
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentSelectorActivity::class.java)
            .putExtra("viewType", FragmentPayment.ViewType.DEFAULT).putExtra("resultExecutePaymentCallback", Results())
        val screen = Robolectric.buildActivity(PaymentSelectorActivity::class.java, intent).setup().get()
        // The screen counts as ready once the circuit list has at least one row.
        waitFor("the circuits") { screen.findViewById<android.widget.ListView>(R.id.list_view).adapter.count > 0 }
        return screen
    }

    private fun show(screen: Activity, name: String) {
        val root = screen.window.decorView
        // Collects texts depth-first. A hidden view hides its whole subtree, and an empty TextView
        // reports its hint instead, so an empty card field gives its placeholder.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
            else -> emptyList()
        }
        println("Screen texts: " + texts(root))
        try {
            // The bitmap takes the decor view's laid-out size; a zero size makes createBitmap
            // throw, which the catch below reports.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/$name.png")
            // PNG is lossless, so the quality value of 100 has no effect. The target directory
            // must exist, or opening the stream throws into the catch.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen drawn to ${file.absolutePath}")
        } catch (e: Throwable) {
            // Any failure, from native drawing or from the file, ends up here, and the run still
            // completes with the texts printed above.
            println("Robolectric's native graphics can't draw on this machine ($e): the texts above are the screen")
        }
    }
}
