/*
 * Posts a user's online status to the taxi API's user update path, authenticated with the taxikey
 * that login or registration stored in the "SyrazoAjokki" settings. The constructor fixes the user
 * id, the status value, whether this call is part of a full logout, and the delegate.
 * doInBackground sends user_id and is_online and returns the reply text or an error string.
 * onPostExecute reports "success" to fullLogOutResult or stateResult, depending on the logout
 * flag, and reports every failure as "fails" to stateResult.
 */
package syrazo.taximessage.rest;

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

public class AcountState extends AsyncTask<String,Void,String> {

    private final Context mContext;
    private final String status;
    private final String user_id;
    /**
     * When true, success goes to fullLogOutResult instead of stateResult, while failures go to
     * stateResult regardless.
     */
    private final boolean logout;

    public interface AsyncPost {
        void stateResult(String result);
        void fullLogOutResult(String result);
    }


    public AsyncPost delegate = null;

    @Override
    protected String doInBackground(String... arg0)
    {
        AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
        // Read on the worker thread just before the request and sent as the X-API-KEY header, so a
        // key stored after construction is still picked up.
        String taxikey = mSettings.getDbString("taxikey",false);

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("user_id", user_id);
            // is_online carries the status string exactly as it was passed to the constructor.
            jsonParam.put("is_online", status);
        }catch(Exception e){
            Log.e("TAXIREG", "Error creating JSON params: " + e.toString());
            return e.getLocalizedMessage();
        }

        // Unlike the login and register paths, this one sits under /api and is sent with the key
        // header.
        final String Url = mSettings.getDbDefStr("apihost", "https://api.taxiservice.example") + "/api/user/update/format/json";
        HttpURLConnection conn = null;
        String result;
        try {
            URL url = new URL(Url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-API-KEY", taxikey);
            conn.setDoOutput(true);
            try(OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    result = response.toString();
                }
            } else {
                result = "Error: " + responseCode;
                Log.e("TAXIREG", "Request failed. Response Code: " + responseCode);
            }
        } catch(Exception e) {
            Log.e("TAXIREG", "Network error: " + e.toString());
            // Errors become text such as "Error: 401" or an exception string, which onPostExecute
            // cannot parse and therefore reports as "fails".
            result = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Parsing is kept apart from the status check, so an unparseable result leaves jObject
        // null and is reported as "fails" instead of propagating.
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if(jObject != null){
                // A parsed reply whose status is not "success" is reported as "fails".
                if(jObject.has("status") == true && jObject.getString("status").equalsIgnoreCase("success") ){
                    if(delegate != null) {
                        if(logout){ delegate.fullLogOutResult("success"); } else { delegate.stateResult("success"); }
                    }
                } else if(delegate != null) { delegate.stateResult("fails"); }
            } else {
                if(delegate != null) { delegate.stateResult("fails"); }
            }
        } catch (JSONException e) {
            // Reached if reading status throws; it is reported like any other failure.
            if(delegate != null) { delegate.stateResult("fails"); }
            e.printStackTrace();
        }
    }


    /**
     * finish sets the logout flag; delegate may be null, because every callback is guarded.
     */
    public AcountState(Context msg, String user_id, String status, boolean finish, AsyncPost delegate) {
        mContext = msg;
        this.status = status;
        this.user_id = user_id;
        this.logout = finish;
        this.delegate = delegate;
    }

}
