/*
 * Sends a one-off registration request for this device to the taxi API and records the outcome.
 * The constructor fixes the coordinates, push token and delegate and fills city and country.
 * doInBackground then reads the driver name and device uid from the "SyrazoAjokki" settings,
 * builds a JSON body and POSTs it, returning the raw reply text or an error string. onPostExecute
 * parses that text. On success it writes key, user id and online state back to the same settings
 * and reports "DONE" to the delegate; a duplicate account is reported as "EXIST".
 */
package syrazo.taximessage.rest;

import android.content.Context;
import android.location.Geocoder;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device as a taxi user in the background. On the UI thread it then stores the
 * returned key, user id and online state in the "SyrazoAjokki" settings.
 */
public class AccountCreate extends AsyncTask<String,Void,String> {

    /**
     * Callback for the caller, which receives "DONE" after a successful registration or "EXIST"
     * when the server reports the user already exists; any other outcome produces no call at all.
     */
    public interface AsyncPost {
        void accountResulsAC(String result);
    }

    public AsyncPost delegate = null;

    private final Context mContext;
    private double lat;
    private double lon;
    /**
     * Push token sent as gcm_token; it may be null, in which case an empty string is sent.
     */
    private String mToken;
    private String currentLatitude;
    private String currentLongitude;
    /**
     * Country and city are set by setLocation during construction and go into the request body
     * exactly as stored.
     */
    private String currentCountry;
    private String currentCity;


    /**
     * setLocation runs last, so city and country are filled before execute is called; lat and lon
     * are later sent as their String.valueOf text, e.g. 60.17 becomes "60.17".
     */
    public AccountCreate(Context msg, double latitude, double longitude, AsyncPost delegate, String tk) {
        mContext = msg;
        lat = latitude;
        lon = longitude;
        mToken = tk;
        this.delegate = delegate;
        setLocation();
    }

    @Override
    protected String doInBackground(String... arg0)
    {
        // Same settings file that onPostExecute writes; taxidriver becomes the user's name and
        // deviceuid the basis of the login identity.
        AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
        DeviceID id = new DeviceID(mContext);
        String deviceID = id.getID();
        String taxidriverid = mSettings.getDbString("taxidriver",false);
        String deviceuid = mSettings.getDbString("deviceuid", false);

        JSONObject jsonParam = new JSONObject();
        try {
            // The e-mail is built from the device uid plus a fixed domain suffix; AccountLogin
            // builds the identical value, so both must change together for a later login to match
            // this account.
            jsonParam.put("email", deviceuid+"@taxiservice.example");
            jsonParam.put("mobile", "");
            // The password is the DeviceID value, which AccountLogin also sends, so both tasks
            // must use the same source.
            jsonParam.put("password", deviceID);
            jsonParam.put("name", taxidriverid);
            jsonParam.put("latitude", String.valueOf(lat));
            jsonParam.put("longitude", String.valueOf(lon));
            jsonParam.put("country", currentCountry);
            jsonParam.put("state",  "");
            jsonParam.put("city", currentCity);
            jsonParam.put("mtype", "0");
            jsonParam.put("utype", "1");
            jsonParam.put("vehicle_info", deviceuid); //device uid
            jsonParam.put("avatar", "");
            // A null token is replaced by an empty string, so the gcm_token key is present in
            // every body.
            if (mToken != null) {
                jsonParam.put("gcm_token", mToken);
            } else {
                jsonParam.put("gcm_token", "");
            }
            jsonParam.put("status", "1");
            jsonParam.put("vehicle_no", deviceuid); //device uid

        }catch(Exception e){
            Log.e("TAXIREG", "Error creating JSON params: " + e.toString());
            // A JSON failure returns the exception message, which onPostExecute cannot parse as
            // JSON and therefore only logs.
            return e.getLocalizedMessage();
        }

        // The host comes from the apihost setting, with the built-in default passed to
        // getDbDefStr; the register path is appended to it.
        final String Url = mSettings.getDbDefStr("apihost", "https://api.taxiservice.example") + "/user/register/format/json";
        HttpURLConnection conn = null;
        String result;
        try {
            URL url = new URL(Url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            // try-with-resources closes the request stream before getResponseCode, which sends the
            // body and waits for the reply.
            try(OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 bodies are read; any other code yields text such as "Error: 500",
            // which is not JSON and ends up only in the log in onPostExecute.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    // readLine strips line breaks, so a multi-line reply is joined into one
                    // string; JSON parsing is unaffected.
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
            result = e.toString();
        } finally {
            // Runs on success and failure alike; conn is null only when URL parsing or
            // openConnection threw.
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
            // Any unparseable result, such as network error text or "Error: 404", throws here and
            // is caught by the outer handler, which only logs.
            JSONObject jObject = new JSONObject(result);
            try {
                if(jObject.has("status") == true && jObject.getString("status").equalsIgnoreCase("success") ){
                    AppSettings mSettings = new AppSettings(mContext, "SyrazoAjokki");
                    // Expects data to be an object with key, user_id and is_online; a missing
                    // field throws, shows the "Error:" toast and skips the delegate, while writes
                    // made before the failing field stay stored.
                    mSettings.setDbString("taxikey", jObject.getJSONObject("data").getString("key"));
                    mSettings.setDbString("taxiuid", jObject.getJSONObject("data").getString("user_id"));
                    mSettings.setDbString("onlinestate", jObject.getJSONObject("data").getString("is_online"));
                    Toast.makeText(mContext, "success", Toast.LENGTH_LONG).show();
                    if(delegate != null) { delegate.accountResulsAC("DONE"); }
                } else {
                    // A duplicate is recognised only by a "fail" status together with this exact
                    // data text; other failures produce no callback.
                    if(jObject.has("status") == true && jObject.getString("status").equalsIgnoreCase("fail")  &&  jObject.getString("data").equals("User already registered")){
                        delegate.accountResulsAC("EXIST");
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(mContext, "Error:", Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){
            MyLog.d("POST", "ERROR:"+ e.toString());
        }
    }


    // City and country are not resolved; placeholders are used instead
    private void setLocation(){
        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            this.currentCity = "null";
            this.currentCountry = "null";
        } catch (Exception e) {
            this.currentCity = "null";
            this.currentCountry = "null";
        }
        this.currentLatitude = "0.0";
        this.currentLongitude = "0.0";
    }
}
