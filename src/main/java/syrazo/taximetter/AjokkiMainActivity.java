package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.syrazo.trippilite.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import syrazo.fleet.MapManager;
import syrazo.gps.OSMListener;
import syrazo.helpper.FirebaseHelper;
import syrazo.helpper.gpsLocation;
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
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TaxiBluetooth;
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.thermalprinter.PrintReceipe;
import syrazo.utils.BluetoothHeadsetUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Main screen of the app. It implements the callback interfaces of its fragments, REST tasks,
 * dialogs and the tracker service, so all of their results are delivered to this one activity.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView,
        MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,
        loginFragment.OnAboutView, NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView,
        KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost, AccountManagerCallback<Bundle>, AccountLogin.AsyncPost, GetRequests.AsyncPost,
        AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView {

    public boolean mCloud;
    private final boolean mPaused;
    private final double MAP_DEFAULT_LATITUDE;
    private final double MAP_DEFAULT_LONGITUDE;
    public final int YOURAPP_NOTIFICATION_ID;
    private final int SPLASH_DISPLAY_LENGTH;
    private final int PRVENT_TIMER;
    private final int SHOW_REMINDER;
    private final long mLastLocUpdate;
    private final float LocUpdateIntervall;
    private final boolean specialTariff;
    public static boolean mStoreAccess;
    /**
     * These static fields are shared by every instance of the activity and keep their values when
     * it is recreated.
     */
    public static boolean mIsSubs = false;
    public static boolean mBillingClientReady = false;
    public static Dialog skuDialog;
    public static int mDrive = 0;
    public static String countryCode = "";
    public static TextView waring;
    public static Button closeThis;
    public static ScrollView scorelle;
    public static AppSettings mSettings;
    private static BluetoothSocket printerBTsocket;
    public static String mActiveSku = "";
    private static Context context;
    private static boolean activityVisible;
    FloatingActionButton appendTraffic;
    FloatingActionButton appendPoint;
    FloatingActionButton fab;
    FloatingActionButton waitingMode;
    FloatingActionButton receipeShow;
    /**
     * The default shift break length is 15 minutes.
     */
    int shiftBreakMinutes = 15;
    /**
     * The taxi state starts as "FREE".
     */
    String mTaxiState = "FREE";
    public MapView mOSMMapView;
    public NotificationManager manager;
    public String finalInfoString = "";
    PendingRequest taxiRequests;
    public boolean mNightModeTheme = false;
    public String temp_track_id = "";
    public Boolean mCustomFeeIsEnabled = false;
    public Boolean mTranspondermode = false;
    public boolean mFixedPrice = false;
    public double mFixedPriceVal = 0f;
    public long lastTransactionDbID;
    public Fragment mAfOdoQuery;
    public ReceipeMode ORGINAL_RECEIPE;
    public ReceipeMode PRINT_RECEIPT;
    public View headerView;
    public boolean mBackupActivityOpen;
    public long old_time;
    private boolean mDisableTiltedMap;
    public long delta_time_alarm;
    private final BroadcastReceiver mReceiver;
    private final BroadcastReceiver mGCMMessageReceiver;
    public AppBillingManager mBillingManager;
    private String mStartDate;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth auth;
    private Context AjokkiMain;
    private boolean fragmentOpen;
    private LocationManager mLocationManager;
    private Location mLastLocation;
    private gpsLocation mloctionListener;
    private final float mAlertTime;
    private final float mLocInterval;
    private long mLastPushLocUpdate;
    public Location mLocation;
    public boolean mIsFinCamSubs;
    public Fragment mStopReasonQuery;
    public boolean running;
    private boolean mShowDashboard;
    private FolderOverlay mItineraryMarkers;
    private final boolean mProximityCheck;
    private boolean mFollow;
    private boolean mDrawRoute;
    private OSMListener mUpdateHandler;
    private Fragment mSettingFragment;
    private boolean mNavigate;
    private boolean mPreventStart;

    public Fragment mTarifFragment;
    /**
     * This builds a navigation fragment for the current position. "picup" is false and "preset" is
     * empty, unlike the address overload. The fragment is returned from both branches and is not
     * pushed here, so the caller decides whether to show it.
     */
    private Fragment NavigateFragment(){
      Fragment aF = new NavigationFragment();
		    Bundle aB = new Bundle();
            aB.putBoolean("picup", false);
            aB.putBoolean("taximode", TAXIMODE);
            aB.putString("preset", "");
            // This stores whatever mLocation holds at call time. A Bundle also accepts null, so
            // there may be no position yet.
            aB.putParcelable("location", mLocation);
            aF.setArguments(aB);
      // When running is true, only the "cannotdo" toast is shown.
      if (!(running)) {
         try {
             // This only ever sets mIsFinCamSubs to true and never clears it.
             if(mSettings.getBoolean("unlimit"))
           mIsFinCamSubs = true;
             // mFollow is assigned before the throw, so it stays false even though control then
             // goes to the catch.
             mFollow = false;
             // always ends in the error path below
             throw null;
          } catch (Exception e) {
            // This catch also covers any exception from mSettings.getBoolean, for example when
            // mSettings is null.
            Log.e("MAPS", "CANT OPEN Naviagtion!");
         }
      } else {
         // The toast is wrapped so that a failure in getString or showToast is only logged.
         try {
         Log.e("cannotdo", "openNAVI cannotdo");
         GenUtils.showToast(getString(R.string.cannotdo), this);
         } catch (Exception r) {
            Log.e("TaxiMeter", r.toString());
         }
       }
    return aF;
    }

    /**
     * This opens navigation to a given address. "picup" is true and "preset" carries the address,
     * but no "location" key is set.
     */
    public void NavigateFragment(String address) {
        Fragment aF = new NavigationFragment();
        Bundle aB = new Bundle();
        aB.putBoolean("picup", true);
        aB.putBoolean("taximode", TAXIMODE);
        aB.putString("preset", address);
        aF.setArguments(aB);
        // Unlike the private overload, this one goes on to push the fragment whichever branch runs
        // below.
        if (!(running)) {
            try {
                if(mSettings.getBoolean("unlimit"))
            mIsFinCamSubs = true;
                mFollow = false;
                // always ends in the error path below
                throw null;
        } catch (Exception E){
                Log.e("MAPS", "CANT OPEN Naviagtion!");
        }
    } else {
        try {
            Log.e("cannotdo", "openNAVI cannotdo 2");
            GenUtils.showToast(getString(R.string.cannotdo), this);
        } catch (Exception r) {
            Log.e("TaxiMeter", r.toString());
        }
    }
        // The fragment is pushed under the tag "NAVIGATE".
        pushFragment(aF, true, "NAVIGATE");

          ((LinearLayout) findViewById(R.id.driveData)).setVisibility(View.GONE);

    // The flag is set only after the push, so it marks the navigation fragment as shown.
    mNavFragmentOpen =true;
        // The "NavigateView" analytics event is sent on every call, even when running is true.
        AjokkiMainExtension.FBEvenSend(this,"NavigateView");
    }
    public boolean paused;
    private final Thread updateThread;
    private final Thread updateCarPositThread;
    private final Thread cameraUpdateThread;
    private final Thread nearCameraThread;
    private final Thread zoomThread;
    private Thread trackerThread;
    private boolean trackerThreadRunning;
    private boolean mHudFragmentOpen;
    private boolean mNavFragmentOpen;
    private final List<Polyline> mHistoryOverlay;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle drawerToggler;
    public DisplayUpdate dpUpdate;
    public TaxiSoundNotification mSound;
    private MapManager mMapManager;
    private PrintReceipe mPrint;
    private boolean overlayAdded = false;
    private ArrayList<OverlayItem> overlayItemArray;
    MyLocationNewOverlay locationOverlay;
    private Polyline mRoadOverlay;
    public Polyline mLastTrip;
    private boolean dontShowOnThisSession = false;
    public boolean mRouteIsOpen;
    public boolean skipFlash;
    public boolean mSumUpIsLogedIn;
    private Dialog receipeDialog;
    private boolean connfails;
    private Dialog breakdialog;
    private boolean mOBDRun;
    private boolean apppaused;
    private boolean m3DmapView;
    private ProximityReceiver proxReceiver;
    private Dialog mBTHSelectDialog;
    private BluetoothHelper mBluetoothHelper;
    private TaxiBluetooth mBth;
    ProximityBroadcast bb;
    private Menu mMenu;
    private final BroadcastReceiver shiftBreakBroadcastReceiver;
    public int missingidqueyr = 0;

    public boolean mInitIsDone = false;
    public boolean TAXIMODE;
    public boolean TAXIMSGCENTER;
    public boolean mZeroRun;
    private long mLastAlert;
    private long lastAlertTime;
    private long lastLocationUpdateTime;
    private final List<Double> mpgAr;
    private final List<Double> wholeMPGAr;
    private final List<Integer> speedAr;

    public String selected_payment_type;
    public boolean TAXI_LANDSCAPE;
    public boolean WaitingMode;
    public boolean SpeedWait;
    public double fullpriceFinal;
    public double tipValue;
    public double aleValue;
    public double discount;
    public String infoStr_SUMUP;
    public boolean R_INITIAL;
    public int taxiPriceMode = 0;
    public ArrayList<String> mExtraFeeString;
    public boolean E1FeeMode;
    public boolean E2FeeMode;
    public boolean E3FeeMode;
    public boolean E4FeeMode;
    public boolean E5FeeMode;
    public boolean E6FeeMode;
    public boolean E7FeeMode;
    public boolean E8FeeMode;
    public boolean AirportMode;
    private double current_distance;
    private double calcFare;
    private double distance_num;
    public int mSelectecTarif;
    public double[] mFareRates;
    public double[] mNightFareRates;

    public double mActiveRate;

    public int mActiveRateOrder;

    private int mWarnsens;

    private final String market;

    private final String PROX_ALERT;
    private PowerManager.WakeLock wl;
    String token;
    private FirebaseAuth mAuth;
    private ActivityResultLauncher<Intent> myActivityResultLauncher;
    boolean CURRENTNIGHTMODE;
    String SUMUPMERCHANTID;
    String SUMUID;
    private String deviceToken;
    private FirebaseHelper firebaseHelper;
    private FirebaseHelper firebaseTrackHelper;
    private Stack<Fragment> stack;

    /**
     * This headset helper only logs connect events. Both disconnect callbacks do nothing.
     */
    public class BluetoothHelper extends BluetoothHeadsetUtils {
        public BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetConnected(BluetoothDevice bluetoothDevice, BluetoothHeadset headset) {
            MyLog.d("SCO", "HEADESET CONNECTED SCO");
        }

        @Override
        public void onHeadsetDisconnected(BluetoothDevice bluetoothDevice, BluetoothHeadset headset) {

        }

        @Override
        public void onScoAudioConnected(BluetoothDevice bluetoothDevice, BluetoothHeadset headset) {
            MyLog.d("SCO", "CONNECTED SCO");

        }

        @Override
        public void onScoAudioDisconnected(BluetoothDevice bluetoothDevice, BluetoothHeadset headset) {

        }

    }

    /**
     * This receiver plays a note for every proximity broadcast that carries extras. A broadcast
     * without extras is ignored.
     */
    class ProximityReceiver extends BroadcastReceiver {
        TaxiSoundNotification mSound;
        @Override
        public void onReceive(Context context, Intent intent) {

           if(intent.getData() != null){
               intent.getData().toString();
            }

            // Only the presence of extras matters for the sound. The "message" and "entering"
            // values do not change what is played.
            final Bundle proximityData = intent.getExtras();
            if (proximityData != null) {
                String task = new StringBuilder().append("Message: ").append(proximityData.getString("message")).toString();
                task = new StringBuilder().append("Entering? ").append(proximityData.getBoolean("entering")).toString();
                // The sound object is created on first use from the receiver's context and then
                // reused. It is this receiver's own field, separate from the activity's mSound.
                if (mSound ==null)
                    mSound = new TaxiSoundNotification(context);

                if (mSound != null)
                    mSound.playNote();
            }
        }
    }
}
