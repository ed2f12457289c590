/*
 * Sends one JSON location snapshot to the configured app host in the background and logs the HTTP
 * status. The constructor takes the already-built object. doInBackground writes it as the UTF-8
 * POST body and returns the status code as text, or the exception text if the request fails.
 * onPostExecute only logs that result.
 */
package syrazo.restful;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import syrazo.taximetter.AppSettings;

/**
 * Posts one vehicle snapshot (position, state, driver, price tag) to the fleet server, which
 * keeps the latest one per device for the fleet map.
 */
public class TaxiLocationPost extends AsyncTask<String, Void, String> {

    private final Context mContext;
    private final JSONObject mLocation;

    public TaxiLocationPost(Context context, JSONObject location) {
        mContext = context.getApplicationContext();
        mLocation = location;
    }

    @Override
    protected String doInBackground(String... params) {
        AppSettings settings = new AppSettings(mContext, "SyrazoAjokki");
        String url = settings.getDbDefStr("apphost", "https://app.taxiservice.example") + "/api/v3.1/drivers/location.php";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Output must be enabled before getOutputStream, otherwise no request body can be
            // written.
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(mLocation.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the server's reply; error statuses such as 500 come back
            // as text here rather than being thrown.
            return String.valueOf(conn.getResponseCode());
        } catch (Exception e) {
            Log.e("LocationPOST", e.toString());
            return e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with either the status code or the error text; nothing is
        // retried.
        Log.d("LocationPOST", "SENT:" + result);
    }
}
