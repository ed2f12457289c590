/*
 * STAND-IN for SumUp's card terminal screen (see SumUpAPI): returns at once with the payment's
 * result, unpaid unless a test called SumUpAPI.setPaid(true).
 */
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SumUpCheckoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean ok = SumUpAPI.paid;
        int code = ok ? 1 : 2;
        Intent result = new Intent()
                .putExtra("smp-result-code", code)
                .putExtra("smp-message", ok ? "Transaction successful" : "Payment not completed")
                .putExtra("smp-tx-code", ok ? "TX" + UUID.randomUUID().toString().substring(0, 8).toUpperCase() : "")
                .putExtra("foreign-tx-id", getIntent().getStringExtra("foreign-tx-id"));
        setResult(code, result);
        finish();
    }
}
