/*
 * Runs the sign-in screen that links the device to a cloud fleet and then opens the main taximeter
 * screen. Two routes lead to the same license check. The login button posts email and password to
 * the login API, and a successful reply passes the returned fleet values to fleetAddCheck. The
 * scanner button, when the stored "integrate" setting allows it, starts a scanner whose JSON
 * result reaches checkCloudLisenceObj. Both checks ask the license endpoint for the fleet and,
 * only when licenses remain, store fleet id, url, key and name in AppSettings, report to the
 * server and replace this screen with AjokkiMainActivity.
 */
package syrazo.activitys;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syrazo.trippilite.R;

import syrazo.restful.RestPost;
import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.QuerySingleton;
import syrazo.utils.DeviceID;
import syrazo.utils.helpperUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as the RestPost.AsyncPost listener for the post made from onCreate, which is
 * why loginResult is present.
 */
public class LoginActivity extends AppCompatActivity implements  RestPost.AsyncPost {

    private EditText inputEmail, inputPassword;
    private ProgressBar progressBar;
    private AppCompatButton btnSignup, btnLogin, btnReset;
    /**
     * Sent as the Authorization header only by the login request in checkCloudLisence.
     */
    private final String APIKEY = "YOUR_API_KEY";
    /**
     * Hidden in onCreate and shown only by showError when the login API reports a recognised field
     * error.
     */
    private TextView error;

    /**
     * Reports a completed fleet link. It builds a RestPost from the app signing hash from getSha
     * and the given id, with a null listener, so no reply comes back here. The license checks call
     * it with the fleet id and "LOGIN". Any exception is only logged, so the caller still goes on
     * to open the main screen.
     */
    public void updateToServer(String deviceid,boolean Subs,String ACTION)
    {
        Log.e("POST","UPDATE TO SERVER! " + deviceid);
        try {
            RestPost posill = new RestPost(this,Subs,getSha(),null,true,deviceid,ACTION);
            posill.executePostTask();
        }
        catch (Exception i){
            Log.e("POST",i.toString());
        }


    }
    /**
     * Startup report made from onCreate. It uses the id from helpperUtils.getShaNew and passes
     * this activity as the AsyncPost listener.
     */
    public void updateToServer()
    {
        Log.e("POST","UPDATE TO SERVER!");
        try {
            String deviceid = helpperUtils.getShaNew(getApplicationContext());
            RestPost posill = new RestPost(this,false,deviceid,this,false,"","LOGIN");
            posill.executePostTask();
        }
        catch (Exception i){
            Log.e("POST",i.toString());
        }


    }


    /**
     * Left empty, so the reply to the startup post has no effect on this screen.
     */
    @Override
    public void loginResult(String result, String message) {

    }

    /**
     * Posts the credentials as a JSON body to the login API. Both listeners hide the progress bar
     * that the login button showed. A reply with field_errors above zero is mapped to a message. A
     * reply with field_errors zero and success 1 hands its api, fleet, url and name values to
     * fleetAddCheck, which makes the second, license request.
     */
    private void checkCloudLisence(String username,String passwd)
    {
        AppSettings appSets = new AppSettings(this.getBaseContext(), "SyrazoAjokki");

        // The host comes from the "apihost" setting, with the built-in host used when the setting
        // is absent.
        String url = appSets.getDbDefStr("apihost", "https://api.taxiservice.example") + "/api_ci/login_api_ci";
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("email", username);
        postParams.put("password", passwd);

        JSONObject jsonObject = new JSONObject(postParams);
        String  requestBody = jsonObject.toString();

        RequestQueue vQueue = null;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                result.toString();
                try {
                    // On a field error, "fieldErrors" holds a JSON text whose "error" value is
                    // matched by substring, not by equality.
                    if( result.getInt("field_errors") > 0)
                    {
                        JSONObject errorobj = new JSONObject(result.getString("fieldErrors"));
                        String   errori = errorobj.getString("error");

                        String mainMessage = "";


                        // The first matching code wins. For example, "error_74" shows the
                        // account_not_actived text followed by " (error_74)".
                        if(errori.contains("error_71")) {
                            mainMessage = getString(R.string.username_invalid);
                        }
                        else if(errori.contains("error_74")) {
                            mainMessage = getString(R.string.account_not_actived);
                        }
                        else if(errori.contains("error_29")) {
                            mainMessage = getString(R.string.password_error);
                        }


                        // An unrecognised code leaves mainMessage empty, so the length test keeps
                        // the error view hidden and the user sees only the progress bar stop.
                        if(mainMessage.length() > 1) showError(mainMessage,errori );

                    }
                    else
                    {
                        // Only field_errors exactly 0 together with success 1 goes on. Any other
                        // combination ends silently.
                        if( result.getInt("field_errors") == 0)
                        {
                            if(result.getInt("success") == 1)
                            {
                                // Each getString throws JSONException when its key is missing. The
                                // catch below swallows it, so a reply without these four keys
                                // never reaches fleetAddCheck.
                                String api =result.getString("api");
                                String fleetid =result.getString("fleet");
                                String url =result.getString("url");
                                String name =result.getString("name");

                                fleetAddCheck(api,fleetid,url,name);
                            }
                        }
                    }

                }
                catch (Exception l){
                    l.toString();
                }

                // Outside the try, so the progress bar is hidden even when parsing failed.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the progress bar and shows nothing to the user.
                error.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
            }
        })
        {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", APIKEY);
                return headers;
            }
        };


        // Each attempt waits up to 5000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(

                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The login request gets its own new queue, while both license checks use the shared
        // QuerySingleton queue.
        vQueue =  Volley.newRequestQueue(getApplicationContext());
        vQueue.add(request);

    }

/**
 * License check for the scanner route. The scanned object must hold "fleet", "api" and "url".
 * "name" is read with optString, so its absence is tolerated. The rules match fleetAddCheck, but
 * every value is read from the JSON object.
 */
private void checkCloudLisenceObj(JSONObject result)
{
    AppSettings appSets = new AppSettings(this.getBaseContext(), "SyrazoAjokki");

    try {
        // A missing "fleet" throws here, before any request is made. The outer catch then blanks
        // the fleet settings and shows the no-license toast.
        String url = appSets.getDbDefStr("apihost", "https://api.taxiservice.example") + "/api/v3.1/drivers/lischeck.php?id=" + result.get("fleet").toString();
        // The subscription flag is read once here and is only passed on to updateToServer on
        // success.
        boolean IsSubs = appSets.getBooleanDefFalse("subs");

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            response.toString();
                            // A missing "count" or "used" throws, and the catch below treats the
                            // reply as a failed license check.
                            int count = response.getInt("count");
                            int used = response.getInt("used");
                            String fid =result.get("fleet").toString();
                            String fapi =result.get("api").toString();
                            String furl = result.get("url").toString();

                            // A free license needs used below count and count above zero. For
                            // example, count 5 and used 4 passes, count 5 and used 5 shows nolis,
                            // and count 0 fails whatever used is.
                            if(  used < count && count > 0 )
                            {
                                // Even with a free license, all three fleet values must be
                                // non-empty, or the settings are blanked and lisensesetfails is
                                // shown.
                                if(fid.length()> 0 && fapi.length() > 0  && furl.length() > 0)
                                {
                                    // The four settings are stored before the server report and
                                    // navigation, so the main screen starts with the fleet already
                                    // configured.
                                    appSets.setDbString("fleetid", result.get("fleet").toString());
                                    appSets.setDbString("fleeturl", result.get("url").toString());
                                    appSets.setDbString("fleetkey",result.get("api").toString());
                                    appSets.setDbString("fleetname",result.optString("name"));


                                    showToast(getString(R.string.deviceconnected));
                                    Log.e("POST","SET FLEET 2");


                                    updateToServer(fid,IsSubs,"LOGIN");
                                    showToast(getString(R.string.welcome));

                                    Intent i = new Intent(getApplicationContext(), AjokkiMainActivity.class);
                                    // These flags clear the whole task, and finish ends this
                                    // activity, so Back from the main screen does not return to
                                    // login.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();

                                }
                                else
                                {
                                    appSets.setDbString("fleetid", "");
                                    appSets.setDbString("fleeturl","");
                                    appSets.setDbString("fleetkey","");
                                    appSets.setDbString("fleetname", "");

                                    showToast(getString(R.string.lisensesetfails));
                                    Log.e("POST","SET FLEET 1");
                                }
                            }
                            else
                            {
                                // No free license: the four fleet settings are reset to empty
                                // strings, so no earlier or partial fleet stays stored.
                                appSets.setDbString("fleetid", "");
                                appSets.setDbString("fleeturl","");
                                appSets.setDbString("fleetkey","");
                                appSets.setDbString("fleetname", "");
                                showToast(getString(R.string.nolis));
                                Log.e("POST","SET FLEET 1");
                            }
                        }
                        catch (Exception lisence) {

                            // A reply without the expected fields ends like a license refusal and
                            // uses the same blank-and-toast path.
                            appSets.setDbString("fleetid", "");
                            appSets.setDbString("fleeturl","");
                            appSets.setDbString("fleetkey","");
                            appSets.setDbString("fleetname", "");
                            showToast("You dont have any available cloud lisences, please contact to support");
                            Log.e("POST","SET FLEET 3");
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("LISENCE","VOLLEY ERROR!");
                        appSets.setDbString("fleetid", "");
                        appSets.setDbString("fleeturl","");
                        appSets.setDbString("fleetkey","");
                        appSets.setDbString("fleetname", "");
                        showToast("Internet connection error (v.err)");
                        Log.e("POST","SET FLEET 4");
                    }
                });

        // Queued on the app-wide QuerySingleton queue, and the reply is handled asynchronously
        // after this method returns.
        QuerySingleton.getInstance(LoginActivity.this).addToRequestQueue(jsObjRequest);
        QuerySingleton.getInstance(LoginActivity.this).getRequestQueue();


    } catch (Exception ask) {
        Log.e("LISENCE",ask.toString());
        appSets.setDbString("fleetid", "");
        appSets.setDbString("fleeturl","");
        appSets.setDbString("fleetkey","");
        appSets.setDbString("fleetname", "");
        showToast("You dont have any available cloud lisences, please contact to support");

    }




}

    /**
     * License check for the login route. It uses the four strings returned by the login API, and
     * name is stored exactly as given. It applies the same free-license rule and non-empty rule,
     * and the same blanking on every failure, as checkCloudLisenceObj.
     */
    private void fleetAddCheck(String api,String fleetid,String url,String name)
    {
        AppSettings appSets = new AppSettings(this.getBaseContext(), "SyrazoAjokki");

        try {
            // url1 is the license endpoint. It is kept separate from the url parameter, which is
            // the fleet url stored on success.
            String url1 = appSets.getDbDefStr("apihost", "https://api.taxiservice.example") + "/api/v3.1/drivers/lischeck.php?id=" + fleetid;
            boolean IsSubs = appSets.getBooleanDefFalse("subs");

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url1, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                response.toString();
                                int count = response.getInt("count");
                                int used = response.getInt("used");

                                // Same rule as the scanner route: used 3 of count 3 fails, used 2
                                // of count 3 passes.
                                if(  used < count && count > 0 )
                                {
                                    // All three strings must be non-empty, and name is not
                                    // checked. This test runs only after the network reply, so
                                    // empty values still cost one request.
                                    if(fleetid.length()> 0 && api.length() > 0  && url.length() > 0)
                                    {
                                        appSets.setDbString("fleetid", fleetid);
                                        appSets.setDbString("fleeturl", url);
                                        appSets.setDbString("fleetkey",api);
                                        appSets.setDbString("fleetname", name);


                                        showToast("You device is now connected to cloud!");
                                        Log.e("POST","SET FLEET 2");


                                        // The fleet id, not a device hash, is the id sent with
                                        // this report.
                                        updateToServer(fleetid,IsSubs,"LOGIN");
                                        showToast(getString(R.string.welcome));


                                        Intent i = new Intent(getApplicationContext(), AjokkiMainActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();

                                    }
                                    else
                                    {
                                        appSets.setDbString("fleetid", "");
                                        appSets.setDbString("fleeturl","");
                                        appSets.setDbString("fleetkey","");
                                        appSets.setDbString("fleetname", "");

                                        showToast(getString(R.string.lisensesetfails));
                                        Log.e("POST","SET FLEET 1");
                                    }
                                }
                                else
                                {
                                    // Failure branches reset all four keys together so they stay
                                    // consistent with each other.
                                    appSets.setDbString("fleetid", "");
                                    appSets.setDbString("fleeturl","");
                                    appSets.setDbString("fleetkey","");
                                    appSets.setDbString("fleetname", "");
                                    showToast(getString(R.string.nolis));
                                    Log.e("POST","SET FLEET 1");
                                }
                            }
                            catch (Exception lisence) {

                                appSets.setDbString("fleetid", "");
                                appSets.setDbString("fleeturl","");
                                appSets.setDbString("fleetkey","");
                                appSets.setDbString("fleetname", "");
                                showToast("You dont have any available cloud lisences, please contact to support");
                                Log.e("POST","SET FLEET 3");
                            }

                        }
                    }, new Response.ErrorListener() {

                        // A network error blanks the fleet and shows a connection toast instead of
                        // the license message.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("LISENCE","VOLLEY ERROR!");
                            appSets.setDbString("fleetid", "");
                            appSets.setDbString("fleeturl","");
                            appSets.setDbString("fleetkey","");
                            appSets.setDbString("fleetname", "");
                            showToast("Internet connection error (v.err)");
                            Log.e("POST","SET FLEET 4");
                        }
                    });

            QuerySingleton.getInstance(LoginActivity.this).addToRequestQueue(jsObjRequest);
            QuerySingleton.getInstance(LoginActivity.this).getRequestQueue();


        } catch (Exception ask) {
            // Reached when building or queueing the request throws, and it ends like the other
            // failures.
            Log.e("LISENCE",ask.toString());
            appSets.setDbString("fleetid", "");
            appSets.setDbString("fleeturl","");
            appSets.setDbString("fleetkey","");
            appSets.setDbString("fleetname", "");
            showToast("You dont have any available cloud lisences, please contact to support");

        }




    }

    /**
     * Returns the SHA-1 of a package signing certificate, encoded with Base64 flag 0 (DEFAULT),
     * which ends the text with a newline. For three package names it reads this app's own package.
     * Any other name reads one fixed package instead. If that package is absent, the exception is
     * logged and "" is returned. The loop overwrites out, so with several signatures only the hash
     * of the last one is kept.
     */
    private String getSha()
    {
        String out = "";
        String pakke = this.getPackageName();
        PackageInfo info;
        try {
            if(pakke.contentEquals("com.syrazo.trippilite"))
            {
                info = getPackageManager().getPackageInfo(pakke, PackageManager.GET_SIGNATURES);
            }
            else if(pakke.contentEquals("com.syrazo.trippipro"))
            {
                info = getPackageManager().getPackageInfo(pakke, PackageManager.GET_SIGNATURES);
            }
            else if(pakke.contentEquals("com.ewooks.taximeter"))
            {
                info = getPackageManager().getPackageInfo(pakke, PackageManager.GET_SIGNATURES);
            }
            else
            {
                 info = getPackageManager().getPackageInfo("com.syrazo.trippi.ajokki", PackageManager.GET_SIGNATURES);
            }

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());

                out = new String(Base64.encode(md.digest(), 0));
            }

        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        }
        catch (Exception e) {
            Log.e("exception", e.toString());
        }


        return out;
    }
    /**
     * Shows the translated message with the raw error code in brackets, for example "text
     * (error_29)".
     */
    private void showError(String Errormessage,String fieldErrors)
    {
        error.setVisibility(View.VISIBLE);
        error.setText(Errormessage + " (" + fieldErrors + ")");
    }

    /**
     * Long, centred toast, used for the results of the license checks and the scan.
     */
    private void showToast(String Message) {
        Toast toast = Toast.makeText(LoginActivity.this, Message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Receives the scanner result. A scanned text that parses as JSON goes to
     * checkCloudLisenceObj.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Must match the request code used when the scanner button starts SimpleScannerActivity.
        if(requestCode == 23984) {
            if (resultCode == RESULT_OK) {
                // Handle successful scan
                String contents = data.getStringExtra("SCAN_RESULT");
                // An OK result without a SCAN_RESULT extra is reported as a cancel.
                if(contents == null)
                {
                    showToast("QR result chanceled");
                }
                else{
                    try {

                        // Text that is not JSON is only logged, so the user gets no toast for it.
                        JSONObject result = new JSONObject(contents.toString());
                        checkCloudLisenceObj(result);

                    } catch (JSONException e) {
                        Log.e("QRCODE", e.toString());
                        e.printStackTrace();
                    }
                }
            }
            // 0 is the value of RESULT_CANCELED, so a cancelled scan shows the cancel toast.
            if (resultCode == 0) {
                // Handle cancel
                showToast("QR result chanceled");

            }
        }
    }
    /**
     * Binds the views and wires the four buttons. Network work starts only on button presses,
     * apart from the startup report.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // The startup report is sent before any view is bound and does not depend on user input.
        updateToServer();
        inputEmail = (EditText) findViewById(R.id.email);
        inputPassword = (EditText) findViewById(R.id.password);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnSignup = (AppCompatButton) findViewById(R.id.btn_signup);
        btnLogin = (AppCompatButton) findViewById(R.id.btn_login);
        btnReset = (AppCompatButton) findViewById(R.id.btn_reset_password);
        error = (TextView) findViewById(R.id.errorMessage);
        error.setVisibility(View.GONE);

        AppSettings appSets = new AppSettings(getApplicationContext(), "SyrazoAjokki");
        // "register_active" defaults to true, so the signup button stays visible unless the
        // setting is stored as false.
        if(appSets.getBooleanDefTrue("register_active"))
        {
            btnSignup.setVisibility(View.VISIBLE);
        }
        else{
            btnSignup.setVisibility(View.GONE);
        }

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration page in a browser, with DeviceID.getID() as the id query
                // value.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://register.taxiservice.example/register/mobile?id="+ DeviceID.getID()));
                startActivity(i);
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString();
                final String password = inputPassword.getText().toString();

                // Only empty fields are rejected. Whitespace-only input passes and is sent to the
                // server.
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(getApplicationContext(), "Enter email address!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getApplicationContext(), "Enter password!", Toast.LENGTH_SHORT).show();
                    return;
                }


                // The progress bar stays visible until one of the login request's listeners hides
                // it.
                progressBar.setVisibility(View.VISIBLE);
                checkCloudLisence(email, password);
            }
        });




        // Scanner route. It is allowed only when the "integrate" setting is true.
        final Button readin = (Button) findViewById(R.id.readfleet_id);
        readin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                AppSettings appSets = new AppSettings(getApplicationContext(), "SyrazoAjokki");
                boolean integrate = false;
                // If reading the setting throws, integrate stays false and the not-allowed toast
                // is shown.
                try {
                    integrate =  appSets.getBooleanDefFalse("integrate");
                }
                catch (Exception hahah){}
                if(integrate == true) {
                    Intent intent = new Intent(getApplicationContext(), SimpleScannerActivity.class);
                    startActivityForResult(intent,23984);
                }
                else
                {
                    showToast(getString(R.string.integrate_not_allowed));
                }

            }

        });



    }
}
