/*
 * Looks up the driver's pending rides and gives the first one to a callback. doInBackground builds
 * the request from the stored "taxiuid", calls AssyncGet.post synchronously on the worker thread,
 * and maps the first element of "data" to a PendingRequest with Gson. Every failure path (fail
 * status, missing or empty "data", bad JSON) ends in null, which onPostExecute passes on as-is.
 */
package syrazo.taximessage.message;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.models.PendingRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the logged-in driver's pending rides from the taxi-message server after the taxi login
 * and hands the first ride of "data" to the delegate; null when there is none or the
 * call fails.
 */
public class GetRequests extends AsyncTask<Void, Void, PendingRequest> {

    public interface AsyncPost {
        void pendingRequests(PendingRequest requests);
    }

    private final Context mContext;
    public AsyncPost delegate = null;

    public GetRequests(Context context, AsyncPost delegate) {
        mContext = context;
        this.delegate = delegate;
    }

    @Override
    protected PendingRequest doInBackground(Void... voids) {
        AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
        JSONObject postVars = new JSONObject();
        try {
            postVars.put("id", mSettings.getDbString("taxiuid", false));
            postVars.put("status", "PENDING");
            // The server expects "utype" as the string "1", not a number.
            postVars.put("utype", "1");
            JSONObject ret = AssyncGet.post(mSettings.getDbDefStr("apihost", AssyncGet.DEFAULT_BASE) + "/rest/rides_for_user",
                    postVars, mSettings.getDbString("taxikey", false));
            // optString returns "" for a missing "status", so a reply without it counts as not
            // successful. The comparison ignores case.
            if (ret.optString("status").equalsIgnoreCase("success")) {
                // getJSONArray throws if "data" is missing or is not an array; the catch below
                // turns that into null.
                JSONArray data = ret.getJSONArray("data");
                if (data.length() > 0) {
                    // Gson fills PendingRequest fields by matching the JSON key names. Only index
                    // 0 is used, so with three pending rides the other two are ignored.
                    return new Gson().fromJson(data.getJSONObject(0).toString(), PendingRequest.class);
                }
            }
        } catch (Exception e) {
            Log.e("RIDES", e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(PendingRequest request) {
        if (delegate != null) {
            delegate.pendingRequests(request);
        }
    }
}
