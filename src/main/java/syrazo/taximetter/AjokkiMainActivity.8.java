package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import syrazo.helpper.AppRater;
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
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.utils.BluetoothHeadsetUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.PermissionsUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

@SuppressWarnings("deprecation")
public class AjokkiMainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView,
        MapListener, SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView, loginFragment.OnAboutView,
        NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {

    public static boolean mIsSubs = false;
    public static int mDrive = 0;

    public static AppSettings mSettings;
    public boolean mInitIsDone = false;
    public MapView mOSMMapView;
    public DisplayUpdate dpUpdate;
    public TaxiSoundNotification mSound;
    public boolean paused;
    public AppBillingManager mBillingManager;
    public boolean mIsFinCamSubs;
    public boolean running;
    public boolean WaitingMode;
    public boolean TAXI_LANDSCAPE;
    public boolean TAXIMODE;
    public int taxiPriceMode;
    public double[] mFareRates;
    public double[] mNightFareRates;
    public double mActiveRate;
    public boolean skipFlash;
    private boolean mFollow;
    private ArrayList<OverlayItem> overlayItemArray;
    private BluetoothHelper mBluetoothHelper;
    private boolean mPreventStart;

    private boolean mHudFragmentOpen;
    private boolean mDisableTiltedMap;
    private final BroadcastReceiver mReceiver;

    /**
     * Wires the three drive buttons. Any exception while wiring is logged under "InitiButtons" and
     * the rest of the screen still initialises.
     */
    private void initMainButtons()
    {
        try
        {
            AppCompatButton b = (AppCompatButton)findViewById(R.id.bigStopButton);

            // A long press is required to start or stop, so a stray tap cannot end a running fare.
            b.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    startButtonAction(true, false);
                    return true;
                }

            });

            // A plain tap only shows a hint telling the user to long-press.
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v ) {

                    GenUtils.showToast(getString(R.string.start_stop_notifi), getApplicationContext());
                }
            });

            b = (AppCompatButton)findViewById(R.id.startPrivateDrive);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v ) {
                    // While a save is in progress no new drive may start. In taxi mode the bottom
                    // bar is put back to NORMAL, so it does not look as if a drive began.
                    if(mPreventStart)
                    {
                        MyLog.d("STOP", "PREVENT START");
                        GenUtils.showToast(getString(R.string.save_in_progress), getApplicationContext());
                        if(TAXIMODE)
                        {
                            setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
                        }
                        return;
                    }
                    // The drive type must be stored before startButtonAction runs, so the new
                    // drive is recorded as private.
                    mSettings.setWorkDrive(false);
                    try {
                        startButtonAction(true, false);
                        if (TAXIMODE) {
                        }
                    } catch ( Exception e ) {
                        fireBaselogs(e.toString(), "DriveButtons");

                    }
                }
            });

            b = (AppCompatButton)findViewById(R.id.startWorkDrive);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v ) {

                    // Same save-in-progress guard as the private button, but in taxi mode the
                    // bottom bar is set to RUNNING instead.
                    if(mPreventStart)
                    {
                        MyLog.d("STOP", "PREVENT START");
                        GenUtils.showToast(getString(R.string.save_in_progress), getApplicationContext());
                        if(TAXIMODE)
                        {
                            setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);
                        }
                        return;
                    }
                    else {

                        // Marks the drive as work before it starts, which the private button does
                        // with false.
                        mSettings.setWorkDrive(true);
                        startButtonAction(true, false);
                        try {
                            if (TAXIMODE) {
                            }
                        } catch ( Exception e ) {
                            fireBaselogs(e.toString(), "DriveButtons");

                        }
                    }

                }

            });

            // The Google Maps button exists only in the taxi layout, so it is looked up and wired
            // only in taxi mode and only if present.
            if(TAXIMODE)
            {
                ImageButton bIB = (ImageButton)findViewById(R.id.googlemaps);
                if(bIB != null)
                {
                    bIB.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showGoogleView();
                        }
                    });
                }
            }


        }
        catch (Exception e)
        {
            fireBaselogs("InitiButtons",  e.toString()) ;
        }
    }


    /**
     * Bottom navigation is used only in taxi mode and only when the layout contains it.
     */
    private void initNewTaxiGUI() {
        if(TAXIMODE)
        {

            BottomNavigationView mNavUI = (BottomNavigationView)findViewById(R.id.BottomnavigationView);
            if(mNavUI != null)
            {
                mNavUI.setOnNavigationItemSelectedListener(
                        new BottomNavigationView.OnNavigationItemSelectedListener() {
                            @Override
                            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.navigation_start:

                                        boolean mTempUnlimit = mSettings.getBoolean("unlimit");

                                        // Without a subscription, with no "unlimit" flag and with
                                        // mDrive at zero or below, the purchase flow opens instead
                                        // of a drive.
                                        if(!mIsSubs && mDrive <= 0 && !mTempUnlimit )
                                        {
                                            mBillingManager.menuSKU();
                                        }else {
                                            handleNavStart();
                                        }
                                        break;
                                    case R.id.navigation_payment:


                                        // Payment is checked in order: abuse detection, then
                                        // network time, then a running shift. The first failing
                                        // check ends the tap.
                                        if(TAXIMODE && helpperUtils.abuseDetect(getApplicationContext()))
                                        {
                                            abuseDetect();
                                            break;
                                        }
                                        if(TAXIMODE && !helpperUtils.isNetworkTimeEnabled(getApplicationContext()) )
                                        {
                                            clockDetect();
                                            break;
                                        }
                                        if(mSettings.getBooleanDefFalse("shiftrun"))
                                        {
                                            // With the meter running, the price split is asked
                                            // first. Otherwise a receipt is shown.
                                            if(running)
                                            {
                                                Log.e("TAXI", "SPLITPAYMENT");

                                                querySplitPrice();
                                            }
                                            else
                                            {
                                                showReceipe(false, false);

                                            }

                                        }
                                        else
                                        {
                                            warningNoShift();
                                        }
                                        break;
                                    case R.id.navigation_menu:

                                        // The menu item uses the same abuse, network-time and
                                        // shift checks as payment. The tariff view opens only when
                                        // all three pass.
                                        if(TAXIMODE && helpperUtils.abuseDetect(getApplicationContext()))
                                        {
                                            abuseDetect();

                                        }
                                        else if(TAXIMODE && !helpperUtils.isNetworkTimeEnabled(getApplicationContext())  )
                                        {
                                            clockDetect();

                                        }
                                        else if(mSettings.getBooleanDefFalse("shiftrun"))
                                        {

                                            showTarifFragment();
                                        }
                                        else
                                        {
                                            warningNoShift();
                                        }


                                        break;
                                }
                                // Returning false keeps the tapped item from being shown as
                                // selected.
                                return false;

                            }


                        });
            }

        }


    }

    /**
     * Both launchers are registered here, which AndroidX allows only before the activity is
     * started. They are kept in GlobalVariables so other code can launch them.
     */
    private void initPermissionResults(){
        GlobalVariables.getInstance().openAppSettingsLauncherForLocation = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> _lambda$initPermissionResults$1(result)
        );

        GlobalVariables.getInstance().requestBackgroundLocationLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> _lambda$initPermissionResults$2(isGranted)
        );

    }

    /**
     * Builds the main screen once per activity instance. mInitIsDone is set only at the very end,
     * so an exception escaping before then leaves it false and the next call repeats the whole
     * setup.
     */
    private void initializeAll()
    {
        if(mInitIsDone)
        {
            return;
        }

        dpUpdate = new DisplayUpdate(this);
        mSound = new TaxiSoundNotification(this);

        // While this activity is in front, the hardware volume keys adjust the notification
        // stream.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        mDisableTiltedMap = mSettings.getBooleanDefTrue("maptilt");
        mBluetoothHelper = new BluetoothHelper(this);

        initMainButtons();

        initFromSettings();

        resetCountters();
        loadDialogs();
        try
        {
            // Offline, the subscription state falls back to the stored "subs" flag. Online,
            // mIsSubs is left as it is.
            if(!GenUtils.isNetworkAvailable(this))
            {
                mIsSubs = mSettings.getBooleanDefFalse("subs");
            }
        }
        catch(Exception e)
        {}

        try
        {
            // Unregistering first means mReceiver is never registered twice for the front intent
            // when setup runs again. A failure here is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }catch(Exception  e)
        {
        }


        try
        {
            IntentFilter fi = new IntentFilter("com.syrazo.taximetter.trippilite.front");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, fi);
        }
        catch(Exception e)
        {
        }

        try
        {
            TextView tb = (TextView)findViewById(R.id.tarifBtxt);
            LinearLayout tl = (LinearLayout)findViewById(R.id.tarifLayout);
            if(tb != null)
            {
                // Tapping the tariff text or its layout zeroes the meter first, then changes the
                // tariff.
                tb.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        zerometter(false);

                        if ( taxiPriceMode == 20) {
                            dpUpdate.changeTarif(false, 0, false, taxiPriceMode);
                        }  else{
                            dpUpdate.changeTarif(false, 0, false, taxiPriceMode);
                        }



                    }
                });
            }
            if(tl != null)
            {
                tl.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        zerometter(false);

                        if ( taxiPriceMode == 20) {
                            dpUpdate.changeTarif(false, 0, false, taxiPriceMode);
                        }  else{
                            dpUpdate.changeTarif(false, 0, false, taxiPriceMode);
                        }



                    }
                });
            }

            // The first day tariff becomes the active rate and is stored as "activerate". Any
            // failure in this block, such as an empty tariff array, is only logged.
            mFareRates = mSettings.getTariffs();
            mNightFareRates = mSettings.getNightTariffs();

            mActiveRate = mFareRates[0];
            mSettings.setDouble("activerate", mActiveRate);

            Log.e("TAXISTATE", "tarifBtxt 2");
            tb.setText(String.valueOf(mActiveRate));
        }
        catch(Exception e)
        {
            Log.e("init", e.toString());
        }

        // In taxi mode the tariff is set with first argument true and second argument 1, then the
        // meter is zeroed.
        if(TAXIMODE)
        {
            dpUpdate.changeTarif(true, 1, false, taxiPriceMode);
            zerometter(false);
        }

        // taxiPriceMode is reloaded from settings only after the taxi-mode tariff call above.
        taxiPriceMode =  mSettings.getInt("taxipricemode");


        allOBDDispOff(true);


        enableLoginButtons();

        ImageButton mFollowMe = (ImageButton)findViewById(R.id.autoFollow);
        if(mFollowMe != null)
        {
            // The follow button toggles map following. Its icon shows the current state, and
            // turning following on also centres the map via locateMe(true).
            mFollowMe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mFollow )
                    {
                        mFollow = false;
                        mFollowMe.setImageDrawable(
                                ContextCompat.getDrawable(AjokkiMainActivity.this.getApplicationContext(), R.drawable.ic_my_location_black_24dp));
                    }
                    else
                    {
                        mFollow = true;
                        mFollowMe.setImageDrawable(
                                ContextCompat.getDrawable(AjokkiMainActivity.this.getApplicationContext(), R.drawable.ic_navigation_black_24dp));
                        locateMe(true);
                    }
                }
            });
        }

        if(mSettings.getBoolean("unlimit"))
        {
            mIsFinCamSubs = true;
        }


        // A running tracker service means a drive is in progress, so the activity resumes it
        // rather than starting fresh.
        if(isMyServiceRunning(this))
        {
            MyLog.d("START", "call resume CHECK");
            resumeRunning( mSettings.isODBEnalbed() );
        } else {
            // The shared "nokfinalize" flag marks a trip that was never finalised. That trip is
            // resumed, and the terms and permission flow below is skipped in favour of a notice.
            if(mSettings.getBooleanDefFalseShared("nokfinalize")) {
                resumeRunning( mSettings.isODBEnalbed() );
            } else if(mHudFragmentOpen  || skipFlash)
            {
                // When returning from the HUD or with skipFlash set, skipFlash is cleared,
                // "hidesplash" is reset and the orientation is locked to landscape or portrait.
                // The app rating prompt runs only when none of these cases applies.
                skipFlash = false;
                mSettings.setBoolean("hidesplash", false);
                if(TAXI_LANDSCAPE)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                AppRater.app_launched(this);
            }
        }
        try
        {
            if(!mSettings.getBooleanDefFalseShared("nokfinalize"))
            {
                // The terms come first, as "showterms" defaults to true. The permission loop runs
                // only after terms are done and not on first run.
                if(mSettings.getBooleanDefTrueShared("showterms"))
                {
                    TaxiAlerts taxiAlerts = new TaxiAlerts(this, this);
                    taxiAlerts.showTerms(false, this );

                }  else if( !mSettings.isFirstTime() )
                {
                    permissionLoop();

                }     }
            else
            {
                GenUtils.showToast("!!RESUMED TO LAST TRIP AFTER CRASH!!", this);
            }
        }
        catch(Exception e) {
        }

        // The taxi checks run before mInitIsDone is set, so they are part of the one-time setup.
        checkIfTaxi();
        checkTaxiViewItems();


        mInitIsDone = true;

        // A user counts as paying if either the stored "subs" or the "unlimit" flag is set. The
        // event name follows from that.
        if (!mSettings.getBooleanDefFalse("subs") && !mSettings.getBooleanDefFalse("unlimit")) {
            try {
                Log.e("INIT",  "NOSUBS");
                FirebaseAnalytics mFireBaseAnalyticLogger = FirebaseAnalytics.getInstance(getApplicationContext());
                mFireBaseAnalyticLogger.logEvent("not_paying_customer", null);

            } catch (Exception e) {
                Log.e("START_VIEW", "NOSUB" +   e.toString());

            }
        } else{
            try {
                Log.e("INIT",  "SUBS");
                FirebaseAnalytics mFireBaseAnalyticLogger = FirebaseAnalytics.getInstance(getApplicationContext());
                mFireBaseAnalyticLogger.logEvent("paying_customer", null);

            } catch (Exception e) {
                Log.e("START_VIEW", "SUB" +   e.toString());

            }
        }



    }


    /**
     * Location setup proceeds only once the background-location query is done or terms are still
     * pending. Otherwise the background permission is requested and nothing else happens.
     */
    private void initializeCurrentLocation( boolean pMoveToCurrentLocation){
        // BG LOCATION PERMISSION HANDLING
        if( mSettings.getBooleanDefFalseShared("bglocqdone") || mSettings.getBooleanDefTrueShared("showterms") ) {
            if(overlayItemArray == null)
            {
                overlayItemArray = new ArrayList<OverlayItem>();
            }
            Location l = getLastKnownLocation();
            // The map is centred only with a known last location and when asked to move. In that
            // case the zoom is set to 14 and the view animates to the fix before pushing it.
            if (l != null && pMoveToCurrentLocation ) {
                try {
                    mOSMMapView.getController().setZoom(14.0);
                    mOSMMapView.getController().animateTo(new GeoPoint(l));
                    pushLocatio(l, false);
                } catch (Exception e) {
                    Log.e("TaxiMetter", "ERROR:" + e.toString());
                }
            }
            // The "unlimit" flag is copied into mIsFinCamSubs only on calls that move the map.
            if(pMoveToCurrentLocation) {
                if (mSettings.getBoolean("unlimit")) {
                    mIsFinCamSubs = true;
                }


                MyLog.d("TaxiMetter", "DONE");
            }
        }
        else
        {
            Log.e("PERMISSION", "START QUERY BACKGROUND LOCATION" );
            PermissionsUtils.queryBackgroundLocPermission(this);
        }
    }


    /**
     * An inner class, so each helper keeps a reference to this activity. Of the four headset
     * callbacks, only the two connect events are logged.
     */
    public class BluetoothHelper extends BluetoothHeadsetUtils {

        public BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset headset) {
        }

        @Override
        public void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset headset) {
            MyLog.d("SCO", "HEADESET CONNECTED SCO");
        }

        @Override
        public void onScoAudioDisconnected(BluetoothDevice device, BluetoothHeadset headset) {
        }

        @Override
        public void onScoAudioConnected(BluetoothDevice device, BluetoothHeadset headset) {

            MyLog.d("SCO", "CONNECTED SCO");

        }


    }


}
