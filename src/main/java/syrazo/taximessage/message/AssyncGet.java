/*
 * Runs one authenticated JSON POST off the UI thread and returns the reply to a callback on the UI
 * thread. doInBackground reads the base URL ("apihost", else DEFAULT_BASE) and the key ("taxikey")
 * from settings, then appends the request path. The static post method does the HTTP work and is
 * also called directly by GetRequests. post never throws: any non-200 status or exception turns
 * into the same fail object, so callers only need to check "status".
 */
package syrazo.taximessage.message;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import syrazo.taximetter.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body to the taxi-message server (base URL from the "apihost" setting) with the
 * stored "taxikey", and hands the JSON reply to the delegate on the UI thread. A failed call
 * gives {"status":"fail","data":<reason>}.
 */
public class AssyncGet extends AsyncTask<Void, Void, JSONObject> {

    public interface AsyncPost {
        void AsyncGetResponse(JSONObject ret);
    }

    static final String DEFAULT_BASE = "https://api.taxiservice.example";

    private final Context mContext;
    private final JSONObject mBody;
    private final String mPath;
    /**
     * Public and mutable, so it can be swapped or cleared before the task finishes; null means the
     * reply is dropped.
     */
    public AsyncPost delegate = null;

    public AssyncGet(Context context, AsyncPost delegate, JSONObject body, String path) {
        mContext = context;
        this.delegate = delegate;
        mBody = body;
        mPath = path;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
        String base = mSettings.getDbDefStr("apihost", DEFAULT_BASE);
        // An unset "taxikey" reads as "-", so the header is still sent.
        return post(base + mPath, mBody, mSettings.getDbString("taxikey", false));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the UI thread after doInBackground.
        if (delegate != null) {
            delegate.AsyncGetResponse(result);
        }
    }

    /**
     * Blocking network call, so it must run off the main thread, as both callers do. The body is
     * written before getResponseCode, which waits for the reply.
     */
    static JSONObject post(String address, JSONObject body, String key) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-API-KEY", key);
            // Needed for getOutputStream to accept a request body.
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("utf-8"));
            }
            // A 404, for example, returns {"status":"fail","data":"Error: 404"} without reading
            // the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail("Error: " + conn.getResponseCode());
            }
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                String line;
                // readLine drops line breaks, so the lines are joined directly; JSON parses the
                // same without them.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            return new JSONObject(response.toString());
        } catch (Exception e) {
            Log.e("RIDES", e.toString());
            return fail(e.toString());
        } finally {
            // Runs on every path, including the early non-200 return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject fail(String reason) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", "fail");
            // put only throws for a null key or a non-finite number, so the catch does not fire
            // for these string values.
            ret.put("data", reason);
        } catch (JSONException ignored) {
        }
        return ret;
    }
}
