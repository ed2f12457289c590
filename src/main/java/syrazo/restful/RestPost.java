/*
 * Builds a JSON report of this device's settings, license, permissions and service state, posts it
 * to the app server with Volley, and writes the server's reply back into AppSettings.
 * executePostTask runs doInBackground on a single-thread executor, which gathers the fields and
 * hands them to postData. postData only enqueues the request on the shared queue and returns an
 * empty object at once. When a reply arrives, the listener calls handleResult if its "result" is
 * 200 and then always calls onPostExecute, which notifies the delegate. handleResult stores
 * license, routing, fleet and feature flags, and may start KML refresh tasks or post
 * notifications, each limited to once per day.
 */
package syrazo.restful;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.QuerySingleton;
import syrazo.taximetter.assynctasks.AssyncAnimalKML;
import syrazo.taximetter.assynctasks.AssyncKML;
import syrazo.taximetter.odb.TempData;
import syrazo.utils.DeviceID;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import users.models.Users;

/**
 * Holds the subscription flag, secret string, fleet override and type label given to the
 * constructor; doInBackground reads them to build the request, and the response callbacks read
 * them later on another path.
 */
public class RestPost{

    private final Context mContext;
    private final Boolean mSubsState;
    /**
     * Never sent as-is: md5 turns it into a hex digest, which goes both into the body field "data"
     * and into the Authorization header.
     */
    private final String mSha;
    public RequestQueue queue;
    /**
     * May be null; onPostExecute checks before calling it, so a null delegate just means no
     * completion callback.
     */
    public AsyncPost delegate=null;

    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; it sets the minimum gap between repeated version and
     * duplicate-device notifications.
     */
    private final float mAlertTime=1000*60*60*24;
    /**
     * Reloaded from settings right before each comparison, so the persisted value, not this field,
     * decides whether a notification is due.
     */
    private long mLastAlert=0;
    /**
     * When true, the fleet id passed in the constructor is sent instead of the one stored under
     * "fleetid".
     */
    private boolean mForeceFleet;
    private String mFFleetId;
    /**
     * Passed back unchanged as the second argument of AsyncPost.loginResult so the caller can tell
     * which post finished.
     */
    private String mType="";

    public RestPost(Context context,Boolean subscribe,String sha,AsyncPost delegate,boolean forcefleet,String fleetid,String type){


        mContext=context;
        mSubsState=subscribe;
        mSha=sha;
        this.delegate=delegate;
        mForeceFleet=forcefleet;
        mFFleetId=fleetid;
        // The queue comes from a shared singleton, so this request runs alongside any other Volley
        // traffic the app has queued.
        queue = QuerySingleton.getInstance(context).getRequestQueue();
        mType=type;
        // A single thread per instance, so calling executePostTask twice on one instance runs the
        // two builds one after the other.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());

    }

    private final ExecutorService executor;
    private final Handler handler;


    /**
     * Runs on the executor thread and ignores params. Nearly every put has its own try/catch, so a
     * missing or unreadable setting only drops that field and the rest of the report is still
     * sent. The returned string is discarded by executePostTask.
     */
    private String doInBackground(String... params) {
        AppSettings settings=new AppSettings(mContext,"SyrazoAjokki");
        Boolean subscrip=mSubsState;
        int driversCount=settings.getInt("drivecount");
        Double totalkm=0d;
        Boolean obden=settings.isODBEnalbed();
        try{
            // If the stored value is missing or not a number, the exception is swallowed and
            // totalkm stays 0.
            totalkm= Double.valueOf(settings.getDbString("totaldriven", true));
        }
        catch (Exception ex){

        }
        String id=new DeviceID(mContext).getID();
        String helper_id= helpperUtils.getUniquePsuedoID();
        String app_version;

        // The stored pairing code is used when present; otherwise the static DeviceID.getID()
        // result is sent as "pair".
        String deviceUcode=settings.getDbDefStr("pairing",DeviceID.getID());

        String packagename=mContext.getPackageName();


        String fleetid="";
        // The forced id from the constructor takes precedence; otherwise the fleet id saved
        // earlier, which handleResult may have written on a forced join, is sent, or "" if none.
        if(!mForeceFleet){
            fleetid=settings.getDbDefStr("fleetid","");
        }
        else
        {
            fleetid=mFFleetId;
        }

        // Defaults to 3 until a server reply stores "maxusers" under "subsuser", so the server
        // sees back the limit it last issued.
        int subs_users=settings.getIntSetDefault("subsuser",3);

        JSONObject data = new JSONObject();
        // Any exception not caught by an inner block ends the rest of this block; the independent
        // blocks after it still run and add their fields.
        try{
            data.put("deviceId",id);
            data.put("subscribe",subscrip);
            data.put("drivers",driversCount);
            data.put("totalkm",totalkm);
            // The secret is sent only as its 32-character lowercase hex MD5 digest; a null mSha
            // throws here and skips the rest of this block.
            data.put("data",md5(mSha));
            data.put("permid",helper_id);
            data.put("pair",deviceUcode);
            data.put("package",packagename);
            data.put("fleetid",fleetid);
            data.put("users",subs_users);
            try{
                data.put("dbid",settings.getDbString("deviceuid",false));
            }
            catch (Exception ex){
                ex.toString();
            }

            try{
                // This "pa" value is replaced by the put further down, which uses getDbDefStr and
                // therefore sends "" when nothing is stored.
                data.put("pa",settings.getDbString("banicpasswd",false));
            }
            catch (Exception ex){
                ex.toString();
            }

            try{
                TempData tempData = new TempData(mContext);
                data.put("debug",tempData.getStringVal("temp_debug"));
                data.put("obden",obden);
            }
            catch (Exception ex){
            }

            String cnntry="";
            try{
                cnntry= helpperUtils.getUserCountry(mContext);
            }
            catch (Exception ex){
                Log.e("POST",ex.toString());
            }

            try{
                // The country is appended to the settings key, e.g. country "fi" reads key
                // "subsdata,fi"; if the country lookup failed, the key is "subsdata,".
                data.put("subsdata",settings.getDbString("subsdata,"+cnntry,false));
                data.put("subsid",settings.getDbString("subsid",false));
                // Written again by the later country check, so the final "country" is whatever the
                // second lookup returns.
                data.put("country",cnntry);
            }

            catch (Exception ex){
                Log.e("POST",ex.toString());
            }


            try {
                // Stays "v0.00" when the package manager cannot find this package; any other
                // failure sends "-" instead.
                String version="v0.00";
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    version = pInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                app_version=version;
                data.put("appver",app_version);
            }
            catch (Exception what){
                data.put("appver","-");
            }

            try{
                data.put("username",settings.getDbString("uname",false));
            }
            catch (Exception ex){
                Log.e("SEND",ex.toString());
            }
        }

        catch (Exception ex){
            ex.toString();
        }

        try{
            data.put("dbsize",settings.getDbString("slqdbsize",false));
        }
        catch (Exception ex){
        }

        try{
            data.put("registered",settings.getDbString("licence",false));
        }
        catch (Exception ex){
        }

        try{
            // Sent as the strings "true"/"false", unlike "contract" and "otransport", which are
            // JSON booleans.
            String mode="false";
            if(settings.getBooleanDefFalse("taximode")){
                mode="true";
            }
            data.put("taximode",mode);
        }

        catch (Exception ex){
        }

        try{
            data.put("brand",DeviceID.getDeviceName());
        }
        catch (Exception ex){
        }

        try{
            data.put("pa",settings.getDbDefStr("banicpasswd",""));
        }
        catch (Exception ex){
        }

        //COUNTRY CHECK
        try{
            data.put("country", helpperUtils.getUserCountry(mContext));
        }
        catch (Exception ex){
        }

        try{
            boolean contract=settings.getBooleanDefFalse("start_with_contract");
            data.put("contract",contract);
            data.put("otransport",settings.getBooleanDefFalse("transpondermode"));

        }
        catch (Exception ex){
        }

        // 1.Location version
        String locVersion="";
        try {
            // Background location permission exists only from Android 10 (Q), so older devices
            // report "notset"; "fail" marks an exception during the check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    int loc = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (loc != PackageManager.PERMISSION_GRANTED) {
                        locVersion="false";
                    } else {
                        locVersion="true";
                    }
            }
            else
            {
                locVersion="notset";
            }
        }
        catch (Exception ex){
            locVersion="fail";
        }
        try {
            data.put("bgloc",locVersion);
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }

        try {
            data.put("sdk",DeviceID.getAndroidVersionNumber());
        }
        catch (JSONException ex){
        }

        try {
            data.put("cmid",settings.getDbDefStr("msgtoken",""));
        }
        catch (JSONException ex){
        }

        try {
            data.put("shifton",settings.getBooleanDefFalse("shiftrun"));
        }
        catch (JSONException ex){
        }

        try {

            // State checks stop at the first failure; the part collected so far is sent
            String out="";
            try{
                LocationManager locationManager=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
                boolean enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if(enabled) {
                        out+="GPS=Active:";
                    }
                    else
                    {
                        out+="GPS=Disabled:";
                    }
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    out+="FineLocation=Disabled:";
                }
                else
                {
                    out+="FineLocation=Active:";
                }
                PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                int sdk_version=android.os.Build.VERSION.SDK_INT;
                // An app exempt from battery optimization is reported as "BO=Disabled", and a
                // non-exempt one as "BO=Active".
                if(pm.isIgnoringBatteryOptimizations(packagename)){
                    out+="BO=Disabled:";
                }
                else
                {
                    out+="BO=Active:";
                }
                if(pm.isPowerSaveMode()){
                    out+="DPSave=On:";
                }

                // Same Android 10 gate as the bgloc field; below Q no BLoc segment is written at
                // all.
                if(sdk_version>=android.os.Build.VERSION_CODES.Q){
                    int loc = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (loc != PackageManager.PERMISSION_GRANTED) {
                        out+="BLoc=Disabled:";
                    }
                    else
                    {
                        out+="BLoc=Active:";
                    }
                }


                if(helpperUtils.isTrackingRunning(mContext)){
                    out+="TRunning=OK:";
                }
                else{
                    out+="TRunning=NOK :";
                }
                if(settings.getBooleanDefFalse("shiftrun")){
                    out+="SRunning=OK:";
                }
                else{
                    out+="SRunning=NO:";
                }

                //.TaxiMsgCenter

                if(settings.getBooleanDefFalse("taximsgcenter")){
                    out+="MgC=OK:";
                }
                else{
                    out+="MgC=Disabled:";
                }

                //.Storage write

                int storage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if(storage != PackageManager.PERMISSION_GRANTED){
                    out+="Storage=Disabled:";
                }
                else{
                    out+="Storage=OK:";
                }
                //. check internet
                if(helpperUtils.checkInternetConnection(mContext)){
                    out+="INTERNET=OK:";

                }
                else{
                    out+="INTERNET=Disabled:";
                }

                //.Overlay enabled
               if(Settings.canDrawOverlays(mContext)){
                   out+="DrawO=OK:";
               }
               else {
                   out+="DrawO=Disabled:";
               }
               // Reports whether the poll service is running, as GenUtils.isPollServiceRunning
               // sees it.
               if(GenUtils.isPollServiceRunning(mContext)){
                   out+="Autostart=RUNNING:";
               }
               else {
                   out+="Autostart=NOT RUNNING:";
               }

               if(NotificationManagerCompat.from(mContext).areNotificationsEnabled()){
                   out+="Push=Active:";
               }
               else {
                   out+="Push=Disabled:";
               }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            // Runs even after an exception inside the checks, so the server receives the partial
            // string built up to that point.
            data.put("statelog",out);

        }
        catch (JSONException ex){
        }

        try {

            // The host can be overridden by the "apphost" setting; the fixed API path is always
            // appended to it.
            String USER_URL=settings.getDbDefStr("apphost", "https://app.taxiservice.example") + "/api/v3.1/drivers/adddata.php";
            // postData only enqueues the request and returns an empty object; the reply is handled
            // later by the Volley listener, not here.
            JSONObject pp = postData(USER_URL,data);
            // The string is always "{}" because postData returns a fresh object; the caller does
            // not use it.
            return pp.toString();

        }
        catch (Exception ex){
            ex.toString();
            Log.e("POST",ex.toString());
            // On a failure while building the URL or queuing the request, the message is returned
            // and nothing is sent, so onPostExecute and the delegate are not called.
            return ex.getLocalizedMessage();
        }

    }


    /**
     * Called only when the reply's "result" is 200, and then branches on "code": 200 runs the full
     * settings update, 2004 only updates the drive count and "ensubs", and any other code changes
     * nothing. Most fields have their own try, so a missing key skips just that setting.
     */
    private void handleResult(JSONObject jsonObject) {

        try {

            // The keys read before the first inner try ("unlimited", "forced", "drives",
            // "license", "scver") are required: if any is missing, getString throws to the outer
            // catch and no setting from this reply is stored.
            if(jsonObject.getInt("code")==200){

                //200 Success

                String unlimit=jsonObject.getString("unlimited");

                String forced=jsonObject.getString("forced");
                String forcedcount=jsonObject.getString("drives");

                AppSettings appSettings=new AppSettings(mContext,"SyrazoAjokki");

                String license=jsonObject.getString("license");
                String  forceupdate=jsonObject.getString("scver");

                {
                    boolean contains = unlimit.contains("true");
                    // Both conditions are needed: e.g. unlimited "true" with license "ABCD"
                    // (length 4) grants unlimited use, but license "abc" falls to the else branch,
                    // which clears both the flag and the stored licence.
                    if(contains && license.length()>3){
                        appSettings.setBoolean("unlimit",true);
                        appSettings.setDbString("licence",license);

                        //Check expire
                        try{
                            boolean expire=jsonObject.getString("expire").contains("true");
                            if(expire){
                                appSettings.setBoolean("expired",true);
                                // A non-numeric expire_days throws into the catch below after
                                // "expired" is already set to true, leaving daystoexpire
                                // unchanged.
                                int dayToExpire= Integer.valueOf(jsonObject.getString("expire_days"));
                                appSettings.setInt("daystoexpire",dayToExpire);
                                // Negative days revoke unlimited use, e.g. expire_days "-2" stores
                                // -2 and sets unlimit false, while the licence string stays
                                // stored.
                                if(dayToExpire<=-1){
                                    appSettings.setBoolean("unlimit",false);
                                }

                            }
                            else
                            {
                                appSettings.setBoolean("expired",false);
                                appSettings.setInt("daystoexpire",0);
                            }
                        }
                        catch (Exception ex){
                            Log.e("POST","JSON RESSULT:"+ex.toString());
                        }

                    }
                    else
                    {
                        appSettings.setBoolean("unlimit",false);
                        appSettings.setDbString("licence","");

                    }
                    // Only when the server forces it does its "drives" count replace the local
                    // drive count; a non-numeric count is ignored.
                    if(forced.contains("true")){
                        try{
                            appSettings.setInt("drivecount",Integer.valueOf(forcedcount));
                        }
                        catch (Exception ex){

                        }

                    }

                    if(forceupdate.length()>0){
                        try {
                            // Versions compare as doubles, e.g. server "12.5" against stored "12"
                            // starts both KML tasks and then stores "12.5". If the stored value is
                            // missing or not a number, the exception skips the refresh and the new
                            // version is not saved.
                            Double newKMLTime=Double.valueOf(forceupdate);
                            MyLog.d("FORCEUPDATEKML","KML-VERSION:"+newKMLTime);
                            if(newKMLTime>Double.valueOf(appSettings.getDbString("scver",true))){
                                AssyncKML ext=new AssyncKML(null,mContext, false, true, null,false,false);
                                ext.execute("");
                                AssyncAnimalKML assyncAnimal = new AssyncAnimalKML(null, mContext, false, true, null,false,false);
                                assyncAnimal.execute();
                                // Saved only after both tasks have been started, so a failure
                                // while starting them leaves the old version and the refresh is
                                // tried again on the next reply.
                                appSettings.setDbString("scver",forceupdate);
                            }
                        }
                        catch (Exception ex){
                            Log.e("FORCEUPDATEKML",ex.toString());
                        }


                    }

                }

                // Provider parse

                try {
                    String providerK=jsonObject.getString("pre");
                    Log.e("POST","SET NEW PROVIDE "+providerK);

                    // A non-numeric or missing "pre" is logged and the previous route preference
                    // stays.
                    appSettings.setInt("prefroute",Integer.parseInt(providerK));
                }
                catch (Exception ex){
                    Log.e("POST",ex.toString());
                }

                //Fixroute
                try {
                    String fixrouteK=jsonObject.getString("fixroute");
                    Log.e("POST","SET NEW PROVIDE "+fixrouteK);

                    appSettings.setInt("preffixroute",Integer.parseInt(fixrouteK));
                }
                catch (Exception ex){
                    Log.e("POST",ex.toString());
                }

                try {
                    // Stored as-is; an empty string from the server overwrites any earlier key.
                    String storeRQ=jsonObject.getString("rqcode");
                    appSettings.setDbString("mapquestkey",storeRQ);
                }
                catch (Exception ex){
                    Log.e("POST",ex.toString());
                }

                //VERSION CHECK

                try{

                    // Compares the installed versionCode with the server's integer "version"; a
                    // parse failure or missing key silently skips the check.
                    int version=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    int newVersion=Integer.parseInt(jsonObject.getString("version"));
                    if(newVersion>version){
                        long currentTime= System.currentTimeMillis();
                        mLastAlert=appSettings.getLong("versioalert");
                        long delta=currentTime-mLastAlert;
                        // The notification fires at most once per mAlertTime: e.g. a last alert
                        // one hour ago gives a delta of 3,600,000 ms, under 86,400,000, so nothing
                        // is shown.
                        if(delta>=mAlertTime){
                            appSettings.setLong("versioalert",currentTime);
                            showAlert();
                        }
                    }
                }
                catch (Exception ex){
                }

                try{
                    String enSubs=jsonObject.getString("ensubs");
                    appSettings.setDbString("ensubs",enSubs);
                }
                catch (Exception ex){

                }

                //Check device UID

                try{
                    String deviceID=jsonObject.getString("id");

                    appSettings.setDbString("deviceuid",deviceID);
                }
                catch (Exception ex){
                    ex.toString();
                }

                //Check register info
                try{
                    String register=jsonObject.getString("register");
                    appSettings.setBoolean("register_active",register.contains("true"));
                }
                catch (Exception ex){
                    ex.toString();
                }

                //Check clouddata
                try{
                    String cloud=jsonObject.getString("cloud");
                    if(cloud.contains("true")){
                        appSettings.setBoolean("cloud",false);
                    }
                    else
                    {
                        appSettings.setBoolean("cloud",false);
                    }
                }
                catch (Exception ex){

                }

                try{

                    String log=jsonObject.getString("msgcenter");
                    // A device for which helpperUtils.isCabidi returns true always gets the
                    // message center enabled, whatever the server sent.
                    appSettings.setBoolean("taximsgcenter",log.contains("true"));

                    //Command center special

                    if(helpperUtils.isCabidi(mContext)) {
                        appSettings.setBoolean("taximsgcenter", true);
                    }

                }
                catch (Exception ex){

                }
                //FISKUDIS
                try{
                    String fiskudis=jsonObject.getString("fiskudis");
                    appSettings.setBoolean("fiskudis",fiskudis.contains("true"));
                }
                catch (Exception ex){
                }

                //setup user agent
                try{

                    String agent=jsonObject.getString("useragent");
                    // A non-empty agent is stored, with "cab" appended on isCabidi devices; an
                    // empty or missing value falls back to the app's fixed package id.
                    if(agent.length()>0){
                        //Special cabidi check

                        if(helpperUtils.isCabidi(mContext)) {
                            appSettings.setDbString("useragent", agent+"cab");
                        }
                        else
                        {
                            appSettings.setDbString("useragent", agent);
                        }

                    }
                    else
                    {
                        appSettings.setDbString("useragent", "com.syrazo.trippilite");
                    }
                }
                catch (Exception ex){
                    appSettings.setDbString("useragent", "com.syrazo.trippilite");
                }

                try{
                    String duplicatefound=jsonObject.getString("dublicated");
                    // Uses the same one-day limit as the version notice, but its own "dublealert"
                    // timestamp, so the two notifications are rate-limited separately.
                    if(duplicatefound.contains("true")){
                        long cTime=System.currentTimeMillis();
                        mLastAlert=appSettings.getLong("dublealert");

                        if((cTime-mLastAlert)>=mAlertTime){
                            appSettings.setLong("dublealert",cTime);

                            GenUtils.placeWarnNotification(mContext,mContext.getString(R.string.dublicatewarning));
                        }

                    }
                }
                catch (Exception ex){
                }


                //check block status
                try{
                    String blockState=jsonObject.getString("blocked");
                    appSettings.setBoolean("deviceisblocked",blockState.contains("true"));
                }
                catch (Exception ex){
                }

                //Check missing company info

                try{
                    String missingInfo=jsonObject.getString("missingcomppany");
                    appSettings.setBoolean("coinfoneeded",missingInfo.contains("true"));
                }
                catch (Exception ex){
                }

                //Check disable edit
                try{
                    String emailAd=jsonObject.getString("disableedit");
                    appSettings.setBoolean("preventEdit",emailAd.contains("true"));
                }
                catch (Exception ex){
                }

                //Check maxusers

                try{
                    // This stored limit is what doInBackground sends as "users" on the next post.
                    int max=jsonObject.getInt("maxusers");
                    appSettings.setInt("subsuser",max);
                }
                catch (JSONException ex){
                    ex.printStackTrace();

                }

                try{
                    boolean integrate=jsonObject.getString("integrate").contains("true");
                    appSettings.setBoolean("integrate",integrate);
                }
                catch (Exception ex){
                }

                try{
                    boolean verified=jsonObject.getString("verified").contains("true");
                    appSettings.setBoolean("verified",verified);
                }
                catch (Exception ex){
                }

                try{
                    // The flag is stored inverted: "hideprice" containing "true" stores
                    // showpriceonpublic as false.
                    boolean showPrice=!jsonObject.getString("hideprice").contains("true");
                    appSettings.setBoolean("showpriceonpublic",showPrice);
                }
                catch (Exception ex){
                }

                //Transpond
                try{
                    boolean mode=jsonObject.getString("transponder").contains("true");
                    appSettings.setBoolean("transpondershow",mode);
                }
                catch (Exception ex){
                }
                //Location settings

                try{
                    appSettings.setInt("loctime",Integer.valueOf(jsonObject.getString("loctime")));
                }
                catch (Exception ex){
                }

                try{
                    appSettings.setInt("locdist",Integer.valueOf(jsonObject.getString("locdist")));
                }
                catch (Exception ex){
                }

                try{
                    // The server key "locinterval" is stored under the settings key
                    // "locainterval"; readers must use the latter.
                    appSettings.setInt("locainterval",Integer.valueOf(jsonObject.getString("locinterval")));
                }
                catch (Exception ex){
                }

                try{
                    boolean cloudadmin=jsonObject.getString("clouduseradmin").contains("true");
                    // Losing cloud admin also deletes the locally stored cloud users; a missing
                    // key changes neither.
                    if(cloudadmin){
                        appSettings.setBoolean("clouduseradmin",true);
                    }
                    else
                    {
                        appSettings.setBoolean("clouduseradmin",false);
                        new Users(mContext).deleteCloudUsers();
                    }
                }
                catch (Exception ex){
                }

                try{
                    boolean bill=jsonObject.getString("bill").contains("true");
                    appSettings.setBoolean("bill",bill);
                }
                catch (Exception ex){
                }

                try{
                    boolean privacypolicy=jsonObject.getString("tlock").contains("true");
                    // Lifting the lock also clears "taximeterdisabled"; setting the lock leaves
                    // that flag as it was.
                    if(privacypolicy){

                        appSettings.setBoolean("taximeterlock",true);
                    }
                    else
                    {
                        appSettings.setBoolean("taximeterlock",false);
                        appSettings.setBoolean("taximeterdisabled",false);
                    }
                }
                catch (Exception ex){
                    ex.toString();
                }

                try{
                    boolean onlyMettered=jsonObject.getString("onlycontract").contains("true");

                    helpperUtils.getUserCountry(mContext);
                    // Stored on every 200 reply that carries "onlycontract", even when it is
                    // false.
                    appSettings.setBoolean("forcedisablemettered",onlyMettered);
                }
                catch (Exception ex){
                }

                {
                    try{
                        {
                            String forcedjoin=jsonObject.getString("forcejoin");
                            // The fleet fields are written one by one: fleetid is saved first, so
                            // a missing "backend" or "appkey" throws after it, leaving fleeturl
                            // and fleetkey as they were. "fleetname" uses optString and becomes ""
                            // when absent.
                            if(forcedjoin.contains("true")){
                                //Add device to fleet id
                                appSettings.setDbString("fleetid",jsonObject.getString("fleetid"));
                                appSettings.setDbString("fleeturl",jsonObject.getString("backend"));
                                appSettings.setDbString("fleetkey",jsonObject.getString("appkey"));
                                appSettings.setDbString("fleetname",jsonObject.optString("fleetname"));
                            }
                        }
                    }
                    catch (Exception ex){
                        Log.e("FORCEJOIN",ex.toString());
                    }
                }
            }
            else
            {
                //handle else status
                if(jsonObject.getInt("code")==2004){
                    MyLog.d("POST","2004");


                    AppSettings appSettings=new AppSettings(mContext,"SyrazoAjokki");
                    // getInt is required here; if "count" is missing, the outer catch logs it and
                    // "ensubs" is not updated either.
                    int count=jsonObject.getInt("count");
                    MyLog.d("POST","Count:"+count);
                    appSettings.setInt("drivecount",count);

                    try{
                        String enSubs=jsonObject.getString("ensubs");
                        appSettings.setDbString("ensubs",enSubs);
                    }
                    catch (Exception ex){

                    }
                }
            }
        }
        catch (Exception ex){
            Log.e("POST",ex.toString());
        }


    }

    /**
     * Returns the lowercase hex MD5 of the input's default-charset bytes. Each byte gives two hex
     * digits, high nibble first, e.g. 0xA3 gives "a3", so the result is 32 characters. Returns ""
     * only if MD5 is unavailable; a null input throws NullPointerException to the caller.
     */
    private static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Two hex characters per digest byte, so the builder is sized to twice the digest
            // length.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : a) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fire-and-forget: the delegate is told about completion from the Volley callbacks, not when
     * this task ends.
     */
    public void executePostTask() {
        executor.execute(() -> {
            doInBackground();
        });
    }

    /**
     * Ignores result; the delegate always receives the fixed text "DONE POST" with mType, on
     * success and on error alike.
     */
    protected void onPostExecute(String result) {
        if(delegate!=null){
            delegate.loginResult("DONE POST",mType);
        }

    }


    /**
     * Enqueues an asynchronous POST with Parameters as the JSON body and returns the empty pobject
     * right away, before any reply exists. The reply is processed only in the listeners below.
     */
    public JSONObject postData(String Url, JSONObject Parameters) {
        JSONObject pobject=new JSONObject();
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                Url, Parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or non-numeric "result" throws, is logged, and skips handleResult;
                    // onPostExecute still runs after it.
                    if(response.getInt("result")==200){
                        //JSON OK

                        handleResult(response);

                    }
                }
                catch (Exception ex){
                    Log.e("POST","ERROR:"+ex.toString());
                }
                // Reached whether or not handleResult ran, so the delegate is notified for any
                // reply that parses as JSON.
                onPostExecute(response.toString());
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("POST",error.toString());
                        // Network errors, HTTP error codes and unparsable replies end here, and
                        // the delegate is called just as on success.
                        onPostExecute(error.toString());
                    }

                })
        {
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization",md5(mSha) );
                return headers;
            }

        };
        // Adding request to request queue
        queue.add(jsonObjRequest);

        return pobject;
    }

    /**
     * Posts a high-priority notification that opens the app-store page for this app. Exceptions
     * are swallowed, so a missing channel or permission just means no notification.
     */
    public void showAlert(){
        try{

            String juikastore="com.ewooks.taximeter";
            String proStoreId="com.syrazo.trippipro";
            String stadardStoreId="com.syrazo.trippilite";
            String olderiId="com.syrazo.trippi.ajokki";

            String packageName=mContext.getPackageName();
            // Falls back to the oldest package id unless the running package equals one of the
            // three other ids; they are distinct, so at most one replaces it.
            String currentId=olderiId;
            if(packageName.contentEquals(stadardStoreId)){
                currentId=stadardStoreId;
            }
            if(packageName.contentEquals(proStoreId)){
                currentId=proStoreId;
            }

            if(packageName.contentEquals(juikastore)){
                currentId=juikastore;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="+currentId));
            // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later;
            // the intent is not changed after creation.
            PendingIntent pIntent = PendingIntent.getActivity(mContext,0,intent,PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,"19483219292");
            mBuilder.setSmallIcon(R.drawable.notifaction_icon);
            mBuilder.setContentTitle(mContext.getString(R.string.app_name));
            mBuilder.setContentText(mContext.getString(R.string.newversion));
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setContentIntent(pIntent);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
            // The notification id comes from helpperUtils.getId() for each call.
            notificationManagerCompat.notify(helpperUtils.getId(),mBuilder.build());
        }
        catch (Exception ex){
        }

    }

    /**
     * Completion callback: loginResult gets a fixed status string and the type label given to the
     * RestPost constructor.
     */
    public interface AsyncPost{
        void loginResult(String result,String ssss);

    }


}
