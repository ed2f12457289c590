/*
 * STAND-IN for SumUp's payment SDK (a card payment service not served here). checkout opens the
 * stand-in card terminal (SumUpCheckoutActivity), which answers unpaid: the result comes back to
 * onActivityResult(requestCode) with "smp-result-code" 2 (failed). Only a test's own call to
 * setPaid(true) makes a payment succeed (code 1, with a transaction code).
 */
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {

    static volatile boolean paid = false;

    /** For tests only: whether the next card payments succeed. */
    public static void setPaid(boolean succeeds) {
        paid = succeeds;
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(activity, SumUpCheckoutActivity.class)
                .putExtra("total", payment.total == null ? "0" : payment.total.toPlainString())
                .putExtra("currency", String.valueOf(payment.currency))
                .putExtra("foreign-tx-id", payment.foreignTransactionId);
        activity.startActivityForResult(intent, requestCode);
    }
}
