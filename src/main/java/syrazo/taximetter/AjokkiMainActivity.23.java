package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import syrazo.gps.OSMListener;
import syrazo.helpper.FirebaseHelper;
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
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.taxiutils.TaxiUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The main part of the Activity
 */


public class AjokkiMainActivity extends AppCompatActivity

        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView, MapListener,
        SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,
        loginFragment.OnAboutView, NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView


{

    // DB
    public static AppSettings mSettings;
    public DisplayUpdate dpUpdate;
    private final List<Polyline> mHistoryOverlay;
    private FolderOverlay mItineraryMarkers;
    private OSMListener mUpdateHandler;
    public NotificationManager manager;
    public boolean AirportMode;
    // Drawing Stuff
    public MapView mOSMMapView;
    private boolean mFollow;
    MyLocationNewOverlay locationOverlay;
    // Services
    public boolean running;
    public boolean paused;
    private PowerManager.WakeLock wl;
    // TAXIMETER
    public boolean mZeroRun;
    // FleetMaps
    public boolean TAXIMODE;
    String mTaxiState = "FREE";
    // firebase
    private FirebaseHelper firebaseTrackHelper;

    public String temp_track_id = "";
    public Location mLocation;
    public double mFixedPriceVal = 0.0;
    // utils
    private long mLastAlert;

    public boolean mRouteIsOpen;
    private Polyline mRoadOverlay;

    // Incremental Update Memvars
    private boolean mDrawRoute;
    private boolean mPreventStart;
    private boolean mNavFragmentOpen;
    private boolean mNavigate;

    public int taxiPriceMode;
    public double mActiveRate;
    public ArrayList<String> mExtraFeeString;

    FloatingActionButton fab;
    FloatingActionButton appendPoint;
    FloatingActionButton waitingMode;
    FloatingActionButton receipeShow;


    @Override
    public void showRoute(final JSONArray result, boolean finishView) {

        if (result == null) {
            return;
        }
        try {

            if (finishView) {
                getSupportFragmentManager().popBackStack("HISTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            int count = 0;
            GeoPoint lastPoint = null;
            ArrayList<GeoPoint> pointZone = new ArrayList<GeoPoint>();

            double mSpeed = 0.0;

            // Clear map
            MapHandler.removePolyLines(mOSMMapView, mItineraryMarkers, mHistoryOverlay);

            if (mRoadOverlay != null) {

                MyLog.d("NAV", "updateUIWithRoad remove overlay");
                mOSMMapView.getOverlays().remove(mRoadOverlay);
                mRoadOverlay = null;
            }

            for (int i = 0; i < result.length(); i++) {
                JSONObject dutyObj = result.getJSONObject(i);

                GeoPoint pos = new GeoPoint(dutyObj.getDouble("lat"), dutyObj.getDouble("lng"));


                // A new segment begins wherever "sp" changes. The changing point is added to the
                // old segment first, so neighbouring segments share it and the line has no gaps.
                // For sp values 10, 10, 20 at points A, B, C, segment A-B-C is drawn at speed 10
                // and the next one starts at C with speed 20. mSpeed starts at 0.0, so a first
                // point with a nonzero sp is handed to addRoad alone at speed 0.
                if (dutyObj.getInt("sp") != mSpeed) {
                    // draw speed count
                    pointZone.add(pos);


                    MapHandler.addRoad(pointZone, mSpeed, this, mHistoryOverlay, mSettings, mOSMMapView);
                    pointZone = new ArrayList<GeoPoint>();
                }
                mSpeed = dutyObj.getDouble("sp");


                pointZone.add(pos);


                // A one-point array gets both the start and end marker on the same position.
                if (count == 0) {
                    addMarker(pos, "Start", false);
                }
                if (count == result.length() - 1) {
                    addMarker(pos, "end", true);
                    lastPoint = pos;
                }

                count++;
            }
            // Flushes the last open segment. On an empty array this list is empty, no markers are
            // placed and the camera does not move.
            MapHandler.addRoad(pointZone, mSpeed, this, mHistoryOverlay, mSettings, mOSMMapView);
            if (lastPoint != null) {
                mOSMMapView.getController().animateTo(lastPoint);
            }

            hideDashboardForced();
            // Follow mode is switched off so the location tracker does not pull the camera away
            // from the route just shown.
            if (mFollow) {
                mFollow = false;
                GenUtils.showToast(getString(R.string.locatemeoff), this);
                invalidateOptionsMenu();
                stopMapLocator();
            }
            mRouteIsOpen = true;

        } catch (Exception e) {
            Log.e("NAV", e.toString());
            fireBaselogs("NAV", e.toString());
        }

    }

    @Override
    public void showWelcome() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(getString(R.string.login_ok)).setMessage(getString(R.string.welcome))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Acts as a toggle. When not running it starts a trip, otherwise it stops the current one. A
     * blocked device returns before any view changes, but mZeroRun has already been set.
     */
    public void startButtonAction(final boolean fixedPrice, boolean zeroRun) {
        mZeroRun = zeroRun;
        try {

            if (mSettings.getBooleanDefFalse("deviceisblocked")) {
                placeWarnAlerter(getString(R.string.violation), getColor(R.color.display_red));
                return;
            }

            long mCurrentAlert = System.currentTimeMillis();

            long mLastFireTime = mCurrentAlert - mLastAlert;
            Log.e("FIREBASE", "UPDATELOC " + mLastFireTime);
            // Throttles the warning to once per 300000 ms (5 minutes). mLastAlert starts at 0, so
            // the first call after launch always passes this check.
            if (mLastFireTime >= 300000f) {
                mLastAlert = mCurrentAlert;

                if (mSettings.getBooleanDefFalse("coinfoneeded")) {
                    placeWarnAlerter(getString(R.string.violation2), getColor(R.color.display_red));
                }

            }

        }catch (Exception ez){

            Log.e("ALERT", ez.toString());

        }


        AppCompatButton stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
        AppCompatButton fwdDrive = (AppCompatButton) findViewById(R.id.startWorkDrive);
        AppCompatButton corpDrive = (AppCompatButton) findViewById(R.id.startPrivateDrive);

        if (corpDrive != null) {
            corpDrive.setVisibility(View.GONE);
        }
        if (fwdDrive != null) {
            fwdDrive.setVisibility(View.GONE);
        }

        paused = false;

        if (mItineraryMarkers != null) {
            mItineraryMarkers.getItems().clear();
        }


        // running is set to true before the GPS check. When GPS is off, only checkGPS runs and no
        // start procedure begins here.
        if (running == false) {

            corpDrive.setVisibility(View.GONE);
            fwdDrive.setVisibility(View.GONE);

            if (TAXIMODE == false) {
                stopButton.setVisibility(View.VISIBLE);
            }

            TextView pollView = (TextView) findViewById(R.id.pollstate);
            pollView.setVisibility(View.VISIBLE);

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarWait);
            progressBar.setVisibility(View.VISIBLE);
            pollView.setText(getString(R.string.starting));
            running = true;

            // Without OBD the trip needs phone GPS. With OBD the start procedure runs first and
            // Bluetooth is activated after it.
            if (mSettings.isODBEnalbed() == false) {

                // TODO MOVE INTO DELEGATE ISGPSON
                if (isGPSOn() == false) {
                    checkGPS();
                } else {
                    running = true;
                    startGPS(true);
                    startProcedure(true, fixedPrice);
                }
            } else {
                startProcedure(true, fixedPrice);
                activeBTH();
            }

            if (TAXIMODE) {
                setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);
            }

        } else {
            MyLog.d("TaxiMetter", "START STOPPING");

            if (TAXIMODE) {
                setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
            }
            callStop();

        }
    }


    public void startFixedPrice() {

        // In taxi mode, abuse and clock checks come before the shift check, and navigation opens
        // only with an active shift. Outside taxi mode navigation opens directly.
        if (TAXIMODE && helpperUtils.abuseDetect(getApplicationContext())) {
            abuseDetect();
        } else if (TAXIMODE && helpperUtils.isNetworkTimeEnabled(getApplicationContext()) == false) {
            clockDetect();
        } else if (TAXIMODE && mSettings.getBooleanDefFalse("shiftrun")) {
            startNavigation();
        } else if (TAXIMODE == false) {
            startNavigation();
        } else {
            warningNoShift();
        }

        try {
            // The analytics event name carries the user's country as a suffix. Failures are only
            // logged and never block the start.
            AjokkiMainExtension.FBEvenSend(this, "Start_Contract_Price" + helpperUtils.getUserCountry(this));
        } catch (Exception e) {
            Log.e("FBEVNET", e.toString());
        }

    }

    public void startNavigation() {

        // The navigation view is refused while a trip is running.
        if (running) {
            Log.e("cannotdo", "cannotdo 5");
            GenUtils.showToast(getResources().getString(R.string.cannotdo), this);

        } else {
            pushFragment(getFragment("NAVIGATE"), true, "NAVIGATE");
            try {
                LinearLayout ll = (LinearLayout) findViewById(R.id.driveData);
                ll.setVisibility(View.GONE);
            } catch (Exception e) {
                fireBaselogs(e.toString(), "nav_navigate");
            }
            mNavFragmentOpen = true;
            AjokkiMainExtension.FBEvenSend(this, "NavigateView");
        }

    }

    public void startTaxi() {

        AppCompatButton fwd = (AppCompatButton) findViewById(R.id.startWorkDrive);
        AppCompatButton corp = (AppCompatButton) findViewById(R.id.startPrivateDrive);

        // While a save is still in progress a new start is blocked, and the taxi bottom bar is
        // reset to its normal state.
        if (mPreventStart) {
            MyLog.d("START", "PREVENT START");
            GenUtils.showToast(getString(R.string.save_in_progress), this);
            if (TAXIMODE) {
                setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
            }
        } else {
            // The trip is marked as not a work drive before the start toggle runs.
            mSettings.setWorkDrive(false);
            startButtonAction(true, false);
            try {

                fwd.setVisibility(View.GONE);
                corp.setVisibility(View.GONE);
            } catch (Exception e) {
                fireBaselogs(e.toString(), "DriveButtons");
            }

            setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);

        }

        try {
            AjokkiMainExtension.FBEvenSend(this, "Start_Mettered_Price" + helpperUtils.getUserCountry(this));
        } catch (Exception e) {
            Log.e("FBEVNET", e.toString());
        }

    }

    public void startWaze() {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app can handle the view intent, the store page is opened instead. That second
            // call is not guarded, so it can throw again.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.waze")));
        }
    }

    @Override
    public void stateResult(String state) {

    }

    /**
     * Ends a trip and returns every view, service and flag to the idle state.
     */
    public void stopProcedure(boolean finalize) {

        removeNavRoutes();
        if (locationOverlay != null) {
            reinitCarPin();
        }
        // Clears the head widget flag before the head display service is stopped.
        mSettings.setBoolean("showheadwidget", false);

        try {
            if (headDisplayRunning(this)) {
                stopService(new Intent(getBaseContext(), HeadDisplayService.class));
            }
        } catch (Exception ez) {

        }


        // Clears any fixed price so the next trip does not inherit it.
        mFixedPriceVal = 0.0;
        // GUI STUFF

        TaxiUtils.resetExras(mSettings, this);

        if (mUpdateHandler != null) {
            mUpdateHandler.setOnPause(false);
        }
        mNavigate = false;
        // Lets the screen turn off again once no trip is running.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {

            fab.hide();
            appendPoint.hide();
            waitingMode.hide();

            if (TAXIMODE) { // stopped state
                clearExtras();
            }

            receipeShow.hide();

        } catch (Exception e) {
            fireBaselogs(e.toString(), "fab");
        }

        if (mSettings.getBooleanDefFalse("taximode")) {
            try {
                final Button bigbutton_wait = (Button) findViewById(R.id.bigwait);
                final Button bigbutton_pause = (Button) findViewById(R.id.bigpause);

                bigbutton_wait.setBackgroundColor(GenUtils.getColorCom(R.color.bg_gray, this));
                bigbutton_pause.setBackgroundColor(GenUtils.getColorCom(R.color.bg_gray, this));


            } catch (Exception e) {
                fireBaselogs(e.toString(), "fab2");
            }

        }

        AppCompatButton stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
        AppCompatButton fwdDrive = (AppCompatButton) findViewById(R.id.startWorkDrive);
        AppCompatButton corpDrive = (AppCompatButton) findViewById(R.id.startPrivateDrive);

        final TextView bigtext = (TextView) findViewById(R.id.smallSpeedText);
        final TextView taxistate = (TextView) findViewById(R.id.taxistate);

        if (TAXIMODE == false) {
            stopButton.setVisibility(View.GONE);
            fwdDrive.setVisibility(View.VISIBLE);
            corpDrive.setVisibility(View.VISIBLE);
        }

        if (mSettings.getBooleanDefFalse("taximode")) {

            if (mSettings.getBooleanDefFalse("transpondermode")) {

                taxistate.setVisibility(View.VISIBLE);
                // In transponder mode the stored taxi state is kept. Otherwise the state is forced
                // back to FREE, both in memory and in the settings.
                mTaxiState = mSettings.getDbDefStr("taxidstate", "FREE");


            } else {

                taxistate.setVisibility(View.VISIBLE);
                taxistate.setText(R.string.taxi_free);
                mTaxiState = "FREE";
                mSettings.setDbString("taxidstate", "FREE");
            }

            try {

                AirportMode = false;

                double minfare = 0.0;

                try {

                    minfare = mSettings.getDoubleDef("minfare", 0.0);
                    if (AirportMode) {
                        minfare = mSettings.getDoubleDef("airportmin", 0.0);
                    }
                } catch (Exception e) {


                }

                try {

                    dpUpdate.setHighLight(false, false, false, taxiPriceMode, mActiveRate);

                } catch (Exception e) {

                }


                dpUpdate.setExtraState(getString(R.string.airport), true, mExtraFeeString, mSettings, minfare);


                // Price mode 20 restores the tariff view in its fixed-price form. The same value
                // decides mFixedPrice further down.
                if (taxiPriceMode == 20) {
                    dpUpdate.restoreTarifView(true, minfare, mActiveRate);

                } else {

                    dpUpdate.restoreTarifView(false, minfare, mActiveRate);
                }


            } catch (Exception w) {

            }


        } else {
            if (taxistate != null) {
                taxistate.setVisibility(View.GONE);
            }

            updateFleetLocation();

        }


        pushLocatio(mLocation, true);
        try {
            if (mOSMMapView != null) {
                mOSMMapView.getController().setZoom(14.0);

            }

        } catch (Exception ez) {
            Log.e("MAPZOOM", ez.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("MAPZOOM", ez.toString());

        }
        bigtext.setText("0");

        allOBDDispOff(true);

        try {
            System.gc();
        } catch (Exception e) {
            Log.e("Taximetter", "cant' cleat GC");
        }

        mDrawRoute = false;
        try {
            mUpdateHandler.setOnPause(false);
        } catch (Exception e) {

        }

        // Only a stop from the running state drops the tracked driver and creates a fresh
        // 15-character track id in "temptrack". This has to happen before running is cleared
        // below.
        if (running) {
            try {
                if (firebaseTrackHelper != null) {
                    firebaseTrackHelper.deleteDriver();
                }
                temp_track_id = helpperUtils.getRandomString(15);
                mSettings.setDbString("temptrack", temp_track_id);

            } catch (Exception e) {

            }
        }
        MyLog.d("TaxiMetter", "STOP Pressed");
        running = false;
        mSettings.setRunning(false);


        if (TAXIMODE) {

            corpDrive.setVisibility(View.GONE);
            fwdDrive.setVisibility(View.GONE);

        } else {

            corpDrive.setVisibility(View.VISIBLE);
            fwdDrive.setVisibility(View.VISIBLE);

        }
        stopButton.setVisibility(View.GONE);

        TextView pollView = (TextView) findViewById(R.id.pollstate);
        pollView.setVisibility(View.INVISIBLE);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarWait);
        progressBar.setVisibility(View.INVISIBLE);

        // Without OBD, the fused GPS service is stopped from a background task. With OBD, the OBD
        // service is stopped directly.
        if (mSettings.isODBEnalbed() == false) {
            AssyncGPSStop stopTask = new AssyncGPSStop();
            stopTask.execute();
        } else {
            Intent gpsIntent = new Intent(getBaseContext(), OBDService.class);
            getBaseContext().stopService(gpsIntent);
        }

        if (wl != null) {
            MyLog.d("TaxiMetter", "StopProcedure try release");
            // A wake lock is released only while held, because releasing a lock that is not held
            // throws.
            if (wl.isHeld()) {
                wl.release();
            }
        }

        try {
            if (manager != null) {
                // id of the ongoing trip notification
                manager.cancel(1002203823);
            }
        } catch (Exception e) {

        }

        MyLog.d("TaxiMetter", "STOP Process DONE");

        // Both broadcasts carry state "stop". They go through LocalBroadcastManager, so only
        // receivers in this process get them.
        Intent gpsbroadcast = new Intent();
        gpsbroadcast.setAction("com.syrazo.taximetter.obdservice.trippilite");
        gpsbroadcast.putExtra("state", "stop");
        LocalBroadcastManager.getInstance(this).sendBroadcast(gpsbroadcast);

        Intent gpsstart = new Intent();
        gpsstart.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        gpsstart.putExtra("state", "stop");
        LocalBroadcastManager.getInstance(this).sendBroadcast(gpsstart);


        try {
            // Turns the map back to north-up after any rotation during the trip.
            mOSMMapView.setMapOrientation(0f);
        } catch (Exception e) {
            fireBaselogs("MAP", e.toString());
        }


        // Clears the shared "nokfinalize" flag once the stop has completed.
        mSettings.setBooleanShared("nokfinalize", false);

        checkIfTaxi();


        boolean mFixedPrice = false;
        if (taxiPriceMode == 20) {
            mFixedPrice = true;
        }


        // The minimum fare is read again here, because this point is also reached outside the
        // taxi-mode branch above.
        double minfare = 0.0;

        try {

            minfare = mSettings.getDoubleDef("minfare", 0.0);
            if (AirportMode) {
                minfare = mSettings.getDoubleDef("airportmin", 0.0);
            }
        } catch (Exception e) {
        }


        dpUpdate.restoreTarifView(mFixedPrice, minfare, mActiveRate);


        // Puts the extras back after the reset at the start of this method, using the current
        // minimum fare.
        TaxiUtils.restoreExtras(mSettings, this, minfare);

    }

    @Override
    public void taskCompletionResult(RadiusMarkerClusterer mClusterer, KmlDocument mKmlDocument) {


        ArrayList<KmlFeature> mKMLAnimals = mKmlDocument.mKmlRoot.mItems;

        // Speed cameras stay hidden unless "spcshow" is enabled.
        if (mSettings.getBoolean("spcshow") == false) {
            enableSpeedCameras(false);
        }
    }

    @Override
    public void taxiLoginResult(String result, String email, String ex) {

        // Open requests are fetched only after a login that reports "success". A null result
        // throws here.
        if (result.equals("success")) {
            new GetRequests(this, this).execute();
        }

    }


    public void tintMenuIcon(Context context, MenuItem item, @ColorRes int color) {
        Drawable normalDrawable = item.getIcon();
        if (normalDrawable != null) {
            // mutate() gives this item its own drawable state, so the tint does not change other
            // views that share the same icon resource.
            Drawable wrapDrawable = normalDrawable.mutate();
            wrapDrawable.setTint(ContextCompat.getColor(context, color));


            item.setIcon(wrapDrawable);
        }
    }

    /**
     * Stops the fused GPS service off the main thread. The result is always null and is never
     * read.
     */
    private class AssyncGPSStop extends AsyncTask<String, Void, Boolean> {
        /**
         * The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */

        @Override
        protected Boolean doInBackground(String... arg0) {

            Intent gpsIntent = new Intent(getBaseContext(), FusedGPSService.class);
            getBaseContext().stopService(gpsIntent);

            return null;

        }
    }

}
