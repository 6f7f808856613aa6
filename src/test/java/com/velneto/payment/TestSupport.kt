package com.velneto.payment

import android.os.Looper
import android.widget.EditText
import com.valdator.solapp.BuildConfig
import com.velneto.payment.services.ApiService
import gateway.Gateway
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Starts the gateway stand-in and configures ApiService as the app does, before anything logs. */
fun startGateway() {
    Gateway.start()
    ApiService.setEndPointAndLicence(BuildConfig.velneto_endpoint, BuildConfig.velneto_license_android, true)
}

/** Runs the main looper until the condition holds; answers come from ApiService's worker threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Lets the main looper's clock run, for the SDK's delayed dialogs and polls. */
fun elapse(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Types one character at a time, as a keyboard does, so each watcher sees each step. */
fun EditText.type(text: String) = text.forEach { append(it.toString()) }
