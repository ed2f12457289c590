package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ServerValue;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.gson.Gson;
import syrazo.helpper.FirebaseHelper;
import syrazo.restful.ReceipePost;
import syrazo.restful.RestPost;
import syrazo.restful.TransactionPost;
import syrazo.taximessage.fragments.AcceptedRequestFragment;
import syrazo.taximessage.message.GetRequests;
import syrazo.taximessage.rest.AccountLogin;
import syrazo.taximessage.rest.AcountState;
import syrazo.taximetter.fragments.ExtraTarifSettings;
import syrazo.taximetter.fragments.FuelSettings;
import syrazo.taximetter.fragments.HistoryFragment;
import syrazo.taximetter.fragments.HudFragment;
import syrazo.taximetter.fragments.NavigationFragment;
import syrazo.taximetter.fragments.SettingsTabFragment;
import syrazo.taximetter.fragments.SplitPriceFragment;
import syrazo.taximetter.fragments.StopQueryFragment;
import syrazo.taximetter.fragments.aboutFragment;
import syrazo.taximetter.fragments.loginFragment;
import syrazo.taximetter.fragments.odoQueryFragment;
import syrazo.taximetter.fragments.pointDataFragment;
import syrazo.taximetter.fragments.trafficFragment;
import syrazo.taximetter.models.Driver;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.DeviceID;
import syrazo.utils.MyLog;
import syrazo.utils.PermissionsUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.HandleStatics;
import syrazo.worktime.WorkTime;
import java.util.Map;
import java.util.Stack;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.events.MapListener;

/**
 * Main screen of the meter. It receives callbacks from its fragments, the REST tasks and the
 * tracker service, and it holds the fare tables and the settings used for pricing and for location
 * pushes.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView,
        MapListener,
        SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,
        loginFragment.OnAboutView,
        NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView,
        KMLDelegate,
        KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost,
        AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost,
        GetRequests.AsyncPost,
        AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView
{

    private boolean fragmentOpen;


    /**
     * This is static, so it is shared by every instance. Together with the "unlimit" setting it
     * decides whether any location is sent to Firebase.
     */
    public static boolean mIsSubs = false;
    private long mLastPushLocUpdate;

    /**
     * Static and null until assigned. The methods below dereference it without a check.
     */
    public static AppSettings mSettings = null;


    String mTaxiState = "FREE";
    public String temp_track_id = "";


    /**
     * priceTag reads indexes 0 to 3, so both arrays need at least four entries.
     */
    public double[]  mFareRates;
    public double[]  mNightFareRates;

    public boolean TAXIMODE;
    /**
     * The value 20 selects the night tariff in priceTag. Any other value uses the day tariff.
     */
    public int taxiPriceMode;

    private FirebaseAuth mAuth;

    private FirebaseHelper  firebaseHelper;
    private FirebaseHelper  firebaseTrackHelper;


    public ReceipeMode ORGINAL_RECEIPE;

    private Stack<Fragment> stack;



    // QUERY PERMISSIONS IF MISSING!
    public void permissionLoop()
    {
        // Each call performs only the step for the current state, so the caller must call again to
        // move forward. This method sets the status in only two branches. Every state not listed
        // here, including ALL_PERMISSIONS_DONE and READY, falls into the final branch.
        GlobalVariables.PermissionCheck mState = GlobalVariables.getInstance().getPermissionStatus();

        if (mState == GlobalVariables.PermissionCheck.START)
        {
            PermissionsUtils.queryDisableBatteryOptimization(this);

        }
        else if (mState == GlobalVariables.PermissionCheck.BATTERY_QUERY_DONE)
        {
            PermissionsUtils.queryBackgroundLocPermission(this);

        }
        else if (mState == GlobalVariables.PermissionCheck.WAITING_LOCATION_RESULT)
        {
            // Nothing advances while in this state until the status is changed.
            Log.e("PERMISSION","WAITING LOCATION PERMISSION!");
        }
        else if (mState == GlobalVariables.PermissionCheck.BGLOCATION_DONE)
        {
            Log.e("PERMISSION","LOCATION IS READY");
            PermissionsUtils.queryFilePermission(this);

        }
        else if (mState == GlobalVariables.PermissionCheck.FILEPERMSSION_DONE)
        {
            Log.e("PERMISSION","WE ARE DONE");
            PermissionsUtils.requestNotificationPermission(this);
        }
        else if (mState == GlobalVariables.PermissionCheck.NOTIFICATION_PERMISSION_DONE)
        {
            Log.e("PERMISSION","NOTIFICATION PERMISSION IS READY");
            // This is set before the consent check, so the next call takes the final branch and
            // starts location.
            GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.ALL_PERMISSIONS_DONE);
            EUConsentCheck();
        }

        else
        {
            Log.e("PERMISSION","PERMISSION READY");

            FirebaseInAppMessaging.getInstance().triggerEvent("permission_query_ready");

            GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.READY);
            initializeCurrentLocation(isMyServiceRunning(getApplication()));

        }

    }



    public void placeWarnNotification(String text)
    {
        // Any failure is swallowed, so no notification is shown and no error reaches the caller.
        try{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "19483219292")
                    .setSmallIcon(2131230971)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(helpperUtils.getId(), builder.build());
        }catch (Exception e)
        {

        }
    }




    public void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count read just after it can still be above
        // zero. In that case one more pop is queued.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        try {
            if(fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStack();
            }
            }catch(Exception e)
            {
        }

    }



    public void postReceipe(String status, String type, float cash)
    {
        String userCountry ="";

        try{
            userCountry = helpperUtils.getUserCountry(this);
        }catch (Exception e)
        {
            Log.e("TransactionPost",e.toString());
        }


        Context m = getApplicationContext();


        new TempData(m);
        // ORGINAL_RECEIPE must already be set. A null here throws outside every try block, so the
        // caller gets the exception.
        String tripId = ORGINAL_RECEIPE.getReceipeNum();


        String  receipe = "" ;
        try{
            Log.e("RECEIPE",tripId);
            // The Gson round-trip edits a copy, so the status, currency and company written below
            // never change ORGINAL_RECEIPE.
            Gson gson=new Gson();
            String temp =  gson.toJson(ORGINAL_RECEIPE, ReceipeMode.class);

            Log.e("RECEIPE",temp);
            ReceipeMode temp2 = gson.fromJson(temp, ReceipeMode.class);


            temp2.setReceipeNum(tripId);
            temp2.setPaymentStatus(status);

            temp2.currency =  mSettings.getDbDefStr("taxicurrency","");;


            // An empty company falls back to the "taxicoinfo" setting, or "-" when that is unset.
            // If anything in this block throws, receipe stays "".
            if(temp2.comppany.length()<=0)
            {
                temp2.comppany = mSettings.getDbDefStr("taxicoinfo","-");
            }


            receipe  =  gson.toJson(temp2);


        }catch (Exception ex)
        {
            Log.e("RECEIPE","FAILS:" + ex.toString());
        }

        // Finnish users only
        try{
            if (userCountry != null && (userCountry.contains("fi") || userCountry.contains("FI") || userCountry.contains("Fi")))
            {
                Log.e("TransactionPost","callpost");
                new ReceipePost(getBaseContext(), receipe, tripId, status, "", false, type).execute();
            }


        }catch (Exception ex)
        {
            Log.e("TransactionPost",ex.toString());
        }



        try{

            helpperUtils h = new helpperUtils(getApplicationContext());
            JSONObject j = null;
            // The length check skips the JSON parse and the payment totals when serialization
            // failed and receipe is still "".
            if (h.logedIn() && receipe.length() > 3)
            {
                j = new JSONObject(receipe);
                j.put("type",type);
                j.put("sumup_txid","");
                j.put("merchant_code","");

                // A payment that is not deleted adds the cash to the totals, and a deleted one
                // removes it. The flag is false only for CASH and true for every other type.
                if (!status.equals("deleted"))
                {
                    if (type.equals("CASH"))
                    {
                        HandleStatics.appendPayment(cash, mSettings, false);
                    }
                    else
                    {
                        HandleStatics.appendPayment(cash, mSettings, true);
                    }

                }
                if (status.equals("deleted"))
                {
                    if (type.equals("CASH"))
                    {
                        HandleStatics.removePayment(cash, mSettings, false);
                    }
                    else
                    {
                        HandleStatics.removePayment(cash, mSettings, true);
                    }
                }


                new TransactionPost(getBaseContext(), j, 0L).execute();
            }
        }catch (Exception ex)
        {
            Log.e("RECEIPE",ex.toString());
        }
    }


    /**
     * String.format uses the default locale, so a rate of 1.5 can come out as "1,50". T1 to T4 are
     * sent as strings, while start, wait, min and minute are sent as numbers.
     */
    public String priceTag()
    {
        String T1,T2,T3,T4;

        T1 = String.format("%.2f", mNightFareRates[0]);
        T2 = String.format("%.2f", mNightFareRates[1]);
        T3 = String.format("%.2f", mNightFareRates[2]);
        T4 = String.format("%.2f", mNightFareRates[3]);

        String T11, T22, T33, T44;
        T11 = String.format("%.2f", mFareRates[0]);
        T22 = String.format("%.2f", mFareRates[1]);
        T33 = String.format("%.2f", mFareRates[2]);
        T44 = String.format("%.2f", mFareRates[3]);


        String cur =  mSettings.getDbDefStr("taxicurrency", "EUR");

        double tstart = mSettings.getDouble("taxibaseprice");
        double tstartN = mSettings.getDouble("taxibasenightprice");
        double twait = mSettings.getDouble("taxiwaitingprice");

        mSettings.getDouble("taxiairport");
        double tmin = mSettings.getDouble("minfare");
        double tminute = mSettings.getDouble("taxitimeprice");
        double taxitimepricenight = mSettings.getDouble("taxitimepricenight");
        mSettings.getDouble("airportmin");


        JSONObject json = new JSONObject();
        // Night mode swaps in the night rates, the night start price and the night minute price.
        // Waiting price and minimum fare are the same for both modes.
        if ((taxiPriceMode == 20) )//night rates
        {
            try {
                json.put("night", true);
                json.put("T1", T1);
                json.put("T2", T2);
                json.put("T3", T3);
                json.put("T4", T4);
                json.put("start", tstartN);
                json.put("wait", twait);
                json.put("min", tmin);
                json.put("cur", cur);
                json.put("minute", taxitimepricenight);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try{
                json.put("night",false);
                json.put("T1",T11);
                json.put("T2",T22);
                json.put("T3",T33);
                json.put("T4",T44);
                json.put("start",tstart);
                json.put("wait",twait);
                json.put("min",tmin);
                json.put("cur",cur);
                json.put("minute",tminute);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  json.toString();
    }





    public void pushFireBaseLocation(Location location) {

        // Sends nothing unless taxi mode is on, a location is given, and either a subscription or
        // "unlimit" is active.
        if (!TAXIMODE) return;

        try {


            if (location == null)
            {
                Log.e("TRACKINFIREBASE","LOCATION NULL!");
                return;
            }

            if (!mIsSubs && !mSettings.getBooleanDefFalse("unlimit"))
            {
                Log.e("TRACKINFIREBASE","NO SUBS");
                return;
            }

            Log.e("TRACKINFIREBASE","SUBS");



            // A login is attempted only when the driver is online. A failed login is logged and
            // the push continues.
            if (mAuth == null && mSettings.getDbDefStr("onlinestate","0").equals("1"))
            {
                Log.e("TRACKINFIREBASE","AUTH NULL");
                try {
                    FireBaseLogin();
                }catch (Exception e)
                {
                    Log.e("TRACKINFIREBASE",e.toString());
                }
            }

            // Created once with the hashed device id under "online_drivers", then reused by later
            // calls.
            if (TAXIMODE && firebaseHelper == null)
            {
                String hashid = helpperUtils.hashDeviceUID(this,mSettings);
                firebaseHelper = new FirebaseHelper(hashid, "online_drivers");
            }




            if (firebaseHelper!= null)
            {
                String taxiID  = new DeviceID(this).getID();
                String mTaxiUID = mSettings.getDbString("taxiuid", false);
                String mSmsPhone = mSettings.getDbDefStr("smsphone", "");
                String mOnlineState = mSettings.getDbDefStr("onlinestate", "0");
                String mToken = mSettings.getDbString("taxicoinfo", false);
                Map<String, String> mYLog = ServerValue.TIMESTAMP;
                String TEMP_TRACK = mSettings.getDbDefStr("temptrack", "");
                String PERMANENT_FOLLOW = mSettings.getDbDefStr("permanenfollow", "");
                Boolean JUST_FOLLOWME = mSettings.getBooleanDefFalse("justfollowme");



                String  PRICETAG = priceTag();

                String mFleetId = mSettings.getDbDefStr("fleetid", "");

                String userCountry ="";
                userCountry = helpperUtils.getUserCountry(this);



                if (!TAXIMODE)
                {
                    JUST_FOLLOWME = true; //NO FREE PICKUP
                }

                Log.e("TRACKINFIREBASE","MSG CENTR:" + mSettings.getDbDefStr("onlinestate","0"));
                Log.e("TRACKINFIREBASE","STATUS:"+ mTaxiState  + " Follow:"+ JUST_FOLLOWME);
                if (mSettings.getDbDefStr("onlinestate","0").equals("1") && mTaxiState=="FREE" && !JUST_FOLLOWME )
                {
                    Log.e("TRACKINFIREBASE","update location to!");
                        JSONObject jx = new JSONObject();
                        jx.put("lat",location.getLatitude());
                        jx.put("lng",location.getLongitude());
                        jx.put("bearing",location.getBearing());
                        jx.put("altitude",location.getAltitude());
                }
                else
                {
                 Log.e("TRACKINFIREBASE","delete LOC");
                    firebaseHelper.deleteDriver();
                }

            }else {
                Log.e("TRACKINFIREBASE","NOT SEND");
            }

        } catch (Exception e) {
            Log.e("TRACKINFIREBASE", e.toString() );
            fireBaselogs("TRACKINFIREBASE",e.toString());
        }
    }







    /**
     * Unlike pushFireBaseLocation, this runs whether or not taxi mode is on. It uses the same
     * location and subscription checks.
     */
    public void pushFireBaseTrackingLocation(Location location)
    {
        try {

            if (location == null)
            {
                Log.e("FIREBASE","LOCATION NULL!");
                return;
            }

            if (!mIsSubs && !mSettings.getBooleanDefFalse("unlimit"))
            {
                Log.e("FIREBASE","NO SUBS");
                return;
            }

            Log.e("FIREBASE","SUBS");

            if (mAuth == null && mSettings.getDbDefStr("onlinestate","0").equals("1"))
            {
                Log.e("FIREBASE","AUTH NULL");
                try {
                    FireBaseLogin();
                }catch (Exception e)
                {

                }
            }

            if (firebaseTrackHelper == null )
            {

                String hashid = helpperUtils.hashDeviceUID(this,mSettings);
                firebaseTrackHelper = new FirebaseHelper(hashid, "track_drivers");

            }





            if (firebaseTrackHelper!= null)
            {

                String vechileId = "0";
                vechileId = mSettings.getDbDefStr("fleetid", "0");
                String driverid  = mSettings.getDbString("taxidriver", false);
                String vechileid  = mSettings.getDbString("vechileid", false);

                String taxiID  = new DeviceID(this).getID();
                String mTaxiUID = mSettings.getDbString("taxiuid", false);
                String mSmsPhone = mSettings.getDbDefStr("smsphone", "");
                String mOnlineState = mSettings.getDbDefStr("onlinestate", "0");
                String mToken = mSettings.getDbString("taxicoinfo", false);
                Map<String, String> mYLog = ServerValue.TIMESTAMP;
                String TEMP_TRACK = mSettings.getDbDefStr("temptrack", "");
                String followme = mSettings.getDbDefStr("permanenfollow", "");
                // A saved value of five characters or fewer is replaced by a 15-character random
                // string. The replacement is not stored, so each such push carries a new one.
                if (followme.length()<=5)
                {
                    followme = helpperUtils.getRandomString(15);
                }
                Boolean JUST_FOLLOWME = mSettings.getBooleanDefFalse("justfollowme");


                Log.e("FIREBASE","INITIALIZE DONE " + mSettings.getDbDefStr("onlinestate","0") );
                if (mSettings.getDbDefStr("onlinestate","0").equals("1"))
                {
                    Log.e("FIREBASE","update location to!2");
                    String temp_id2 = temp_track_id;
                    String hashid = helpperUtils.hashDeviceUID(this,mSettings);
                    // Only an online driver is written to "track_drivers". Otherwise the entry is
                    // deleted.
                    firebaseTrackHelper.updateDriver(new Driver(location.getLatitude(), location.getLongitude(),hashid,location.getBearing(), mToken, mSmsPhone, mTaxiState, mYLog, temp_id2, "", followme, ""));
                }
                else
                {
                    Log.e("FIREBASE","delete LOC2");
                    firebaseTrackHelper.deleteDriver();
                }

            }else {
                Log.e("FIREBASE","NOT SEND TRACK");
            }

        } catch (Exception e) {
            Log.e("FIREBASE", e.toString() );
            fireBaselogs("FIREBASE",e.toString());
        }
    }




        public void pushFragment(Fragment fnew, boolean stckPush,String tag)
        {
            try {

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                MyLog.d("FRAGMENT", "PUSH TO STACK:" + tag);
                // With stckPush, the fragment goes both into stack and onto the back stack. A null
                // fnew is still pushed into stack but is never shown.
                if (stckPush) {
                    stack.push(fnew);
                    transaction.addToBackStack(null);
                }

                // stack must already exist. If it is null, the exception is caught and logged and
                // nothing is committed.
                MyLog.d("FRAGMENT", "STACK SIZE:" + stack.size());
                if (fnew != null) {

                    // commitAllowingStateLoss does not throw after the state is saved, but the
                    // change can be lost when the activity is restored.
                    transaction.replace(R.id.fullscreen_fragment_container, fnew, tag).commitAllowingStateLoss();

                    fragmentOpen = true;
                    invalidateOptionsMenu();
                }
            }catch (Exception e)
            {
                Log.e("FRAGMENT",e.toString());
            }
        }



    public void pushFragmentAnimDown(Fragment fnew, boolean stckPush,String tag)
    {
        try {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.down,R.anim.up);
            // Here stckPush only records into stack, and no back-stack entry is added.
            if (stckPush) {
                stack.push(fnew);
            }

            if (fnew != null) {

                // commit() throws if the state is already saved. The catch below logs it and the
                // fragment is not shown.
                transaction.replace(R.id.fullscreen_fragment_container, fnew, tag).commit();

                fragmentOpen = true;
                invalidateOptionsMenu();
            }
        }catch (Exception e)
        {
            Log.e("FRAGMENT",e.toString());
        }
    }




    public void pushFragmentNoAnim(Fragment fnew, boolean stckPush,String tag)
    {

        // There is no try block here, so any exception, including one from a null stack, reaches
        // the caller.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (stckPush) {
            stack.push(fnew);
        }

        if (fnew != null) {

            transaction.replace(R.id.fullscreen_fragment_container, fnew, tag).commit();

            fragmentOpen = true;
            invalidateOptionsMenu();
        }

    }







    @Override
    public void pushLocatio(Location last, boolean forcePush)
    {
        // Elapsed time is in milliseconds, so 60000 means one minute. mLastPushLocUpdate starts at
        // 0, so the first call always pushes. If the wall clock moves back, the elapsed time goes
        // negative and pushes wait unless forced.
        long currentTime = System.currentTimeMillis();
        long timeElapsed = currentTime - mLastPushLocUpdate;
        long secondsSince = timeElapsed;
        Log.e("FIREBASE","UPDATELOC " + secondsSince);
        try {


            // push at most once a minute unless forced
            if (secondsSince >= 60000 || forcePush) {
                if (TAXIMODE)
                {
                    try{
                        pushFireBaseLocation(last);// ONLINE BROADCAST
                    }catch (Exception e)
                    {
                        Log.e("FIREBASE",e.toString());
                    }


                }
                pushFireBaseTrackingLocation(last);// TRACKING LOCATION
                // The timestamp moves only after both pushes. If one throws past its own handler,
                // the next call retries at once.
                mLastPushLocUpdate = currentTime;
            }


        } catch (Exception e) {
            Log.e("FIREBASE", "FINAL LOC:" + e.toString());
        }

    }

}
