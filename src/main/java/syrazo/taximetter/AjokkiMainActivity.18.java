package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import syrazo.taximetter.models.PendingRequest;
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.BTPollServiceAjokki;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class AjokkiMainActivity extends AppCompatActivity
                                implements NavigationView.OnNavigationItemSelectedListener,
                                           HistoryFragment.OnHistoryView, MapListener,
                                           SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView,
                                           trafficFragment.OnTrafficView,
                                           StopQueryFragment.OnStopQueryFragment,
                                           FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,loginFragment.OnAboutView,
                                           NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView,
                                           KMLDelegate, KMLAnimalDelegate,
                                           odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
                                           AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost,
                                           ExtraTarifSettings.OnExtraSettingsView,
                                           ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener,
                                           TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {
    private Menu mMenu;
    public static AppSettings mSettings;
    public MapView mOSMMapView; //OSM MAP=============================================================
    MyLocationNewOverlay locationOverlay;

    public boolean paused;

    PendingRequest taxiRequests;
    String mTaxiState = "FREE";

    /**
     * The chained assignment also initialises mCustomFeeIsEnabled to false when the object is
     * constructed.
     */
    public Boolean mTranspondermode = mCustomFeeIsEnabled = false;
    public boolean mFixedPrice = false;
    private boolean mDrawRoute;
    public boolean running;
    private boolean apppaused;
    private boolean fragmentOpen;
    public DisplayUpdate dpUpdate;
    public boolean WaitingMode;
    public boolean SpeedWait;
    /******** TaxiFeeModes********/
    public boolean E1FeeMode,E2FeeMode,E3FeeMode,E4FeeMode,
                    E5FeeMode,E6FeeMode,E7FeeMode,E8FeeMode,
                    AirportMode;
    /*****************************/
    public boolean mZeroRun;
    public boolean TAXIMODE, TAXIMSGCENTER;
    public int taxiPriceMode;
    public ArrayList<String> mExtraFeeString;
    public double mActiveRate;
    public AppBillingManager mBillingManager;
    private Dialog breakdialog;
    ProximityBroadcast bb;

    private FirebaseAuth mAuth;

    private final BroadcastReceiver shiftBreakBroadcastReceiver;
    private final BroadcastReceiver mGCMMessageReceiver;
    private final BroadcastReceiver mReceiver;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MyLog.d("MENU", "CALL prepare");
        mMenu = menu;
        try {
            //get refernces
            if (menu.findItem(R.id.action_locateme) != null)
                menu.findItem(R.id.action_locateme).setVisible(true);

            if (menu.findItem(R.id.action_gpsobd) != null)
                menu.findItem(R.id.action_gpsobd).setVisible(true);

            if (menu.findItem(R.id.action_2d_map) != null)
                menu.findItem(R.id.action_2d_map).setVisible(true);

            // action_mapoffon is hidden first and re-shown only when the TAXIMODE field is set, so
            // it stays hidden in every other mode.
            if (menu.findItem(R.id.action_mapoffon) != null)
                menu.findItem(R.id.action_mapoffon).setVisible(false);

            if (TAXIMODE) {
                if (menu.findItem(R.id.action_mapoffon) != null)
                    menu.findItem(R.id.action_mapoffon).setVisible(true);
            }

            // This reads the stored "taximode" setting rather than the TAXIMODE field. It runs
            // after action_2d_map was made visible above, so it overrides that.
            if (mSettings.getBooleanDefFalse("taximode")) {
                // hide dashboard and 2D map in taxi mode
                if (menu.findItem(R.id.action_dasboard) != null)
                    menu.findItem(R.id.action_dasboard).setVisible(false);

                if (menu.findItem(R.id.action_2d_map) != null)
                    menu.findItem(R.id.action_2d_map).setVisible(false);
            }

        } catch (Exception e) {
            Log.e("MENU", e.toString());
            fireBaselogs(e.toString(), "MENU");
            return super.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("PERMS", "QUERY RESULT: " + requestCode);
        switch (requestCode) {
            // Every case records a PermissionCheck status and then calls permissionLoop(), so the
            // permission chain always moves on to its next step whatever the user answered.
            case 124: {
                // The status is set to READY before the results are examined, so it is recorded
                // even on the denial branches.
                GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.READY);
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.FOREGROUND_SERVICE_LOCATION, PackageManager.PERMISSION_GRANTED);

                // Check for ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE and BLUETOOTH
                boolean locationt = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean writet = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean bletooth = perms.get(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
                boolean foregroundlocationt = perms.get(Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (!bletooth) {
                    Toast.makeText(this, "Bluetooth permission is required for OBD use", Toast.LENGTH_SHORT).show();
                }

                // Location alone is enough to start locating. Storage and Bluetooth only decide
                // which branch is taken.
                if (locationt && writet && bletooth) {     // All Permissions Granted
                    locateMe(true);
                    initializeCurrentLocation(true);

                } else if (locationt) {     // Permission is granted
                    locateMe(true);
                    initializeCurrentLocation(true);

                } else if (foregroundlocationt || writet) {
                    //Nothing yet here that is not asked from user

                } else {                    // Permission is denied
                    Toast.makeText(this, "Storage permission is required to store map tiles to reduce data usage and for offline usage." +
                            "\nLocation permission is required to show the user's location on map.", Toast.LENGTH_SHORT).show();

                }
                permissionLoop();
            } break;
            case 456: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_GRANTED);

                if (perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locateMe(true);
                    initializeCurrentLocation(true);
                }
                GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BGLOCATION_DONE);
                permissionLoop();

            } break;
            case 20304: {
                // The flag is persisted before the result is examined, so this question is marked
                // as asked even when it was refused.
                new AppSettings(getApplicationContext(), "SyrazoAjokki").setBooleanShared("bglocqdone", true);

                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_GRANTED);

                if (perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locateMe(true);
                    initializeCurrentLocation(true);
                    // Here BGLOCATION_DONE is set only inside the granted branch, whereas the 456
                    // case sets it unconditionally.
                    GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BGLOCATION_DONE);
                }

                permissionLoop();

            } break;
            // These two cases only record that the step is done. The grant result is not
            // inspected.
            case 40232: {
                GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.FILEPERMSSION_DONE);
                permissionLoop();
            } break;
            case 40999: {
                GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.NOTIFICATION_PERMISSION_DONE);
                permissionLoop();
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match the ones written in onSaveInstanceState. A missing key reads back
        // as false, or 0.0 for "minfee".
        mDrawRoute = savedInstanceState.getBoolean("drawing");
        mFixedPrice = savedInstanceState.getBoolean("fixed");
        WaitingMode = savedInstanceState.getBoolean("waiting");
        SpeedWait = savedInstanceState.getBoolean("speedwait");
        paused = savedInstanceState.getBoolean("paused");
        mZeroRun = savedInstanceState.getBoolean("zerorun");
        double minfee = savedInstanceState.getDouble("minfee");
        // ISTAXI is true only when taxiPriceMode is exactly 20. mActiveRate is whatever the field
        // holds at this point, because it is not part of the saved state.
        boolean ISTAXI = taxiPriceMode == 20 ? true:false;
        Log.d("RATE1", "RATE1:"+mActiveRate);
        dpUpdate.restoreTarifView(ISTAXI, minfee ,mActiveRate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Restart OSM Locator
        if(locationOverlay != null)
            locationOverlay.enableMyLocation();
        try {
            activityResumed();
        }
        catch (Exception x) {
            //
        }
        try {
            if (mAuth != null) {
                FirebaseUser currentUser = mAuth.getCurrentUser();
                Log.d("A:", "A:" + currentUser);
            }
        }
        catch (Exception x) {
            //
        }
        if (TAXIMODE) {
            TextView exrainfo = (TextView) findViewById(R.id.exrainfo);
            exrainfo.setText("");
            E1FeeMode = mSettings.getBoolean("E1FeeMode");
            E2FeeMode = mSettings.getBoolean("E2FeeMode");
            E3FeeMode = mSettings.getBoolean("E3FeeMode");
            E4FeeMode = mSettings.getBoolean("E4FeeMode");
            E5FeeMode = mSettings.getBoolean("E5FeeMode");
            E6FeeMode = mSettings.getBoolean("E6FeeMode");
            E7FeeMode = mSettings.getBoolean("E7FeeMode");
            E8FeeMode = mSettings.getBoolean("E8FeeMode");
            AirportMode =  mSettings.getBoolean("AirportMode");
            WaitingMode =  mSettings.getBoolean("WaitingMode");
            mExtraFeeString = mSettings.restoreArray("extrafee");
            mTranspondermode = mSettings.getBooleanDefFalse("transpondermode");
            String temp = "";
            // Joins the extra fee names with single spaces and no leading space, so ["A", "B"]
            // becomes "A B" and an empty list leaves the view blank.
            for (String feeItem: mExtraFeeString) {
                if(temp.length() > 0)
                    temp = temp + " " + feeItem;
                else
                    temp = feeItem;
            }
            exrainfo.setText(temp);
            Log.d("RESTORE", "RESTORE AIRPORT:" + AirportMode);
            try {
                ActionBar ab = getSupportActionBar();
                ab.setTitle(mSettings.getDbDefStr("headername", this.getString(R.string.taximeter)));
            }
            catch (Exception x) {}

            try {
                // A paused trip shows the waiting bar even when it is not running.
                if ((running && WaitingMode) || (paused)) {
                    setBottomState(TaxiModeHelppers.TaxiBtMode.WAITING);
                }
            }
            catch (Exception x) {
                Log.e("STATE", x.toString());
            }


            // The tracker starts only when "onlinestate" is "1". The taxi state is restored from
            // "taxidstate" only when transponder mode is also on, and otherwise stays at its
            // current value.
            if (mSettings.getDbDefStr("onlinestate", "0").equals("1")) {
                startTrackerService();
                if (TAXIMODE) {
                    if (mSettings.getBooleanDefFalse("transpondermode")) {
                        mTaxiState = mSettings.getDbDefStr("taxidstate", "FREE");
                    }
                }
            }

            try {
                // The dialog follows the stored "shiftbreak" flag on every resume. It is cancelled
                // when the flag is off, and shown or created when the flag is on.
                if (!mSettings.getBoolean("shiftbreak")) {
                    if (breakdialog != null)
                        if (breakdialog.isShowing()) {
                            breakdialog.cancel();
                        }
                }
                if (mSettings.getBoolean("shiftbreak")) {
                    //if breakdialog exists but is not showing then show it
                    if (breakdialog != null && !breakdialog.isShowing()) {
                        breakdialog.show();
                    }

                    //if breakdialog is null initalize it
                    if (breakdialog == null) {
                        breakdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        breakdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        breakdialog.setContentView(R.layout.splash_break);
                        // Not cancelable, so the back key cannot dismiss it. The end-break button
                        // is the only exit this dialog offers.
                        breakdialog.setCancelable(false);

                        Button endbreakbutton = (Button) breakdialog.findViewById(R.id.endbreakbutton);
                        endbreakbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                endBreak();
                            }
                        });
                        breakdialog.show();
                    }
                }

            } catch (Exception break_ex) {
                //
            }

            try {
                Log.e("ShifbreakTime", "Register receiver");
                LocalBroadcastManager.getInstance(this).registerReceiver(shiftBreakBroadcastReceiver,
                        new IntentFilter("com.syrazo.trippi.ajokki.breaktimer"));
            }
            catch (Exception x) {
                Log.e("ShifbreakTime", x.toString());
            }

            startMapLocator();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // Initialize Firebase Analytics && send Log
            firebaseAnalytics.logEvent("main_screen_opened", null);
        }
        apppaused = false;

        // With the main service running, the screen is kept on and the matching service is asked
        // to push its current data back via "resumedata". The OBD or GPS action is chosen by
        // isODBEnalbed().
        if (isMyServiceRunning(AjokkiMainActivity.this)) {
            //getServices send getdata event
            Log.e("TaxiMetter", "onResume GET");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startProcedure(false, true);
            Intent bluetoothService = new Intent();
            if (mSettings.isODBEnalbed()) {
                resumeRunning(true);
                bluetoothService.setAction("com.syrazo.taximetter.obdservice.trippilite");
            } else {
                resumeRunning(false); // resume from service data
                bluetoothService.setAction("com.syrazo.taximetter.gpsservice.trippilite");
            }

            bluetoothService.putExtra("state", "resumedata");
            LocalBroadcastManager.getInstance(this).sendBroadcast(bluetoothService);
        }
        else if (!isMyServiceRunning(AjokkiMainActivity.this) &&
                 !isMyFusedGPSServiceRunning(AjokkiMainActivity.this)) {
            MyLog.d("BLUETOOTH-SERVICE", "return stop state");
            stopProcedure(false);
        }

        try {
            IntentFilter filterTaxiState = new IntentFilter("com.syrazo.taximetter.trippilite.front");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filterTaxiState);
        }
        catch(Exception x) {
            //
        }
        // A new ProximityBroadcast is created on every resume before it is registered.
        bb = new ProximityBroadcast();
        IntentFilter cameraInfo = new IntentFilter("com.syrazo.taximetter.alert_camera_loc");
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(bb, cameraInfo);
        }
        catch(Exception x)
        {
            Log.e("TaxiMetter", "Already initialized receiver");
        }

        if (running) {
            powerSaveDisable();
        }

        // Auto-connect starts the poll service only if it is not already running. On Android 8+ a
        // service started this way must call startForeground soon after it starts.
        if (!GenUtils.isPollServiceRunning(this)) {
            if (mSettings.getBooleanDefFalse("autoconnect")) {
                Intent obdServiceStart = new Intent(getApplicationContext(), BTPollServiceAjokki.class);
                ContextCompat.startForegroundService(getApplicationContext(), obdServiceStart);
            }
        }

        //OSM MAP START
        try {
            if (mOSMMapView != null) {
                mOSMMapView.onResume();
            }
            startMapLocator();
        }catch (Exception x) {
            Log.e("TaxiMeter", x.toString());
        }
        //START VIEW FROM Notifickiatons eg. messagesview
        try {
            String START_VIEW = getIntent().getStringExtra("START_VIEW");
            boolean hasRide = mSettings.getBooleanDefFalse("newridemessage");
            boolean hasNormal = mSettings.getBooleanDefFalse("normalmsg");
            String latestRide = mSettings.getDbDefStr("latestride", "");
            // check if we have new messages from rides
            Log.d("GMC", "newRide:" + hasRide + " normal:" + hasNormal);
            // "messages".equals(...) keeps a null START_VIEW extra from throwing. A pending normal
            // message takes priority and opens the INBOX view; otherwise PENDING is used.
            if ("messages".equals(START_VIEW) || hasRide || hasNormal) {
                Log.e("GMC","MESSAGES");
                if (TAXIMSGCENTER) {
                    Log.e("GMC","MESSAGES 2");
                    Fragment newFragment = new AcceptedRequestFragment();
                    Bundle args = new Bundle();
                    if(hasNormal) {
                        args.putString("status", "INBOX");
                    }
                    else {
                        args.putString("status", "PENDING");
                    }
                    args.putString("ride", latestRide);
                    newFragment.setArguments(args);
                    pushFragment(newFragment, true, "MESSAGES");
                    fragmentOpen = false;
                }
                // Both flags are cleared even when TAXIMSGCENTER is off, so the same notification
                // does not reopen the view on the next resume.
                mSettings.setBoolean("newridemessage", false);
                mSettings.setBoolean("normalmsg", false);

            }
        } catch (Exception e) {
            Log.e("START_VIEW", "ERROR:" + e.toString());
        }
        //If we don't have attached running service original message, but we have message from notification
        try {
            // Re-shows a message that came in from a notification and is still marked unread.
            if (mSettings.getBooleanDefFalse("newmessage")) {
                Log.e("GMC", "MESSAGES NEW MESSAGE NOT READED");
                showPopUpMessage(getString(R.string.message), mSettings.getDbDefStr("smsmessage", "-"), false);
            }
        } catch (Exception e) {
            //
        }

        Log.e("AJOKKI-IAB", "on Resume call doAppBillingStuff");
        Log.e("AJOKKI-IAB", "Store ENABLED call doAppBillingStuff");
        // Billing state and the server update run on every resume, outside the TAXIMODE block.
        mBillingManager.doAppBillingStuff();
        updateToServer();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("drawing", mDrawRoute);
        savedInstanceState.putBoolean("fixed", mFixedPrice);
        savedInstanceState.putBoolean("waiting", WaitingMode);
        savedInstanceState.putBoolean("paused", paused);
        savedInstanceState.putBoolean("speedwait", SpeedWait);
        savedInstanceState.putBoolean("zerorun", mZeroRun);
        double minfee = 0.0;

        // The minimum fee comes from "minfare", or from "airportmin" when AirportMode is set. If
        // either read throws, the value already assigned is kept, which starts at 0.0.
        try {
            minfee = mSettings.getDoubleDef("minfare", 0.0);
            if (AirportMode) {
               minfee = mSettings.getDoubleDef("airportmin", 0.0) ;
            }
        }
        catch (Exception x) {
         Log.e("TaxiMeter", "MINFEE:" + x.toString());
        }

        savedInstanceState.putDouble("minfee", minfee);
    }

    @Override
    public boolean onScroll(ScrollEvent scrollEvent) {
        if(scrollEvent != null) {
            // The span values of the visible map are packed into a GeoPoint only for logging.
            // Returning false leaves the event unconsumed.
            GeoPoint bbox = new GeoPoint(scrollEvent.getSource().getLatitudeSpanDouble(),
                    scrollEvent.getSource().getLongitudeSpanDouble());
            MyLog.d("CAMERA", "LOCATION:" + bbox.toString());
        }
        return false;
    }

    @Override
    public void onSetBTHdevice(String device, boolean connectAutomatically) {
        // Stores the auto-connect choice and turns OBD on before activeBTH() runs, which makes
        // later isODBEnalbed() checks route broadcasts to the OBD service.
        mSettings.setBTHSaved(connectAutomatically);
        mSettings.setODB(true);
        activeBTH();
    }

    @Override
    public void onStart() {
        super.onStart();
        // mGCMMessageReceiver is registered here and unregistered in onStop. The two calls must
        // stay paired so the receiver is never left registered while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGCMMessageReceiver, new IntentFilter("foregroundnow"));

        try {
            // The break-timer receiver is registered here and again in onResume when in taxi mode.
            // onStop removes it.
            Log.e("ShifbreakTime", "Register receiver onStart");
            LocalBroadcastManager.getInstance(this).registerReceiver(shiftBreakBroadcastReceiver,
                    new IntentFilter("com.syrazo.trippi.ajokki.breaktimer"));
        }
        catch(Exception x) {
            Log.e("ShifbreakTime", x.toString());
        }
    }

    @Override
    public void onStop() {

        // This is guarded so a failing unregister cannot skip super.onStop().
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(shiftBreakBroadcastReceiver);
        }
        catch (Exception x) {
            //
        }
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGCMMessageReceiver);
    }

    @Override
    public boolean onZoom(ZoomEvent zoomEvent) {
        // Returning false leaves zoom handling to the map.
        return false;
    }

    @Override
    public void openExtraFragment() {
        // The current fragment is popped first so the settings screen replaces it instead of
        // stacking on top of it.
        popFragment();
        Fragment loginfragment = getFragment("EXTRASET");
        pushFragment(loginfragment, true, "EXTRASET");
    }

    @Override
    public void openFuelFragment() {
        // The current fragment is popped first so the fuel screen replaces it instead of stacking
        // on top of it.
        popFragment();
        Fragment hudfragment = getFragment("FUEL");
        pushFragment(hudfragment, true, "FUEL");
    }

    @Override
    public void pendingRequests(PendingRequest requests) {
        taxiRequests = requests;
    }

    @Override
    public void onSendOdoBroadcast(int odoanswer) {
        Intent bluetoothServiceOdo = new Intent();
        // The same routing as the resume broadcast: the odometer value goes to whichever service
        // type is enabled, under the "CURODO" extra.
        if (mSettings.isODBEnalbed()) {
            bluetoothServiceOdo.setAction("com.syrazo.taximetter.obdservice.trippilite");
        }
        else {
            bluetoothServiceOdo.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }
        bluetoothServiceOdo.putExtra("state", "curodo");
        bluetoothServiceOdo.putExtra("CURODO", odoanswer);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bluetoothServiceOdo);
    }
}
