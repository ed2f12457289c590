/*
 * Logs this device in to the taxi API with the same derived e-mail and device password that
 * registration uses, then stores the session data. doInBackground POSTs email, password, user type
 * and push token to the login path and returns the reply text or an error message. onPostExecute
 * writes taxikey, taxiuid and onlinestate into the "SyrazoAjokki" settings on success. It then
 * tells the delegate "success" with the user id and key, or "fail" with empty strings.
 */
package syrazo.taximessage.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import syrazo.taximetter.AppSettings;
import syrazo.utils.DeviceID;
import syrazo.utils.MyLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogin extends AsyncTask<String,Void,String> {

    private final Context mContext;
    private double lat = 0.0;
    private double lon = 0.0;
    /**
     * Receives "success" plus user id and key, or "fail" with two empty strings; when a delegate
     * is set, every parse, status or field failure ends in a fail call.
     */
    public interface AsyncPost {
        void taxiLoginResult(String result, String user_id, String key);
    }

    /**
     * Push token given at construction and sent unchanged.
     */
    String token;
    public AsyncPost delegate = null;

    @Override
    protected String doInBackground(String... arg0)
    {
        AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
        DeviceID id = new DeviceID(mContext);
        String deviceID = id.getID();
        String taxidriverid = mSettings.getDbString("taxidriver",false);
        String deviceuid = mSettings.getDbString("deviceuid", false);

        JSONObject jsonParam = new JSONObject();
        try {
            // Must match the e-mail AccountCreate registered, which is the device uid with the
            // same fixed domain suffix.
            jsonParam.put("email", deviceuid+"@taxiservice.example");
            jsonParam.put("password", deviceID);
            jsonParam.put("utype", "1");
            // Unlike AccountCreate, a null token is not replaced; org.json's put with a null value
            // removes the key, so the body then carries no gcm_token.
            jsonParam.put("gcm_token", token);
        }catch(Exception e){
            Log.e("TAXIREG", "Error creating JSON params: " + e.toString());
            return e.getLocalizedMessage();
        }

        // Login path on the apihost setting, with the built-in default passed to getDbDefStr.
        final String Url = mSettings.getDbDefStr("apihost", "https://api.taxiservice.example") + "/user/login/format/json";
        HttpURLConnection conn = null;
        String result;
        try {
            URL url = new URL(Url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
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
            // The localized message is returned here rather than toString, so the text can be
            // null; onPostExecute then fails to parse it and reports fail.
            result = e.getLocalizedMessage();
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
        try {
            JSONObject jObject = new JSONObject(result);
            try {
                // Any status other than success, e.g. "fail", goes to the else branch, which shows
                // the server's data text as a toast.
                if(jObject.has("status") == true && jObject.getString("status").equalsIgnoreCase("success") ){
                    AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
                    // These are the same three keys AccountCreate writes, so either task leaves
                    // taxikey ready for AcountState to send as its API key.
                    mSettings.setDbString("taxikey", jObject.getJSONObject("data").getString("key"));
                    mSettings.setDbString("taxiuid", jObject.getJSONObject("data").getString("user_id"));
                    mSettings.setDbString("onlinestate", jObject.getJSONObject("data").getString("is_online"));
                    Toast.makeText(mContext, "success", Toast.LENGTH_LONG).show();
                    if(delegate != null) {
                        // data is read again rather than cached; had user_id or key been missing,
                        // the settings writes above would already have thrown.
                        delegate.taxiLoginResult("success", jObject.getJSONObject("data").getString("user_id"), jObject.getJSONObject("data").getString("key"));
                    }
                } else {
                    Toast.makeText(mContext, jObject.getString("data"), Toast.LENGTH_LONG).show();
                    if(delegate != null) {
                        delegate.taxiLoginResult("fail","","");
                    }
                }
            } catch (JSONException e) {
                if(delegate != null) {
                    delegate.taxiLoginResult("fail","","");
                }
            }
        }catch(Exception e){
            MyLog.d("POST", "ERROR:"+ e.toString());
            if(delegate != null) {
                delegate.taxiLoginResult("fail","","");
            }
        }
    }



    /**
     * delegate may be null, because every callback site checks it.
     */
    public AccountLogin(Context msg, String token, AsyncPost delegate) {
        mContext = msg;
        this.token = token;
        this.delegate = delegate;
    }
}
