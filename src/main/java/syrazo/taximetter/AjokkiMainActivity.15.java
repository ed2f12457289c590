package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.syrazo.trippilite.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import syrazo.map.MapHandler;
import syrazo.restful.RestPost;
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
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.taxiutils.TaxiUtils;
import syrazo.thermalprinter.PrintReceipe;
import syrazo.thermalprinter.PrinterList;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.PermissionsUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.List;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import users.models.Users;

public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView, MapListener,
        SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,
        loginFragment.OnAboutView, NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView,
        KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost, AccountManagerCallback<Bundle>, AccountLogin.AsyncPost, GetRequests.AsyncPost,
        AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView {

    public static AppSettings mSettings;
    public static String countryCode = "";
    /**
     * Static, so the printer socket outlives a recreated activity within the same process.
     */
    private static BluetoothSocket printerBTsocket;
    public boolean mNightModeTheme = false;
    public DisplayUpdate dpUpdate;

    private Dialog receipeDialog;
    public ReceipeMode PRINT_RECEIPT;
    public long lastTransactionDbID;
    boolean CURRENTNIGHTMODE;
    private PowerManager.WakeLock wl;
    private PrintReceipe mPrint;


    private DrawerLayout mDrawerLayout;
    private FolderOverlay mItineraryMarkers;

    private final List<Polyline> mHistoryOverlay;

    private FirebaseAuth mAuth;
    private String deviceToken;

    private boolean fragmentOpen;
    public Fragment mAfOdoQuery;
    public Location mLocation;
    public MapView mOSMMapView;
    /**
     * Chained assignment: mCustomFeeIsEnabled is set to Boolean.FALSE, and mTranspondermode takes
     * the same value, so both start false.
     */
    public Boolean mTranspondermode = mCustomFeeIsEnabled = Boolean.FALSE;
    public boolean paused;
    private boolean mFollow;
    public boolean running;
    private boolean mNavFragmentOpen;
    private boolean mHudFragmentOpen;
    public boolean WaitingMode;
    public boolean AirportMode;
    public boolean TAXI_LANDSCAPE;
    public boolean TAXIMODE;
    public boolean TAXIMSGCENTER;
    public int taxiPriceMode;
    public double mActiveRate;
    public boolean mRouteIsOpen;
    public String selected_payment_type;




    /**
     * The token arrives asynchronously. On failure nothing is stored and mAuth stays unset. On
     * success the token is kept under "msgtoken" before the FirebaseAuth instance is taken.
     */
    public void initFireBaseCloudMsg()
    {
    //FCM needs initialization proceed to actual FireBase functions
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    task.getException();
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult();
                deviceToken=token;
                // mSettings is static and must already be set when this callback fires.
                mSettings.setDbString("msgtoken",deviceToken);
                mAuth = FirebaseAuth.getInstance();
            }
        });
    }

/**
 * Opens the Zettle app and then records the payment of p. A note is shown first unless
 * "skipIzetleWaring" holds exactly "checked"; any other stored value shows it again.
 */
public void izettleWaring(double p) {
    try {//IZETTLE

        if (!mSettings.getDbString("skipIzetleWaring", false).contentEquals("checked")) {

            AlertDialog.Builder builder=new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);


            LayoutInflater inflater = LayoutInflater.from(AjokkiMainActivity.this);
            View dialogView = inflater.inflate(R.layout.checkbox, null);

            TextView txt=(TextView)dialogView.findViewById(R.id.textmsg);
            txt.setText(getString(R.string.izetle_desc));
            txt.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.black));
            final CheckBox dontShowAgain=(CheckBox)dialogView.findViewById(R.id.skip);

            builder.setView(dialogView);

            builder.setTitle(getString(R.string.note))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {

                                // The choice is stored only when OK is pressed. Dismissing the
                                // note another way keeps the old value, so the note appears next
                                // time.
                                String skipMessage=dontShowAgain.isChecked()? "checked" : "NOT";
                                mSettings.setDbString("skipIzetleWaring", skipMessage);
                                // getLaunchIntentForPackage gives null when the app is missing.
                                // startActivity then throws, the catch shows the toast, and
                                // neither postReceipe nor saveReceipe runs.
                                Intent intent = getPackageManager().getLaunchIntentForPackage("com.izettle.android");

                                startActivity(intent);

                                // The receipt is posted only after the launch succeeded. The
                                // amount is narrowed to float here, so a double beyond float
                                // precision is rounded.
                                postReceipe("IZETLE-UNKNOW", selected_payment_type, (float) p);
                                saveReceipe(lastTransactionDbID);

                                // The receipt dialog is cancelled last, so an exception in any
                                // earlier step leaves it open.
                                receipeDialog.cancel();
                            } catch (Exception e) {
                                String t = "Sorry, unable to open payment GUI!";
                                GenUtils.showToast(t, getApplicationContext());
                                return;
                            }

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert).show();

        } else {

            // Same steps as the OK button but with no note. A failure here reaches only the outer
            // catch and the log, not a toast.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.izettle.android");
            startActivity(intent);

            postReceipe("IZETLE-UNKNOW", selected_payment_type, (float) p);
            saveReceipe(lastTransactionDbID);

        }
    }catch (Exception e)
    {
        Log.e("Izettle",e.toString());
    }
}

    @Override
    public void jumpTo(GeoPoint geoPoint) {

    }

    /**
     * Runs only when "taximeterlock" is set. Only the package "com.syrazo.trippi.ajokki" ends with
     * the meter disabled; the other named packages and any unlisted one leave it false.
     */
    public void limitFeature()
    {// Disable features for Lite Version & Samples Lite/Pro

    if(mSettings.getBooleanDefFalse("taximeterlock")) {

        String currentApp = getPackageName();

        boolean simpleDisableMetre = currentApp.contentEquals("com.syrazo.trippi.ajokki");
        if(currentApp.contentEquals("com.syrazo.trippilite"))
        {
            simpleDisableMetre=false;
        }

        if (currentApp.contentEquals("com.ewooks.taximeter")) {
            simpleDisableMetre = false;
        }


        if (currentApp.contentEquals("com.syrazo.trippipro"))
        {
            simpleDisableMetre = false;
        }

        // Always written, so a stale true from earlier is cleared. The drawer is rebuilt only when
        // the meter is disabled.
        mSettings.setBoolean("taximeterdisabled", simpleDisableMetre);
        if (simpleDisableMetre)
        {
            reInitDrawer();
        }

        //GET COUNTRY
        countryCode = helpperUtils.getUserCountry(this);
    }

    }

    @Override
    @Deprecated
    public void locateMe(boolean g) {

        // g is not read. Nothing happens when there is no last known location, and mLocation is
        // only ever replaced with a non-null fix.
        Location location = getLastKnownLocation();
        if (location != null)
        {
            try {
                    mLocation=location;
                    mOSMMapView.getController().animateTo(new GeoPoint(location));
                    mOSMMapView.invalidate();
            }catch (Exception e)
            {
                Log.e("LOCATE","ERROR:"+e.toString());
            }
        }
    }


    @Override
    public void loginResult(String inputResult, String details) {

        updateLoginButtons();

    }


    /**
     * Each request code is tested on its own, except the final chain for 3030/3032, 3033 and 3040,
     * where only the first match runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 23984 && requestCode == 0)
        {
                if (resultCode == RESULT_OK) {

                    String contents = data.getStringExtra("SCAN_RESULT");
                    GenUtils.showToast("JEE QRCODE RESULT " + contents,this);

                }
                if (resultCode == RESULT_CANCELED) {
                    GenUtils.showToast("QR result chanceled",this);
                }

            }

        if (requestCode == 100)
        {
            try {
                // findFragmentByTag returns null when no fragment has that tag. The resulting
                // exception is logged and the result is dropped.
                Fragment navf = getSupportFragmentManager().findFragmentByTag("NAVIGATE");
                navf.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Log.e("onActivityResult", e.toString());
            }
        }
        if (requestCode == 83377)
        {
            permissionLoop();
        }
        if(requestCode == 2384)
        {

            // Below Android Q (API 29) there is no separate background location permission, so a
            // 2384 result does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // While background location is still missing, the normal location check runs
                // again. Once it is granted, the step is recorded and the permission sequence
                // continues.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    PermissionsUtils.checkNormalLocationPermission(this);

                }else {
                    GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BGLOCATION_DONE);
                    permissionLoop();
                }
            }


        }
        if (requestCode == 10202)
        {

            // The battery step counts as done whatever resultCode came back.
            GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BATTERY_QUERY_DONE);
            permissionLoop();
        }
        if (requestCode == 8000) {
            try {
                Fragment navf = getSupportFragmentManager().findFragmentByTag("SETTINGS");
                navf.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Log.e("onActivityResult", e.toString());
            }
        }

        try {
            if (requestCode == 5300) {
                // Prints the pending PRINT_RECEIPT only when a socket was obtained. Any exception
                // drops the socket, so the next print has to pick a printer again.
                printerBTsocket = PrinterList.getSocket();
                if (printerBTsocket != null) {
                    mPrint = new PrintReceipe(getBaseContext(), printerBTsocket);
                    mPrint.Print(PRINT_RECEIPT);
                }

            }
        }catch (Exception e)
        {
            GenUtils.showToast("Printer is not ready or is not supported", this);
            printerBTsocket = null;
        }
        // Codes 4001 to 4003 share one handler. A result with no Intent is skipped.
        if (requestCode == 4001&&data!=null) {

            handleSumUpResults(data.getExtras());

        }

        if (requestCode == 4002&&data!=null) {

            handleSumUpResults(data.getExtras());

        }

        if (requestCode == 4003&&data!=null) {

            handleSumUpResults(data.getExtras());

        }

        if (requestCode == 9998) {
            // Result 2 stops the meter and 3 starts it; any other code is ignored.
            if (resultCode == 2) {stopProcedure(true);  }
            else if (resultCode == 3) {
                startProcedure(true,true);
            }
        }


        if (requestCode == 9999) {
            updateLoginButtons();
        }

        if ((requestCode == 3030)||(requestCode == 3032)) {
            if (resultCode == RESULT_OK) {
                activeBTH();
            }
        }

        else if ((requestCode == 3033)) {

                    // GPS search starts for 3033 regardless of resultCode.
                    MyLog.d("TaxiMEtter", "GPS IS NOW ENABLED");

                    activeGPSSearch();

        } else if (requestCode == 3040) {
            MyLog.d("TaxiMEtter", "HISTORY SEND:"+resultCode);
        }
    }


    /**
     * Back press priority: close the drawer, then any open fragment other than navigation, then
     * the navigation view, then an open route, and only then default back handling.
     */
    @Override
    public void onBackPressed() {
        try
        {
            if (mDrawerLayout == null) {

                mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            }
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {

                if (fragmentOpen && !mNavFragmentOpen)
                {
                    fragmentOpen = false;
                    mNavFragmentOpen = false;
                    locateMe(true);
                    popFragment();
                } else {

                    if (mNavFragmentOpen) {
                        mFollow = true;
                        startMapLocator();

                        GenUtils.showToast(getString(R.string.locatemeon), this);

                        locateMe(true);
                        invalidateOptionsMenu();
                        removeRoutes();
                        mNavFragmentOpen = false;
                        try {
                            if (!TAXIMODE) {
                                LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
                                driveData.setVisibility(View.VISIBLE);
                            }
                            else {
                                LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
                                driveData.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Log.e("driveData", e.toString());
                        }
                        invalidateOptionsMenu();
                        super.onBackPressed();

                    }
                    else {
                        if (mRouteIsOpen) {
                            hideDashboard();
                            MapHandler.removePolyLines(mOSMMapView, mItineraryMarkers, mHistoryOverlay);
                            mFollow = true;
                            startMapLocator();
                            GenUtils.showToast(getString(R.string.locatemeon), this);
                            locateMe(true);
                            invalidateOptionsMenu();
                            mRouteIsOpen = false;
                        } else {
                            super.onBackPressed();
                        }
                    }

                }
            }
            // popFragment runs on every path: after only closing the drawer, and a second time
            // after the first branch already popped.
            popFragment();
        }catch(Exception e)
        {
            Log.e("FRAGMNET", e.toString());
        }
        //Update current user for taxi mode
        try {
            Users us=new Users(this);
            String sd = mSettings.getDbString("taxidriver", false);
            String dname =us.userFullName(sd);
            TextView nm = (TextView) findViewById(R.id.current_user);
            if(mSettings.getBooleanDefFalse("shiftrun"))
            {
                nm.setText(getString(R.string.onshift)+" "+dname);
            }else{nm.setText(dname);}
        }catch (Exception e)
        { Log.e("FRAGMNET", "2:"+e.toString()); }

    }





    /**
     * Only acts while running; paused takes precedence over WaitingMode.
     */
    @Override
    public void onBigPauseNeeded() {
        if ((running) && (paused)) {
            BigPause();
        } else if ((running) && WaitingMode) {
            BigWait();
        }
    }

    @Override
    public void onCallAction() {
        if (running) {
            startButtonAction(true,false);
        }
    }

    @Override
    public void onCloseAbout() {
        fragmentOpen = false;
        mFollow = true;
        if (!TAXIMODE) {
            LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
            driveData.setVisibility(View.VISIBLE);
        }
        if(TAXIMODE)
        {
            LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
            driveData.setVisibility(View.GONE);
        }
        reInitDrawer();
        popFragment();
        updateLoginButtons();

    }

    @Override
    public void onCloseExtraSettings() {

        popFragment();

        // Closing a settings subpage shows the SETTINGS fragment again.
        Fragment oldsf = getFragment("SETTINGS");
        pushFragment(oldsf, true, "SETTINGS");

    }

    @Override
    public void onCloseFuelSettings() {
        popFragment();

        Fragment oldsf = getFragment("SETTINGS");
        pushFragment(oldsf, true, "SETTINGS");
    }

    @Override
    public void onCloseHistoryView() {
        fragmentOpen = false;
        reInitDrawer();
        popFragment();
        try {
            Users us=new Users(this);
            String sd = mSettings.getDbString("taxidriver", false);
            String dname =us.userFullName(sd);
            TextView nm = (TextView) findViewById(R.id.current_user);
            if(mSettings.getBooleanDefFalse("shiftrun"))
            {
                nm.setText(getString(R.string.onshift)+" "+dname);
            }else{nm.setText(dname);}
        }catch (Exception e)
        {}
    }

    @Override
    public void onCloseHud() {

        MyLog.d("HUD","CALL HUD CLOSE");
        fragmentOpen = false;
        mHudFragmentOpen = false;
        // The wake lock is kept while the meter runs. It is released only when not running and
        // still held.
        if(!this.running) {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

    }

    @Override
    public void onCloseNavigate() {
        fragmentOpen = false;
        mFollow = true;
        mNavFragmentOpen = false;
        if (!TAXIMODE) {
            LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
            driveData.setVisibility(View.VISIBLE);
        }
        if(TAXIMODE)
        {
            LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
            driveData.setVisibility(View.GONE);
        }
        reInitDrawer();
        popFragment();
        updateLoginButtons();
        setWaitDialog(false);

    }

    @Override
    public void onCloseOdoQuery() {
        // When the query fragment exists, it is removed and popFragment runs twice in this method.
        if (mAfOdoQuery != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mAfOdoQuery)
                    .commit();
            popFragment();
            mAfOdoQuery = null;
        }
        fragmentOpen = false;
        mFollow = true;
        if (!TAXIMODE) {
            LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
            driveData.setVisibility(View.VISIBLE);
        }
        if(TAXIMODE)
        {
            LinearLayout driveData = (LinearLayout) findViewById(R.id.driveData);
            driveData.setVisibility(View.GONE);
        }
        reInitDrawer();
        popFragment();
        updateLoginButtons();
    }

    @Override
    public void onClosePointView() {
        // Closing a point view goes back to the history list rather than the map.
        fragmentOpen = false;
        reInitDrawer();
        Fragment nf = getFragment("HISTORY");
        pushFragment(nf, true, "HISTORY");
    }

    @Override
    public void onCloseSettings() {
        updateFleetLocation();
        UpdateCurrentUser();
        fragmentOpen = false;
        checkIfTaxi();
        reInitDrawer();

        //RELOAD GUI SET
        taxiPriceMode = (mSettings.getInt("taxipricemode"));
        mTranspondermode=mSettings.getBooleanDefFalse("taximeterdisabled");
        dpUpdate.updateTaxiPriceGUI();

        checkTaxiViewItems();
        // Price mode 20 is the only value that passes true to reloadTarifsGUI.
        dpUpdate.reloadTarifsGUI(mSettings,(taxiPriceMode == 20?true:false), mActiveRate);

        // The old landscape flag decides below whether to reset orientation or restart.
        boolean oldland = TAXI_LANDSCAPE;

        TAXI_LANDSCAPE = mSettings.getBooleanDefFalse("taxilandscape");
        TAXIMSGCENTER = mSettings.getBooleanDefFalse("taximsgcenter");

        boolean oldMode = TAXIMODE;

        // "1" logs in and starts tracking and "0" stops it; any other value leaves the tracker as
        // it is.
        String onfleet=mSettings.getDbDefStr("onlinestate","0");

        if(onfleet.equals("1"))
        {
        FireBaseLogin();
        startTrackerService();
        }

        if(onfleet.equals("0"))
        {
              stopTrackerService();
        }

        // After a theme change the restart rebuilds everything, so reinit skips the orientation,
        // location and mode steps. Both theme checks can call restartME.
        boolean reinit=false;
        try {
            if (mNightModeTheme != mSettings.getBooleanDefFalse("daynight")) {

                String t = "REBOOT TO NEW THEME, PLEASE WAIT!";
                    GenUtils.showToast(t, this);
                reinit=true;
                    restartME();

            }
        }catch (Exception e)
        {Log.e("REBOOT",e.toString());}
        try {

            if (CURRENTNIGHTMODE!= mSettings.getBooleanDefFalse("daynight")) {

                reinit=true;
                restartME();

            }
        }catch (Exception e)
        {Log.e("REBOOT",e.toString());}
        if(!reinit)
        {

            // Landscape follows the sensor. Portrait is forced only when landscape was just turned
            // off; otherwise orientation is left alone.
            if (TAXI_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }else if (oldland != TAXI_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (this.mLocation != null) {
                pushFireBaseLocation(this.mLocation);
                pushFireBaseTrackingLocation(this.mLocation);
            }

            try {

                // A change of taxi mode or orientation each calls restartME, so more than one
                // restart can be requested.
                if(mSettings.getBooleanDefFalse("taximode") != TAXIMODE)
                {
                    restartME();
                }
                if(oldMode != TAXIMODE)
                {
                   restartME();
                }

                if(oldland != TAXI_LANDSCAPE)
                {
                    restartME();
                }



            }catch (Exception e)
            {
                e.toString();
            }
        }
            if (TAXIMODE)
            {
                try {
                    getSupportActionBar().setTitle(mSettings.getDbDefStr("headername", getString(R.string.app_name)));
                } catch (Exception e) {
                    Log.e("TAXI", e.toString());
                }
                try {
                    //Update freefieldText
                    TextView free = (TextView) findViewById(R.id.freefield);
                    String tv = mSettings.getDbDefStr("freefield", "");
                    free.setText(tv);
                    // The free text field is hidden when its text is empty.
                    if (tv.length() == 0) {
                        free.setVisibility(View.GONE);
                    } else {
                        free.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e)
                {}
                //Update current user
                try {
                    Users us=new Users(this);
                    String sd = mSettings.getDbString("taxidriver", false);
                    String dname =us.userFullName(sd);
                    TextView nm = (TextView) findViewById(R.id.current_user);
                    if(mSettings.getBooleanDefFalse("shiftrun"))
                    {
                        nm.setText(getString(R.string.onshift)+" "+dname);
                    }else{nm.setText(dname);}
                }catch (Exception e)
                {}
        }


        if (TAXIMODE)
        {
            // In AirportMode the airport minimum replaces the normal one, and both default to 0.
            // If reading fails, the value read before the failure is kept.
            double minfare = 0;
            try {

                minfare = mSettings.getDoubleDef("minfare", 0);
                if (AirportMode) {
                    minfare = mSettings.getDoubleDef("airportmin",0);
                }

            }catch (Exception e){}

            TaxiUtils.restoreExtras(mSettings, this, minfare);

        }
        }


}
