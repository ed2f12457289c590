package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.syrazo.trippilite.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import syrazo.map.MapHandler;
import syrazo.restful.AssyncGetCloudUsers;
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
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class AjokkiMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView, loginFragment.OnAboutView, NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {
    public static boolean mIsSubs;
    private Location mLastLocation;
    FloatingActionButton appendPoint;
    FloatingActionButton fab;
    FloatingActionButton waitingMode;
    MyLocationNewOverlay locationOverlay;
    private FolderOverlay mItineraryMarkers;
    public MapView mOSMMapView;
    private Polyline mRoadOverlay;
    private final List<Polyline> mHistoryOverlay;
    private boolean mDrawRoute;

    String mTaxiState = "FREE";
    public static AppSettings mSettings;


    public boolean mFixedPrice = false;
    public double mFixedPriceVal = 0;
    private boolean mDisableTiltedMap = false;
    public boolean running;
    public boolean E1FeeMode;
    public boolean E2FeeMode;
    public boolean E3FeeMode;
    public boolean E4FeeMode;
    public boolean E5FeeMode;
    public boolean E6FeeMode;
    public boolean E7FeeMode;
    public boolean E8FeeMode;
    public boolean AirportMode;
    public boolean mZeroRun;
    public boolean TAXIMODE;
    public double fullpriceFinal;
    public double tipValue;
    public double aleValue;
    public double discount;
    public double mActiveRate;
    public int mActiveRateOrder;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String mStartDate;
    private Dialog breakdialog;

    /**
     * When the GPS provider is off, asks the user to enable it; otherwise starts the location
     * search in the background or inline depending on async.
     */
    private void startGPS(boolean async) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AjokkiMainActivity.this);
            alertDialog.setTitle(R.string.gps_not_found_title);
            alertDialog.setMessage(R.string.gps_not_found_message);

            alertDialog.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MyLog.d("TaxiMEtter", "StartGPS");
                            try {
                                // Request code 3033 identifies the return from the location
                                // settings screen.
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3033);
                            } catch (Exception e) {
                                GenUtils.showToast("Unable to open GPS settings", getApplicationContext());
                            }
                        }
                    });

            // Declining to enable GPS ends the whole process.
            alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
                System.exit(0);
            });
            // Showing Alert Message
            alertDialog.create().show();
        }
        else {
            if (async)
            {
                new AjokkiMainActivity.AssyncGPSStart().execute();
            }
            else
            {
                activeGPSSearch();
            }
        }
    }

    private void startMapLocator() {
        if (locationOverlay != null) {
            GpsMyLocationProvider provider = new GpsMyLocationProvider(this);
            provider.addLocationSource(LocationManager.NETWORK_PROVIDER);
            locationOverlay = new MyLocationNewOverlay(provider,mOSMMapView);
            if (!locationOverlay.isFollowLocationEnabled())
                locationOverlay.enableFollowLocation();
            if ((!locationOverlay.isMyLocationEnabled()))
                locationOverlay.enableMyLocation();
            locationOverlay.runOnFirstFix(new Runnable() {
                @Override
                public void run() {
                    String.format("First location fix: %s", locationOverlay.getLastFix());
                }
            });
        }
    }

    /**
     * Starts the OBD foreground service only when it is not already running, and shows the waiting
     * indicator until data arrives.
     */
    private void startOBDService(String result) {
        MyLog.d("TaxiMetter", "startOBDService:" + result);
        new StringBuilder().append("bth dev set:").append(mSettings.getBTHDevice());
        AjokkiMainExtension.FBEvenSend(this, "StartOBD");
        if (!isMyServiceRunning(this)) {
            // OBD IN ACTION!!!
            TextView pollstate = (TextView) findViewById(R.id.pollstate);
            pollstate.setVisibility(View.VISIBLE);
            pollstate.setText(getString(R.string.waiting_obd));
            ProgressBar obdwheel = (ProgressBar) findViewById(R.id.progressBarWait);
            obdwheel.setVisibility(View.VISIBLE);
            // STARTING OBD SERVICE
            Intent intent = new Intent(getBaseContext(), OBDService.class);
            // The current fee modes, active rate and fixed-price values are copied into the
            // intent, so changes made after the service starts are not part of this intent.
            intent.putExtra("BTHADP", mSettings.getBTHDevice());// GET OBD ADAPTER NAME FROM SETTING
            intent.putExtra("BTHADDR", mSettings.getBTHDevAddr()); // GET MAC ADDRESSES FROM SETTINGS
            intent.putExtra("MULTI", mSettings.getDistanceCalibrateOBD()); // MULTIPLIER
            intent.putExtra("MPGEN", mSettings.isMPG()); // MPG~KM
            intent.putExtra("INTEMP", mSettings.isObdFD("TEMPINDisp"));
            intent.putExtra("LEGACY", mSettings.isMPGLegacy());
            intent.putExtra("LITRE", mSettings.getEngineLitre());
            intent.putExtra("UPDATECYCLE", mSettings.getUpdateCycle());
            intent.putExtra("FASTER", false);
            intent.putExtra("FUEL", mSettings.getFuelType());
            intent.putExtra("AUTORUN", mSettings.getBoolean("autoconnect"));
            intent.putExtra("AIRPORTMODE", AirportMode);
            intent.putExtra("AUTOSTART", false);
            intent.putExtra("ZERORUN", mZeroRun);
            intent.putExtra("E1", E1FeeMode);
            intent.putExtra("E2", E2FeeMode);
            intent.putExtra("E3", E3FeeMode);
            intent.putExtra("E4", E4FeeMode);
            intent.putExtra("E5", E5FeeMode);
            intent.putExtra("E6", E6FeeMode);
            intent.putExtra("E7", E7FeeMode);
            intent.putExtra("E8", E8FeeMode);
            intent.putExtra("ACTIVERATE", mActiveRateOrder);
            intent.putExtra("FIXED", mFixedPrice);
            intent.putExtra("FIXEDPRICE", mFixedPriceVal);
            ContextCompat.startForegroundService(getBaseContext(), intent);

            setOBDDisp();
        }
        MyLog.d("TaxiMEtter", "startOBDService end");
    }

    public boolean mRouteIsOpen;

    /**
     * Resets the map, counters and display state for a new trip.
     */
    private void startProcedure(boolean useRoad, boolean useIntineteries) {
        boolean isTaxAPP = mSettings.getBooleanDefFalse("taximode");
        if (locationOverlay != null) {
            reinitCarPin();
        }

        GlobalVariables.NOTERROR = false;
        // Layover is always switched off at trip start.
        mSettings.setBoolean("layover", false); // TURN OFF LAYOVER!
        if (isTaxAPP)
            try {
                TempData data = new TempData(this.getApplicationContext());
                ReceipeMode rec = new ReceipeMode();
                data.setReceipeObj(rec);
            } catch (Exception e) {
            }

        try {
            pushFireBaseTrackingLocation(mLastLocation);
        } catch (Exception e) {
        }


        // The main action button is shown only outside TAXIMODE.
        if (!TAXIMODE&&fab!=null)
            fab.show();
        // With the taxi setting on, the waiting-mode button replaces the append-point button.
        if (mSettings.getBooleanDefFalse("taximode")) {
            if (!TAXIMODE)
                waitingMode.show();
            appendPoint.hide();
        } else {
            waitingMode.hide();
            appendPoint.show();
        }
        try {
            Date date = new Date();
            mStartDate = DateFormat.getDateTimeInstance().format(date);
        } catch (Exception e) {
        }
        // The active rate is reloaded from settings at every start.
        mActiveRate = mSettings.getDouble("activerate");
        new StringBuilder().append("fresh active rate from settings ").append(mActiveRate);
        new StringBuilder().append("RATE6:").append(mActiveRate);
        mRouteIsOpen = false;
        MapHandler.removePolyLines(mOSMMapView, mItineraryMarkers, mHistoryOverlay);
        TextView ecodisp = (TextView) findViewById(R.id.ecodisp);
        TextView mpgdisp = (TextView) findViewById(R.id.mpgdisp);
        TextView tempdisp = (TextView) findViewById(R.id.tempdisp);
        TextView rpmdisp = (TextView) findViewById(R.id.rpmdisp);
        TextView intempdisp = (TextView) findViewById(R.id.intempdisp);
        LinearLayout obdLayout = (LinearLayout) findViewById(R.id.obdLayout);
        try {
            mOSMMapView.getController().setZoom(15d);
        }
        catch (Exception e)
        {
            Log.e("MAPZOOM2",e.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("MAPZOOM2",e.toString());
        }
        this.locateMe(true);

        MyLog.d("START", "startProcedure() sound" + useRoad);
        try {
            System.gc();
        } catch (Exception e) {

            Log.e("Taximetter", "cant' cleat GC");
        }
        mDrawRoute = true;

        MapHandler.Clear(useIntineteries, mOSMMapView, mRoadOverlay, this);
        powerSaveDisable();
        MyLog.d("TaxiMetter", "startProcedure() 2");
        resetCountters();


        // Without OBD the activity itself marks the trip as running; with OBD only the analytics
        // property is set here.
        if (!mSettings.isODBEnalbed()) {

            mSettings.setRunning(true);
            running = true;
            if (TAXIMODE)
                mFirebaseAnalytics.setUserProperty("starttrip", "TAXI");
            else
                mFirebaseAnalytics.setUserProperty("starttrip", "NORMAL");
            /**
             * UPDATE FIREBASE THAT LOCATION CLIENT WILL BE USED
             */
            if (mFirebaseAnalytics != null) {
                AjokkiMainExtension.FBEvenSend(this, "SrartGPS");
            }

        } else {
            if (TAXIMODE)
                mFirebaseAnalytics.setUserProperty("starttrip", "OBDGL-AJOKKITAXI");
            else

                mFirebaseAnalytics.setUserProperty("starttrip", "OBDGL-AJOKKI");
        }

        // The notification is placed only for trips without OBD.
        if (!mSettings.isODBEnalbed())
            placeNotification();


        MyLog.d("TaxiMetter", "startProcedure() end");
        try {
            // Each OBD field is first shown or hidden by its own setting; a disabled OBD then
            // hides them all.
            if (mSettings.isObdFD("ECODisp"))
                ecodisp.setVisibility(View.VISIBLE);
            if (mSettings.isObdFD("MPGDisp"))
                mpgdisp.setVisibility(View.VISIBLE);
            if (mSettings.isObdFD("TEMPDisp"))
                tempdisp.setVisibility(View.VISIBLE);
            if (mSettings.isObdFD("INTEMPDisp"))
                intempdisp.setVisibility(View.VISIBLE);
            if (mSettings.isObdFD("RPMDisp"))
                rpmdisp.setVisibility(View.VISIBLE);
            // HIDE DEFAULTS
            if (!mSettings.isObdFD("ECODisp"))
                ecodisp.setVisibility(View.GONE);
            if (!mSettings.isObdFD("MPGDisp"))
                mpgdisp.setVisibility(View.GONE);
            if (!mSettings.isObdFD("TEMPDisp"))
                tempdisp.setVisibility(View.GONE);
            if (!mSettings.isObdFD("INTEMPDisp"))
                intempdisp.setVisibility(View.GONE);
            if (!mSettings.isObdFD("RPMDisp"))
                rpmdisp.setVisibility(View.GONE);
            if (!mSettings.isODBEnalbed()) {
                ecodisp.setVisibility(View.GONE);
                mpgdisp.setVisibility(View.GONE);
                tempdisp.setVisibility(View.GONE);
                intempdisp.setVisibility(View.GONE);
                rpmdisp.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the OBD row's space in the layout.
                obdLayout.setVisibility(View.INVISIBLE);
            } else
                obdLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            fireBaselogs(e.toString(), "ECO");
        }

    }
    /**
     * Tracking only starts for subscribers or with the "unlimit" setting, only while a shift is
     * running, and only if neither context reports the tracker as already running.
     */
    private void startTrackerService() {
        if (mIsSubs || mSettings.getBooleanDefFalse("unlimit"))
            try {
                // IF WORKTIME IS STARTED -> IT WILL AUTOMATICALLY START TRACKER SERVICE
                if ((mSettings.getBooleanDefFalse("shiftrun") ) && !isTrackingRunning(getApplicationContext()) && !isTrackingRunning(this))
                    startTrackerThread();
            } catch (Exception e) {
                Log.e("TrackerService", e.toString());
            }
    }
    private boolean trackerThreadRunning = false;
    private Thread trackerThread;
    /**
     * Starts TrackerService from a separate thread; the flag plus the thread state keep a second
     * start from being launched while the first thread is still alive.
     */
    private void startTrackerThread() {
        if (trackerThreadRunning && (trackerThread==null || trackerThread.isAlive()))
            return;
        trackerThread =new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), TrackerService.class);
                ContextCompat.startForegroundService(getApplicationContext(),intent);
            }
        };
        trackerThread.start();
        trackerThreadRunning = true;
    }

    /**
     * Only stops the map following the position; the overlay's location updates stay enabled.
     */
    private void stopMapLocator() {
       if (locationOverlay!=null)
        if (locationOverlay.isFollowLocationEnabled())
            locationOverlay.disableFollowLocation();
    }

    /**
     * Stops the service first and then clears the flag, so a later startTrackerThread call is
     * allowed to start it again.
     */
    private void stopTrackerService() {
        try {
            Intent intent = new Intent(getBaseContext(), TrackerService.class);
            getBaseContext().stopService(intent);
            if (trackerThreadRunning && trackerThread!=null && trackerThread.isAlive())
            {
                trackerThread.interrupt();
            }
            trackerThreadRunning = false;

        } catch (Exception e) {
            Log.e("TrackerService", e.toString());
        }
    }


    /**
     * Applies or removes the tilted map view depending on mDisableTiltedMap.
     */
    private void tiltMap() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        TextView statusLayer = (TextView) findViewById(R.id.gpsStatusB);
        statusLayer.setVisibility(View.GONE);

        String tilt = String.valueOf(mOSMMapView.getRotationX());

        if (!mDisableTiltedMap) {
            float scale = getBaseContext().getResources().getDisplayMetrics().density;
            new StringBuilder().append("SCREEN:").append(width).append(" ").append(height);
            new StringBuilder().append("CURRENT SCALE:").append(mOSMMapView.getScaleX()).append(" ").append(mOSMMapView.getScaleY());
            new StringBuilder().append("SCALE:").append(2.0F);
            if (TAXIMODE == false) {
                try {
                    // The sky and shadow views may be absent in landscape layouts, so the lookup
                    // failure is caught and only logged.
                    ImageView sky = (ImageView) findViewById(R.id.skypart);
                    sky.setVisibility(View.VISIBLE);
                    View shadow = (View) findViewById(R.id.whiteshadow);
                    shadow.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }
            }
            new StringBuilder().append("CURRENT PIVOT:").append(mOSMMapView.getPivotX()).append(" ").append(mOSMMapView.getPivotY());
            // Height divided by width decides the tilt: 1280x800 gives 1.6 and is tilted 45
            // degrees, 1920x1080 gives about 1.78 and only gets the horizontal stretch.
            float ratio = (float) height / width;
            new StringBuilder().append("CURRENT RATIO:").append(ratio);
            mOSMMapView.setTilesScaledToDpi(true);
            if (ratio <=1.65) {
                mOSMMapView.animate().rotationX(45.0F);
            }
            mOSMMapView.animate().scaleX(2.0F);

        } else {

            if (TAXIMODE == false)
                try {
                    ImageView sky = (ImageView) findViewById(R.id.skypart);
                    sky.setVisibility(View.GONE);
                    View shadow = (View) findViewById(R.id.whiteshadow);
                    shadow.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }
            // Restores the untilted state by resetting the scale to 1 and the rotation to 0.
            mOSMMapView.setTilesScaledToDpi(true);
            mOSMMapView.setScaleX((float) 1);
            mOSMMapView.setRotationX((float) 0);
        }
    }
    /**
     * Only in taxi mode: without a running shift the button offers to start one; otherwise it
     * toggles between the free and reserved states.
     */
    private void transButtonState() {
        if (TAXIMODE) {try {
            mTaxiState = mSettings.getDbDefStr("taxidstate", "FREE");
            Button tranbutton = (Button) findViewById(R.id.tranbutton);
            if (!mSettings.getBooleanDefFalse("shiftrun")) {
                tranbutton.setBackgroundResource(2131230854);
                tranbutton.setText(R.string.startshift);
            } else {
                new StringBuilder().append("CHECK STATE:").append(mTaxiState);
                // Matching uses contains, so any stored state holding neither word leaves the
                // button as it was.
                if (mTaxiState.contains("FREE")) {
                    tranbutton.setBackgroundResource(2131230854);
                    tranbutton.setText(R.string.set_to_reserved);
                } else if (mTaxiState.contains("RESERVED")) {
                    tranbutton.setBackgroundResource(R.drawable.rbutton);
                    tranbutton.setText(R.string.set_to_free);
                }
            }

        } catch (Exception e) {
            String emsg = e.toString();
        }
        }
    }
    /**
     * Computes the final fare from the receipt total, the tip and the percentage discount, then
     * stores the rounded total on rec and renders both the on-screen and the printable receipt.
     */
    private void triggerDiscount(TextView price, EditText aleedt, EditText vatEdt, EditText tipEdt, TextView receipe, ReceipeMode rec, String cartype) {
        // Minimum fare defaults to 0 when unset; in airport mode the separate airport minimum
        // replaces it.
        double minfare = mSettings.getDoubleDef("minfare",0);
        if (AirportMode)
            minfare = mSettings.getDoubleDef("airportmin",0);

        // Reset first so a previous call's tip or discount never leaks into this result when a
        // field is now blank or unparseable.
        discount = 0d;
        aleValue = 0d;
        tipValue = 0d;
            fullpriceFinal = rec.getTotalPrice();
            // Blank input and a lone "." count as zero; anything else that fails to parse also
            // falls back to zero.
            if (aleedt.getText().toString().equals("") || aleedt.getText().length() <= 0 || aleedt.getText().toString().equals(".")) {
                discount = 0;
                aleValue = 0;
            }
            else {
                try {
                    aleValue = Double.parseDouble(aleedt.getText().toString());
                }
                catch (Exception e)
                {   Log.e("RECEIPT","DISCOUNT err:"+e.toString());
                    discount = 0d;aleValue = 0d;}
            }
            if (tipEdt.getText().toString().equals("") || tipEdt.getText().length() <= 0 || tipEdt.getText().toString().equals("."))
                tipValue = 0;
            else {
                try {
                    tipValue = Double.parseDouble(tipEdt.getText().toString());
                } catch (Exception e) {
                    tipValue = 0d;
                }
            }
            // Only positive values take effect, so a negative tip or discount is ignored rather
            // than subtracted.
            if (tipValue > 0)
                fullpriceFinal = fullpriceFinal + tipValue;

            // The tip is added before the discount, so the discount also reduces the tip: total
            // 50, tip 5, discount 10 gives 55, minus 5.5, final 49.5.
            if (aleValue > 0) {
                discount = fullpriceFinal / 100 * aleValue;
                fullpriceFinal = fullpriceFinal - discount;
            }
        try {
            // A blank VAT field stores 10; an unparseable one stores 10 and also rewrites the
            // field to "10" so the form matches the saved value.
            if (vatEdt.getText().toString().equals("") || vatEdt.getText().length() <= 0 || vatEdt.getText().toString().equals(".")) {
                mSettings.setDouble("taxivat", Double.valueOf("10"));
            } else {
                mSettings.setDouble("taxivat", Double.valueOf(vatEdt.getText().toString()));
            }
        } catch (Exception e) {
            mSettings.setDouble("taxivat", Double.valueOf("10"));
            vatEdt.setText("10");
        }
        // Formatting with Locale.US keeps a dot as the decimal separator, so Double.valueOf can
        // parse the two-decimal string back, e.g. 49.5 becomes "49.50" and then 49.5.
        rec.totalPriceIncludeAll = Double.valueOf(String.format(Locale.US, "%.2f", fullpriceFinal));
        rec.alevalue = discount;
        rec.tipvalue = tipValue;
        new StringBuilder().append("UPDATE SUMMA:").append(fullpriceFinal);
        price.setText(String.format(Locale.US, "%.2f", fullpriceFinal));
        String disp = generateReceipe(rec, cartype, fullpriceFinal, vatEdt, minfare, tipEdt, aleedt);
        PRINT_RECEIPT = generatePrintReceipe(rec, cartype, fullpriceFinal, minfare, tipValue, aleValue);
        receipe.setText(Html.fromHtml(disp, Html.FROM_HTML_MODE_COMPACT));
    }

    public ReceipeMode PRINT_RECEIPT;

    private void updateCloudUsers() {

        if (mSettings.getBooleanDefFalse("clouduseradmin")) {
            // The default "0" is one character long, so without a stored fleet id longer than two
            // characters no cloud user fetch is made.
            if (mSettings.getDbDefStr("fleetid","0").length() > 2) {
                AssyncGetCloudUsers user = new AssyncGetCloudUsers(this);
                user.execute();
            }

        }
    }



    /**
     * Handles break-mode countdown broadcasts; intents without extras are ignored.
     */
    private void updateGUI(Intent intent) {
        /**
         * if countdwTimer on BREAKMODE, need to update UI countdown timer
         */
        if (intent.getExtras() != null) {
            // Splits milliseconds into hours, minutes and seconds without zero padding: 3725000 ms
            // shows as "1 : 2 : 5".
            long millisUntilFinished = intent.getLongExtra("countdown", 0);
            long sec = (millisUntilFinished / 1000) % 60;
            long min = (millisUntilFinished / (1000 * 60)) % 60;
            long hrs = (millisUntilFinished / (1000 * 60 * 60)) % 60;
            String time = hrs + " : " + min + " : " + sec;
            if (breakdialog != null)
                try {
                    TextView tt = (TextView) breakdialog.findViewById(R.id.breakTimer);
                    tt.setText(time);
                } catch (Exception e) {
                    Log.e("UPDATEGUI", e.toString());
                }
            // When the countdown reports it has finished, the break is closed even if no break
            // dialog is showing.
            boolean finishd = intent.getBooleanExtra("countdownTimerFinished", false);
            if (finishd) {
                endBreak();
            }
        }
    }

}
