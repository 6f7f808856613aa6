/*
 * Bridges React Native JavaScript to the two native payment screens. navigateToPayment picks the
 * card or MY_BANK screen, starts it for a result under a fresh request code and stores the
 * caller's promise under that code. onActivityResult later resolves that promise with the screen's
 * result code, which JavaScript can compare with the exported OK and CANCELED constants. The
 * module registers itself for activity results on initialize and unregisters when the instance is
 * destroyed.
 */
package com.valdator.solapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.velneto.payment.utils.Utils;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class PaymentModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * The counter is pre-incremented on each launch, so the first request code is 1 and the second
     * is 2, and each pending promise has its own key.
     */
    private int requestCounter = 0;

    final SparseArray<Promise> mPromises;

    PaymentModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mPromises = new SparseArray<>();
    }

    @Override
    public String getName() {
        return "PaymentModule";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
      final Map<String, Object> constants = new HashMap<>();
      constants.put("OK", Activity.RESULT_OK);
      constants.put("CANCELED", Activity.RESULT_CANCELED);

      return constants;
    }

    @Override
    public void initialize() {
        super.initialize();

      getReactApplicationContext().addActivityEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

      getReactApplicationContext().removeActivityEventListener(this);
    }

    @ReactMethod
    public void showDebugInfo() {
        Log.d("PaymentModule", "Show debug info called");

        Utils.INSTANCE.showVersionSdk();
    }

    @ReactMethod
    void navigateToPayment(final String paymentID, final String paymentMethod, final Promise promise) {
        Log.d("PaymentModule", "navigateToPayment called");

      Activity currentActivity = getCurrentActivity();

      if (currentActivity != null) {
        Intent intent;
        // Only the exact string creditCard opens the card screen; any other method value opens the
        // MY_BANK screen.
        if(paymentMethod.equals("creditCard")){
          intent = new Intent(currentActivity, PaymentActivity.class);
        }else{
          intent = new Intent(currentActivity, PaymentActivityMb.class);
        }
        intent.putExtra("paymentID", paymentID);
        // The promise is stored under the same code the activity was started with, which is the
        // key that onActivityResult looks up.
        currentActivity.startActivityForResult(intent, ++requestCounter);
        mPromises.put(requestCounter, promise);
      }
    }

    @Override
  public void onActivityResult(
      Activity activity,
            int requestCode,
            int resultCode,
            Intent intent) {
    // Request codes this module did not issue have no promise and are ignored. A found promise
    // resolves with the screen's resultCode, OK or CANCELED.
    Promise promise = mPromises.get(requestCode);

    if (promise != null) {
      promise.resolve(resultCode);
    }
  }

  /**
   * This is required by ActivityEventListener; the module does not use new intents.
   */
  @Override
  public void onNewIntent(Intent intent) {

  }

}
