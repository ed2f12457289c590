/*
 * Collects an e-mail address and posts it as JSON to the configured API host's reset endpoint
 * through the shared Volley request queue. The click handler rejects a blank address before
 * showing the progress bar. done() hides the bar and shows the outcome on both the success and the
 * error callback, so the bar comes down after a reply or a request error alike.
 */
package syrazo.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syrazo.trippilite.R;

import org.json.JSONException;
import org.json.JSONObject;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.QuerySingleton;

/**
 * Asks the fleet server to send password reset instructions to the cloud account's e-mail.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private EditText inputEmail;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        inputEmail = findViewById(R.id.email);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_reset_password).setOnClickListener(v -> {
            // Trimmed so an address made only of spaces counts as empty.
            String email = inputEmail.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(getApplicationContext(), "Enter email address!", Toast.LENGTH_SHORT).show();
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            sendReset(email);
        });
    }

    private void sendReset(String email) {
        AppSettings appSets = new AppSettings(getApplicationContext(), "SyrazoAjokki");
        String url = appSets.getDbDefStr("apihost", "https://api.taxiservice.example") + "/api_ci/reset_api_ci";
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException ignored) {
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> done(response.optInt("success") == 1),
                error -> done(false));
        QuerySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Volley delivers its callbacks on the main thread, so the progress bar and toast can be
     * touched here directly.
     */
    private void done(boolean sent) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, sent ? R.string.reset_sent : R.string.reset_failed, Toast.LENGTH_LONG).show();
    }
}
