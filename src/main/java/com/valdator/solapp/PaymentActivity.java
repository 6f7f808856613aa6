/*
 * Shows a compact credit card payment form from the velneto SDK and drives it with the payment id
 * that the launching intent carries. The result callback is built first and handed to the
 * fragment. The shared ApiService singleton is then set up with the endpoint and Android licence
 * from BuildConfig, and it configures that payment with the "IT" code.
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

public final class PaymentActivity extends ReactActivity {

    Intent intent;
    private ResultExecutePaymentCallback resultExecutePaymentCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        // This must run before the fragment is built, because the fragment receives the current
        // value of the callback field, which is null until this call.
        initCallBackSdkPayment();

        FragmentPayment cardPayment = new FragmentPayment(FragmentPayment.PaymentType.CREDIT_CARD, FragmentPayment.ViewType.COMPACT, "IT", resultExecutePaymentCallback);

        getSupportFragmentManager().beginTransaction().
                add(R.id.frame, cardPayment).commit();

        ApiService instance = ApiService.INSTANCE;
        intent = getIntent();

        String paymentID = intent.getStringExtra("paymentID");
        Boolean enableLogger = true;

        instance.setEndPointAndLicence(BuildConfig.velneto_endpoint, BuildConfig.velneto_license_android, enableLogger);
        instance.paymentConfiguration(paymentID, "IT");

        Log.d("paymentID", paymentID);

}

    private void initCallBackSdkPayment(){
        resultExecutePaymentCallback = new ResultExecutePaymentCallback() {
            @Override
            public void onExecuteFailure(String message) {
                Toast.makeText(getApplicationContext(), "Failure", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onExecuteSuccess() {
                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                // RESULT_OK tells the launching module that the payment went through; finishing
                // without setting a result returns RESULT_CANCELED instead.
                setResult(RESULT_OK);
                finish();
            }
        };
    }
}
