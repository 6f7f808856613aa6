/*
 * Follows the same flow as the card screen but uses the MY_BANK payment type. It builds the result
 * callback and adds the compact payment fragment to the frame. It then sets up the ApiService
 * singleton with the BuildConfig endpoint, the Android licence and logging, and configures the
 * payment id from the intent with the "IT" code. On success it returns RESULT_OK to the caller and
 * closes the screen.
 */
package com.valdator.solapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velneto.payment.FragmentPayment;
import com.velneto.payment.intefaces.ResultExecutePaymentCallback;
import com.velneto.payment.services.ApiService;
import com.facebook.react.ReactActivity;

public final class PaymentActivityMb extends ReactActivity {

  Intent intent;
  private ResultExecutePaymentCallback resultExecutePaymentCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_payment);
    // This runs before the fragment is created, since the fragment takes the callback field's
    // value at construction; if it ran later, the fragment would receive null.
    initCallBackSdkPayment();

    // Adding Fragment to show payment page
    FragmentPayment myBankPayment = new FragmentPayment(FragmentPayment.PaymentType.MY_BANK, FragmentPayment.ViewType.COMPACT, "IT", resultExecutePaymentCallback);
    getSupportFragmentManager().beginTransaction().
      add(R.id.frame, myBankPayment).commit();

      // Call to instance of ApiService
      ApiService instance = ApiService.INSTANCE;
      intent = getIntent();

      // Payment id passed in by PaymentModule
      String paymentID = intent.getStringExtra("paymentID");
      Boolean enableLogger = true;

      // Setting endpoint, licence and payment configuration
      instance.setEndPointAndLicence(BuildConfig.velneto_endpoint, BuildConfig.velneto_license_android, enableLogger);
      instance.paymentConfiguration(paymentID, "IT");

      Log.d("paymentID", paymentID);

  }

  private void initCallBackSdkPayment(){
    resultExecutePaymentCallback = new ResultExecutePaymentCallback() {
      @Override
      public void onExecuteFailure(String message) {
        // A failed execution only shows a toast; the screen stays open and no result is set, so
        // leaving it reports RESULT_CANCELED.
        Toast.makeText(getApplicationContext(), "Failure", Toast.LENGTH_LONG).show();
      }

      @Override
      public void onExecuteSuccess() {
        Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
      }
    };
  }
}
