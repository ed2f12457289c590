/*
 * Downloads the fleet's driver list in the background and rebuilds the local cloud users from it.
 * The request goes to the configured fleet URL's users/list, with the fleet id in the query and
 * the fleet key in the Authorization header. A reply whose "result" is not 200 leaves local users
 * as they were and returns "NOK". On success every existing cloud user is deleted before the new
 * ones are created, and the task returns "OK"; an exception returns its own text instead.
 */
package syrazo.restful;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import syrazo.taximetter.AppSettings;
import users.models.User;
import users.models.Users;

/**
 * Fetches the drivers of the device's fleet ("fleetid", with the fleet key) from the fleet
 * backend and stores them as the local cloud users, replacing the earlier cloud users.
 */
public class AssyncGetCloudUsers extends AsyncTask<String, Void, String> {

    private final Context mContext;

    public AssyncGetCloudUsers(Context context) {
        // The application context is kept, so the running task does not hold on to a calling
        // activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        AppSettings settings = new AppSettings(mContext, "SyrazoAjokki");
        HttpURLConnection conn = null;
        try {
            String url = settings.getDbDefStr("fleeturl", "https://app.fleetbase.example/") + "users/list?fleetid="
                    + URLEncoder.encode(settings.getDbDefStr("fleetid", "0"), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Authorization", settings.getDbDefStr("fleetkey", ""));
            try (InputStream in = conn.getInputStream()) {
                JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (reply.getInt("result") != 200) {
                    return "NOK";
                }
                JSONArray drivers = reply.getJSONArray("users");
                Users users = new Users(mContext);
                // Cloud users are removed only after a 200 result has been read, so a rejected
                // request keeps the previous list.
                users.deleteCloudUsers();
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.getJSONObject(i);
                    // Each driver needs "username" and "pin", since getString throws when either
                    // is missing. Role defaults to Users.ROLE_USER, and fullname and identid
                    // default to empty strings.
                    users.createUser(new User(0, d.getString("username"), "", d.getString("pin"), "",
                            d.optString("role", Users.ROLE_USER), d.optString("fullname"), true, d.optString("identid")));
                }
                return "OK";
            }
        } catch (Exception e) {
            Log.e("CLOUDUSERS", e.toString());
            // The exception text becomes the result, so callers can tell failure only by it
            // differing from "OK" and "NOK".
            return e.toString();
        } finally {
            if (conn != null) {
                // The connection is closed on every exit, including the "NOK" and exception
                // returns.
                conn.disconnect();
            }
        }
    }
}
