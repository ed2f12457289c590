/*
 * Fetches one card transaction's receipt over HTTP and shows selected fields of it as plain text.
 * onCreate builds the request URL from the configured receipts host plus the URL-encoded receipt
 * code and merchant id, then starts ReceiptTask. The task downloads and parses the JSON off the
 * main thread, and onPostExecute lists the FIELDS found in the reply's "transaction_data" object.
 * Failures end in the same "receipt failed" text, whether from a missing extra, a non-200 reply or
 * unparsable JSON.
 */
package syrazo.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Shows the card provider's receipt of one transaction (extras "receiptCode" and "merchantId"),
 * read from the provider's receipts service.
 */
public class ReceiptActivity extends AppCompatActivity {

    /**
     * Sets both which transaction_data keys are shown and their order; keys missing from the reply
     * are skipped and any other keys are ignored.
     */
    private static final String[] FIELDS = {"status", "amount", "payment_type", "receipt_no", "transaction_code", "transaction_id"};
    private TextView receiptText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        receiptText = findViewById(R.id.receipt_text);
        findViewById(R.id.receipt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String base = new AppSettings(this, "SyrazoAjokki").getDbDefStr("sumuphost", "https://receipts-ng.sumup.com");
        try {
            // Both values are URL-encoded so characters such as '&' or '/' cannot break the path
            // or query; a missing extra makes encode throw, which lands in the catch below.
            new ReceiptTask().execute(base + "/v0.1/receipts/" + URLEncoder.encode(getIntent().getStringExtra("receiptCode"), "UTF-8")
                    + "?mid=" + URLEncoder.encode(getIntent().getStringExtra("merchantId"), "UTF-8"));
        } catch (Exception e) {
            receiptText.setText(R.string.receipt_failed);
        }
    }

    private class ReceiptTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... url) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url[0]).openConnection();
                // Any status other than 200 counts as no receipt, and the error body is not read.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    String line;
                    // readLine drops the line breaks, which JSON parsing does not need.
                    while ((line = br.readLine()) != null) {
                        body.append(line);
                    }
                }
                return new JSONObject(body.toString());
            } catch (Exception e) {
                // Network, I/O and JSON errors all become null, which onPostExecute shows as the
                // failure text.
                return null;
            } finally {
                // The connection is closed on every exit path, including the early return for a
                // non-200 status.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject receipt) {
            // Runs on the main thread, so it can update receiptText directly; a reply without a
            // transaction_data object is treated like a failed download.
            JSONObject data = receipt == null ? null : receipt.optJSONObject("transaction_data");
            if (data == null) {
                receiptText.setText(R.string.receipt_failed);
                return;
            }
            StringBuilder text = new StringBuilder();
            for (String field : FIELDS) {
                if (data.has(field)) {
                    // optString turns any value into text, e.g. an amount of 12.5 becomes the line
                    // "amount: 12.5".
                    text.append(field).append(": ").append(data.optString(field)).append('\n');
                }
            }
            receiptText.setText(text.toString());
        }
    }
}
