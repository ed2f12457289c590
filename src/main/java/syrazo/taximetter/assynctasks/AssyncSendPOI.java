package syrazo.taximetter.assynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.syrazo.trippilite.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import syrazo.taximetter.AppSettings;

/**
 * Posts a traffic warning (POI) at a position to the server. execute(user name, command ("sendpoi",
 * the endpoint's name), latitude, longitude, message, info, token); the result is the server's answer,
 * or null when the post failed, and a toast tells which.
 */
public class AssyncSendPOI extends AsyncTask<String, Void, String> {

    private final Context mContext;

    public AssyncSendPOI(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        String base = new AppSettings(mContext, "SyrazoAjokki").getDbDefStr("serverbase", "https://app.taxiservice.example/");
        String form = new Uri.Builder()
                .appendQueryParameter("username", params[0])
                .appendQueryParameter("lat", params[2])
                .appendQueryParameter("lon", params[3])
                .appendQueryParameter("msg", params[4])
                .appendQueryParameter("info", params[5])
                .appendQueryParameter("token", params[6])
                .build().getEncodedQuery();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "api/v3.1/drivers/" + params[1] + ".php").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("SENDPOI", "HTTP " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    answer.write(buffer, 0, n);
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Log.e("SENDPOI", e.toString());
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Toast.makeText(mContext, result != null ? R.string.map_poi_sent : R.string.map_poi_failed, Toast.LENGTH_LONG).show();
    }
}
