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
import syrazo.taximessage.rest.AccountCreate;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.utils.helpperUtils;
import com.google.gson.Gson;
import syrazo.taximetter.assynctasks.AssyncKML;
import syrazo.taximetter.assynctasks.AssyncAnimalKML;
import syrazo.taximetter.models.ExtraFee;
import java.text.SimpleDateFormat;
import java.util.Date;
import users.models.User;
import users.models.Users;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import androidx.core.view.GravityCompat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import syrazo.activitys.BackupActivity;
import syrazo.activitys.LoginActivity;
import syrazo.utils.PlaceNotification;
import java.io.File;
import java.math.BigDecimal;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.widget.EditText;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sumup.merchant.api.SumUpPayment;
import java.util.Locale;
import org.json.JSONObject;
import android.app.ActivityManager;
import android.widget.FrameLayout;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.HeadDisplayService;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.MenuItem;
import android.widget.ImageButton;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import syrazo.helpper.AppRater;
import syrazo.utils.PermissionsUtils;
import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.view.Window;
import android.view.WindowManager;
import syrazo.taximetter.fragments.TabbedHistory;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileAreaBorderComputer;
import org.osmdroid.util.MapTileAreaZoomComputer;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.os.Build;
import com.tapadoo.alerter.Alerter;
import syrazo.restful.ReceipePost;
import syrazo.restful.TransactionPost;
import syrazo.taximetter.fragments.TarifFragment;
import syrazo.worktime.HandleStatics;
import android.provider.Settings;
import android.text.Html;
import android.view.Display;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import syrazo.map.MapHandler;
import syrazo.restful.AssyncGetCloudUsers;
import java.text.DateFormat;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import syrazo.taximetter.assynctasks.AssyncSendPOI;
import syrazo.taxiutils.TaxiUtils;
import java.util.EnumMap;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatSpinner;
import org.osmdroid.views.overlay.Marker;
import syrazo.utils.DateTimeUtils;
import syrazo.worktime.models.Statics;
import syrazo.worktime.models.Works;
import java.util.Calendar;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import com.google.firebase.messaging.FirebaseMessaging;
import syrazo.thermalprinter.PrinterList;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import syrazo.activitys.AjokkiHudActivity;
import syrazo.activitys.TaxiHudActivity;
import androidx.appcompat.app.ActionBar;
import com.google.firebase.auth.FirebaseUser;
import syrazo.taximetter.services.BTPollServiceAjokki;
import java.util.HashMap;
import java.util.Map;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.database.ServerValue;
import syrazo.taximetter.models.Driver;
import syrazo.utils.DeviceID;
import org.json.JSONException;
import android.accounts.AccountManagerFuture;
import android.widget.NumberPicker;
import java.util.concurrent.TimeUnit;
import android.text.method.LinkMovementMethod;
import androidx.core.text.HtmlCompat;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.widget.AdapterView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import com.sumup.merchant.api.SumUpAPI;
import syrazo.activitys.ReceiptActivity;
import java.util.LinkedHashMap;
import java.util.UUID;
import androidx.annotation.ColorRes;
import org.json.JSONArray;
import syrazo.restful.TaxiLocationPost;

/**
 * Main screen of the app. It implements the callback interfaces of its fragments, REST tasks,
 * dialogs and the tracker service, so all of their results are delivered to this one activity.
 */
@SuppressWarnings("deprecation")
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView,
        MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,
        loginFragment.OnAboutView, NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView,
        KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost, AccountManagerCallback<Bundle>, AccountLogin.AsyncPost, GetRequests.AsyncPost,
        AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener,
        TarifFragment.OnTarifView,
        AcceptedRequestFragment.OnAcceptView {

    public boolean mCloud;
 	
 	private final boolean mPaused = false;

 	//current panel position
 	private final double MAP_DEFAULT_LATITUDE=65.32;
 	private final double MAP_DEFAULT_LONGITUDE=19.83;

 	public final int YOURAPP_NOTIFICATION_ID = 1002203823;
 	private final int SPLASH_DISPLAY_LENGTH = 4000;
 	private final int PRVENT_TIMER = 3000;
 	private final int SHOW_REMINDER = 7000;
	private final long mLastLocUpdate = 0;
 	
 	private final float LocUpdateIntervall = 60000;

    private final boolean specialTariff = false;
    public static boolean mStoreAccess;
    /**
     * Together with the "unlimit" setting, this flag gates the fleet sign-in in FireBaseLogin.
     */
    /**
     * This is static, so it is shared by every instance. Together with the "unlimit" setting it
     * decides whether any location is sent to Firebase.
     */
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

    /**
     * Shared static settings store, replaced on every onCreate.
     */
    public static AppSettings mSettings = null;
    /**
     * Static, so the printer socket outlives a recreated activity within the same process.
     */
    private static BluetoothSocket printerBTsocket;
    public static String mActiveSku = "";
    private static Context context;
    /**
     * This is a static flag shared by every instance. It holds whatever the last activityResumed
     * or activityPaused call set.
     */
    private static boolean activityVisible;
    //  floating button for add traffic warning
    FloatingActionButton appendTraffic;
    //  floating button for adding a stop point
    FloatingActionButton appendPoint;
    //  Play / pause button for the meter
    FloatingActionButton fab;
    //  floating button for switching the meter to waiting mode
    FloatingActionButton waitingMode;
    //  Recipe (for simple receipe query) button
    FloatingActionButton receipeShow;
    /**
     * This start value is replaced with 30 each time the break dialog opens.
     */
    int shiftBreakMinutes = 15;
    /**
     * The taxi state starts as FREE; a taxi-mode time tick switches it to RESERVED.
     */
    String mTaxiState = "FREE";
    //Openstreetmap view
    //OSM MAP=============================================================
    // Drawing Stuff
    public MapView mOSMMapView;
    //FRAGMENTS & MARKERS
    public NotificationManager manager;
    public String finalInfoString = "";
    PendingRequest taxiRequests;
    // Day / Night mode theme
    public boolean mNightModeTheme = false;
    public String temp_track_id = "";
    // Drivers own check ups and prices
    public Boolean mCustomFeeIsEnabled = false;

    /**
     * Chained assignment: mCustomFeeIsEnabled is set to Boolean.FALSE, and mTranspondermode takes
     * the same value, so both start false.
     */
    public Boolean mTranspondermode = mCustomFeeIsEnabled = Boolean.FALSE;
    /**
     * Fixed pricing is off by default, with a price of 0.0.
     */
    public boolean mFixedPrice = false;
    public double mFixedPriceVal = 0.0;

    //some timing vars
    public long lastTransactionDbID = -1;
    public Fragment mAfOdoQuery;
     /**
      * Read by both receipt builders for the extra info and distance discount, so it must be set
      * before either one runs.
      */
    public ReceipeMode ORGINAL_RECEIPE;
    public ReceipeMode PRINT_RECEIPT;
    public View headerView;
    public boolean mBackupActivityOpen = false;

	public long old_time = 0L;

    private boolean mDisableTiltedMap = true;
    public long delta_time_alarm;



    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (bundle != null) {

                 // The bundle keys are checked as an else-if chain. A bundle carrying "time" never
                 // reaches the tarifdisp1, obderror, obdpoll or state handling.
                 if (bundle.containsKey("time")) {

                    TextView time = findViewById(R.id.timeBtxt);
                    if ((time != null) && (bundle.getString("time") != null))
                        time.setText(bundle.getString("time"));

                    TextView pollstate = findViewById(R.id.pollstate);
                    if (pollstate != null)
                        pollstate.setVisibility(View.VISIBLE);
                    TextView taxistate = findViewById(R.id.taxistate);

                    if ((taxistate != null) && (pollstate != null))
                    {
                        // Work drive takes precedence over the taximode setting. In taxi mode
                        // every tick resets the state to RESERVED, in memory and in the database,
                        // before the waiting checks below can change the display.
                        if (mSettings.isWorkDrive())
                        {
                            pollstate.setText(getString(R.string.workdrive));
                            taxistate.setVisibility(View.GONE);
                        }
                        else if (!mSettings.isWorkDrive() && (mSettings.getBooleanDefFalse("taximode") == true)) {
                            pollstate.setText(getString(R.string.taxidrive));
                            taxistate.setVisibility(View.VISIBLE);

                            taxistate.setText(R.string.taxi_on_reserver);
                            mTaxiState = "RESERVED";
                            mSettings.setDbString("taxidstate",  "RESERVED");
                            if (mSettings.getBooleanDefFalse("taximode") == true)
                            {
                                findViewById(R.id.bigwait).setBackgroundColor(GenUtils.getColorCom(R.color.bg_gray,AjokkiMainActivity.this.getApplicationContext()));
                            }
                        }
                        else{
                            pollstate.setText(getString(R.string.privatedrive));
                            taxistate.setVisibility(View.GONE);
                        }

                    }
                     //we only take action if meter in taxi mode
                     if (mSettings.getBooleanDefFalse("taximode") == true) {
                         try {

                         // Bundle.getBoolean returns false for a missing key, so a tick without
                         // these extras is treated as driving, not waiting.
                         boolean mwaitState = bundle.getBoolean("waiting");
                             boolean mSpeedWait = bundle.getBoolean("speedwaiting");
                        	 
                        	 if (mwaitState)
                             {
                                 //show just state
                                 setTaxiState(getString(R.string.taxi_on_waiting));
                                 dpUpdate.setHighLight(false,false,true,taxiPriceMode,mActiveRate);
                                 if (mSettings.getBooleanDefFalse("taximode") == true && (!mSpeedWait)) {
                                     findViewById(R.id.bigwait).setBackgroundColor(GenUtils.getColorCom(R.color.staticGreen,AjokkiMainActivity.this.getApplicationContext()));
                                     SpeedWait = false;
                                     setBottomState(TaxiModeHelppers.TaxiBtMode.WAITING);
                                 }
                                 else if (mSettings.getBooleanDefFalse("taximode") == true && mSpeedWait)
                                 {
                                     setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);
                                     SpeedWait = true;
                                     dpUpdate.setHighLight(false,false,true,taxiPriceMode,mActiveRate);
                                 }
                                 WaitingMode = true;
                                 // TAXIMODE is this activity's field and is separate from the
                                 // "taximode" setting checked above. The waiting price is shown
                                 // only when both are set.
                                 if (TAXIMODE)
                                 {
                                     dpUpdate.setHighLight(false,false,true,taxiPriceMode,mActiveRate);

                                     //show tarif
                                     TextView tarifHeader = findViewById(R.id.tarifheadertext);
                                     float tPrice = (float)mSettings.getDouble("taxiwaitingprice");
                                     String waiwWarnstr =  helpperUtils.getCurrencySym(mSettings.getDbDefStr("taxicurrency","EUR"));

                                     // For example, with taxiwaitingprice 0.5 the state reads the
                                     // waiting text followed by "0.5", the currency symbol and
                                     // "/min". tPrice is a float, so whole numbers print as "1.0".
                                     setTaxiState(getString(R.string.taxi_on_waiting)+ " "+tPrice+waiwWarnstr+"/min");

                                 }

                             }
                             else if ((mSpeedWait == false) && (mwaitState == false))
                             {
                            	 
                            	 if (mSettings.getBooleanDefFalse("taximode") == true) {
                                     dpUpdate.setHighLight(false,true,false,taxiPriceMode,mActiveRate);
                                     
                                     setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);
                            		 SpeedWait = false;
                            	 }
                             }
                             
                         	// This block also runs in the speed-wait case (speedwaiting true,
                         	// waiting false), which matches neither branch above. So the tariff
                         	// display is refreshed even though the bottom bar stays RUNNING.
                         	if (!mwaitState && TAXIMODE)
                         	{
                         		WaitingMode = false;
  
                         		TextView tarifBtxt = findViewById(R.id.tarifBtxt);
                                ImageView img = findViewById(R.id.clock);
                                // The clock icon is hidden first and shown again only for
                                // time-based pricing, so it never stays visible after switching to
                                // distance pricing.
                                img.setVisibility(View.GONE);
                                
                                double atf = mSettings.getDouble("taxitimeprice");
                                // A taxiPriceMode of 20 selects the night time price; any other
                                // value keeps the day price.
                                if (taxiPriceMode == 20)
                        		     atf = mSettings.getDouble("taxitimepricenight");

                                boolean mTimebased = mSettings.getBooleanDefFalse("timebased");
                                boolean mCustomDistanceFeeEnabed = mSettings.getBooleanDefFalse("customdfeeenabed");
                                double customFistanceFee = mSettings.getDoubleDef("customfistancefee",0.0);

                                dpUpdate.setHighLight(true,false,false,taxiPriceMode,mActiveRate);

                                if (mTimebased == true)
                                {
                                    dpUpdate.setHighLight(true,true,false,taxiPriceMode,mActiveRate);
                                	tarifBtxt.setText(atf+helpperUtils.getCurrencySym(mSettings.getDbDefStr("taxicurrency","EUR"))+"/min");
                                	img.setVisibility(View.VISIBLE);
                                }
                                else{
                                    dpUpdate.setHighLight(false,true,false,taxiPriceMode,mActiveRate);
                                    dpUpdate.setTarif(mCustomDistanceFeeEnabed,customFistanceFee,mSettings,taxiPriceMode);
                                }

                           	}
                         	
                     	 }
                         catch(Exception e){
                        }
                     }


                    // The wait spinner is hidden on every time tick, whatever the taxi state.
                    ProgressBar progressBarWait = findViewById(R.id.progressBarWait);
                    progressBarWait.setVisibility(View.GONE);

                    if (mHudFragmentOpen) {
                        MyLog.d("TOHUD", "UPDATE TIME TO HUD " + bundle.getString("time"));
                        HudFragment hudFragment = null;
                        hudFragment = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                        if (hudFragment != null) {
                            MyLog.d("TOHUD", "UPDATE TIME TO HUD2");
                            hudFragment.setTimeEl(bundle.getString("time"));
                        }
                    }
                    // A time tick while running is false restarts local running state, with OBD
                    // taken from the settings. The "running" state message below always passes
                    // true instead.
                    if (running == false) {
                        MyLog.d("START", "call resume OBD");
                        try {
                            resumeRunning(mSettings.isODBEnalbed());
                            TextView pollst = findViewById(R.id.pollstate);
                            pollst.setVisibility(View.INVISIBLE);
                            progressBarWait.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                    
                    if (bundle.containsKey("gps_faul"))
                    {
                        boolean gpsfaulState = bundle.getBoolean("gps_faul");

                        if (gpsfaulState)
                        {
                            alertToast(getString(R.string.gpsfails));
                        }
                    }

                   // AirportMode follows the service's airport flag on every tick.
                   if (bundle.containsKey("waitingtime"))
                   {
                        	 int wTime = bundle.getInt("waitingtime");
                   }
                   if (bundle.containsKey("airport"))
                   {
                	   AirportMode = bundle.getBoolean("airport");
                   }
                    else  if (bundle.containsKey("waiting"))
                    {

                    }
                }
                else if (bundle.containsKey("tarifdisp1"))
                {
                    if (TAXIMODE) {
                        try {
                            
                            String ret = helpperUtils.getCurrencySym(mSettings.getDbDefStr("taxicurrency","EUR"));
                            String unit = "/km";
                            if (!mSettings.isMetric())
                            	unit = "/M";
                            
                            boolean mTimebased = mSettings.getBooleanDefFalse("timebased");
                            //taxi update
                            TextView textView = (TextView) findViewById(R.id.distancePriceText);
                            // The soldidiscount setting is a percentage taken off the shown rate
                            // only, and only when it is above zero. With mActiveRate 2.0 and
                            // soldidiscount 10, take is 0.2 and the text shows 1.80.
                            double mactiveR = mActiveRate;
                            if (mTimebased == true)
                            {
                                // In time-based pricing the distance rate is shown as 0.0,
                                // whatever mActiveRate is.
                                textView.setText("0.0" + ret + unit + " x " +  bundle.getString("tarifdisp1"));
                            }
                            else{
                                double mDef  = mSettings.getDoubleDef("soldidiscount",0.0);
                                
                                if (mDef > 0)
                                {
                                    double take = mactiveR/100*mDef;
                                    mactiveR = mactiveR -  take;
                                }
                                // String.format uses the default locale, so the decimal separator
                                // can be a comma, as in "1,80".
                                textView.setText(String.format("%.2f" ,mactiveR)+ret + unit + " x " +  bundle.getString("tarifdisp1"));
                            }
                            
                           TextView ApplyText = (TextView) findViewById(R.id.timepricetext);
                           
                                double atf = mSettings.getDouble("taxitimeprice");
                                if (taxiPriceMode == 20)
                        		  atf = mSettings.getDouble("taxitimepricenight");
                                
                                // The custom time fee replaces both the day and the night time
                                // price.
                                if (mSettings.getBooleanDefFalse("customtimefee") == true)
                                {
                                	atf  = mSettings.getDoubleDef("customtimefeevalue",0.0);
                                }
                                
                                // The time price is shown only for time-and-distance or time-based
                                // pricing. Otherwise the line shows 0.0 per minute with the same
                                // multiplier.
                                if (mSettings.getBooleanDefFalse("timeanddistance") == true || (mSettings.getBooleanDefFalse("timebased") == true) )
                                {
                                    ApplyText.setText(atf+ret+"/min" + " x " +  bundle.getString("tarifdisp3"));
                                }
                                else
                                {
                                	ApplyText.setText(0.0+ret+"/min" + " x " +  bundle.getString("tarifdisp3"));
                                }
                                
                                
                            TextView ApplyText2 = (TextView) findViewById(R.id.waitingPriceText);
                            String oikaVali = mSettings.getDouble("taxiwaitingprice")+ret;
                            ApplyText2.setText(oikaVali+"/min" + " x " +  bundle.getString("tarifdisp2"));
                            
                        } catch (Exception e) {
							 Log.e("changeTarif", e.toString());
						}
                    }

                } else if (bundle.containsKey("totalminutes"))
                {

                }
                else if (bundle.containsKey("obderror"))
                {
                    // Setting NOTERROR to true here is what later suppresses the receipt: the
                    // "saveready" branch shows it only while NOTERROR is false.
                    GlobalVariables.NOTERROR  = true;
                    String msg = bundle.getString("obderror")+" "+ getString(R.string.obd_general_error);
                    setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
                    try {

                        showOBDErrorDialog(msg);

                    } catch (Exception e) {
                        Log.e("TaxiMetter",e.toString());
                    }
                }
                else if (bundle.containsKey("obdpoll")) {
                    try {

                        TextView pollstate1 = findViewById(R.id.pollstate);
                        pollstate1.setVisibility(View.VISIBLE);
                        // A null "obdpoll" value throws inside the try and is ignored, leaving the
                        // poll text visible.
                        if (bundle.getString("obdpoll").compareTo("disable") == 0) {
                            pollstate1.setVisibility(View.INVISIBLE);
                            ProgressBar progressBarCircle = findViewById(R.id.progressBarWait);
                            progressBarCircle.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                } else if (bundle.containsKey("state")) {
                    // The state value is read again for each comparison. These comparisons are not
                    // inside a try, so "state" has to hold a non-null string.
                    if (bundle.getString("state").compareTo("running") == 0) {
                        MyLog.d("START", "call resume OBD 2");
                        // The billing manager is told about the drive before running resumes.
                        // mBillingManager must therefore be set before a "running" or
                        // "gpsisrunning" state arrives.
                        mBillingManager.onDriveButtonClicked();
                        resumeRunning(true);
                        TextView pollst = findViewById(R.id.pollstate);
                        pollst.setVisibility(View.INVISIBLE);
                        ProgressBar progressBarWait = findViewById(R.id.progressBarWait);
                        progressBarWait.setVisibility(View.GONE);

                    } else if (bundle.getString("state").compareTo("gpsisrunning") == 0) {
                        mBillingManager.onDriveButtonClicked();
                        ProgressBar progressBarWait = findViewById(R.id.progressBarWait);
                        progressBarWait.setVisibility(View.GONE);
                    } else if (bundle.getString("state").compareTo("stop") == 0 || bundle.getString("state").equals("teardown")) {
                        // After stopping, the menu is refreshed before the running flag is
                        // persisted as false.
                        stopProcedure(true);
                        updateOBDGPSMenu();
                        mSettings.setRunning(false);

                        // With autoconnect on, the poll text and spinner stay visible after a stop
                        // to show that polling continues.
                        if (mSettings.getBooleanDefFalse("autoconnect")) {
                            //status field show polling
                            Log.e("TaxiMEtter", "Set pollstate visible!");
                        	TextView pollstate1 = (TextView) findViewById(R.id.pollstate);
                            pollstate1.setVisibility(View.VISIBLE);

                            ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
                            progressBarWait.setVisibility(View.VISIBLE);
                        } else {
                            //status field hide
                        	TextView pollstate1 = (TextView) findViewById(R.id.pollstate);
                            pollstate1.setVisibility(View.INVISIBLE);

                            ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
                            progressBarWait.setVisibility(View.GONE);
                        }
                    } else if (bundle.getString("state").compareTo("isrunning") == 0) {
                        updateOBDGPSMenu();
                        TextView pollstate1 = (TextView) findViewById(R.id.pollstate);
                        pollstate1.setVisibility(View.INVISIBLE);

                        ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
                        progressBarWait.setVisibility(View.GONE);
                    } else if (bundle.getString("state").compareTo("saveready") == 0) //DO WE NEED TO SEND THE RECEIPE TO USER
                    {
                        //If taximeter
                        if (TAXIMODE && !GlobalVariables.NOTERROR  && !mTranspondermode) {
                            //Dialog just before closing
                            showReceipe(true,false);
                        }
                    } else if (bundle.getString("state").compareTo("new-sms") == 0)
                    {
                        try {
                            showPopUpMessage(getString(R.string.message), bundle.getString("message"),false);

                        } catch (Exception e) {
                            Log.e("GCM", e.toString());
                        }

                    } else if (bundle.getString("state").compareTo("new-ride") == 0)
                    {
                        try {
                            // The third argument is true for a new ride and false for a plain
                            // message.
                            showPopUpMessage(getString(R.string.message), bundle.getString("message"),true);

                        } catch (Exception e) {
                            Log.e("GCM", e.toString());
                        }

                    } else if (bundle.getString("state").compareTo("foregroundnow") == 0)
                    {
                        Log.e("GMC","FOREGROUND NOW!");
                    }
                }

                //pass the extras on to the message handler
                handleMessage(bundle);
            }
        }
    };

 	private final BroadcastReceiver mGCMMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
	// Billing Manager
    public AppBillingManager mBillingManager;
    private String mStartDate;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth auth;
    private Context AjokkiMain;
    private boolean fragmentOpen;
    private LocationManager mLocationManager;
    private Location mLastLocation;
    private gpsLocation mloctionListener;
	private final float mAlertTime =   300000;
	
	private final float mLocInterval = 300000;
	private long mLastPushLocUpdate = 0;
    public Location mLocation;
 	public boolean mIsFinCamSubs = false;
    public Fragment mStopReasonQuery;
    // Services
 	//running gps speed detector / location reader
 	public boolean running = false;

	private boolean mShowDashboard = true;
    private FolderOverlay mItineraryMarkers;
	private final boolean mProximityCheck = false;
 	
 	//do we follow location
 	private boolean mFollow = true;
    // Incremental Update Memvars
 	//are we drawing route
 	private boolean mDrawRoute = false;
    private OSMListener mUpdateHandler;
    private Fragment mSettingFragment;
 	//are we navigating!
 	private boolean mNavigate = false;
    /**
     * While true, startFixed starts nothing and only shows the save_in_progress toast.
     */
 	private boolean mPreventStart = false;

    //TarifFragment
    public Fragment mTarifFragment;

    /**
     * False while the meter is running; set by the play / pause button.
     */
    // Pause meter
 	public boolean paused = false;

	private final Thread updateThread = null;
	private final Thread updateCarPositThread = null;
	private final Thread cameraUpdateThread = null;

    private final Thread nearCameraThread = null;
    private final Thread zoomThread = null;
    private Thread trackerThread;

    private boolean trackerThreadRunning = false;

 	//are we running hud mode
 	private boolean mHudFragmentOpen = false;
 	private boolean mNavFragmentOpen = false;

    private final List<Polyline> mHistoryOverlay = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle drawerToggler;
    public DisplayUpdate dpUpdate;
    public TaxiSoundNotification mSound;
    private MapManager mMapManager;
    private PrintReceipe mPrint;
    private boolean overlayAdded = false;
    private ArrayList<OverlayItem> overlayItemArray;
    /**
     * Created once in reinitCarPin and reused on later calls. Only the icons change between calls.
     */
    MyLocationNewOverlay locationOverlay;
    private Polyline mRoadOverlay;
    public Polyline mLastTrip;
    private boolean dontShowOnThisSession = false;
 	
 	public boolean mRouteIsOpen = false;
 	public boolean skipFlash = false;
    
    public boolean mSumUpIsLogedIn = false;
    private Dialog receipeDialog;
 	
    /**
     * Set after an OBD or Bluetooth connection failure.
     */
 	//are we inconnection fails mode
 	private boolean connfails = false;
    private Dialog breakdialog;
    // Lift obdenbled boolean
 	//are we running obd updater
 	private boolean mOBDRun = false;

 	private boolean apppaused = false;
 	//option for is 3d mapview in use
 	private boolean m3DmapView = false;

    // Proximity alert receiver
	private ProximityReceiver proxReceiver = null;
    private Dialog mBTHSelectDialog;
    private BluetoothHelper mBluetoothHelper;
    private TaxiBluetooth mBth;
    ProximityBroadcast bb;
    private Menu mMenu;

 	/**
 	 * The whole shift intent is forwarded unchanged to updateGUI.
 	 */
 	private final BroadcastReceiver shiftBreakBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
        public void onReceive(Context context, Intent intent) {

			updateGUI(intent);
            
		}
	};
    public int missingidqueyr = 0;

    public boolean mInitIsDone = false;

    /**
     * TAXIMODE together with transponder mode suppresses the odometer query; TAXIMSGCENTER gates
     * the ride request button in pop-up messages.
     */
    // FleetMaps
 	public boolean TAXIMODE = false;
 	public boolean TAXIMSGCENTER = false;
     /**
      * When true, both receipt builders leave out the minimum fee, tip and discount lines.
      */
    /*****************************/
    // TAXIMETER
 	public boolean mZeroRun = false;

    // utils
	private long mLastAlert = 0;
    /**
     * Time of the last alert shown by alertToast(), in milliseconds. It starts at 0, so the first
     * alert is always shown.
     */
    private long lastAlertTime = 0L;
    private long lastLocationUpdateTime = 0L;

    private final List<Double> mpgAr = new ArrayList<>();
    /**
     * Grows with every consumption reading and is never trimmed here.
     */
    private final List<Double> wholeMPGAr = new ArrayList<>();
    /**
     * Holds at most three OBD speed readings between averages.
     */
    private final List<Integer> speedAr = new ArrayList<>();
    public String selected_payment_type="99";

 	public boolean TAXI_LANDSCAPE = false;

 	//TaxiModeVariables
 	public boolean WaitingMode = false;
 	public boolean SpeedWait = false;

 	public double fullpriceFinal=0.0;
 	public double tipValue =0.0;
 	public double aleValue =0.0;
    public double discount =0.0;

    public String infoStr_SUMUP="";

	public boolean R_INITIAL=true;
    /**
     * A value of 20 selects the night tariff table and 10 the day table. ChangeNB turns any other
     * value into 10, and ChangeTaxiDriveMode treats it as day.
     */
	public int taxiPriceMode = 10;//taxi day/night mode

 	public ArrayList<String> mExtraFeeString = new ArrayList<>();

    /**
     * Each flag is flipped by sendExtraFee at the same moment its "E1".."E8" event is broadcast.
     * The flags mirror the fee state only while every toggle goes through that method.
     */
    /******** TaxiFeeModes********/
 	public boolean E1FeeMode = false;
 	public boolean E2FeeMode = false;
 	public boolean E3FeeMode = false;
 	public boolean E4FeeMode = false;
 	public boolean E5FeeMode = false;
 	public boolean E6FeeMode = false;
 	public boolean E7FeeMode = false;
 	public boolean E8FeeMode = false;
 	public boolean AirportMode = false;

	//Drive info data
 	private double current_distance = 0;
 	private double calcFare = 0;
 	private double distance_num = 0;
  	
 	// Current Tarifs
 	public int mSelectecTarif = 0; //selectedTarif
    /**
     * Indexed by tariff id minus one, so element 0 is the default tariff used for tariff ids 0 and
     * 1.
     */
 	public double[] mFareRates = new double[]{1.0d, 1.0d, 1.0d, 1.0d};//tarif rates
	public double[] mNightFareRates = new double[]{1.0d, 1.0d, 1.0d, 1.0d};//tarif rates
	public double mActiveRate = 1.0d;//current enabled rate
    public int mActiveRateOrder=1;

    private int mWarnsens = 0;

    private final String market = "GL-AJOKKI";
	private final String PROX_ALERT = "com.syrazo.taximetter.ajokki.PROXIMITY_ALERT";
    private PowerManager.WakeLock wl;
    String token="";
    private FirebaseAuth mAuth;

     /**
      * registerForActivityResult must run before the activity reaches STARTED, which is why it is
      * a field initializer. Only result code 9999 refreshes the login buttons; other results are
      * ignored.
      */
     private ActivityResultLauncher<Intent> myActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Handle the Intent
                    if (result.getResultCode() == 9999) {
                        updateLoginButtons();
                    }
                }
            });

 	boolean CURRENTNIGHTMODE = false;
    String SUMUPMERCHANTID=null;

    String SUMUID=null;
    private String deviceToken;
    // Database sync settings
    private FirebaseHelper firebaseHelper;
    // Database sync track
    // firebase
    private FirebaseHelper firebaseTrackHelper;
    /**
     * \brief  Stack of opened fragments
     */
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
     * \brief Receives proximity alerts and plays a notification sound
     */
    class ProximityReceiver extends BroadcastReceiver {
        TaxiSoundNotification mSound;
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the presence of extras matters for the sound. The "message" and "entering"
            // values do not change what is played.
            final Bundle proximityData = intent.getExtras();
            if (proximityData != null) {
                // The sound object is created on first use from the receiver's context and then
                // reused. It is this receiver's own field, separate from the activity's mSound.
                if (mSound ==null)
                    mSound = new TaxiSoundNotification(context);

                if (mSound != null)
                    mSound.playNote();
            }
        }
    }

    /**
     * Stops FusedGPSService off the main thread. The result is always null.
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

    private class AssyncGPSStart extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Every extra is read from the fields and settings when the task runs, not when it is
            // created.
            Intent i = new Intent(getBaseContext(), FusedGPSService.class);

            //Bluetooth device settings
            i.putExtra("BTHADP", mSettings.getBTHDevice());
            i.putExtra("BTHADDR", mSettings.getBTHDevAddr());

            //Multiplier from settings
            i.putExtra("MULTI", mSettings.getDistanceCalibrateOBD());

            //MPG Calculations
            i.putExtra("MPGEN", mSettings.isMPG());
            i.putExtra("INTEMP", mSettings.isObdFD("INTEMPDisp"));

            i.putExtra("LEGACY", mSettings.isMPGLegacy());

            i.putExtra("LITRE", mSettings.getEngineLitre());

            i.putExtra("UPDATECYCLE", mSettings.getUpdateCycle());

            // FASTER and AUTOSTART are always false from this path.
            i.putExtra("FASTER", false);

            i.putExtra("FUEL", mSettings.getFuelType());
            i.putExtra("AUTORUN", mSettings.getBoolean("autoconnect"));

            i.putExtra("AIRPORTMODE", AirportMode);

            // Keys E1 to E8 carry E1FeeMode to E8FeeMode in the same order.
            i.putExtra("E1", E1FeeMode);
            i.putExtra("E2", E2FeeMode);
            i.putExtra("E3", E3FeeMode);
            i.putExtra("E4", E4FeeMode);
            i.putExtra("E5", E5FeeMode);
            i.putExtra("E6", E6FeeMode);
            i.putExtra("E7", E7FeeMode);
            i.putExtra("E8", E8FeeMode);

            i.putExtra("ACTIVERATE", mActiveRateOrder);
            mSettings.setInt("activeratenum", mActiveRateOrder);
            i.putExtra("FIXED", mFixedPrice);
            i.putExtra("FIXEDPRICE", mFixedPriceVal);
            i.putExtra("AUTOSTART", false);

            i.putExtra("ZERORUN", mZeroRun);

            //Start the service unless it is already running
            try {
                // A service that is already running keeps the extras it was started with, so
                // changed fee modes or rates do not reach it until it is stopped and started
                // again.
                if (!isMyServiceRunning(getApplicationContext())){
                    // With the foreground variant, the service has to promote itself to the
                    // foreground soon after starting on newer Android versions.
                    ContextCompat.startForegroundService(getBaseContext(), i);
                }
            } catch (Exception ex) {
                // A start failure is only logged and shown as a toast, and the task still finishes
                // normally.
                Log.e ("TaxiMetterGPS", ex.toString());
                runOnUiThread(() -> GenUtils.showToast(getString(R.string.temporaryerror), getApplicationContext()));
            }

            // The result is always null, so a post-execute step cannot tell success from failure.
            return null;
        }

    }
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
        // Unlike the private overload, this one pushes the fragment when no trip is running.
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
        return;
    }
        // The fragment is pushed under the tag "NAVIGATE".
        pushFragment(aF, true, "NAVIGATE");

          ((LinearLayout) findViewById(R.id.driveData)).setVisibility(View.GONE);

    // The flag is set only after the push, so it marks the navigation fragment as shown.
    mNavFragmentOpen =true;
        // The "NavigateView" analytics event is sent each time the view opens.
        AjokkiMainExtension.FBEvenSend(this,"NavigateView");
    }


    /**
     * POIs are loaded only when mIsFinCamSubs is true. Otherwise nothing happens. refresh is
     * passed through to AssyncKML unchanged.
     */
    private void InitPOIS(boolean refresh) {


        if (mIsFinCamSubs) {
            MyLog.d("GETKLM", "CAMERAS ARE ENABLE!");
            AssyncKML assyncKML = new AssyncKML(mOSMMapView, getApplication().getApplicationContext(), true, false, this, false, refresh);
            // The string argument is only there to satisfy execute.
            assyncKML.execute("");
            new AssyncAnimalKML(mOSMMapView, getApplication().getApplicationContext(), true, false, this, false, refresh).execute();
        }


    }

    private Fragment LoginFragment() {
        return new loginFragment();
    }


    /**
     * Branches test the bytime argument, not fee.bytime, and only the first match runs. If none
     * matches, only the three defaults below are written.
     */
    private void StartCustomStartFee(ExtraFee fee, boolean bytime, boolean bytimefee) {

        // These defaults come first so that any branch that does not set them leaves
        // customfeesonuse false and customdfeeenabed true.
        mCustomFeeIsEnabled = false;
        mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
        mSettings.setBoolean("customdfeeenabed", true);


        if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && !bytime && !fee.onlyStartFee) {
            //StartFEE is CUSTOM and DISTANCE IS NORMAL
            // NORMAL distance + CUSTOM FEE , BUT NOT TIME

            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("distancefeeenabled", true);
            mSettings.setBoolean("customstarfeeenabled",true);

            // The time fee is cleared so a value stored by an earlier fee does not stay active.
            mSettings.setBoolean("customtimefee", false);
            mSettings.setDouble("customtimefeevalue", 0);
        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && bytime && !fee.onlyStartFee) {
            //DISTANCE IS DISABLED, and BY TIME
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", true);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("distancefeeenabled", false);
            mSettings.setBoolean("customdfeeenabed", true);

            // bytimefee decides whether customtimefeevalue holds fee.customTimeFee or 0.
            if (bytimefee) {
                mSettings.setBoolean("customtimefee", true);
                mSettings.setDouble("customtimefeevalue", fee.customTimeFee);
            } else {
                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);
            }


        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && bytime && !fee.onlyStartFee) {
            //THIS TIME+DISTANCE fee + CUSTOM START FEE !!!!

            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setDouble("customstartfee", fee.custoStartFee);

            mSettings.setBoolean("distancefeeenabled", true);
            mSettings.setBoolean("customstarfeeenabled",true);//custom start fee enabled!!!!!

            if (bytimefee) {
                mSettings.setBoolean("customtimefee", true);
                mSettings.setDouble("customtimefeevalue", fee.customTimeFee);
            } else {
                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);
            }


            // The copy stored under "customextra" always gets a CUSTOM start type and bytime true,
            // whatever the incoming fee held.
            ExtraFee newfee = new ExtraFee();
            newfee.name = fee.name;
            newfee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            newfee.custoStartFee = fee.custoStartFee;

            newfee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.NORMAL;

            newfee.bytime = true;
            newfee.onlyStartFee = false;

            newfee.time_fee_type = fee.time_fee_type;
            newfee.customTimeFee = fee.customTimeFee;

            // The fee is stored as Gson JSON. Only this branch and the two that build the same
            // kind of copy below write "customextra".
            String customextra = new Gson().toJson(newfee);
            mSettings.setDbString("customextra", customextra);


        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && !bytime && !fee.onlyStartFee) {
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);

            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setBoolean("customstarfeeenabled",true);//custom start fee enabled!!!!!
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("distancefeeenabled", false);


                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);

            // In the stored copy the distance type is CUSTOM, and byDistanceCustom is taken from
            // the fee.
            ExtraFee newfee = new ExtraFee();
            newfee.name = fee.name;

            newfee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            newfee.custoStartFee = fee.custoStartFee;

            newfee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.CUSTOM;
            newfee.byDistanceCustom = fee.byDistanceCustom;//by distance FEE!!!!

            newfee.bytime = false;
            newfee.onlyStartFee = false;

            String customextra = new Gson().toJson(newfee);
            mSettings.setDbString("customextra", customextra);

        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && bytime && !fee.onlyStartFee) {
            //start fee custom, distance custom and by time

            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            // Only the CUSTOM-distance branches write customfistancefee. The NORMAL-distance
            // branches leave its earlier value in place.
            mSettings.setDouble("customfistancefee", fee.byDistanceCustom);
            mSettings.setBoolean("customdfeeenabed", true);

            mSettings.setBoolean("distancefeeenabled", true);


            mSettings.setBoolean("customstarfeeenabled",true);

            if (bytimefee) {
                mSettings.setBoolean("customtimefee", true);
                mSettings.setDouble("customtimefeevalue", fee.customTimeFee);
            } else {
                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);
            }


        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && fee.start_fee_type == ExtraFee.START_FEE_TYPE.CUSTOM) {

            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("customstarfeeenabled",true); //Enable start fee!
            mSettings.setDouble("customfistancefee", fee.byDistanceCustom);
            mSettings.setBoolean("customdfeeenabed", true);

            mSettings.setBoolean("distancefeeenabled", true);


            mSettings.setBoolean("customtimefee", false);
            mSettings.setDouble("customtimefeevalue", 0);

            ExtraFee newfee = new ExtraFee();
            newfee.name = fee.name;

            newfee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            newfee.custoStartFee = fee.custoStartFee;

            newfee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.CUSTOM;
            newfee.byDistanceCustom = fee.byDistanceCustom;//by distance FEE!!!!

            newfee.bytime = false;
            newfee.onlyStartFee = false;

            String customextra = new Gson().toJson(newfee);
            mSettings.setDbString("customextra", customextra);

        }


    }

    /**
     * The start fee is zeroed before branching, so it is 0 even when no branch matches, for
     * example when onlyStartFee is set. Unlike StartCustomStartFee, this method reads fee.bytime
     * and never resets customfeesonuse. Branches 1 and 3 leave it and mCustomFeeIsEnabled as they
     * were.
     */
    private void StartFeeOFF(ExtraFee fee) {

        Log.e("EXRAS", "Start FEE OFF");
        mSettings.setDouble("customstartfee", 0);

        //1: start fee OFF + distance NORMAL
        if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && (!fee.bytime) && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "Start fee OFF, distance normal");
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", true);
        }
        //2 //start fee OFF , distance fee OFF and by TIME
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && fee.bytime && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "OFF distance OFF but time");
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", true);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setDouble("customfistancefee", 0);
            mSettings.setBoolean("customdfeeenabed", true);

            mSettings.setBoolean("distancefeeenabled", false);
        }
        //3 //start fee OFF , distance normal+ by TIME
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && fee.bytime && !fee.onlyStartFee) {
            Log.e("EXTRAS", "OFF distance NORMALL but time");
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", true);
        }
        //4: start fee OFF, distance CUSTOM
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && (!fee.bytime) && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "DISABLE START FEE, CUSTOM DISTANCE");
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", true);
            mSettings.setDouble("customfistancefee", fee.byDistanceCustom);
            mSettings.setBoolean("customdfeeenabed", true);
        }//disable all + time waiting
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && (!fee.bytime) && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "DISABLE ALL except waiting");

            mCustomFeeIsEnabled = true;


            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", false);
            mSettings.setDouble("customfistancefee", 0);
            mSettings.setBoolean("customdfeeenabed", true);
        }
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    private void checkAcount(){
        Users users = new Users(this);

        boolean admin_exist = users.isExist("admin");

        Date mDate = new Date();
        // hh is the 12-hour field and no am/pm marker is written, so 14:05 is stored as "02:05".
        SimpleDateFormat mSdf = new SimpleDateFormat("dd.MM.yyyy hh:mm");
        String mSdfDate = mSdf.format(mDate);

        // Because of the &&, createUser is only called when no "admin" user exists. The driver is
        // switched to admin only if creation succeeded and no driver was set ("-" or empty).
        if (!admin_exist && users.createUser(new User(0, "admin", mSdfDate, "", "", Users.ROLE_ADMIN, "admin", false, ""))) {

            String current_driver = mSettings.getDbString("taxidriver", false);
            if (current_driver.equals("-")||current_driver.equals("")){
                mSettings.setDbString("taxidriver", "admin");
            }
        }

        // Failures in the user count or creation are logged and swallowed, so the label update and
        // updateCloudUsers still run.
        try {
            String current_driver = mSettings.getDbString("taxidriver", false);
            int usercount = users.getUserCount();
            // Runs when at most one user exists and a driver name is set. It adds that driver as a
            // user with the admin role.
            if (usercount<=1&&!current_driver.equals("-")&&!current_driver.equals("")){

                boolean adduser = users.createUser(new User(0, current_driver, mSdfDate, "", "", Users.ROLE_ADMIN, current_driver, false, ""));
                if (adduser){
                    mSettings.setDbString("taxidriver", current_driver);
                }

            }

        }catch (Exception err){
            Log.e("USES", "LOOP:"+err.toString());
        }


        // The label shows the full name looked up for the stored taxidriver value, not the raw
        // stored value.
        String current_driver = new Users(this).userFullName(mSettings.getDbString("taxidriver", false));

        // The view is null-checked before each use, since it may not be present in the current
        // layout.
        TextView current_driver_tv = (TextView)findViewById(R.id.current_user);

        // An unset "shiftrun" counts as false. While a shift runs, the name is prefixed with the
        // onshift string.
        boolean shift_on = mSettings.getBooleanDefFalse("shiftrun");
        if (shift_on) {
            if (current_driver_tv != null) {
                current_driver_tv.setText(getString(R.string.onshift)+" "+current_driver);
            }
        }else {
            if (current_driver_tv != null) {
                current_driver_tv.setText(current_driver);
            }
        }

        updateCloudUsers();

    }

    // Applies the extra fee stored under the given key (E1..E8) to the meter settings.
    private void checkExtras(Defines.CALCBY calcby, boolean byTime, boolean timeFare) {
        // Resets the custom-fee flag to false in both the field and the stored setting before any
        // fee is read. A branch that does not set it back to true leaves custom fees off.
        Boolean disabled = mCustomFeeIsEnabled = Boolean.FALSE;
        mSettings.setBoolean("customfeesonuse", disabled);
        String feeJson;
        if (calcby == Defines.CALCBY.E1) {
            feeJson = mSettings.getDbDefStr("E1", "");
        } else if (calcby == Defines.CALCBY.E2) {
            feeJson = mSettings.getDbDefStr("E2", "");
        } else if (calcby == Defines.CALCBY.E3) {
            feeJson = mSettings.getDbDefStr("E3", "");
        } else if (calcby == Defines.CALCBY.E4) {
            feeJson = mSettings.getDbDefStr("E4", "");
        } else if (calcby == Defines.CALCBY.E5) {
            feeJson = mSettings.getDbDefStr("E5", "");
        } else if (calcby == Defines.CALCBY.E6) {
            feeJson = mSettings.getDbDefStr("E6", "");
        } else if (calcby == Defines.CALCBY.E7) {
            feeJson = mSettings.getDbDefStr("E7", "");
        } else if (calcby == Defines.CALCBY.E8) {
            feeJson = mSettings.getDbDefStr("E8", "");
        } else {
            feeJson = "";
        }
        // Only values of 10 or more characters are parsed as an ExtraFee. Shorter values, including
        // the empty default and a method that is no extra fee, change nothing except the reset of
        // "customfeesonuse" above.
        if (feeJson.length() >= 10) {
            ExtraFee fee = new Gson().fromJson(feeJson, ExtraFee.class);
            // A start-fee-only fee is handed to sendExtraFee, and none of the time or distance
            // keys below are touched.
            if (fee.onlyStartFee) {
                sendExtraFee(calcby);
            } else {
                ExtraFee.START_FEE_TYPE startFeeType = fee.start_fee_type;
                ExtraFee.START_FEE_TYPE normalStart = ExtraFee.START_FEE_TYPE.NORMAL;
                // Normal start with normal distance and no time fare means plain distance
                // metering. The time-based and custom time values are cleared, and
                // "customfeesonuse" stays false.
                if (startFeeType == normalStart && fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && !timeFare
                        && !fee.onlyStartFee) {
                    mSettings.setBoolean("timebased", false);
                    mSettings.setBoolean("timeanddistance", false);
                    mSettings.setBoolean("nostartfee", false);
                    mSettings.setDouble("customstartfee", 0.0);
                    mSettings.setBoolean("customtimefee", false);
                    mSettings.setDouble("customtimefeevalue", 0.0);
                    GenUtils.showToast(fee.name, this);
                } else if (startFeeType == normalStart
                        && (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && timeFare && !fee.onlyStartFee)) {
                    Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                    mSettings.setBoolean("customfeesonuse", enabled);
                    mSettings.setBoolean("timebased", true);
                    mSettings.setBoolean("timeanddistance", false);
                    mSettings.setBoolean("nostartfee", false);
                    mSettings.setDouble("customstartfee", 0.0);
                    if (byTime) {
                        mSettings.setBoolean("customtimefee", true);
                        mSettings.setDouble("customtimefeevalue", fee.customTimeFee.doubleValue());
                    } else {
                        mSettings.setBoolean("customtimefee", false);
                        mSettings.setDouble("customtimefeevalue", 0.0);
                    }
                    GenUtils.showToast(fee.name, this);
                } else if (startFeeType == normalStart && fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && timeFare
                        && !fee.onlyStartFee) {
                    mSettings.setBoolean("timebased", false);
                    mSettings.setBoolean("timeanddistance", true);
                    mSettings.setBoolean("nostartfee", false);
                    mSettings.setDouble("customstartfee", 0.0);
                    if (byTime) {
                        mSettings.setBoolean("customtimefee", true);
                        mSettings.setDouble("customtimefeevalue", fee.customTimeFee.doubleValue());
                    } else {
                        mSettings.setBoolean("customtimefee", false);
                        mSettings.setDouble("customtimefeevalue", 0.0);
                    }
                    GenUtils.showToast(fee.name, this);
                } else if (startFeeType == normalStart && fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM) {
                    Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                    mSettings.setBoolean("customfeesonuse", enabled);
                    normalStartFeeCustomDistanceFee(fee);
                } else {
                    ExtraFee.START_FEE_TYPE offStart = ExtraFee.START_FEE_TYPE.OFF;
                    // An off start with distance off and a time fare gets the same settings as the
                    // normal-start time-only case above.
                    if (startFeeType == offStart
                            && (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && timeFare && !fee.onlyStartFee)) {
                        Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                        mSettings.setBoolean("customfeesonuse", enabled);
                        mSettings.setBoolean("timebased", true);
                        mSettings.setBoolean("timeanddistance", false);
                        mSettings.setBoolean("nostartfee", false);
                        mSettings.setDouble("customstartfee", 0.0);
                        if (byTime) {
                            mSettings.setBoolean("customtimefee", true);
                            mSettings.setDouble("customtimefeevalue", fee.customTimeFee.doubleValue());
                        } else {
                            mSettings.setBoolean("customtimefee", false);
                            mSettings.setDouble("customtimefeevalue", 0.0);
                        }
                        GenUtils.showToast(fee.name, this);
                    } else if (startFeeType == offStart) {
                        StartFeeOFF(fee);
                        GenUtils.showToast(fee.name, this);
                    } else if (startFeeType == ExtraFee.START_FEE_TYPE.CUSTOM) {
                        mSettings.setBoolean("customdfeeenabed", true);
                        StartCustomStartFee(fee, byTime, timeFare);
                        GenUtils.showToast(fee.name, this);
                    } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && startFeeType == normalStart) {
                        Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                        mSettings.setBoolean("customfeesonuse", enabled);
                        mSettings.setBoolean("timebased", false);
                        mSettings.setBoolean("timeanddistance", false);
                        mSettings.setBoolean("nostartfee", false);
                        mSettings.setDouble("customfistancefee", 0.0);
                        mSettings.setBoolean("customdfeeenabed", true);
                        mSettings.setBoolean("distancefeeenabled", true);
                        GenUtils.showToast(fee.name, this);
                    }
                }
            }
        }
        // Writes the final flag once more, so the stored value always matches mCustomFeeIsEnabled,
        // whichever branch ran.
        mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
    }

    // Asks the user to enable GPS when the provider is off.
    private void checkGPS() {
        if (!((LocationManager) getSystemService("location")).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_not_found_title);
            builder.setMessage(R.string.gps_not_found_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyLog.d("checkGPS", "Enable GPS request");
                    // A trip that is running is stopped before leaving for the settings screen. In
                    // taxi mode the bottom bar is first returned to NORMAL.
                    if (running) {
                        if (TAXIMODE) {
                            setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
                        }
                        callStop();
                    }
                    // The settings activity may fail to start. The failure only shows a toast, and
                    // location initialisation still follows.
                    try {
                        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 3033);
                    } catch (Exception e) {
                        GenUtils.showToast("Unable to open location settings!", getApplicationContext());
                    }
                    // This runs right after the settings screen is launched, not when the user
                    // returns. It passes true only when the tracking service is not running.
                    initializeCurrentLocation(!isMyServiceRunning(getApplication()));
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyLog.d("checkGPS", "cancel");
                    // Choosing No ends the whole process.
                    running = false;
                    System.exit(0);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Sets up the main screen from the "taximode" setting. Button listeners are attached only when
     * that setting and the TAXIMODE field are both true.
     */
    private void checkIfTaxi() {
        final AppCompatButton startPrivateDrive = (AppCompatButton) findViewById(R.id.startPrivateDrive);
        final AppCompatButton startWorkDrive = (AppCompatButton) findViewById(R.id.startWorkDrive);
        mNightModeTheme = mSettings.getBooleanDefFalse("daynight");
        AppCompatButton stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
        TextView tarhead = (TextView) findViewById(R.id.tarifheadertext);
        TextView farebtn = (TextView) findViewById(R.id.fareBtxt);
        TextView taxidStateText = (TextView) findViewById(R.id.taxistate);
        // The price mode must be loaded before updateTaxiPriceGUI and setTarif read it.
        taxiPriceMode = mSettings.getInt("taxipricemode");
        dpUpdate.updateTaxiPriceGUI();
        if (mSettings.getBooleanDefFalse("taximode")) {
            // The float literal widens to a double of 0.0, so the tariff is set with no waiting
            // price.
            double taxiwaitprice = 0.0F;
            dpUpdate.setTarif(false, taxiwaitprice, mSettings, taxiPriceMode);
            double taxiprice = mSettings.getDouble("taxitimeprice");
            // Any mode other than 20 keeps the day per-minute price.
            if (taxiPriceMode == 20) {
                // night rate
                taxiprice = mSettings.getDouble("taxitimepricenight");
            }
            boolean taxiTimeMode = mSettings.getBooleanDefFalse("timebased");
            if (taxiTimeMode) {
                String currency = mSettings.getDbDefStr("taxicurrency", "EUR");
                String cursign = helpperUtils.getCurrencySym(currency);
                if (tarhead != null) {
                    // The double is concatenated as Java prints it. A price of 1 shows as "1.0",
                    // then the currency symbol, then "/min".
                    tarhead.setText(taxiprice + cursign + "/min");
                }
                if (tarhead != null) {
                    tarhead.setVisibility(View.VISIBLE);
                }
                if (TAXIMODE) {
                    ImageView clockImg = (ImageView) findViewById(R.id.clock);
                    if (clockImg != null) {
                        clockImg.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!taxiTimeMode) {
                if (TAXIMODE) {
                    ImageView clockImg = (ImageView) findViewById(R.id.clock);
                    if (clockImg != null) {
                        clockImg.setVisibility(View.GONE);
                    }
                    if (tarhead != null) {
                        tarhead.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (startPrivateDrive != null) {
                startPrivateDrive.setVisibility(View.GONE);
            }
            if (startWorkDrive != null) {
                startWorkDrive.setVisibility(View.GONE);
            }
            if (receipeShow != null) {
                if (TAXIMODE) {
                    receipeShow.hide();
                } else {
                    receipeShow.hide();
                }
            }
            if (taxidStateText != null) {
                taxidStateText.setVisibility(View.VISIBLE);
            }
            if (TAXIMODE) {
                // All listener wiring shares one try block. If the currency view is absent, the
                // cast or setText throws, and none of the buttons below get listeners. The
                // exception is only logged.
                try {
                    TextView cur = (TextView) findViewById(R.id.currency);
                    cur.setText(mSettings.getDbDefStr("taxicurrency", ""));

                    Button rateButton = (Button) findViewById(R.id.tarifbutton2);
                    if (rateButton != null) {
                        rateButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTarifFragment();
                            }
                        });
                    }
                    Button breakbutton = (Button) findViewById(R.id.breakbutton);
                    if (breakbutton != null) {
                        breakbutton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                // Breaks can only be recorded while a shift is running.
                                if (mSettings.getBooleanDefFalse("shiftrun")) {
                                    Date now = new Date();
                                    // SimpleDateFormat uses the device's default time zone and
                                    // locale. New formatters are made on each click.
                                    SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    String clock = formatterTime.format(now);
                                    String dateLong = formatter.format(now);

                                    // Only the first press starts a break and records its start.
                                    // Presses made while already on a break go straight to
                                    // queryShiftBreakTime.
                                    if (!mSettings.getBooleanDefFalse("shiftbreak")) {
                                        mSettings.setBoolean("shiftbreak", true);
                                        // If breaks were already recorded (length over 1), the new
                                        // entry starts with ", " so it reads as the next item in a
                                        // list. For example ", <pause text> 12:30 - ", with the
                                        // end time left open after the dash.
                                        if (mSettings.getDbDefStr("shift_breaks", "").length() > 1) {
                                            String brk = ", " + getString(R.string.shiftpause) + " " + clock + " - ";
                                            mSettings.setDbString("shift_break_start", brk);
                                            mSettings.setDbString("shiftbreak_startdate", dateLong);
                                        } else {
                                            String brk = getString(R.string.shiftpause) + " " + clock + " - ";
                                            mSettings.setDbString("shift_break_start", brk);
                                            mSettings.setDbString("shiftbreak_startdate", dateLong);
                                        }
                                    }
                                    queryShiftBreakTime();
                                } else {
                                    GenUtils.showToast(getString(R.string.noshift), getApplicationContext());
                                }

                            }
                        });
                    }
                    final Button tranbutton = (Button) findViewById(R.id.tranbutton);

                    if (tranbutton != null) {
                        tranbutton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                // Without a running shift, the button starts one. With a shift, it
                                // toggles the vehicle state.
                                boolean driving = mSettings.getBooleanDefFalse("shiftrun");
                                if (!driving) {
                                    tranbutton.setBackgroundResource(R.drawable.gbutton);
                                    tranbutton.setText(R.string.startshift);
                                    callStartShift();
                                } else {
                                    // A missing "onlinestate" defaults to "0", so an unset state
                                    // is treated as offline and blocks the toggle.
                                    if (mSettings.getDbDefStr("onlinestate", "0").equals("0")) {
                                        showErrorDialog(getString(R.string.goenable), getString(R.string.warning));
                                        return;
                                    }
                                    mTaxiState = mSettings.getDbDefStr("taxidstate", "FREE");
                                    // RESERVED is tested before FREE. A state containing neither
                                    // leaves everything unchanged.
                                    if (mTaxiState.contains("RESERVED")) {
                                        // reserved -> free
                                        mTaxiState = "FREE";
                                        // The new state is stored first. Then the button and fleet
                                        // location are refreshed, and finally the meter is
                                        // stopped.
                                        mSettings.setDbString("taxidstate", mTaxiState);
                                        transButtonState();
                                        updateFleetLocation();
                                        stopProcedure(false);
                                    } else if (mTaxiState.contains("FREE")) {
                                        // free -> reserved
                                        mTaxiState = "RESERVED";
                                        // Going from FREE to RESERVED stores the state, refreshes
                                        // the button and fleet location, and then calls RunZero
                                        // instead of stopping.
                                        mSettings.setDbString("taxidstate", mTaxiState);
                                        transButtonState();
                                        updateFleetLocation();
                                        RunZero();
                                    }
                                }
                            }
                        });
                    }

                    Button zeroMeter = (Button) findViewById(R.id.btzerometter);

                    if (zeroMeter != null) {
                        zeroMeter.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                // The meter can be zeroed only while no trip is running.
                                if (!running) {
                                    zerometter(false);
                                } else {
                                    Log.e("cannotdo", "cannotdo 9");
                                    GenUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
                                }
                            }
                        });
                    }

                    final Button dayButton = (Button) findViewById(R.id.btday);
                    Log.e("TAXI", "day loalod");
                    if (dayButton != null) {
                        dayButton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                ChangeNB();
                            }
                        });
                    }
                    final Button dayBigWaitButton = (Button) findViewById(R.id.bigwait);
                    Log.e("TAXI", "big wait loaded");
                    if (dayBigWaitButton != null) {
                        dayBigWaitButton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                BigWait();
                            }
                        });
                    }
                    final Button dayBigPauseButton = (Button) findViewById(R.id.bigpause);
                    Log.e("TAXI", "NB loaded");
                    if (dayBigPauseButton != null) {
                        dayBigPauseButton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                BigPause();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("TAXI", e.toString());
                    Log.e("TAXI", "NOT IN LANDSCAPE MODE YET!");
                }
            }

        } else {
            // The drive buttons are first made visible and then hidden again if a trip is running.
            // This order leaves them visible only when idle.
            if (startPrivateDrive != null) {
                startPrivateDrive.setVisibility(View.VISIBLE);
            }
            if (startWorkDrive != null) {
                startWorkDrive.setVisibility(View.VISIBLE);
            }
            if (running) {
                if (startPrivateDrive != null) {
                    startPrivateDrive.setVisibility(View.GONE);
                }
                if (startWorkDrive != null) {
                    startWorkDrive.setVisibility(View.GONE);
                }
            }
            if (receipeShow != null) {
                receipeShow.hide();
            }
            if (taxidStateText != null) {
                taxidStateText.setVisibility(View.GONE);
            }
        }
    }


    private void checkTaxiViewItems() {
        try {
            // Outside taxi mode nothing changes, and the layout keeps whatever visibility it
            // already had.
            if (TAXIMODE) {

                LinearLayout miles = (LinearLayout) findViewById(R.id.distanceline);
                LinearLayout time = (LinearLayout) findViewById(R.id.timline);
                LinearLayout slowline = (LinearLayout) findViewById(R.id.slowline);
                LinearLayout actionline = (LinearLayout) findViewById(R.id.actionline);
                BottomNavigationView taxi_buttons = (BottomNavigationView) findViewById(R.id.BottomnavigationView);
                LinearLayout transpondermode = (LinearLayout) findViewById(R.id.tranpondercontrols);
                LinearLayout mTaxi_main = (LinearLayout) findViewById(R.id.taxi_main);

                mTranspondermode = mSettings.getBooleanDefFalse("transpondermode");
                if (mSettings.getBooleanDefFalse("transpondermode")) {


                    // In transponder mode the views are used without null checks. If one is
                    // missing, the throw is only logged by the catch below, and the views after it
                    // keep their earlier visibility.
                    miles.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);
                    slowline.setVisibility(View.GONE);
                    actionline.setVisibility(View.GONE);
                    taxi_buttons.setVisibility(View.GONE);
                    transpondermode.setVisibility(View.VISIBLE);
                    mTaxi_main.setVisibility(View.GONE);
                    transButtonState();
                } else {
                    if (mTaxi_main != null) {
                        mTaxi_main.setVisibility(View.VISIBLE);
                    }
                    if (taxi_buttons != null) {
                        taxi_buttons.setVisibility(View.VISIBLE);
                    }
                    if (transpondermode != null) {
                        transpondermode.setVisibility(View.GONE);
                    }

                    // The show flags default to true, so each row stays visible until its setting
                    // is explicitly turned off.
                    if (mSettings.getBooleanDefTrue("showdistance")) {
                        miles.setVisibility(View.VISIBLE);
                    } else {
                        miles.setVisibility(View.GONE);
                    }
                    if (mSettings.getBooleanDefTrue("showtime")) {
                        time.setVisibility(View.VISIBLE);
                    } else {
                        time.setVisibility(View.GONE);
                    }
                    if (mSettings.getBooleanDefTrue("showslow")) {
                        slowline.setVisibility(View.VISIBLE);
                    } else {
                        slowline.setVisibility(View.GONE);
                    }

                    if (mSettings.getBooleanDefTrue("showactions")) {
                        actionline.setVisibility(View.VISIBLE);
                    } else {
                        actionline.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DISABLE", e.toString());
        }
    }

    private void createChannel() {
        PlaceNotification placeNotification = new PlaceNotification(this);
        placeNotification.createNotificationChannel();
    }

    private void createNotificationChannel() {
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        Uri sound = Uri.parse("android.resource://com.syrazo.trippilite/" + R.raw.taxi_sound);
        // Notifications must name this same id to land in this channel. NotificationChannel exists
        // only from API 26, so this method must not run on older devices.
        NotificationChannel mChannel = new NotificationChannel("19483219292", name, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
        // Android fixes a channel's sound and importance once it exists. Calling
        // createNotificationChannel again with the same id only updates name and description, so a
        // different sound needs a new channel id.
        mChannel.setSound(sound, audioAttributes);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mChannel);
    }

    private void dataBaseSizeCheck() {
        // Any failure is swallowed and leaves the previously stored slqdbsize unchanged.
        try {
            long size2;
            String packageName = this.getPackageName();
            File data = Environment.getDataDirectory();
            String currentDBPath2 = "//data//" + packageName + "//databases//" + "syrazoAjokki";
            File currentDB2 = new File(data, currentDBPath2);
            size2 = GenUtils.getFolderSize(currentDB2);
            // Both steps use integer division and round down. For example, 2,621,440 bytes gives
            // 2560 kB, stored as "2Mb", and 1,048,575 bytes gives 1023 kB, stored as "1023Kb".
            size2 = size2 / 1024; // get size in kB

            String dbsize;
            if (size2 >= 1024) {
                dbsize = (size2 / 1024) + "Mb";
                mSettings.setDbString("slqdbsize", dbsize);
            } else {
                dbsize = size2 + "Kb";
                mSettings.setDbString("slqdbsize", dbsize);
            }
        } catch (Exception e) {
        }
    }

    private void enableLoginButtons() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        if (navigationView != null) {
            // inflateHeaderView adds a new header on each call. Calling this method twice stacks
            // headers and points headerView at the newest one.
            headerView = navigationView.inflateHeaderView(R.layout.nav_header_ajokki_main);
        }
        // mCloud is refreshed from settings on every call, and the click handler below depends on
        // it.
        mCloud = mSettings.getBooleanDefFalse("cloud");

        if (headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so a later change to mCloud switches
                    // between login screen and backup screen without rebinding the listener.
                    if (mCloud) {
                        pushFragment(getFragment("LOGIN"), true, "LOGIN");

                        if (mDrawerLayout == null) {
                            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                        }
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                        }
                        if (drawerToggler != null) {
                            drawerToggler.setDrawerIndicatorEnabled(false);
                        }
                    } else {
                        try {
                            Intent intent = new Intent(
                                    getBaseContext(),
                                    BackupActivity.class);
                            // The backup screen's result comes back through onActivityResult with
                            // request code 9999.
                            startActivityForResult(intent, 9999);

                        } catch (Exception e) {
                            syrazo.utils.GenUtils.showToast("Unable to open Google login!?", getApplicationContext());
                            fireBaselogs(e.toString(), "GOOGLE");

                        }
                    }
                }
            });
        }
        if (!mSettings.getBooleanDefFalse("cloud")) {
            // GOOGLE DRIVE BACKUP VERSION
            try {
                TextView uname_field = (TextView) headerView.findViewById(R.id.drawerusername);
                TextView login_btn = (TextView) headerView.findViewById(R.id.drawerlogin);
                TextView vechile = (TextView) headerView.findViewById(R.id.drawervechile);

                String uname = mSettings.getDbString("guname", false);
                // A one-character name is treated the same as an empty one, meaning no user.
                if (uname.length() > 1) {
                    uname_field.setText(uname);
                    login_btn.setVisibility(View.GONE);

                } else {
                    if (uname_field != null) {
                        uname_field.setVisibility(View.VISIBLE);
                        uname_field.setText(R.string.login_to_cloud);
                    }
                    if (vechile != null) {
                        vechile.setVisibility(View.GONE);
                    }
                    if (login_btn != null) {
                        if (uname.length() > 1) {
                            login_btn.setVisibility(View.VISIBLE);
                        } else {
                            login_btn.setVisibility(View.GONE);
                        }
                    }
                    if (!TAXIMODE) {
                        if (appendTraffic != null) {
                            appendTraffic.hide();
                        }
                    }
                }
            } catch (Exception e) {
                String error = "ERRO UPDATE DRAWER " + e.toString();
            }

            try {
                Menu nav_Menu = navigationView.getMenu();
                // Backup stays visible in both modes; only the cloud item depends on the cloud
                // setting. A missing menu item is ignored by the empty catch.
                nav_Menu.findItem(R.id.nav_backup).setVisible(true);
                nav_Menu.findItem(R.id.nav_cloud).setVisible(false);
            } catch (Exception e) {
            }
        } else {
            // CLOUD BACKUP VERSION
            TextView uname_field2 = (TextView) headerView.findViewById(R.id.drawerusername);
            TextView login_btn2 = (TextView) headerView.findViewById(R.id.drawerlogin);
            TextView vechile2 = (TextView) headerView.findViewById(R.id.drawervechile);

            // Either the logedin flag or a token longer than one character is enough to show
            // account details instead of the login prompt.
            if (!mSettings.getBooleanDefFalse("logedin") && mSettings.getDbString("token", false).length() <= 1) {
                MyLog.d("TaxiMetter", "SHOW LOGIN 4");
                if (uname_field2 != null) {
                    uname_field2.setVisibility(View.VISIBLE);
                    uname_field2.setText(R.string.login_to_cloud);
                }
                if (vechile2 != null) {
                    vechile2.setVisibility(View.GONE);
                }
                if (login_btn2 != null) {
                    login_btn2.setVisibility(View.VISIBLE);
                }

                if (!TAXIMODE) {
                    if (appendTraffic != null) {
                        appendTraffic.hide();
                    }
                }
            } else {
                MyLog.d("TaxiMetter", "GET LOGIN INFO");
                uname_field2.setText(mSettings.getDbString("uname", false));

                uname_field2.setVisibility(View.VISIBLE);
                login_btn2.setVisibility(View.GONE);
                String vechileid = mSettings.getDbString("vechileid", false);
                if (vechileid.length() > 1) {
                    vechile2.setVisibility(View.VISIBLE);
                    vechile2.setText(vechileid);
                } else {
                    vechile2.setVisibility(View.GONE);
                }

            }

            try {
                Menu nav_Menu = navigationView.getMenu();
                nav_Menu.findItem(R.id.nav_backup).setVisible(true);
                nav_Menu.findItem(R.id.nav_cloud).setVisible(true);
            } catch (Exception e) {
            }
        }
    }

    private void enableStartLock() {
        // Starting is blocked for that 3-second window until the delayed runnable clears it
        // through setPreventStart.
        mPreventStart = true;
        ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
        progressBarWait.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        // After 3000 ms the start lock is lifted and, in taxi mode, the bottom buttons return to
        // NORMAL. The runnable reads TAXIMODE when it fires, not when posted. new Handler() binds
        // to the calling thread's Looper, so this must run on a thread that has one, such as the
        // main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setPreventStart(false);
                if (AjokkiMainActivity.this.TAXIMODE) {
                    AjokkiMainActivity.this.setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
                }
                if (TAXIMODE) {
                    int mCallReqCount = GlobalVariables.mCallReqCount;
                }
            }
        }, 3000);
    }

    private void firstTime() {
        // "-" marks speedmode as unset and is replaced with AT1 on every call, not only on first
        // run.
        if (mSettings.getDbString("speedmode", false).equals("-")) {
            mSettings.setDbString("speedmode", "AT1");
        }
        checkAcount();
        // Everything in this block runs only while isFirstTime() is true. setFirstTime(false)
        // below clears it, so these defaults are written once and later runs never overwrite user
        // changes.
        if (mSettings.isFirstTime()) {
            MyLog.d("TaxiMEtter", "firstTime initialize");
            mSettings.setTariff(0.57f, 0);
            mSettings.setTariff(0.55f, 1);
            mSettings.setTariff(0.66f, 2);
            mSettings.setTariff(0.53f, 3);
            mSettings.setDistanceCalibrate(.00101f);
            mSettings.setDistanceCalibrateOBD(1f);
            mSettings.setDbString("vechileid", "-");

            mSettings.setMetric(true);

            try {
                countryCode = syrazo.utils.helpperUtils.getUserCountry(AjokkiMainActivity.this);
                // Only a code containing "US" or "us" switches to imperial units; a mixed-case
                // "Us" stays metric. If getUserCountry throws, metric stays on and
                // start_with_contract is not set.
                if (countryCode.contains("US") || countryCode.contains("us")) {
                    mSettings.setMetric(false);
                }
                mSettings.getBooleanDefFalse("finland");
                mSettings.setBoolean("start_with_contract", true);

            } catch (Exception e) {
            }

            String pn = this.getApplicationContext().getPackageName();
            if (pn.contentEquals("com.syrazo.trippilite") || pn.contentEquals("com.syrazo.trippipro") || pn.contentEquals("com.ewooks.taximeter")) {
                mSettings.setWorkDrive(false);
                // This only stores the setting. The TAXIMODE field tested later in this method is
                // not changed by it.
                mSettings.setBoolean("taximode", true);
            }
            mSettings.setFirstTime(false);
            mSettings.setGameMode(false);
            mSettings.setBTHSaved(false);
            mSettings.setMPG(true);
            mSettings.setLegacyMPG(false);
            mSettings.setGPSAlwaysOn(true);
            mSettings.setWorkDrive(false);
            mSettings.setObdFD("ECODisp", true);
            mSettings.setObdFD("MPGDisp", true);
            mSettings.setObdFD("RPMDisp", true);
            mSettings.setBoolean("odoenable", true);
            mSettings.setBoolean("subs", false);
            mSettings.setBoolean("spcshow", false);
            mSettings.setBoolean("spcalarm", false);
            mSettings.setBooleanShared("nokfinalize", false);
            mSettings.setWarnSens(5);
            // Seeds fixed starting coordinates so lastlat and lastlong have values before any
            // position is saved.
            mSettings.setDouble("lastlat", 65.32);
            mSettings.setDouble("lastlong", 19.83);
            mSettings.setBoolean("stagetime", true);
            mSettings.setDbString("stoptimer", "120");

            if (TAXIMODE) {
                mSettings.setDbString("onlinestate", "1");
                FireBaseLogin();
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
        // NBTARIFS
        if (!mSettings.getBooleanDefFalse("NBTARIFS")) {
            // Night multipliers sit outside the first-run block behind their own NBTARIFS flag.
            // Installs that finished first run earlier still get them once. The flag is written
            // after all four indices 0..3.
            mSettings.setNightTariff(1.4f, 0);
            mSettings.setNightTariff(1.5f, 1);
            mSettings.setNightTariff(1.6f, 2);
            mSettings.setNightTariff(1.8f, 3);
            mSettings.setBoolean("NBTARIFS", true);
        }
        double rate = syrazo.utils.helpperUtils.getFloatAsDouble(0.57f);
        mSettings.setDouble("activerate", rate);

        // A fee slot counts as unset when its stored string is empty or one character long. Both
        // the "" default and a one-character placeholder get reseeded, and any longer saved JSON
        // is kept as the user left it.
        if (mSettings.getDbDefStr("E1", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "E1";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            extraFee.custoStartFee = new BigDecimal(25);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.NORMAL;
            extraFee.byDistanceCustom = new BigDecimal(0);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E1", saved);
        }
        if (mSettings.getDbDefStr("E2", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "E2";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.OFF;
            extraFee.custoStartFee = new BigDecimal(0);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.OFF;
            extraFee.byDistanceCustom = new BigDecimal(0);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E2", saved);
        }
        if (mSettings.getDbDefStr("E3", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "E3";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.OFF;
            extraFee.custoStartFee = new BigDecimal(0);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.CUSTOM;
            extraFee.byDistanceCustom = new BigDecimal(2);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E3", saved);
        }

        if (mSettings.getDbDefStr("E4", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "E4";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            extraFee.custoStartFee = new BigDecimal(3.00);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.CUSTOM;
            extraFee.byDistanceCustom = new BigDecimal("0.8");
            extraFee.bytime = true;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E4", saved);
        }
        if (mSettings.getDbDefStr("E5", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            // From E5 to E8 the storage key stays E5..E8 while the name field becomes
            // Zone1..Zone4, so key and name differ for these slots.
            extraFee.name = "Zone1";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            extraFee.custoStartFee = new BigDecimal(10.00);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.OFF;
            extraFee.time_fee_type = ExtraFee.TIME_FEE_TYPE.OFF;
            extraFee.byDistanceCustom = new BigDecimal(0.0f);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E5", saved);
        }
        if (mSettings.getDbDefStr("E6", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "Zone2";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            extraFee.custoStartFee = new BigDecimal(20.00);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.OFF;
            extraFee.time_fee_type = ExtraFee.TIME_FEE_TYPE.OFF;
            extraFee.byDistanceCustom = new BigDecimal(0.0f);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E6", saved);
        }

        if (mSettings.getDbDefStr("E7", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "Zone3";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            extraFee.custoStartFee = new BigDecimal(30.00);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.OFF;
            extraFee.time_fee_type = ExtraFee.TIME_FEE_TYPE.OFF;
            extraFee.byDistanceCustom = new BigDecimal(0.0f);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E7", saved);
        }
        if (mSettings.getDbDefStr("E8", "").length() <= 1) {
            ExtraFee extraFee = new ExtraFee();
            extraFee.name = "Zone4";
            extraFee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            extraFee.custoStartFee = new BigDecimal(40.00);
            extraFee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.OFF;
            extraFee.time_fee_type = ExtraFee.TIME_FEE_TYPE.OFF;
            extraFee.byDistanceCustom = new BigDecimal(0.0f);
            extraFee.bytime = false;
            extraFee.onlyStartFee = false;
            String saved = (new Gson().toJson(extraFee));
            mSettings.setDbString("E8", saved);
        }

        try {
            if (TAXIMODE) {
                // forceonce is kept in shared settings and set before the login call. The online
                // state and login therefore run at most once per install in taxi mode, even if
                // FireBaseLogin throws; the catch below swallows that.
                if (!mSettings.getBooleanDefFalseShared("forceonce")) {
                    mSettings.setBooleanShared("forceonce", true);
                    mSettings.setDbString("onlinestate", "1");
                    FireBaseLogin();

                }
            }
        } catch (Exception e) {}
    }

    private ReceipeMode generatePrintReceipe(ReceipeMode original,String unittext,double totalprrice,double minfee,double tipvalue,double alevalue)
    {
        ReceipeMode mRet=new ReceipeMode();

        try {

            double kmprice=totalprrice;

            String priceLine = "";

            priceLine += "GETN NEW PRINT:" + kmprice +" "+minfee+" "+tipvalue+" "+alevalue;
            priceLine+="TOTAL:" + original.getTotalPrice();
            Gson gson = new Gson();
            String tmp = gson.toJson(original);
            // Copy made by a Gson round trip, so the setters below change only mRet and leave the
            // caller's original untouched. Only fields Gson serializes carry over.
            ReceipeMode clone = gson.fromJson(tmp, ReceipeMode.class);
            mRet=clone;
            mRet.setTotalPrice(kmprice);

            String kmline="";
            String line2="";
            double disc=original.distanceDiscount;

            // These two fields come from ORGINAL_RECEIPE, not from original. ORGINAL_RECEIPE must
            // be set before this runs, or the catch below fires.
            mRet.extrainfo=ORGINAL_RECEIPE.extrainfo;
            mRet.distanceDiscountText=ORGINAL_RECEIPE.distanceDiscountText;

            if(original.getMinuteMode()==false && original.getFixedPrice()==false)
            {
                if (disc<=0)
                    kmline += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext;
                else
                    kmline += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+" "+getString(R.string.aleheader)+" "+disc+"%";
            }
            else  {
                if(original.getFixedPrice()==false) {
                    String time_priced = helpperUtils.getTimeStr(original.getTotalTimeBassedFareSeconds());
                    kmline += getString(R.string.time_priced) + "     " + time_priced;
                    line2 += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext;
                } else {
                    kmline += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext;
                    // The distance text assigned just above is replaced, so a fixed-price print
                    // shows only the fixed header, or the zero-fee header when the price is zero
                    // or negative.
                    if(totalprrice>0)
                        kmline=" "+getString(R.string.fixedheader);
                    else
                    if(totalprrice<=0)
                        kmline=" "+getString(R.string.zerofee);
                }
            }


            mRet.setLine1(kmline);
            mRet.setLine2(line2);


            String baseprice="";
            String airportLine="";
            if(original.getFixedPrice()==false)
            {
                if(original.getAirPortMode())
                {
                    double tax=mSettings.getDouble("taxiairport");
                    baseprice+=getString(R.string.base_price_header) + " " + String.format(Locale.US,"%.2f", original.getStartFee());
                    airportLine+=getString(R.string.include_airport_fee)+" "+tax;
                    mRet.setLineAirport(airportLine);
                } else
                    baseprice+=getString(R.string.base_price_header) + " " + String.format(Locale.US,"%.2f", original.getStartFee());
            }
            mRet.setLinePrice(baseprice);

            // An extra prints only when its flag is on and its text is longer than one character.
            // Each extra must be non-null, since a null one throws here.
            if(original.extra1.length()>1 && original.E1Mode)
                mRet.extra1=original.extra1;
            if(original.extra2.length()>1 && original.E2Mode)
                mRet.extra2=original.extra2;
            if(original.extra3.length()>1 && original.E3Mode)
                mRet.extra3=original.extra3;
            if(original.extra4.length()>1 && original.E4Mode)
                mRet.extra4=original.extra4;
            if(original.extra5.length()>1 && original.E5Mode)
                mRet.extra5=original.extra5;
            if(original.extra6.length()>1 && original.E6Mode)
                mRet.extra6=original.extra6;
            if(original.extra7.length()>1 && original.E7Mode)
                mRet.extra7=original.extra7;
            if(original.extra8.length()>1 && original.E8Mode)
                mRet.extra8=original.extra8;



            String time_waiting=helpperUtils.getTimeStr(original.getTotalWaitingSec());
            String lineWait=getString(R.string.taxi_wait_slow) + "        " + time_waiting;
            mRet.setLineWait(lineWait);


            String line3 = "";
            // mZeroRun hides the minimum fee, tip and discount lines, whatever their values.
            if(minfee>0 && mZeroRun==false) {
                line3 += getString(R.string.minfeeheader) + "        " + minfee;
                mRet.setLine(line3);
            } else
                mRet.setLine("");

            String lineT = "";
            if(tipvalue>0 && mZeroRun==false){
                lineT += getString(R.string.tip_value) + "        " + tipvalue;
                mRet.setTipLine(lineT);
            } else
                mRet.setTipLine("");



            String lineA = "";
            if(alevalue>0 && mZeroRun==false){
                lineA +=  getString(R.string.discount)+ "        " + alevalue +"%";
                mRet.aleLine=lineA;
            } else
                mRet.aleLine="";



            // The catch lets a null paymentDesc pass without ending the receipt.
            try
            {
                if(original.paymentDesc.length()>0)
                    mRet.paymentDesc=original.paymentDesc;
            }catch (Exception ex){}
            String kmprice_str=String.format(Locale.US,"%.1f", kmprice);



            // Read twice: once as text for the printed rate, once as a number for the sum. Both
            // default to 10.0 when unset.
            String vat = String.valueOf(mSettings.getDoubleDef("taxivat",10.0));
            double taxdb=mSettings.getDoubleDef("taxivat",10.0);
            double vattotal = 0;


            if(taxdb>0) {
                // Extracts the VAT already included in a gross price: 110 at 10% gives 110 * 10 /
                // 110 = 10.00. A rate of 0 or less leaves vattotal at 0, so no VAT amount is
                // printed.
                vattotal = kmprice * taxdb / (100 + taxdb);

                try
                {
                    mRet.vat=taxdb;
                    mRet.vatprice=helpperUtils.roundTwoDecimals(vattotal);
                }catch (Exception ex){}

            };
            String linevat =getString(R.string.incvat)+" "+vat+"%"+"       ";
            if(vattotal>0)
                linevat+=getString(R.string.vats)+" "+String.format(Locale.US,"%.2f", vattotal);


            mRet.setLineVAT(linevat);


        }
        catch (Exception ex)
        {
            GenUtils.showToast("Sorry! Unable to create receipe!", AjokkiMainActivity.this);
        }



        return mRet;

    }

    /**
     * Builds the on-screen receipt as HTML joined with <br>. It writes the tip, discount and VAT
     * back into original, so the caller's object changes.
     */
    private String generateReceipe(ReceipeMode original,String unittext,double totalprrice,EditText minfeefact,Double marginFee,EditText tipText,EditText aleText)
    {
        String receipe="";
        boolean customprice=mSettings.getBooleanDefFalse("customdfeeenabed");
        double customfee=mSettings.getDoubleDef("customfistancefee",0);
        double kmprice=totalprrice;


        if(original.getMinuteMode()==false && original.getFixedPrice()==false)
        {
            String symbol=helpperUtils.getCurrencySym(mSettings.getDbDefStr("taxicurrency","EUR"));
            // With a custom distance fee, the per-unit price is shown, with the unit picked by
            // isMetric. Otherwise the discount from ORGINAL_RECEIPE is shown when above zero.
            if(customprice==true)
            {
                if(mSettings.isMetric()==true)
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"  "+customfee+symbol+"/km<br>";
                else
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"  "+customfee+symbol+"/M<br>";
            }
            else  {
                if(ORGINAL_RECEIPE.distanceDiscount>0)
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+" "+getString(R.string.aleheader)+" "+ORGINAL_RECEIPE.distanceDiscount+"%<br>";
                else
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"<br>";
            }
        }
        else if (original.getFixedPrice()==true){
            receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"<br>";
            if(totalprrice>0)
                receipe+=" "+getString(R.string.fixedheader)+"<BR>";
            else
            if(totalprrice<=0)
                receipe+=" "+getString(R.string.zerofee)+"<BR>";
        } else  {
            String time_priced = helpperUtils.getTimeStr(original.getTotalTimeBassedFareSeconds());
            receipe += getString(R.string.time_priced) + "     " + time_priced+"     <br>";
            receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"<br>";
        }


        if(original.getFixedPrice()==false)
        {
            if(original.getAirPortMode())
            {
                double tax=mSettings.getDouble("taxiairport");
                receipe+=getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", original.getStartFee()) +" <br>"+getString(R.string.include_airport_fee)+" "+tax+"<br>";
            } else
                receipe+=getString(R.string.base_price_header) + "        " + String.format(Locale.US,"%.2f", original.getStartFee()) +"<br>";



        }

        if(original.extra1.length()>1 && original.E1Mode)
            receipe+=original.extra1+" <br>";
        if(original.extra2.length()>1 && original.E2Mode)
            receipe+=original.extra2+" <br>";
        if(original.extra3.length()>1 && original.E3Mode)
            receipe+=original.extra3+" <br>";
        if(original.extra4.length()>1 && original.E4Mode)
            receipe+=original.extra4+" <br>";
        if(original.extra5.length()>1 && original.E5Mode)
            receipe+=original.extra5+" <br>";
        if(original.extra6.length()>1 && original.E6Mode)
            receipe+=original.extra6+" <br>";
        if(original.extra7.length()>1 && original.E7Mode)
            receipe+=original.extra7+" <br>";
        if(original.extra8.length()>1 && original.E8Mode)
            receipe+=original.extra8+" <br>";


        String time_waiting=helpperUtils.getTimeStr(original.getTotalWaitingSec());
        receipe+=getString(R.string.taxi_wait_slow) + "        " + time_waiting+"<br>";

        // marginFee is a boxed Double, so a null value throws here on unboxing.
        if(marginFee>0 && mZeroRun==false)
            receipe += getString(R.string.minfeeheader) + "        " + marginFee+"<br>";

        //Print payment description
        try
        {
            if(original.paymentDesc.length()>0)
                receipe+=original.paymentDesc+"<br>";
        }catch (Exception ex){}



        String kmprice_str=String.format(Locale.US,"%.1f", kmprice);


        double tipvalue=0;
        if(!tipText.getText().toString().equals("") && tipText.getText().length()>0)
        {
            // Empty input and a lone "." are skipped. Any other unparsable text counts as 0, and
            // only a positive tip is stored and printed.
            if(!tipText.getText().toString().equals("") && tipText.getText().length()>0 && !tipText.getText().toString().equals(".")) {
                try
                {
                    tipvalue=Double.parseDouble(tipText.getText().toString());
                }catch (Exception ex){tipvalue=0;}

            }
            if(tipvalue>0 && mZeroRun==false) {
                original.tipvalue=tipvalue;

                receipe += getString(R.string.tip_value) + " " + tipvalue + "<br>";
            }
        }
        double alevalue=0;
        if(!aleText.getText().toString().equals("") && aleText.getText().length()>0)
        {

            // Same parsing rules as the tip. The line shows the amount triggerDiscount took off the
            // total: 50 at 10% prints 5.00.
            if(!aleText.getText().toString().equals("") && aleText.getText().length()>0 && !aleText.getText().toString().equals(".")) {

                try
                {
                    alevalue=Double.parseDouble(aleText.getText().toString());
                }catch (Exception ex)
                {
                    Log.e("RECEIPT",ex.toString());
                    alevalue=0;
                }
            }


            if(alevalue>0 && mZeroRun==false) {
                original.alevalue=alevalue;
                double dis=discount;
                receipe += getString(R.string.discount)+ " " + alevalue+"% "+String.format(Locale.US,"%.2f", dis) +"<br>";
            }
        }

        // VAT lines appear only when the minimum-fee field has text. The sum itself uses the full
        // price, not the field's value.
        if(!minfeefact.getText().toString().equals("") && minfeefact.getText().length()>0)
        {
            String vat = String.valueOf(mSettings.getDoubleDef("taxivat",10.0));
            double taxdb=mSettings.getDoubleDef("taxivat",10.0);
            double vattotal = 0;
            if(taxdb>0) {
                // Same included-VAT formula as the print receipt: 110 at 10% gives 10.00.
                vattotal = kmprice * taxdb / (100 + taxdb);
                try
                {
                    original.vat=taxdb;
                    original.vatprice=helpperUtils.roundTwoDecimals(vattotal);
                }catch (Exception ex){}
            };
            receipe +=getString(R.string.incvat)+" "+vat+"% ";
            if(vattotal>0)
            receipe+=getString(R.string.vats)+" "+String.format(Locale.US,"%.2f", vattotal)+" ";
        }


        return receipe;
    }

    public static Context getAppContext() {
        return AjokkiMainActivity.context;
    }

    /**
     * The view must already be laid out, because createBitmap throws when width or height is 0.
     * The background is drawn first, or a white fill is used, so a view without a background does
     * not yield a transparent image.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }
    private Fragment getFragment(String str) {
        Fragment fragment = null;
        switch (str) {
           case "HISTORY":
                fragment = menuHistory();
                break;
            case "FUEL":
              fragment = openFuelSettingsTabFragment();
                break;
            case "LOGIN":
                fragment = LoginFragment();
                break;
            case "EXTRASET":
                fragment = openExtraTabFragment();
                break;
            case "NAVIGATE":
                fragment = NavigateFragment();
                break;
            case "HUD":
                fragment = openHud();
                break;
            case "SETTINGS":
                fragment = openSettingsTabFragment();
                // SETTINGS falls through into default, which returns the fragment just built. Any
                // key not listed returns null.
                default:
                return fragment;
        }

        return fragment;
    }


    /**
     * Looks only at enabled providers that match fine accuracy and skips those with no fix. It
     * keeps the fix with the smallest accuracy radius, and returns null when no provider has a
     * fix.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        Location bestLocation = null;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        List<String> providers = mLocationManager.getProviders(criteria, true);

        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
    /**
     * Matching is exact and case-sensitive. Any code not listed falls back to EUR.
     */
    private SumUpPayment.Currency getSumUpCurrency(String currency)
    {
        if(currency.equals("EUR"))
            return SumUpPayment.Currency.EUR;
        if(currency.equals("USD"))
            return SumUpPayment.Currency.USD;
        if(currency.equals("BGN"))
            return SumUpPayment.Currency.BGN;
        if(currency.equals("CHF"))
            return SumUpPayment.Currency.CHF;
        if(currency.equals("CLP"))
            return SumUpPayment.Currency.CLP;
        if(currency.equals("CZK"))
            return SumUpPayment.Currency.CZK;
        if(currency.equals("DKK"))
            return SumUpPayment.Currency.DKK;
        if(currency.equals("GBP"))
            return SumUpPayment.Currency.GBP;
        if(currency.equals("HUF"))
            return SumUpPayment.Currency.HUF;
        if(currency.equals("NOK"))
            return SumUpPayment.Currency.NOK;
        if(currency.equals("PLN"))
            return SumUpPayment.Currency.PLN;
        if(currency.equals("RON"))
            return SumUpPayment.Currency.RON;
        if(currency.equals("SEK"))
            return SumUpPayment.Currency.SEK;


    return SumUpPayment.Currency.EUR;
    }

    /**
     * Looks up the SumUp receipt for idcode and always reports through postData, unless the
     * returned status is something other than SUCCESSFUL. In that case nothing is posted.
     */
    private void getSumUpReceipe(AppSettings mSettings, final String idcode, final ReceipeMode mode, final String recrec,final String ansnet)
    {
        try {

            String merchand_id=mSettings.getDbDefStr("merchantid","");
            // An empty merchant id skips the request, clears the SumUp codes and reports NOID.
            if(merchand_id.length()>0) {
                String url = mSettings.getDbDefStr("sumuphost", "https://receipts-ng.sumup.com") + "/v0.1/receipts/" + idcode + "?mid=" + merchand_id;
                Log.e("SumUP", url);

                JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    String kmp = response.toString();

                                    // Only a SUCCESSFUL transaction stores its codes and receipt
                                    // number on mode.
                                    String status = response.getJSONObject("transaction_data").getString("status");
                                    if (status.equals("SUCCESSFUL")) {
                                        String txt = response.getJSONObject("transaction_data").toString();
                                        String amount=response.getJSONObject("transaction_data").getString("amount");
                                        Float payamount=Float.valueOf(amount);
                                        String paytype = response.getJSONObject("transaction_data").getString("payment_type");
                                        String receipe_no = response.getJSONObject("transaction_data").getString("receipt_no");
                                        String merchant_ref = response.getJSONObject("transaction_data").getString("transaction_code");
                                        String transid = response.getJSONObject("transaction_data").getString("transaction_id");
                                        mode.setSumupCodes(idcode, transid, merchand_id);
                                        mode.setReceipeNum(receipe_no);
                                        // On success the receipt number goes in the last argument,
                                        // where every failure path passes ansnet instead.
                                        postData(paytype, response, mode, recrec,receipe_no);
                                    }


                                } catch (Exception e) {
                                    Log.e("RECEIPE", e.toString());
                                    postData("ERROR-1", new JSONObject(), mode, recrec,ansnet);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("RECEIPE", error.toString());
                        postData("CONNECT-ERROR", new JSONObject(), mode, recrec,ansnet);
                    }
                });

                // The request runs asynchronously on the shared queue, so postData is called later
                // from a listener, not before this method returns.
                QuerySingleton.getInstance(AjokkiMainActivity.this.getApplicationContext()).addToRequestQueue(getRequest);
                QuerySingleton.getInstance(AjokkiMainActivity.this.getApplicationContext()).getRequestQueue();
            }
            else {
                mode.setSumupCodes("","",merchand_id);
                postData("NOID", new JSONObject(), mode, recrec,ansnet);

            }
        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
            mode.setSumupCodes("","",mSettings.getDbDefStr("merchantid",""));
            postData("ERROR-2", new JSONObject(), mode, recrec,ansnet);
        }
    }


    /**
     * Init settings based on Settings in Settings.xml
     */
    private void initFromSettings() {

        firstTime();

        mFareRates = mSettings.getTariffs();
        mNightFareRates = mSettings.getNightTariffs();
        taxiPriceMode = mSettings.getInt("taxipricemode");

        if (TAXIMODE) {
            // Price mode 20 selects the night tariffs. Either way only the first tariff is used,
            // so the tariff arrays must not be empty.
            if (taxiPriceMode == 20) {
                mActiveRate = mNightFareRates[0];

            }
            else{
                mActiveRate = mFareRates[0];
            }
        } else {
            mActiveRate = mFareRates[0];
        }

        // Runs after the active rate is chosen, whichever branch set it.
        updateOBDGPSMenu();
    }

    /**
     * Result codes: 9 means a duplicate payment, 1 success and 2 failure. Any other code is
     * reported as an error. Every path posts the receipt with a matching status string.
     */
    private void handleSumUpResults(Bundle intent) {

        String txcode = intent.getString("smp-tx-code");
        String resultadd = intent.getString("smp-message");
        int resultcode = intent.getInt("smp-result-code");


        switch (intent.getInt("smp-result-code")) {
            case 9:
                SumUpNotification("SumUp", getString(R.string.paymentdublicate), true);
                postSumUpReceipe(txcode, "Duplicate");
                break;
            case 1:
                SumUpNotification("SumUp", getString(R.string.paymentok) + " " + resultadd + " " + txcode, false);

                postSumUpReceipe(txcode, "success");
                try {
                    //Post to database this payment and after refresh db
                    String merchant = mSettings.getDbDefStr("merchantid", "");
                    dbHandle db = dbHandle.getInstance(this);
                    // lastTransactionDbID starts at -1, which points to no stored receipt. The row
                    // is updated first and then read back, so the in-memory receipt carries the
                    // new payment ids.
                    db.updateReceiptWithIdsAndDatabase(lastTransactionDbID, txcode, merchant);

                    String newData = db.getReceiptById(lastTransactionDbID);


                    TempData temp = new TempData(getApplicationContext());
                    ReceipeMode obj = new Gson().fromJson(newData, ReceipeMode.class);
                    temp.setReceipeObj(obj);
                    // If the update, the read or the parsing throws, the exception is only logged
                    // and ORGINAL_RECEIPE keeps its previous value.
                    ORGINAL_RECEIPE = obj;

                } catch (Exception e) {
                    Log.e("SumUP", e.toString());
                }
                break;
            case 2:
                SumUpNotification("SumUp", getString(R.string.paymentnok), true);
                postSumUpReceipe(txcode, "failed");
                break;
            default:
                GenUtils.showToast("Code: " + intent.getInt("smp-result-code") + " error!, try again ", this);
                postSumUpReceipe(txcode, "OtherError");
                break;
        }

    }

    private void handleMessage(Bundle intent) {

        TextView speed      = (TextView) findViewById(R.id.smallSpeedText);
        TextView eco        = (TextView) findViewById(R.id.mpgdisp);
        TextView temp       = (TextView) findViewById(R.id.tempdisp);

        try {
            // Only the first key found in this chain is handled, so a bundle carrying several keys
            // is processed for the earliest one only. Any exception in a branch ends up in the
            // catch at the bottom and is just logged.
            if (intent.containsKey("all")) {
                // Only the first element of the "all" array is read; it is treated as the distance
                // covered since the previous message.
                final double distance = intent.getDoubleArray("all")[0];

                TextView fareText = (TextView) findViewById(R.id.fareBtxt);

                if (mSettings.isMetric()) {
                    current_distance += distance;
                    final String calcDist = String.format("%.1f", current_distance);

                    if (mHudFragmentOpen) {
                        HudFragment hud = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                        if (hud != null) {
                            hud.setDistance(calcDist, "km");
                        }
                    }

                    distance_num += distance;

                    // The fare is built up one distance increment at a time at the rate active at
                    // that moment. For example, 0.5 km at a rate of 1.60 adds 0.80, so a rate
                    // change mid-trip only affects later increments.
                    calcFare += distance * mActiveRate;

                    MyLog.d("FARE","FARE "+calcFare +"-"+distance+"*"+mActiveRate+"="+calcFare);

                    MyLog.d("FARE","CALC FARE:"+calcFare);

                    // A fare of 9999.00 or more resets to 0.00 rather than being shown, so the
                    // displayed fare stays below 9999. The imperial branch applies the same reset.
                    if (calcFare >= 9999.00) {
                        calcFare = 0.00;
                    }

                    fareText.setText(String.format("%.2f",calcFare));

                } else {
                    // Converts the incoming kilometres to miles for the display; 3.22 km becomes
                    // 2.0 miles.
                    final double miles = distance / 1.61;

                    MyLog.d("FARE","Got DISTANCE miles:"+String.format("%.1f", miles));

                    current_distance += miles;

                    final String calcDist = String.format("%.1f", current_distance);
                    distance_num = miles;

                    if (mHudFragmentOpen) {
                        HudFragment hud = (HudFragment) getSupportFragmentManager().findFragmentByTag("HUD");
                        if (hud != null) {
                            hud.setDistance(calcDist, "M");
                        }
                    }

                    // The fare is charged on the unconverted distance from the bundle, not on the
                    // miles value computed above.
                    calcFare += distance * mActiveRate;

                    if (calcFare >= 9999.00) {
                        calcFare = 0.00;
                    }

                    fareText.setText(String.format("%.2f",calcFare));
                }

            } else if(intent.containsKey("ERROR")) {
                final String message = intent.getString("ERROR");
                GenUtils.showToast(message, this);
                if (running) {
                    stopProcedure(true);
                }

            }
            else if(intent.containsKey("splitdone")) {
                mSettings.setBoolean("layover", true);

                showReceipe(true,false);

                // Once the receipt is shown, the pause view takes priority over the waiting view
                // while the meter is still running.
                if (running == true) {
                    if (running == true && paused == true) {
                        BigPause();
                    } else {
                        if (running == true && WaitingMode == true) {
                            BigWait();
                        }
                    }
                }



            }
            else if(intent.containsKey("headig")) {
                /**
                 * Rotate the map to the received heading.
                 */
                try {
                    String head = intent.getString("headig");
                    MyLog.d("HEADING", "GOT HEADING:" + head);
                    Float degrees = Float.valueOf(head);
                    // The heading is negated so the map rotates against the direction of travel. A
                    // heading that is not a number throws here and is ignored.
                    mOSMMapView.setMapOrientation(-degrees);

                }
                catch(Exception e){
                }

            }
            else if(intent.containsKey("odot")) {
                TextView odometer = (TextView) findViewById(R.id.odometer);
                odometer.setText(intent.getString("odot"));

            }
            else if(intent.containsKey("speed")) {
                //All speed in m/s
                MyLog.d("CALL BACK MESSAGE", "Got message SPEED");
                if (mSettings.isMetric() && (!intent.getString("speed").contains("0,0") || !intent.getString("speed").contains("0,00"))) {
                    //from m/s to km/h. * 3.6
                    speed.setText(String.format("%.0f", Double.valueOf(intent.getString("speed")) * 3.6));
                } else {
                    if (!intent.getString("speed").contains("0,0") && !intent.getString("speed").contains("0,00")) {
                        speed.setText(String.format("%.0f", Double.valueOf(intent.getString("speed")) * 2.23694));
                    }
                }
            }
            else if(intent.containsKey("obdspeed") ){
                int finalkspeed = 0;
                double speedKD = intent.getInt("obdspeed");
                /**
                 * Average every three speed readings to smooth the display
                 */
                speedAr.add((int)speedKD);
                // The display changes only on every third OBD reading and shows the mean of the
                // three. For example, 50, 52 and 54 show 52, or 32 after the km/h to mph factor.
                if (speedAr.size()==3){
                    for(int car : speedAr){
                        finalkspeed += car;
                        MyLog.d("SPEED", "loop Speed:"+finalkspeed);
                    }
                    speedAr.clear();
                    double avgSpeed = finalkspeed/3.0;
                    if (mSettings.isMetric()) {
                        speed.setText(String.format("%.0f", avgSpeed));
                        MyLog.d("SPEED", "inKm:" + finalkspeed);
                    }else{
                        // km/h to mph: 52 × 0.621371192 ≈ 32.
                        speed.setText(String.format("%.0f", avgSpeed * 0.621371192));
                        MyLog.d("SPEED", "inMiles:" + finalkspeed);
                    }

                }
            }
            else if(intent.containsKey("obdMPG") ){
                final double mpg = intent.getDouble("obdMPG");
                TextView mggDisp = (TextView) findViewById(R.id.mpgdisp);
                mggDisp.setText(String.format("%.1f",mpg)+"L");

                if (mHudFragmentOpen){
                    HudFragment hud = (HudFragment)getSupportFragmentManager().findFragmentByTag("HUD");
                    if (hud!=null){
                        hud.setMPGData(String.format("%.1f",mpg)+"L");
                    }
                }

                // Each reading is shown right away. mpgAr holds at most three readings before it
                // is averaged and cleared, while wholeMPGAr keeps every reading for the whole
                // session.
                mpgAr.add(mpg);
                wholeMPGAr.add(mpg);
                /**
                 * Average every three consumption readings
                 */
                if (mpgAr.size()==3){
                    double finalmpg = 0;
                    for(double mpgs : mpgAr){
                        finalmpg += mpgs;
                        MyLog.d("ECO", "loop mpg:"+finalmpg);
                     }
                    mpgAr.clear();
                    // The mean of the last three consumption readings goes to setEcho. For
                    // example, 6.0, 7.0 and 8.0 give 7.0.
                    double calclmgg = finalmpg/3;
                    eco.setText(String.format("%.1f",calclmgg)+"L");
                    setEcho(calclmgg);
                }


            }
            else if(intent.containsKey("obdRPM") ) {
                final int rpm = intent.getInt("obdRPM");
                TextView rpmdisp = (TextView) findViewById(R.id.rpmdisp);
                try {
                    if (rpmdisp != null) {
                        rpmdisp.setText(String.valueOf(rpm));
                    } else {
                        MyLog.d("TaxiMetter", "OBDRPM NULL!");
                    }
                } catch (Exception e) {

                }
                setEcho(rpm);
                rpmdisp.setText(String.valueOf(rpm));
            }
            else if(intent.containsKey("obdTEMP") ){
                final int rpm = intent.getInt("obdTEMP");

                String Data = "";
                if(mSettings.isMetric()){
                    Data = rpm+getString(R.string.celsius);
                }else{
                    // Celsius to Fahrenheit: 90 °C becomes 194 °F.
                    Data  = String.format("%.0f",(rpm*9.0/5.0+32.0))+getString(R.string.farem);
                }
                if (temp !=null) {
                    temp.setText(Data);
                }

            }
            else if(intent.containsKey("inair") ){
                final int rpm = intent.getInt("inair");
                String Data = "";
                if(mSettings.isMetric()){
                    Data = rpm+getString(R.string.celsius);
                }else{
                    Data  = String.format("%.0f",(rpm+32.0))+getString(R.string.farem);
                }
            }
            else if(intent.containsKey("obddistance") ){
                final double distance = intent.getDouble("obddistance");
                // OBD distance is a running total, so it replaces current_distance rather than
                // being added.
                current_distance = distance;
                TextView distanceBtxt = (TextView) findViewById(R.id.distanceBtxt);
                distanceBtxt.setText(String.format("%.1f",distance));

                if(mSettings.isMetric()) {
                    distanceBtxt.setText(String.format("%.1f", distance) + " km");
                } else {
                    distanceBtxt.setText(String.format("%.1f", distance) + " M");
                }
                distance_num = distance;
            }

            else if (intent.containsKey("obdfare")){
                try {
                    // The fare reported by OBD overwrites the accumulated fare instead of adding
                    // to it.
                    final double fare = calcFare = intent.getDouble("obdfare");
                    TextView fareText = (TextView) findViewById(R.id.fareBtxt);
                    fareText.setText(String.format("%.2f", calcFare));
                }catch (Exception e){
                    Log.e("STROKE", "CANT TAKE FLOAT!");
                }
            }
            else if(intent.containsKey("zero"))
            {
                //Receiver stop call.
            }
            else if(intent.containsKey("satellites"))
            {
                // A satellite count that is not a number throws here and is caught by the outer
                // handler.
                MyLog.d("CALL BACK MESSAGE", "Got message SAT:" + Integer.parseInt(intent.getString("satellites")));
            }
            else if(intent.containsKey("maxspeed"))
            {
                MyLog.d("TaxiMeterLimits", "MAX SPEED FOUND");
            }
            else if(intent.containsKey("route"))
            {
                MyLog.d("LOCATION", "Route updated!");
                try {
                    updateRoute(intent.getString("route"));
                }catch (Exception e){
                    Log.e("TAXIMETTER", e.toString());
                }
            }
            else if (intent.containsKey("circle"))
            {
               Location loc = intent.getParcelable("circle");
                if (loc != null) {
                    GeoPoint start = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                    Polygon polyCircle = new Polygon();
                    // Draws a circle with a 200 m radius around the received point. The low alpha
                    // byte of the fill colour keeps it mostly see-through. Each message adds
                    // another overlay.
                    polyCircle.setPoints(Polygon.pointsAsCircle(start, 200.0));
                    polyCircle.setFillColor(0x12121212);
                    polyCircle.setStrokeColor(Color.RED);
                    polyCircle.setStrokeWidth(2);
                    mOSMMapView.getOverlays().add(polyCircle);
                    mOSMMapView.invalidate();
                }
            }
            else if (intent.containsKey("speedcameras"))
            {
            }
            else if(intent.containsKey("carlocation"))
            {
                Location loc = intent.getParcelable("carlocation");
                // The last position is stored only for a non-null location, but the map push and
                // mLastLocation below still receive a null one.
                if (loc != null) {
                    mSettings.setDouble("lastlat", loc.getLatitude());
                    mSettings.setDouble("lastlong", loc.getLongitude());
                }
                pushLocatio(loc, false);

                mLastLocation = loc;
            }
            else if(intent.containsKey("cameranear"))
            {
                MyLog.d("INAREA", "NEAR POI!!!");
                long lChangedTime = System.currentTimeMillis();
                // old_time is updated on every message, so the alarm fires only after at least 5 s
                // without a "cameranear" message. Messages 3 s apart keep it silent after the
                // first one, which always fires because old_time starts at 0.
                delta_time_alarm = lChangedTime - old_time;
                old_time = lChangedTime;

                if (delta_time_alarm >= 5000.0f){
                    if (mSound!=null){
                        mSound.playNote();
                    }
                    // Without a sound object, the camera warning falls back to a toast.
                    if (mSound == null) {
                        GenUtils.showToast(getString(R.string.speedcamera), this);
                    }
                    delta_time_alarm = 0;
                }
            }
            else if(intent.containsKey("obdprotocol"))
            {
                MyLog.d("CALL BACK MESSAGE", "PROTOCOL INFO");
            }
            else if(intent.containsKey("state") )
            {
                if (intent.getString("state").compareTo("obdfail") == 0)
                {
                    updateOBDGPSMenu();
                    GenUtils.showToast(getString(R.string.obd_connect_fails_message), this);
                    // All three connection failures mark connfails and stop the meter. They differ
                    // only in the message shown and in whether the progress bar keeps its space.
                    connfails = true;
                    stopProcedure(true);
                }
                else if(intent.getString("state").compareTo("bthfail") == 0){
                    updateOBDGPSMenu();
                    MyLog.d("TaxiMEtter", "BLUTOOTH CON FAILS!");
                    GenUtils.showToast(getString(R.string.obd_connect_fails_message), this);
                    TextView pollState = (TextView) findViewById(R.id.pollstate);
                    pollState.setVisibility(View.VISIBLE);
                    pollState.setText(getString(R.string.obd_connect_fails_message));
                    ProgressBar progress = findViewById(R.id.progressBarWait);
                    progress.setVisibility(View.INVISIBLE);
                    connfails = true;
                    stopProcedure(true);
                }
                else if(intent.getString("state").compareTo("bthfailnotcompatible") == 0){
                    updateOBDGPSMenu();
                    MyLog.d("TaxiMetter", "BLUTOOTH CON FAILS!");
                    GenUtils.showToast(getString(R.string.not_compatible), this);
                    TextView pollState = (TextView) findViewById(R.id.pollstate);
                    pollState.setVisibility(View.VISIBLE);
                    pollState.setText(getString(R.string.not_compatible));
                    ProgressBar progress = findViewById(R.id.progressBarWait);
                    // GONE also removes the progress bar from the layout, while the Bluetooth
                    // failure above only makes it INVISIBLE.
                    progress.setVisibility(View.GONE);
                    connfails = true;
                    stopProcedure(true);
                }
                else if(intent.getString("state").compareTo("wait") == 0)
                {
                    FrameLayout waitscreen = (FrameLayout) findViewById(R.id.waitscreen);
                    waitscreen.setVisibility(View.VISIBLE);
                }
                else if(intent.getString("state").compareTo("wearedone") == 0)
                {
                    FrameLayout waitscreen = (FrameLayout) findViewById(R.id.waitscreen);
                    waitscreen.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e("FARE", e.toString());
        }
    }

    /**
     * Checks whether HeadDisplayService is among the running services by comparing class names.
     * Any exception counts as "not running".
     */
    private boolean headDisplayRunning(Context mContext){
        try {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (HeadDisplayService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e){
            return false;
        }
    }

    //Hmm. this is not beauty solution. but it works
    private void hideDashboard(){
        //Hack this cus we don't want this non-sense on TAXIMODE.

        if (mSettings.getBooleanDefFalse("taximode")){
            return;
        }

        LinearLayout data = (LinearLayout) findViewById(R.id.driveData);
        LinearLayout butParent = (LinearLayout) findViewById(R.id.bottombar);

        if (mShowDashboard) {
            data.setVisibility(View.GONE);
            butParent.setVisibility(View.GONE);
            fab.hide();
            appendPoint.hide();
            mShowDashboard = false;
        } else {
            data.setVisibility(View.VISIBLE);
            butParent.setVisibility(View.VISIBLE);
            // The action buttons come back only while the meter is running, but they are hidden in
            // both states.
            if (running) {
                fab.show();
                appendPoint.show();
            }
            mShowDashboard = true;
        }
    }

    /**
     * Hides the dashboard whatever its current state and leaves mShowDashboard false, so the next
     * toggle shows it again.
     */
    private void hideDashboardForced(){
        //Hack this cus we don't want this non-sense on TAXIMODE.

        if (mSettings.getBooleanDefFalse("taximode")){
            return;
        }

        LinearLayout data = (LinearLayout) findViewById(R.id.driveData);
        LinearLayout butParent = (LinearLayout) findViewById(R.id.bottombar);
        data.setVisibility(View.GONE);
        butParent.setVisibility(View.GONE);
        fab.hide();
        appendPoint.hide();
        mShowDashboard = false;
    }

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
            fireBaselogs(e.toString(),  "InitiButtons") ;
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
                result -> onBackgroundLocationResult(result)
        );

        GlobalVariables.getInstance().requestBackgroundLocationLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> onBackgroundLocationGranted(isGranted)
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
            if (mUpdateHandler == null) mUpdateHandler = new OSMListener(this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5.5f, mUpdateHandler);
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

    private void initializeOSM() {

        if (mOSMMapView != null)
            mOSMMapView = null;

        // A layout without R.id.map returns here before mMapManager is assigned. Any earlier
        // manager is kept, or the field stays null on first use.
        mOSMMapView = (MapView) findViewById(R.id.map);
        if (mOSMMapView == null) {
            MyLog.d("MAP", "EXTERNAL MAP!");
            return;
        }
        try {
            mOSMMapView.setUseDataConnection(true);
            mOSMMapView.setDestroyMode(false);
            mOSMMapView.setTileSource(TileSourceFactory.MAPNIK);
            mOSMMapView.setTilesScaledToDpi(true);

            tiltMap();
            // map creation
            mOSMMapView.getTileProvider().createTileCache();
            final MapTileCache cache = mOSMMapView.getTileProvider().getTileCache();
            // here is where we should set up the protection computer, since we are not dealing with dynamic auto-populating ourselves
            // this protects a square around the current screen, plus a 1 grid tile border to keep it smoother
            cache.getProtectedTileComputers().add(new MapTileAreaZoomComputer(-1));
            cache.getProtectedTileComputers().add(new MapTileAreaBorderComputer(1));

            // we just don't want this, it conflict with protections and you just will get periodic cache clearing!
            cache.setAutoEnsureCapacity(false);
            cache.setStressedMemory(false);
            mOSMMapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            IConfigurationProvider configuration = Configuration.getInstance();
            // OpenStreetMap tile servers expect an identifying user agent on tile requests.
            configuration.setUserAgentValue("com.syrazo.trippilite");
            mOSMMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
            mOSMMapView.setMultiTouchControls(true);
            mOSMMapView.setClickable(true);
        } catch (Exception e) {
            Log.e("MAP", e.toString());
        }

        try {
            // Restores the last saved position. Any failure is ignored and the map keeps its
            // default center.
            GeoPoint point = new GeoPoint(mSettings.getDouble("lastlat"), mSettings.getDouble("lastlong"));
            mOSMMapView.getController().animateTo(point);
        } catch (Exception p) {
        }

        try {
            // With "daynight" set, tiles are drawn color-inverted for a dark display.
            boolean day = mSettings.getBooleanDefFalse("daynight");
            if (day) {
                TilesOverlay overlay = mOSMMapView.getOverlayManager().getTilesOverlay();
                overlay.setColorFilter(TilesOverlay.INVERT_COLORS);
                overlay.setLoadingBackgroundColor(android.R.color.black);
                overlay.setLoadingLineColor(Color.argb(255, 0, 255, 0));
            }
        } catch (Exception p) {
            Log.e("MAPVIEW", p.toString());
        }


        try {
            mOSMMapView.addMapListener(
                    new MapListener() {
                        @Override
                        public boolean onScroll(ScrollEvent event) {
                            return false;
                        }

                        @Override
                        public boolean onZoom(ZoomEvent event) {
                            // speed cameras are hidden when zoomed out
                            if (mOSMMapView.getZoomLevelDouble() < 10) {
                                enableSpeedCameras(false);
                            } else {
                                // At zoom 10 or more, cameras are shown only when the "spcshow"
                                // setting and mIsFinCamSubs are both true.
                                if (mSettings.getBoolean("spcshow"))
                                    if (mIsFinCamSubs) enableSpeedCameras(true);
                            }
                            return false;
                        }
                    }
            );
        } catch (Exception o) {
            fireBaselogs(o.toString(), "SHOW");
        }

        try {
            // This overrides the hardware layer set above; the map ends up with a software layer.
            mOSMMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception p) {
        }
        GpsMyLocationProvider provider = new GpsMyLocationProvider(this);
        // The network provider is added so the overlay can place the car while GPS has no fix.
        provider.addLocationSource(LocationManager.NETWORK_PROVIDER);
        try {
            locationOverlay = new MyLocationNewOverlay(provider, mOSMMapView);
        } catch (Exception p) {
        }
        if (locationOverlay != null) {
            // The icon depends on TAXIMODE, so TAXIMODE must be set before this method runs.
            locationOverlay.setPersonIcon(helpperUtils.getBitmapFromVectorDrawable(this, TAXIMODE ? R.drawable.icon_taxi : R.drawable.icon_car_fixed));
            locationOverlay.setDirectionIcon(helpperUtils.getBitmapFromVectorDrawable(this, TAXIMODE ? R.drawable.icon_taxi : R.drawable.icon_car_fixed));
            locationOverlay.enableFollowLocation();
            locationOverlay.enableMyLocation();
            locationOverlay.setDrawAccuracyEnabled(false);
            locationOverlay.runOnFirstFix(() -> String.format("First location fix: %s", locationOverlay.getLastFix()));
            mOSMMapView.getOverlayManager().add(locationOverlay);
            // POIs are loaded only when the location overlay could be created.
            InitPOIS(false);
        }
        // The manager is created even if the location overlay failed, as long as a map view
        // exists.
        mMapManager = new MapManager(mOSMMapView);
    }

    /**
     * Only the GPS provider is checked; network location does not count.
     */
    private boolean isGPSOn() {
        LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return enabled;
    }

    /**
     * True when FusedGPSService is among the running services; any lookup failure counts as not
     * running.
     */
    private boolean isMyFusedGPSServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                    return true;
                } else if (service.service.getClassName().startsWith(FusedGPSService.class.getName() + "$")) {
                    MyLog.d("GPS-SERVICE", "GPS IS RUNNING!");
                    return true;
                }
            }
        } catch (Exception p) {
        }
        return false;
    }

    /**
     * True when either OBDService or FusedGPSService is running; any lookup failure counts as not
     * running.
     */
    private boolean isMyServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                String name = "NAME:" + service.service.getClassName() + " " + FusedGPSService.class.getName();

                if (OBDService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
                if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception p) {
        }
        return false;
    }

    /**
     * Returns true when a tarif password is stored and the unlock dialog has been shown, and false
     * when nothing is stored, so the caller can open the settings straight away. The dialog itself
     * decides later whether the settings open.
     */
    private boolean isSettingsLocked() {
        Dialog mDialog = new Dialog(this);
        mDialog.setContentView(R.layout.password_query);
        mDialog.setTitle("Lock/Unlock Tarif settings");
        final String currentPass = mSettings.getDbDefStr("tarifpasswd", "");
        final String panic = mSettings.getDbDefStr("banicpasswd", "");
        final TextView error = mDialog.findViewById(R.id.txterror);
        error.setVisibility(View.GONE);
        final int pwd = currentPass.length() > 0 ? 1 : 0;
        final EditText password1 = mDialog.findViewById(R.id.EditText_Pwd1);
        final EditText password2 = mDialog.findViewById(R.id.EditText_Pwd2);
        TextView ver = mDialog.findViewById(R.id.TextView_Pwd2);

        if (pwd == 1) {
            password2.setVisibility(View.GONE);
            ver.setVisibility(View.GONE);
        } else {
            password2.setVisibility(View.VISIBLE);
            ver.setVisibility(View.VISIBLE);
        }

        final TextView err = mDialog.findViewById(R.id.TextView_PwdProblem);
        final Button okbutton = mDialog.findViewById(R.id.okbutton);

        // The early return comes before any listener is attached, so the dialog built above is
        // never shown when no password is stored.
        if (pwd == 0) return false;

        password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the SHA-256 of the typed text is compared. The stored password is already a
                // hash, while the backup value is kept in plain form and hashed here, so either
                // one enables OK.
                String p1 = helpperUtils.sha256(password1.getText().toString());
                String p2;
                String cp = mSettings.getDbDefStr("tarifpasswd", "");
                p2 = helpperUtils.sha256(panic);
                if (p1.equals(cp)) {
                    err.setText(R.string.settings_pwd_equal);
                    okbutton.setEnabled(true);
                } else if (p1.equals(p2)) {
                    err.setText(R.string.settings_pwd_equal);
                    okbutton.setEnabled(true);
                } else {
                    err.setText(R.string.settings_pwd_not_equal);
                    okbutton.setEnabled(false);
                }
            }
        });

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentpassword = mSettings.getDbDefStr("tarifpasswd", "");
                // The stored value is re-read at click time. With a password present, a click
                // clears both the password and the backup value, which removes the lock, and then
                // opens the settings.
                if (currentpassword.length() > 0) {
                    mSettings.setDbString("tarifpasswd", "");
                    mSettings.setDbString("banicpasswd", "");
                    if (mSettingFragment != null)
                        pushFragment(mSettingFragment, true, "SETTINGS");
                    else
                        pushFragment(getFragment("SETTINGS"), true, "SETTINGS");
                    mDialog.cancel();
                } else {
                    // When no password is stored at click time, the hash of the typed text is
                    // stored and a fresh random backup value is generated alongside it.
                    String passw = password1.getText().toString();
                    mSettings.setDbString("tarifpasswd", helpperUtils.sha256(passw));
                    mSettings.setDbString("banicpasswd", helpperUtils.radomPin());
                    mDialog.cancel();
                }
            }
        });
        mDialog.show();
        return true;
    }

    /**
     * The names are matched with endsWith, so any class name ending in either Torque service name
     * counts.
     */
    private boolean isTorgueServiceRunning(Context context) {

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                String name = "NAME:" + service.service.getClassName();
                if (service.service.getClassName().endsWith("org.prowl.torque.remote.TorqueService")) {
                    return true;
                } else if (service.service.getClassName().endsWith("org.prowl.torque.comms.TqService")) {
                    return true;
                }
            }
        } catch (Exception p) {
        }
        return false;
    }

    /**
     * This check has a side effect on power mode. A running TrackerService keeps the screen on,
     * while no tracker or a failed lookup restores normal power mode.
     */
    private boolean isTrackingRunning(Context context) {

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                String name = "NAME:" + service.service.getClassName() + " " + TrackerService.class.getName();
                if (TrackerService.class.getName().equals(service.service.getClassName())) {
                    powerSaveDisable();
                    return true;
                }
            }
        } catch (Exception p) {
            normalPowerMode();
            return false;
        }
        normalPowerMode();
        return false;
    }

    private void onBackgroundLocationResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            // If the result is OK but the permission is still missing, nothing further happens.
            // Any other result falls back to the normal location permission check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BGLOCATION_DONE);
                permissionLoop();
            }
        } else
            PermissionsUtils.checkNormalLocationPermission(this);
    }

    /**
     * Callback for the background location request; true marks it done and continues the
     * permission loop.
     */
    private void onBackgroundLocationGranted(Boolean result) {
        if (result) {
            GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BGLOCATION_DONE);
            permissionLoop();
        } else
            PermissionsUtils.checkNormalLocationPermission(this);
    }

    /**
     * AndroidRuntimeException is logged and answered with an alert. Looper.loop() then re-enters
     * the message loop of the failing thread so the alert can still be processed. Every other
     * throwable goes to the previous default handler; if there is none, it is dropped silently.
     */
    private void onUncaughtError(Thread.UncaughtExceptionHandler defaultHandler, Thread paramThread, Throwable paramThrowable) {
        if ((paramThrowable instanceof AndroidRuntimeException)) {
            String message = "DefaultUncaughtExceptionHandler";
            Log.e("TaxiMetter", message, paramThrowable);
            showSlowAlert();
            Looper.loop();
        } else if (defaultHandler != null) {
            defaultHandler.uncaughtException(paramThread, paramThrowable);
        }
    }

    private void loadDialogs() {
        skuDialog = new Dialog(this);
        skuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        skuDialog.setContentView(R.layout.subscribes);
        skuDialog.setCancelable(true);
        // The receipt dialog is made in both modes (showReceipe reads its views first thing). It
        // cannot be cancelled or dismissed by touch, so it must be closed from code.
        if (receipeDialog == null) {
            receipeDialog = new Dialog(this, R.style.ReceiptLayout);
            receipeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            receipeDialog.setContentView(R.layout.receipt_layout);
            receipeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            receipeDialog.setCancelable(false);
            receipeDialog.setCanceledOnTouchOutside(false);
            setFinishOnTouchOutside(false);
        }
    }

    private Fragment menuAbout() {
        getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.pop_enter, R.anim.pop_exit);
        aboutFragment frag = new aboutFragment();
        return frag;
    }

    private Fragment menuHistory() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("litemode", false);
        // Keys are put in order, so a failed settings read leaves "unlimit" and "taximode" out of
        // the arguments.
        try {
            bundle.putBoolean("issubs", mIsSubs);
            bundle.putInt("driveCount", mDrive);
            bundle.putBoolean("unlimit", mSettings.getBoolean("unlimit"));
            bundle.putBoolean("taximode", TAXIMODE);
        } catch (Exception p) {
        }
        Fragment myFragm = new TabbedHistory();
        myFragm.setArguments(bundle);
        return myFragm;
    }

    private Fragment menuTrafficQuery() {
        getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.pop_enter, R.anim.pop_exit);
        trafficFragment frag = new trafficFragment();
        return frag;
    }

    private void normalPowerMode() {
        MyLog.d("TaxiMetter", "NORMAL POWER MODE");
        if (wl != null) {
            // Releasing a wake lock that is not held throws, so release happens only while it is
            // held.
            if (wl.isHeld()) wl.release();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void normalStartFeeCustomDistanceFee(ExtraFee extraFee) {
        // This is reset first so that a non-matching fee leaves custom fees marked as off.
        mCustomFeeIsEnabled = false;
        mSettings.setBoolean("distancefeeenabled", true);
        // Only a NORMAL start fee with a CUSTOM distance fee and no start-fee-only flag changes
        // the tarif. The two branches differ only in bytime, which sets "timeanddistance". For any
        // other combination, only "distancefeeenabled" = true and "customfeesonuse" = false are
        // written.
        if (extraFee.start_fee_type == ExtraFee.START_FEE_TYPE.NORMAL &&
                extraFee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && !extraFee.bytime && !extraFee.onlyStartFee) {
            String message = "CUSTOM START FEE, CUSTOM DISTANCE " + extraFee.byDistanceCustom;
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            message = "15:" + mCustomFeeIsEnabled;
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", false);
            // Both custoStartFee and byDistanceCustom must be non-null for a matching fee, or
            // doubleValue() throws.
            mSettings.setDouble("customstartfee", extraFee.custoStartFee.doubleValue());
            mSettings.setDouble("customfistancefee", extraFee.byDistanceCustom.doubleValue());
            mSettings.setBoolean("customdfeeenabed", true);
            GenUtils.showToast(extraFee.name, this);
            mCustomFeeIsEnabled = true;

        } else if (extraFee.start_fee_type == ExtraFee.START_FEE_TYPE.NORMAL &&
                extraFee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && extraFee.bytime && !extraFee.onlyStartFee) {
            String message = "NORMAL START FEE 2, CUSTOM DISTANCE " + extraFee.byDistanceCustom;
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            message = "16:" + mCustomFeeIsEnabled;
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setDouble("customstartfee", extraFee.custoStartFee.doubleValue());
            mSettings.setDouble("customfistancefee", extraFee.byDistanceCustom.doubleValue());
            mSettings.setBoolean("customdfeeenabed", true);
            GenUtils.showToast(extraFee.name, this);
            mCustomFeeIsEnabled = true;
        }
        // The final write makes "customfeesonuse" match the flag on every path.
        mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
        String message = "17:" + mCustomFeeIsEnabled;
    }

    private Fragment openExtraTabFragment() {

        Fragment etabFrag = new ExtraTarifSettings();
        Bundle bundle = new Bundle();
        bundle.putBoolean("btheme", false);
        bundle.putString("ctheme", "MAP");
        bundle.putBoolean("running", running);
        bundle.putBoolean("litemode", false);
        etabFrag.setArguments(bundle);
        return etabFrag;
    }

    private Fragment openFuelSettingsTabFragment() {
        Fragment ftabFrag = new FuelSettings();
        Bundle bundle = new Bundle();
        bundle.putBoolean("btheme", false);
        bundle.putString("ctheme", "MAP");
        bundle.putBoolean("running", running);
        bundle.putBoolean("litemode", false);
        ftabFrag.setArguments(bundle);
        return ftabFrag;
    }

    /**
     * The HUD flags are set and power saving is disabled as soon as the fragment is built, before
     * it is shown.
     */
    private Fragment openHud() {
        fragmentOpen = true;
        mHudFragmentOpen = true;
        powerSaveDisable();
        HudFragment hudFrag = new HudFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("mirrormode", mSettings.getBooleanDefFalse("mirrorhud"));
        hudFrag.setArguments(bundle);
        return hudFrag;
    }

    private Fragment openSettingsTabFragment() {
        // Settings count as subscribed with either an active subscription or the "unlimit"
        // setting.
        boolean subs = mIsSubs || mSettings.getBooleanDefFalse("unlimit");
        Fragment m_settFragm = new SettingsTabFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("btheme", false);
        bundle.putString("ctheme", "MAP");
        bundle.putBoolean("running", running);
        bundle.putBoolean("litemode", false);
        bundle.putBoolean("subs", subs);
        m_settFragm.setArguments(bundle);
        return m_settFragm;
    }


    /**
     * "apiVersion" is written here only when it is still 0, so a fresh install stores the current
     * SDK and no reset popup follows. A device upgraded later keeps the older value, which lets
     * resetPermission notice the jump.
     */
    private void osmdroidPath(ContextWrapper base){
        int sdkVersion=android.os.Build.VERSION.SDK_INT;
        if(mSettings.getInt("apiVersion")==0){
            mSettings.setInt("apiVersion",sdkVersion);
        }
        // On API 30 and later the tile cache goes under getFilesDir()/osmdroid. mkdirs does
        // nothing harmful when the folder already exists. The permission check runs only on this
        // branch.
        if(sdkVersion>=30){ // keep the osmdroid cache in app-private storage
            File myDir = base.getFilesDir();
            File myDir2 = new File(myDir, "osmdroid");
            myDir2.mkdirs();
            Configuration.getInstance().setOsmdroidBasePath(myDir2);
            resetPermission();
        }else{
            return;
        }
    }




    /**
     * With OBD enabled this method does nothing, and only the log line is written.
     */
    private void placeNotification(){
        if(!mSettings.isODBEnalbed()) {
            try {
                Intent notificationIntent = new Intent(AjokkiMainActivity.this, AjokkiMainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Android 12 and later reject a PendingIntent created without a mutability flag,
                // so FLAG_IMMUTABLE is required here.
                PendingIntent pi = PendingIntent.getActivity(
                        AjokkiMainActivity.this, 10, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The meter service's id: its foreground notification replaces this one, and a stop cancels it.
                manager.notify(1948321930, new NotificationCompat.Builder(this, "19483219292").setSmallIcon(R.drawable.ic_taxifg_dark)
                        .setContentTitle(getString(R.string.app_name)).setContentIntent(pi).build());
            } catch (Exception e) {
                MyLog.d("TaxiMEtter", "Error:" + e.toString());
            }
        }
        else{
            MyLog.i("TaxiMetter","OBD enable not show notification from activity");
        }
    }

    /**
     * Shows a 10 second banner. The colour is a packed ARGB int, not a resource id.
     */
    private void placeWarnAlerter(String text,int color){
        Log.d("TaxiMetter","SET NOTE! " + text);
        Alerter.create(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.ic_ajokki_car_3)
                .setText(text)
                .setBackgroundColorInt(color)
                .setDuration(10000)
                .show();
    }



    /**
     * Whatever reads these arguments must use the keys "json" and "uid".
     */
    private Fragment pointDataFragment(String idcode, String jsonData){
        Fragment  pointDataFragment=new pointDataFragment();
        Bundle args = new Bundle();
        args.putString("json",jsonData);
        args.putString("uid",idcode);
        pointDataFragment.setArguments(args);
        return pointDataFragment;
    }

    /**
     * The price comes from transaction_data.amount, which is parsed from a string, for example
     * "12.50" becomes 12.5f. A null transack gives a price of 0. A non-numeric amount throws, and
     * the rest of the first block is skipped.
     */
    private void postData(String Srorage, JSONObject transack, ReceipeMode receipeMode, String state, String receipeNo) {
        Log.d("TaxiMetter","POST:"+Srorage);
        String tmpJsonStr="";
        try {
            helpperUtils futils =new helpperUtils(getApplicationContext()); //Creat helppes
            //ADD PRICE
            float mPrice=0L;
            if(transack!=null) {
                mPrice = Float.valueOf(transack.getJSONObject("transaction_data").getString("amount"));
            }
            receipeMode.setTotalPrice(mPrice);

            Gson gson = new Gson();
            tmpJsonStr = gson.toJson(receipeMode);
            JSONObject outJsonObject=new JSONObject();

            // Gson writes an object with no non-null fields as "{}", which is 2 characters.
            // Requiring more than 3 skips that empty case, while any real field such as {"a":1}
            // passes. Cash is recorded with false and every other storage type with true.
            if(tmpJsonStr.length()>3) {
                    outJsonObject = new JSONObject(tmpJsonStr);
                    outJsonObject.put("type",Srorage);
                    outJsonObject.put("sumupaction","true");
                    if(Srorage.equals("CASH"))
                        HandleStatics.appendPayment(mPrice,mSettings,false);
                    else
                         HandleStatics.appendPayment(mPrice,mSettings,true);
                }
            // The transaction is posted only for a logged-in user, and only when the receipt
            // serialized to a non-empty object.
            if(futils.logedIn() && tmpJsonStr.length()>3) { //only for logedIn usage
                long prospectid=0L;
                TransactionPost mTransactionPost = new TransactionPost(getApplicationContext(),outJsonObject, prospectid);
                mTransactionPost.execute();
            }

        } catch (Exception error) {
            Log.e("RECEIPE", error.toString());
        }

        // This runs in its own try, so the receipt is still posted when the block above failed. In
        // that case tmpJsonStr may still be "".
        try{
            String merchantid="";
            merchantid=mSettings.getDbDefStr("merchantid","");
            ReceipePost  mPost=new ReceipePost(getBaseContext(), tmpJsonStr, receipeNo,state,merchantid,false,Srorage);
            mPost.execute();
        }catch (Exception e){

        }


    }




    /**
     * Builds the receipt from TempData. The receipt number is read from "tempreceipe". The company
     * falls back to "taxicoinfo", or to "-" when that is unset.
     */
    private void postSumUpReceipe(String payreceipe, String state) {
        String receipeNo;
        TempData mITEMS;
        try {
            mITEMS = new TempData(this.getApplicationContext());
            receipeNo=mITEMS.getStringVal("tempreceipe");
            ReceipeMode receipeObj = mITEMS.getReceipeObj();
            Gson gson = new Gson();
            receipeObj.setReceipeNum(receipeNo);
            receipeObj.setPaymentStatus(state);
            receipeObj.currency=mSettings.getDbDefStr("taxicurrency","");
            if(receipeObj.comppany.length()<=0){
                receipeObj.comppany=mSettings.getDbDefStr("taxicoinfo","-");
            }
            receipeObj.setSumupstate(state); //the sumTrans result state  success failed etc
            String merchantId = mSettings.getDbDefStr("merchantid", "");
            // The receipt is fetched and stored only when the state is "success". Failed or other
            // states are only written into the object above, which is then discarded.
            if(("success".equals(state))) {  //not save on failed SumUp
                getSumUpReceipe(mSettings,payreceipe,receipeObj,state,receipeNo);
            }
        } catch (Exception error) {
            Log.e("RECEIPE", error.toString());
        }
    }


    /**
     * Holds a FULL_WAKE_LOCK with no timeout and also sets the window keep-screen-on flag. The
     * one lock in wl is reused and stays held until it is released through wl.
     */
    private void powerSaveDisable(){
        MyLog.d("TaxiMetter","KEEP SCREEN ON!");
        PowerManager      pm       = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wl == null) wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.syrazo.trippi.ajokki");
        if (!wl.isHeld()) wl.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The car icon is yellow in taxi mode and gray otherwise. Person and direction icons are set
     * to the same bitmap, so the car looks the same whether stationary or moving.
     */
    private void reinitCarPin(){
        if(locationOverlay==null) {
            // LOCation overlay
        GpsMyLocationProvider prov = new GpsMyLocationProvider(this);
            // The network provider is added alongside GPS so that a position can appear before a
            // satellite fix.
            prov.addLocationSource(LocationManager.NETWORK_PROVIDER);
            locationOverlay = new MyLocationNewOverlay(prov, mOSMMapView);
        }
       if(TAXIMODE) {
           locationOverlay.setPersonIcon(helpperUtils.getBitmapFromVectorDrawable(this, R.drawable.car_ico_yellow));
           locationOverlay.setDirectionIcon(helpperUtils.getBitmapFromVectorDrawable(this, R.drawable.car_ico_yellow));
       }else{
           locationOverlay.setPersonIcon(helpperUtils.getBitmapFromVectorDrawable(this, R.drawable.car_ico_gray));
           locationOverlay.setDirectionIcon(helpperUtils.getBitmapFromVectorDrawable(this, R.drawable.car_ico_gray));
       }
        locationOverlay.enableFollowLocation();
        locationOverlay.enableMyLocation();
        locationOverlay.setDrawAccuracyEnabled(false);
        locationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                Log.d("TaxiMetter",String.format("First location fix: %s", locationOverlay.getLastFix()));
            }
        });
        mOSMMapView.getOverlayManager().add(locationOverlay);
    }

    /**
     * Walks the list backwards so that removing index i does not shift entries not yet visited.
     * Only overlays whose class name contains "Polyline" or "MyItemizedOverlay" are removed, so
     * the location overlay stays.
     */
    private void removeNavRoutes(){
        try {
            for (int i = mOSMMapView.getOverlays().size() - 1; i >= 0; i--) {
                Object overlay = mOSMMapView.getOverlays().get(i);
                if (overlay != null) {
                    String className = overlay.getClass().getName();
                    Log.d("TaxiMetter", "Overlay class: " + className);
                    if (className.contains("Polyline") || className.contains("MyItemizedOverlay")) {
                        Log.d("TaxiMetter", "Removing overlay: " + className);
                        mOSMMapView.getOverlays().remove(i);
                    }
                }
            }
        }catch(Exception e){
            Log.e("NAV2","Error in removeNavRoutes",e);
            fireBaselogs(e.getMessage(),"NAV2");
        }
    }

    private void removeRoutes(){
        //ZOOM to blue dot

        try {
            for (int i = mOSMMapView.getOverlays().size() - 1; i >= 0; i--) {
                Log.d("NAV", "LAYERCLASS:"
                        +mOSMMapView.getOverlays().get(i).getClass().toString());
                if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("FolderOverlay"))
                {
                    FolderOverlay tst=(FolderOverlay)mOSMMapView.getOverlays().get(i);
                    Log.d("NAV", "LAYERNAME:"
                            +tst.getName());
                    mOSMMapView.getOverlays().remove(i);

                }
                else if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("RadiusMarkerClusterer"))
                {
                    MyLog.d("NAV","Remove RadiusMarkerClusterer");
                }
                else if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("Polyline"))
                {
                    MyLog.d("NAV","Remove Polyline");
                    mOSMMapView.getOverlays().remove(i);
                }
                else if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("DirectedLocationOverlay"))
                {
                    MyLog.d("NAV2","Remove DirectLocationOverlay");
                    mOSMMapView.getOverlays().remove(i);
                }
                else if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("MyItemizedOverlay"))
                {
                    MyLog.d("NAV","Remove MyItemizedOverlay");
                    mOSMMapView.getOverlays().remove(i);
                }
            }
        }
        catch(Exception e){
            Log.e("NAV2","Erro close nav! "+ e.toString());
            fireBaselogs(e.toString(),"NAV2");
        }
        try{
           MyLog.d("TaxiMetter","Call LocateMe RemoveRoutes");
        }catch (Exception et){
            fireBaselogs(et.toString(),"NAV2");
        }
        // Only when no trip is running, the map recentres on the own position.
        if (!running){ // make sure click normal state
            locateMe(true);
        }
    }

    /**
     * Does anything only in taxi mode. The fare shows "00.00" and the distance shows "0 km" or "0
     * M" depending on isMetric. Any exception, such as a missing view, is swallowed.
     */
    private void resetCountters(){   //reset fare and DISTANCE Counter to default state
        MyLog.d("TaxiMetter", "initialize");
        if(mSettings.getBooleanDefFalse("taximode"))
              {
            try{
                ((TextView)findViewById(R.id.fareBtxt)).setText(  "00.00");
                TextView mDistance=(TextView)findViewById(R.id.distanceBtxt);

                if(mSettings.isMetric()) {
                    (mDistance).setText("0 km");
                }else{
                    (mDistance).setText("0 M");
                }
                TextView mFreeField=(TextView)findViewById(R.id.freefield);
                String sFreefield=mSettings.getDbDefStr("freefield","");
                mFreeField.setText(sFreefield);
                // An empty free field is hidden entirely rather than shown blank.
                if(sFreefield.length()==0)
                {
                    mFreeField.setVisibility(View.GONE);
                }else
                {
                    mFreeField.setVisibility(View.VISIBLE);
                }


            }catch (Exception ee) {
            }

        }
    }

    private void resetPermission(){
        int sdkVersion=android.os.Build.VERSION.SDK_INT;
        int previousVersion=mSettings.getInt("apiVersion");
        Log.e("APIVERSION",sdkVersion+" "+previousVersion);
        // The popup appears only on an upgrade that lands exactly on API 30. For example, stored
        // 29 and running 30 shows it and stores 30, so the next launch stays quiet. Going from 29
        // to 31 shows nothing and keeps 29.
        if(previousVersion<sdkVersion && sdkVersion==30)
        {
            showGeneralPopUp("INFO",getString(R.string.resetpermssions));
                mSettings.setInt("apiVersion",sdkVersion);
        }
    }


    /**
     * Switches the UI into running state after resume. Any exception aborts the rest silently, so
     * running can remain false.
     */
    private void resumeRunning(boolean showDialog) {
        try {
            View stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
            View doWorkDriveButton = (AppCompatButton) findViewById(R.id.startWorkDrive);
            View startNextDriveButton = (AppCompatButton) findViewById(R.id.startPrivateDrive);

            MyLog.d("TaxiMetter", "resumeOBD");
            startNextDriveButton.setVisibility(View.GONE);
            doWorkDriveButton.setVisibility(View.GONE);
            if(!TAXIMODE) {
                stopButton.setVisibility(View.VISIBLE);
            }
            if(TAXIMODE){
              // This is true unless the meter is both waiting and paused. Only that combined state
              // keeps the bottom bar out of RUNNING.
              if (!WaitingMode || !paused){
                  setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);
             }
            }
            MyLog.d("START", "Resume on OBD ");

            startProcedure(false, false);
            MyLog.d("TaxiMetter", "OBD RUN running state:");
            placeNotification();
            // The flag is set after startProcedure and then persisted, so a failure inside
            // startProcedure leaves the stored state unchanged.
            running=true;
            mSettings.setRunning(running);

            if(showDialog) { //if start from dialog
                // The device dialog is closed only when called from the dialog, the OBD run is
                // active and the dialog exists.
                if(mOBDRun && mBTHSelectDialog!=null) {
                    mBTHSelectDialog.cancel();
                }
            }
        }catch (Exception ex)
        {
        }
    }

     private void saveBTHdev(String Device,String DevAddr){
         // save the selected device to db
         Log.d("TaxiMetter","Save OBD dev:"+Device);
         mSettings.setODBDevice(Device, DevAddr);
         mSettings.setBTHSaved(true);
     }



        /**
         * Picks the OBD or GPS action by the current mode. LocalBroadcastManager delivers only to
         * receivers registered with it in this process.
         */
        private void sendExtraFee(Defines.CALCBY id) { //extrafee
            //send the button event to service
            Intent intent = new Intent();
            if(mSettings.isODBEnalbed()) {
                intent.setAction("com.syrazo.taximetter.obdservice.trippilite"); //Action can be anything but must be unique in your app
            }else
            {
                intent.setAction("com.syrazo.taximetter.gpsservice.trippilite"); //Action can be anything but must be unique in your app
            }

            // The broadcast carries only the fee name, not on or off. The receiver and the local
            // flag stay in step only while each press passes through here exactly once.
            if(id== Defines.CALCBY.E1){
                if(E1FeeMode)
                    E1FeeMode=false;
                else
                    E1FeeMode=true;
                intent.putExtra("state","E1");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else if(id== Defines.CALCBY.E2)
            {
                E2FeeMode=!E2FeeMode;
                intent.putExtra("state","E2");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else if(id== Defines.CALCBY.E3)
            {
                E3FeeMode=!E3FeeMode;
                intent.putExtra("state","E3");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else if(id== Defines.CALCBY.E4)
            {
                E4FeeMode=!E4FeeMode;
                intent.putExtra("state","E4");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else if(id== Defines.CALCBY.E5)
            {
                E5FeeMode=!E5FeeMode;
                intent.putExtra("state","E5");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else if(id== Defines.CALCBY.E6)
            {
                E6FeeMode=!E6FeeMode;
                intent.putExtra("state","E6");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else if(id== Defines.CALCBY.E7)
            {
                E7FeeMode=!E7FeeMode;
                intent.putExtra("state","E7");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else if(id== Defines.CALCBY.E8)
            {
                E8FeeMode=!E8FeeMode;
                intent.putExtra("state","E8");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // This runs for every id, including one that matched no branch and sent nothing.
            AddExtraToArray();


        }

        private void setBottomized(GeoPoint bPos){
            Log.d("NAVI","JUMP TO BOTTOM:"+bPos.toString());
            Point outPoint = new Point();
            getWindowManager().getDefaultDisplay().getSize(outPoint);

        }

     private void setEcho(double inputEcho){
         //SPEEED = MPG or KM/l
         MyLog.d("ECOMETTER","setEcho");
         TextView ecoDisp=findViewById(R.id.ecodisp);
         ecoDisp.setText("ECO");
         mWarnsens=mSettings.getWarnSends();
         if(mSettings.isObdFD("ECODisp"))
         {
             ecoDisp.setVisibility(View.VISIBLE);
         }
         // The thresholds move down by 200 per sensitivity step. With sensitivity 5, greenLimit is
         // 2000 and yellowLimit is 4000, so 2000 or below is green and 2100 to 4000 is yellow.
         // Everything else is red, including 2001 to 2099.
         int greenLimit=3000-(mWarnsens*200);// min and max value of message
         int yellowLimit=5000-(mWarnsens*200);
        if(inputEcho<=greenLimit)
        {
            // The HUD is updated only while it is flagged open and a fragment tagged "HUD" is
            // found.
            if(mHudFragmentOpen) {
                HudFragment hud=(HudFragment)getSupportFragmentManager()
                    .findFragmentByTag("HUD");
                if(hud!=null){
                hud.setHudEcoOnOff(true);
                hud.setEcoColor(Defines.TextColor.GREEN);
                }
            }
        }
        else if(inputEcho>=greenLimit+100 && inputEcho<=yellowLimit){
            if(mHudFragmentOpen) {
                HudFragment hud=(HudFragment)getSupportFragmentManager()
                        .findFragmentByTag("HUD");
                if(hud!=null){
                    hud.setEcoColor(Defines.TextColor.YELLOW);

                }
            }
        }
        else{
            if(mHudFragmentOpen) {
                HudFragment hud=(HudFragment)getSupportFragmentManager()
                        .findFragmentByTag("HUD");
                if(hud!=null){
                    hud.setEcoColor(Defines.TextColor.RED);

                }
            }
            //PLAY WARNING MESSAGE LOW ECO
            if(mSettings.isMPGWarn()) {
                MyLog.d("CALL BACK MESSAGE", "PLAY WARN");
                if(mSound!=null) {
                    mSound.playEchoHigh();
                }
            }
        }

         mSettings.isObdFD("ECODisp");


    }
        private void setOnErrorFailedExceptionHandler(){
        //Generic error handler for unexpected activity errors. this will allow the app not to be closed
        new Handler(Looper.getMainLooper());
        // The previous default handler is captured before it is replaced, so
        // handleUncaughtException can still hand errors on to it. Reading it after setting would
        // return this lambda itself.
        final Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, ex) ->
            onUncaughtError(systemExceptionHandler,thread,ex));


    }

    /**
     * The wait spinner is hidden whether the start is being blocked or allowed.
     */
    private void setPreventStart(boolean prevent){
        mPreventStart=prevent;
        ProgressBar bar=(ProgressBar)findViewById(R.id.progressBarWait);
        bar.setVisibility(View.INVISIBLE);

    }

    private void showSlowAlert(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.slowdevice))
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })

                .show();
    }


    private void showStopReasonQuery(){
        MyLog.d("TaxiMetter","SHOW STOP REASON");
        try {
            MyLog.d("TaxiMetter","SHOW STOP REASON 2");
           // A fresh fragment is created on each call. fragmentOpen is set only after the push
           // succeeds.
           mStopReasonQuery=  new StopQueryFragment();
                pushFragment(mStopReasonQuery, true, "STOPREASON");
            fragmentOpen = true;
        }
        catch (Exception e){
            //Log that something went wrong
            e.printStackTrace();
        }
    }


    private void showTarifFragment(){
        mTarifFragment =new TarifFragment();
        pushFragmentAnimDown(mTarifFragment,true,"TARIF");
        fragmentOpen=true;
    }




    /**
     * Sets the header and the NORMAL bottom state even when the start is then refused.
     */
    private void startFixed(){
            View stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
            View doWorkDriveButton = (AppCompatButton) findViewById(R.id.startWorkDrive);
            View startNextDriveButton = (AppCompatButton) findViewById(R.id.startPrivateDrive);
            View startBigDriveButton = (AppCompatButton) findViewById(R.id.bigStartButton);

            setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);

        try {
            TextView fpHeaderText = (TextView) findViewById(R.id.daynight);
            fpHeaderText.setText(getString(R.string.fixedheader));
            fpHeaderText = (TextView) findViewById(R.id.tarifheadertext);
            fpHeaderText.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            fireBaselogs(e.toString(),"tarifheadertext");
        }


        Log.d("TaxiMetter","SET FIXED:"+mFixedPriceVal);
        if (!mPreventStart) {
                    // Work drive is switched off and mFixedPrice is set before startButtonAction
                    // runs.
                    mSettings.setWorkDrive(false);
                    mFixedPrice = true;
                    try {
                        startButtonAction(true,false);
                        // findViewById returns null when the current layout lacks a button, so
                        // each one is checked before use.
                        if (doWorkDriveButton != null) {
                            doWorkDriveButton.setVisibility(View.GONE);
                        }
                        if (startNextDriveButton != null) {
                            startNextDriveButton.setVisibility(View.GONE);
                        }
                        if (startBigDriveButton != null) {
                            startBigDriveButton.setVisibility(View.GONE);
                        }

                        // The separate stop button is shown only outside taxi mode.
                        if(!TAXIMODE) {
                            if (stopButton != null) {
                                stopButton.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        fireBaselogs(e.toString(),"DRIVEBUTTONS");
                    }

        }
          else {
            MyLog.d("STOP","PREVENT START");
            GenUtils.showToast(getString(R.string.save_in_progress),this);
        }
    }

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
            mOSMMapView.getOverlays().remove(locationOverlay);
            locationOverlay.disableMyLocation();
            locationOverlay = new MyLocationNewOverlay(provider,mOSMMapView);
            mOSMMapView.getOverlays().add(locationOverlay);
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
            intent.putExtra("INTEMP", mSettings.isObdFD("INTEMPDisp"));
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
            if (TAXIMODE == false) {
                try {
                    // The sky and shadow views may be absent in landscape layouts, so the lookup
                    // failure is caught and only logged.
                    ImageView sky = (ImageView) findViewById(R.id.skypart);
                    sky.setVisibility(View.VISIBLE);
                    View shadow = findViewById(R.id.whiteshadow);
                    shadow.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }
            }
            // Height divided by width decides the tilt: 1280x800 gives 1.6 and is tilted 45
            // degrees, 1920x1080 gives about 1.78 and only gets the horizontal stretch.
            float ratio = (float) height / width;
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
                    View shadow = findViewById(R.id.whiteshadow);
                    shadow.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }
            // Restores the untilted state by resetting the scale to 1 and the rotation to 0.
            mOSMMapView.setTilesScaledToDpi(true);
            mOSMMapView.setScaleX(1f);
            mOSMMapView.setRotationX(0f);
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
                tranbutton.setBackgroundResource(R.drawable.gbutton);
                tranbutton.setText(R.string.startshift);
            } else {
                // Matching uses contains, so any stored state holding neither word leaves the
                // button as it was.
                if (mTaxiState.contains("FREE")) {
                    tranbutton.setBackgroundResource(R.drawable.gbutton);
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
        price.setText(String.format(Locale.US, "%.2f", fullpriceFinal));
        String disp = generateReceipe(rec, cartype, fullpriceFinal, vatEdt, minfare, tipEdt, aleedt);
        PRINT_RECEIPT = generatePrintReceipe(rec, cartype, fullpriceFinal, minfare, tipValue, aleValue);
        receipe.setText(Html.fromHtml(disp, Html.FROM_HTML_MODE_COMPACT));
    }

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

    /**
     * The map only moves while following is on. Errors from the map are logged to Firebase and not
     * rethrown.
     */
    private void updateLocation(GeoPoint point) {
        if(mFollow) {
            try {
                mOSMMapView.getController().animateTo(new GeoPoint(point));
                mOSMMapView.invalidate();
                if(mDisableTiltedMap) {
                    setBottomized(point);
                }
            } catch (Exception e) {
                fireBaselogs(e.toString(), "UPDATELOCATEION");
            }
        }
    }

    private void updateOBDGPSMenu() {
        MyLog.d("TaxiMetter", "SET OBD/GPS ICON");
        invalidateOptionsMenu();
    }

    /**
     * Redraws the four extra-fee states with the minimum fare that applies now. The airport
     * minimum replaces the normal one while AirportMode is on. If reading fails, minFee keeps 0 or
     * the already read normal minimum.
     */
    public void AddExtraToArray(){
        double minFee = 0;
        try{
            minFee = mSettings.getDoubleDef("minfare",0.00);
            if(AirportMode) {
                minFee = mSettings.getDoubleDef("airportmin",0.00);
            }
        }catch (Exception ex){

        }
        mSettings.getDoubleDef("soldidiscount",0.00);
        // setExtraState takes the inverse of the active flag. OldAirPortFee follows the same rule:
        // it passes false right after turning airport mode on.
        dpUpdate.setExtraState(getExtraName(1),!E1FeeMode,mExtraFeeString,mSettings,minFee);
        dpUpdate.setExtraState(getExtraName(2),!E2FeeMode,mExtraFeeString,mSettings,minFee);
        dpUpdate.setExtraState(getExtraName(3),!E3FeeMode,mExtraFeeString,mSettings,minFee);
        dpUpdate.setExtraState(getExtraName(4),!E4FeeMode,mExtraFeeString,mSettings,minFee);

    }

    /**
     * Toggles pause on a running trip and does nothing otherwise. The paused flag and the screen
     * change before the service is told.
     */
    public void BigPause() {
    if(!running) return;
    Button v = findViewById(R.id.bigpause);
    if(!paused) {
        paused = true;
        TextView bigMode = findViewById(R.id.taxistate);
        if(mSettings.getBooleanDefFalse("taximode")) {
            bigMode.setText(R.string.taxi_on_hold);
        }
        setBottomState(TaxiModeHelppers.TaxiBtMode.WAITING);
        // Normal power mode applies while paused. Resuming disables power saving again.
        normalPowerMode();

        // Only the service matching isODBEnalbed gets the state change. BigWait and OldAirPortFee
        // choose the action the same way.
        Intent i = new Intent();
        if(mSettings.isODBEnalbed()) {
            i.setAction("com.syrazo.taximetter.obdservice.trippilite");
        } else {
            i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }
        i.putExtra("state", "pause");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    } else {
        paused = false;
        setBottomState(TaxiModeHelppers.TaxiBtMode.RUNNING);
        TextView bigMode = findViewById(R.id.taxistate);
        if(mSettings.getBooleanDefFalse("taximode")) {
            bigMode.setText(R.string.taxi_on_reserver);
        }
        powerSaveDisable();

        Intent i = new Intent();
        if(mSettings.isODBEnalbed()) {
            i.setAction("com.syrazo.taximetter.obdservice.trippilite");
        } else {
            i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }
        i.putExtra("state", "resume");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

    }
}

/**
 * Runs while running or paused, and leaves both flags unchanged. Only the service and the
 * displayed state learn about the wait.
 */
public void BigWait() {
    if (!running && !paused) return;
    Intent i = new Intent();
    if(mSettings.isODBEnalbed()) {
        i.setAction("com.syrazo.taximetter.obdservice.trippilite");
    } else {
        i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
    }
    i.putExtra("state","waiting");
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    dpUpdate.setTaxiState(getString(R.string.taxi_on_waiting));
    if(mFixedPrice) {

        TextView stateView = findViewById(R.id.tarifheadertext);
        stateView.setVisibility(View.GONE);
    }
}


/**
 * Switches between the day and night tariff tables. It is refused while a trip runs, and the meter
 * is zeroed first. Example: mode 10 becomes 20 and mActiveRate becomes the first night tariff. Any
 * earlier tariff choice is dropped.
 */
public void ChangeNB() {
        Log.e("cannotdo","ChangeNB");
        if(running) {
            GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
            return;
        }
        zerometter(false);
        if (taxiPriceMode == 10) {
            mSettings.setInt("taxipricemode", 20);
        } else if (taxiPriceMode == 20) {
            mSettings.setInt("taxipricemode", 10);
        } else {
            mSettings.setInt("taxipricemode", 10);
        }
        // Read back from settings so the field always matches the stored value.
        taxiPriceMode = mSettings.getInt("taxipricemode");
        if (taxiPriceMode == 20) {
            mFareRates = mSettings.getNightTariffs();
            mActiveRate = mFareRates[0];
        } else {
            mFareRates = mSettings.getTariffs();
            mActiveRate = mFareRates[0];
        }
        mSettings.setDouble("activerate", mActiveRate);
        dpUpdate.updateTaxiPriceGUI();
    }

    /**
     * The custom-fee flag is cleared on every call, even during a trip. A full reset happens only
     * when idle and saveOnly is false. saveOnly only runs checkExtras. A running trip without
     * saveOnly only redraws the tariffs.
     */
    public void ChangeTaxiDriveMode(Defines.CALCBY method,boolean saveOnly,int tarifid,boolean onmode,boolean saveAsDefault){
        mCustomFeeIsEnabled =false;
        mSettings.setBoolean("customfeesonuse",false);

        if((!running)&&(!saveOnly)) {
            zerometter(false);
            Log.e("EXTARS", "RESET");
            mFareRates = mSettings.getTariffs();
            mNightFareRates = mSettings.getNightTariffs();
            boolean calcNight = taxiPriceMode == 20;

            if(tarifid==0) { //default
                if(!calcNight) {
                    mActiveRate = mFareRates[0];
                } else mActiveRate = mNightFareRates[0];
            } else {
                if(!calcNight) {
                    // tarifid must be at most the length of the tariff table, or this throws
                    // ArrayIndexOutOfBoundsException. Example: tarifid 3 selects element 2.
                    mActiveRate = mFareRates[tarifid-1];
                } else mActiveRate = mNightFareRates[tarifid-1];
            }
            // Every custom-fee setting is reset to its default before the chosen method is
            // applied. TIME leaves "distancefeeenabled" true from this reset. Methods other than
            // the three listed get the reset and then checkExtras.
            mSettings.setDouble("activerate",mActiveRate);
            mSettings.setBoolean("timebased",false);
            mSettings.setBoolean("timeanddistance",false);
            mSettings.setBoolean("nostartfee",false);
            mSettings.setDouble("customstartfee",0.00);
            mSettings.setDouble("customfistancefee",0.00);
            mSettings.setBoolean("customdfeeenabed",false);
            mSettings.setBoolean("customstarfeeenabled",false);
            mSettings.setBoolean("distancefeeenabled",true);
            mSettings.setBoolean("customtimefee",false);
            mSettings.setDouble("customtimefeevalue",0.00);
            if(method==Defines.CALCBY.DISTANCE){
                mSettings.setBoolean("timebased",false);
                mSettings.setBoolean("timeanddistance",false);
                mSettings.setBoolean("nostartfee",false);
                mSettings.setDouble("customstartfee",0.00);
                mSettings.setBoolean("distancefeeenabled",true);
            } else if(method==Defines.CALCBY.TIME){
                mSettings.setBoolean("timebased",true);
                mSettings.setBoolean("timeanddistance",false);
                mSettings.setBoolean("nostartfee",false);
                mSettings.setDouble("customstartfee",0.00);
            } else if(method== Defines.CALCBY.TIMEANDDISTANCE){
                mSettings.setBoolean("timebased",false);
                mSettings.setBoolean("timeanddistance",true);
                mSettings.setBoolean("nostartfee",false);
                mSettings.setDouble("customstartfee",0.00);
                mSettings.setBoolean("distancefeeenabled",true);
            } else {
                checkExtras(method,onmode,saveAsDefault);
            }
        } else if(saveOnly){
            //save only TAXI settings from view!
            checkExtras(method,onmode,saveAsDefault);
        }

        // Reached from every branch. The night flag comes from taxiPriceMode, not from the rates
        // loaded above.
        dpUpdate.reloadTarifsGUI(mSettings,(taxiPriceMode==20),mActiveRate);
    }

    /**
     * Asks for analytics consent once. The done flag is saved as soon as the dialog is shown, so
     * closing it without pressing a button still counts as asked and leaves the consent unset.
     */
    public void EUConsentCheck(){
        if(mSettings.getBooleanDefFalse("eu_consent_query_done")){
            return;
        } else {
            //create dialog window
            AlertDialog.Builder consentQueryDialog = new AlertDialog.Builder(this,R.style.MyMaterialAlertDialog2);
            LayoutInflater inflater = getLayoutInflater();
            View myAlertDialog = inflater.inflate(R.layout.custom_alert,null);
            TextView textTV = myAlertDialog.findViewById(R.id.textmsg);
        TextView headTV = myAlertDialog.findViewById(R.id.exemptionSubHeading4);
        headTV.setText(getString(R.string.consent_header));
        textTV.setText(getString(R.string.consent_description));
            CheckBox skip = (myAlertDialog.findViewById(R.id.skip));
            skip.setVisibility(View.GONE);
            ImageView logoSmiley = myAlertDialog.findViewById((R.id.imageViewSmiley));
            logoSmiley.setVisibility(View.GONE);
            ImageView logoSad = myAlertDialog.findViewById((R.id.imageViewSad));
            logoSad.setVisibility(View.GONE);

            consentQueryDialog.setCustomTitle(myAlertDialog).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Analytics storage and ad storage are both denied together.
                            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                            consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                            mSettings.setBoolean("eu_consents_allow_analytics",false);
                            mFirebaseAnalytics.setConsent(consentMap);
                        }
                    })
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                            consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                            mSettings.setBoolean("eu_consents_allow_analytics",true);
                            mFirebaseAnalytics.setConsent(consentMap);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            //save
            mSettings.setBoolean("eu_consent_query_done",true);
        }
    }

    /**
     * Driver entries are deleted while the session is still signed in. Any exception is logged and
     * skips the remaining steps.
     */
    public void FireBaseLogOut(){
        try {
            if(firebaseHelper!=null)
                firebaseHelper.deleteDriver();
            if(firebaseTrackHelper!=null)
                firebaseTrackHelper.deleteDriver();
            if(mAuth!=null)
                mAuth.signOut();
        } catch (Exception ex) {
            Log.e("FLEET", ex.toString());
        }

    }

    /**
     * Only subscribers or "unlimit" users sign in. Sign-in uses mAuth, so nothing happens while
     * mAuth is null.
     */
    public void FireBaseLogin(){
        Log.e("FLEET","TRY LOGIN");
        if(mIsSubs||mSettings.getBooleanDefFalse("unlimit")){
            try    {
                auth = FirebaseAuth.getInstance();

                if(mAuth!=null) {
                    // The listener is tied to this activity, so the Tasks API drops it once the
                    // activity stops.
                    mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, push the current location
                                Log.e("FLEET", "signInAnonymously:success");
                                mAuth.getCurrentUser();
                                // On success both location pushes run with the current mLocation,
                                // which may still be null.
                                pushFireBaseLocation(mLocation);
                                pushFireBaseTrackingLocation(mLocation);
                            } else {
                                Log.e("FLEET", "signInAnonymously:failure", task.getException());
                            }

                        }
                    });
                }
            } catch (Exception e){
                Log.e("FLEET", e.toString());
            }
        }
    }

    /**
     * Task arguments in order: user name, command, latitude, longitude, message, "-", token. A
     * null mLocation throws here and shows the error toast instead.
     */
    @Override
    public void LaunchPOISend(String token,String msg) {
        //prepeare lat,long
        AsyncTask<String, Void, String> sendPOITask = new AssyncSendPOI(this);
        try {
            sendPOITask.execute(mSettings.getDbString("uname", false), "sendpoi", String.valueOf(mLocation.getLatitude()), String.valueOf(mLocation.getLongitude()), msg, "-", token);
        } catch (Exception e) {
            GenUtils.showToast("Error! when trying to send POI!",this);
        }
    }

    /**
     * Toggles airport mode. The services get "airport" before the local state changes, and the
     * toggled states are saved at the end.
     */
    public void OldAirPortFee(){
        Intent intent;
        intent = new Intent();
        if(mSettings.isODBEnalbed()) {
            intent.setAction("com.syrazo.taximetter.obdservice.trippilite");
        }else {
            intent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }
        intent.putExtra("state", "airport");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        double minFee = 0;
        try {
            minFee = mSettings.getDoubleDef("minfare", 0.00);
            if (AirportMode) {
                minFee = mSettings.getDoubleDef("airportmin",0.00);
            }
        } catch (Exception ex) {
            Log.e("EXTRAS", ex.toString());
        }
            // Turning airport mode off shows the normal minimum fare. Turning it on shows the
            // airport minimum.
            if (AirportMode) {
                minFee = mSettings.getDoubleDef("minfare", 0.00);
                dpUpdate.setExtraState(getString(R.string.airport), true,mExtraFeeString,mSettings, minFee);
                AirportMode = false;
            } else {
                AirportMode = true;
                minFee = mSettings.getDoubleDef("airportmin", 0.00);
                dpUpdate.setExtraState(getString(R.string.airport), false,mExtraFeeString,mSettings, minFee);
            }

        TaxiUtils.saveSates(mSettings, this);
    }

    /**
     * Starts a zero-fee run as a fixed price of 0. It is refused while a trip runs. The zero-run
     * flag and the cleared display are already set when a pending save stops the start below.
     */
    public void RunZero(){
        if(running) {
            Log.e("cannotdo","cannotdo 7");
            GenUtils.showToast(getString(R.string.cannotdo), this);
            return;
        }
        mZeroRun= true;
        AppCompatButton bigSB = findViewById(R.id.bigStopButton);
        AppCompatButton bigASB = findViewById(R.id.startWorkDrive);
        AppCompatButton bigPSB = findViewById(R.id.startPrivateDrive);
        AppCompatButton bigBSB = findViewById(R.id.bigStartButton);
        setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
        mFixedPriceVal = 0;
        TextView tv = findViewById(R.id.exrainfo);
        tv.setText("");
        tv = findViewById(R.id.daynight);
        tv.setText(getString(R.string.zerofee));
        tv = findViewById(R.id.tarifheadertext);
        tv.setVisibility(View.GONE);

        if(mPreventStart) {
            MyLog.d("STOP", "PREVENT START");
            GenUtils.showToast(getString(R.string.save_in_progress), this);
            return;
        } else {
            mSettings.setWorkDrive(false);
        }
        // Must be set before startButtonAction so the run starts as a fixed-price trip.
        mFixedPrice = true;
        try {
            startButtonAction(true, true);
            // The start buttons are hidden only if the start succeeded. The stop button appears
            // only outside taxi mode.
            bigASB.setVisibility(View.GONE);
            bigPSB.setVisibility(View.GONE);
            bigBSB.setVisibility(View.GONE);
            if (!TAXIMODE) {
                bigSB.setVisibility(View.VISIBLE);
            }
            } catch (Exception e) {
            fireBaselogs(e.toString(),"DRIVEBUTTONS");
        }

    }

    /**
     * Shown only when "shiftbreak" is on. The full-screen dialog cannot be cancelled, so the
     * end-break button, through endBreak, is the only way out.
     */
    public void ShiftBreak(long seconds) {
        if ((mSettings.getBooleanDefFalse("shiftbreak"))){
                breakdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                breakdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                breakdialog.setContentView(R.layout.splash_break);
                breakdialog.setCancelable(false);
                Button mbutton = breakdialog.findViewById(R.id.endbreakbutton);
                mbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endBreak();
                    }
                });
                // The break timer starts before the dialog is shown.
                handleStartBreakTimer(seconds);
                breakdialog.show();
        }
    }

    @Override
    public void StartNavigate(boolean usenav,String dst, boolean maspoint, double fixedpriceval) {
        boolean forceadmin= mSettings.getBoolean("unlimit");
        // A ride may start only with a subscription, a positive mDrive or the "unlimit" setting.
        // Otherwise the billing menu opens and nothing is started.
        if (!(mIsSubs || mDrive>0 || forceadmin)) {
            mBillingManager.menuSKU();
            return;
        }

        // Fixed-price ride. An external navigation app opens only when usenav is true.
        if (maspoint && !dst.contains("NONAV")) {

            mFixedPriceVal = fixedpriceval;
            if (!usenav) {
                startFixed();

                locateMe(true);
                   mSettings.setBoolean("showheadwidget",false);
            }
            else {
                boolean wazenav = mSettings.getBooleanDefFalse("usewaze");
                startFixed();

                MyLog.d("TaxiMetter", "Call LocateMe StartNavigate");
                locateMe(true);
                if (!wazenav) {
                    // dst is appended unchanged to the Google scheme here and to the Waze URL
                    // below, so the caller must pass a string both accept.
                    Uri gmmIntentUri = Uri.parse("google.navigation:"+dst);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    // Pinning the package means a device without Google Maps throws instead of
                    // offering another app. The exception is caught, shown and logged.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(mapIntent);
                    } catch (Exception ex) {
                        GenUtils.showToast("Unable to open Google MAP!?", this);
                        fireBaselogs(ex.toString(),"GOOGLE");
                    }
                }  else {
                    try {
                        String wz = "https://waze.com/ul?"+dst;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wz));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                    }

                }
                // The head widget flag is cleared before the head display service starts. The
                // service is started only if it is not already running.
                mSettings.setBoolean("showheadwidget",false);
                if (!headDisplayRunning(this))
                    startService(new Intent(getBaseContext(), HeadDisplayService.class));

            }
        } else if (maspoint && dst.contains("NONAV")) {
            mFixedPriceVal = fixedpriceval;
            startFixed();

            locateMe(true);
              mSettings.setBoolean("showheadwidget",false);
        } else if (!maspoint) {
            if (!usenav) {
                mNavigate = true;
                startButtonAction(false,false);
                MyLog.d("TaxiMetter", "Call LocateMe StartNavigate");
                locateMe(true);
                reInitDrawer();
                  mSettings.setBoolean("showheadwidget",false);

            } else {
                boolean  wazenav = mSettings.getBooleanDefFalse("usewaze");
                startButtonAction(false,false);
                MyLog.d("TaxiMetter", "Call LocateMe StartNavigate");
                locateMe(true);
                reInitDrawer();

                if (!wazenav) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:"+dst);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    mapIntent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(mapIntent);
                    } catch (Exception ex) {
                        GenUtils.showToast("Unable to open Google MAP!?", this);
                        fireBaselogs(ex.toString(),"GOOGLE");
                    }
                }  else {
                    try {
                        String wz = "https://waze.com/ul?"+dst;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wz));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                    }

                }
                mSettings.setBoolean("showheadwidget",false);
                if (!headDisplayRunning(this))
                    startService(new Intent(getBaseContext(), HeadDisplayService.class));
            }
        }
    }

    // Shift callback
    @Override
    public void StartShiftDone(boolean started,boolean ended) {
        if (mLocation!=null){
            pushFireBaseLocation(mLocation);
            pushFireBaseTrackingLocation(mLocation);
            updateFleetLocation();
        }
        if (mSettings.getDbDefStr("onlinestate", "0").equals("1")){
            // The tracker service starts only when the driver is online and the call neither
            // started nor ended a shift.
            if (!started && !ended)
                startTrackerService();
        }
        if (TAXIMODE && mSettings.getBooleanDefFalse("transpondermode"))
            if (!ended)
            transButtonState();
        if (TAXIMSGCENTER) new AcountState(this, mSettings.getDbString("taxiuid", false), started ? "1" : "0", ended, this).execute();
        // Ending a shift that was opened through a shift login logs the driver out. The flag is
        // cleared before the restart.
        if (mSettings.getBoolean("shiftlogin") && ended){
                 mSettings.setBoolean("shiftlogin",false);
                GenUtils.showToast(getString(R.string.logged_out),this);
                restartME();
        }
    }

    /**
     * Shows a full-screen dialog whose custom title holds the message. Exactly one of the two
     * images is visible, chosen by success.
     */
    public void SumUpNotification(String title, String subtitle, boolean success) {
        AlertDialog.Builder tempDialog = new AlertDialog.Builder(
                this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LayoutInflater mInflater = getLayoutInflater();
        View dialogView = mInflater.inflate(R.layout.sumup_alert, null);
        TextView txt  = (TextView)dialogView.findViewById(R.id.textmsg);
        TextView coname  = (TextView)dialogView.findViewById(R.id.coname);
        coname.setText(mSettings.getDbDefStr("taxicoinfo","-"));
        ImageView h = (ImageView)dialogView.findViewById(R.id.imageViewSmiley);
        ImageView j = (ImageView)dialogView.findViewById(R.id.imageViewSad);
        if (success) {
            h.setVisibility(View.VISIBLE);
            j.setVisibility(View.GONE);
        }
        else {
            h.setVisibility(View.GONE);
            j.setVisibility(View.VISIBLE);
        }
        txt.setText(subtitle);
        tempDialog.setCustomTitle(dialogView).show();

    }

    @Override
    public void UpdateCurrentUser(){
        try {
            Users users = new Users(this);
            String assuid = mSettings.getDbString("taxidriver", false);
            String fname = users.userFullName(assuid);
            TextView cu = (TextView)findViewById(R.id.current_user);

            if (mSettings.getBooleanDefFalse("shiftrun")){
                cu.setText(getString(R.string.onshift)+" "+fname );
            }  else
                cu.setText(fname);
        } catch (Exception ex) {

        }
    }

    //Check mock location disabled in settings
    public void abuseDetect(){
        // Runs only in taxi mode. The dialog only informs the driver; cancel closes it and nothing
        // else.
        if (!TAXIMODE) return;
        if (helpperUtils.abuseDetect(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.moclocationapp))
                    .setMessage(getString(R.string.disable_moclocation))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0,int arg1) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }


    /**
     * Connects to the OBD Bluetooth device. The start buttons are hidden first, even when OBD is
     * disabled and the method returns early.
     */
    public void activeBTH() {
        final AppCompatButton startPrivate = (AppCompatButton) findViewById(R.id.startPrivateDrive);
        final AppCompatButton startWork = (AppCompatButton) findViewById(R.id.startWorkDrive);
        final AppCompatButton bigStop = (AppCompatButton) findViewById(R.id.bigStopButton);

        if (startPrivate != null)
            startPrivate.setVisibility(View.GONE);
        if (startWork != null)
                  startWork.setVisibility(View.GONE);
        if (!mSettings.isODBEnalbed()) {
            Log.e("START","NOOBD ENABLED!");
            return;
        }
        try {
            if (mBth == null) {
                mBth = null;
                    mBth = new TaxiBluetooth(this);
            }

            // No adapter means no Bluetooth hardware, so the procedure stops.
            if (mBth.getAdapt() == null) {
                GenUtils.showToast("Bluetooth is not available on this device", this);
                stopProcedure(true);
            } else if ((mBth != null && !mBth.getAdapt().isEnabled())) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    // Bluetooth is off. The system asks the user to enable it under request code
                    // 3030, and nothing else starts in this call.
                    startActivityForResult(enableBtIntent, 3030);}
                catch (Exception ex){ GenUtils.showToast("Unable to open Bluetooth settings!", this);}
            }
            else  if (mSettings.isBTHSaved() && !mSettings.getBTHDevice().isEmpty() && !mSettings.getBTHDevice().contains(getString(R.string.not_set)) && !mSettings.getBTHDevice().contains("-")) {
                MyLog.d("TaxiMetter","we have LIFT on! device:" + mSettings.getBTHDevice());
                updateOBDGPSMenu();
                TextView polltitle = (TextView)findViewById(R.id.pollstate);
                polltitle.setVisibility(View.VISIBLE);
                polltitle.setText(getString(R.string.waiting_obd));
                ProgressBar pb= (ProgressBar)findViewById(R.id.progressBarWait);
                pb.setVisibility(View.VISIBLE);
                startOBDService(mSettings.getBTHDevice());
                mOBDRun = true;
            }
            else { // Not saved BTH last time
                MyLog.d("TaxiMetter","BTH device is not saved!");
                final Dialog bthSelect = new Dialog(this, R.style.TaxiDialog);
                bthSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
                bthSelect.setContentView(R.layout.pairedbthdevs);
                bthSelect.setCancelable(true);
                bthSelect.setOnKeyListener(
                        new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    MyLog.d("TaxiMetter", "Cancel bthselect");
                                    if (bthSelect.isShowing()){
                                        bthSelect.cancel();
                                    }
                                    stopProcedure(true);
                                    return true;
                                }
                                // Otherwise, do nothing else
                                else return false;
                            }
                        });
                final AppCompatSpinner spin = (AppCompatSpinner) bthSelect.findViewById(R.id.btdeviceSpinner);
                List<String> list = new ArrayList<>();

                // If this returns null, no picker is shown and the procedure is not stopped.
                ArrayList<BluetoothDevice> btdlist = mBth.findODBDevice();
                if (btdlist != null) {
                    for (BluetoothDevice loopbthd : btdlist) {
                        MyLog.d("TaxiMetter", "Loopa BTHD:" + loopbthd.getName());
                        list.add(loopbthd.getName());
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                                R.layout.cusomize_spinner, list);

                    dataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                    spin.setAdapter(dataAdapter);
                    Button BclosDialog = (Button) bthSelect.findViewById(R.id.BbthDialogClose);
                    if (BclosDialog != null)
                        BclosDialog.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                stopProcedure(true);
                                bthSelect.cancel();
                            }
                        });

                    Button BPrivateDev = (Button) bthSelect.findViewById(R.id.BbthPairNew);
                    if (BPrivateDev != null)
                        BPrivateDev.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                bthSelect.cancel();
                                stopProcedure(true);
                                try {
                                    Intent intentOpenBluetoothSettings = new Intent();
                                    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivityForResult(intentOpenBluetoothSettings, 3032);
                                } catch (Exception ex) {
                                    GenUtils.showToast("Unable to open Bluetooth settings, try open manually", getApplicationContext());
                                }
                            }
                        });

                    Button BCreate = (Button) bthSelect.findViewById(R.id.BbthConnect);
                    // The adapter keeps a reference to list, so this placeholder appears in the
                    // spinner. Connect is disabled so the placeholder cannot be connected to.
                    if (btdlist.size() <= 0) {
                        list.add("No device");
                        if (BCreate != null)
                            BCreate.setEnabled(false);
                    } else {
                        if (BCreate != null)
                            BCreate.setEnabled(true);
                    }

                    if (BCreate != null)
                        BCreate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedVi) {
                                // The selected name is used to log, to look up the address, to
                                // save the device and to start the service.
                                MyLog.d("TaxiMetter","Try connect BTH device:"+spin.getSelectedItem().toString());
                                bthSelect.cancel();
                                startPrivate.setVisibility(View.GONE);
                                startWork.setVisibility(View.GONE);
                                if (!TAXIMODE)
                                    bigStop.setVisibility(View.VISIBLE);

                                TextView polltitle = (TextView)findViewById(R.id.pollstate);
                                polltitle.setVisibility(View.VISIBLE);
                                polltitle.setText(getString(R.string.starting));
                                running = true;
                                ProgressBar pb= (ProgressBar)findViewById(R.id.progressBarWait);
                                pb.setVisibility(View.VISIBLE);
                                // Replaces the instance with one built on the application context.
                                // The address is looked up by device name.
                                mBth = new TaxiBluetooth(getApplication().getApplicationContext());
                                 saveBTHdev(spin.getSelectedItem().toString(), mBth.deviceAddr(spin.getSelectedItem().toString()));
                                startOBDService(spin.getSelectedItem().toString());
                                mOBDRun =true;
                            }
                        });
                    bthSelect.show();
                }
            }
        }
        catch (Exception ex) {
            GenUtils.showToast("Sorry you device seems not support Bluetooth!", this);
            stopProcedure(true);
            updateOBDGPSMenu();
            mSettings.setRunning(false);
        }
    }

    @Override
    public void activeGPSSearch() {
        try {
            if (mSettings.isGPSAlwaysOn() && !mSettings.isODBEnalbed()) {
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                mloctionListener = new gpsLocation();
                Criteria crita = new Criteria();

                String provider ;
                crita.setAccuracy(Criteria.ACCURACY_FINE);

                provider = mLocationManager.getBestProvider(crita, false);

                // Either fine or coarse permission is enough to continue. With neither, background
                // location is requested (except on first run) and no updates are registered.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                    if (!mSettings.isFirstTime())
                        PermissionsUtils.requestBackgroundLocation(this);
                    return;
                }
                mLocationManager.getLastKnownLocation(provider);
                // Updates always come from the GPS provider at 5000 ms and 5.5 m minimums,
                // whatever getBestProvider() picked above.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5.5f, mloctionListener);

            } else {
                if (mloctionListener != null && mLocationManager!=null)
                    mLocationManager.removeUpdates(mloctionListener);
                mLocationManager = null;
            }
        } catch (Exception ex) {
            Log.e("TaxiMetter","ActiveGPS error "+ex.toString());
        }
    }

    /**
     * Clears the items of the previous marker folder, then puts the new marker in a new folder.
     */
    public void addMarker(GeoPoint center,String title,boolean goal) {
        MyLog.d("TaxiMetter","APPEND POINT ICON");
        // showRoute adds the start then the end marker: the end joins the start's folder.
        if (mItineraryMarkers!=null && !goal){
            mItineraryMarkers.getItems().clear();
        }
        Drawable nodeIcon;
        if (goal)
            nodeIcon = ContextCompat.getDrawable(this, R.drawable.goald);
        else
            nodeIcon = ContextCompat.getDrawable(this, R.drawable.marker_via);

        Marker startMarker = new Marker(mOSMMapView);
        // Anchor (0.5, 1.0) places the bottom centre of the icon on the point.
        startMarker.setAnchor(Marker.ANCHOR_CENTER, 1.0f);
        startMarker.setTitle(title);
        startMarker.setPosition(center);
        startMarker.setIcon(nodeIcon);
        if (!goal || mItineraryMarkers == null) {
        mItineraryMarkers = new FolderOverlay();
        // Inserting at index 1 requires the overlay list to already hold at least one overlay, or
        // add() throws IndexOutOfBoundsException.
        mOSMMapView.getOverlays().add(1, mItineraryMarkers);
        }
        if (mItineraryMarkers!=null)
            mItineraryMarkers.add(startMarker);

        mOSMMapView.invalidate();
    }


    @Override
    public void addVisualPoint(Location loc,String desc,String snippet,String group) {
        MyLog.d("TaxiMetter","APPEND POINT ICON");

        try {
            Drawable nodeIcon;

            nodeIcon = ContextCompat.getDrawable(this, R.drawable.marker_via);


            Marker startMarker = new Marker(mOSMMapView);
            startMarker.setAnchor(Marker.ANCHOR_CENTER, 1.0f);
            startMarker.setDraggable(true);
            startMarker.setTitle(desc);

            startMarker.setSubDescription(snippet);
            startMarker.setPosition(new GeoPoint(loc));
            startMarker.setIcon(nodeIcon);
            startMarker.setRelatedObject(group); //Here store the groupname
            mItineraryMarkers = new FolderOverlay();
            mItineraryMarkers.setName(group);
            if (mItineraryMarkers != null)
                mOSMMapView.getOverlays().add(1, mItineraryMarkers);
            if (mItineraryMarkers != null)
                mItineraryMarkers.add(startMarker);

            mOSMMapView.invalidate();
        } catch (Exception ex) { fireBaselogs(ex.toString(),"MARKER");}
    }


    /**
     * Shows at most one alert per 30 s, and suppressed messages are dropped, not queued. For
     * example, alerts at 0 s and 31 s are shown, while one at 20 s is not.
     */
    public void alertToast(String msg) {
        if ((System.currentTimeMillis()- lastAlertTime) >= 30000) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.alert_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_layout));
            // set a message
            TextView text = (TextView) layout.findViewById(R.id.txtvw);
            text.setText(msg);
            // Toast...
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            lastAlertTime = System.currentTimeMillis();
        }
    }


    @Override
    public void allOBDDispOff(boolean exit){

        MyLog.d("TaxiMEtter","allOBDDispOff SET DISP OFF");
        try {
            TextView eco = findViewById(R.id.ecodisp);
            TextView mpg = findViewById(R.id.mpgdisp);
            TextView temp = findViewById(R.id.tempdisp);
            TextView rpm = findViewById(R.id.rpmdisp);
            TextView intemp = findViewById(R.id.intempdisp);
            TaxiDisp.LampOffSc(mpg);
            TaxiDisp.LampOffSc(temp);
            TaxiDisp.LampOffSc(intemp);
            TaxiDisp.LampOffSc(rpm);
            TaxiDisp.LampOffSc(eco);
            mpg.setText(getString(R.string.mpg_disp_default));
            temp.setText(getString(R.string.temp_disp_default));
            intemp.setText(getString(R.string.temp_disp_default));
            rpm.setText(getString(R.string.four_zero));
            // The views are hidden only on exit outside taxi mode. In taxi mode the OBD panel
            // stays visible with its default texts.
            if (exit)
                if (!TAXIMODE) {
                    mpg.setVisibility(View.INVISIBLE);
                    temp.setVisibility(View.INVISIBLE);
                    intemp.setVisibility(View.INVISIBLE);
                    rpm.setVisibility(View.INVISIBLE);
                    eco.setVisibility(View.INVISIBLE);
                    LinearLayout obdLayout = findViewById(R.id.obdLayout);
                    obdLayout.setVisibility(View.GONE);
                }

        }catch (Exception ee){}
    }

    @Override
    public void animalTaskCompletionResult(org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer list, KmlDocument mKmlRoot) {
        MyLog.d("LISTLOAD","MAIN animalTaskCompletionResult " + list.getItems().size());
        mOSMMapView.invalidate();

        List<KmlFeature> kmlFeatures = mKmlRoot.mKmlRoot.mItems;
        MyLog.d("GEOPOINT",mKmlRoot.mKmlRoot.asGeoJSON(true).toString());

    }

    public void callStartShift() {

            // A running shift blocks a new one, and its stored values stay as they are.
            if (mSettings.getBooleanDefFalse("shiftrun")){
                GenUtils.showToast(getString(R.string.shiftrunning),this);
            }else {

                // The previous shift's keys are cleared before the dialog opens, so the new shift
                // starts with empty times, no breaks, zero seconds and zero reserved distance.
                mSettings.setDbString("shiftstart", "");
                mSettings.setDbString("shiftend", "");
                mSettings.setDbString("shift_breaks", "");
                mSettings.setDbString("shift_break_start", "");
                mSettings.setDbString("shift_break_end", "");
                mSettings.setDbString("shiftbreak_startdate", "");
                mSettings.setLong("shiftseconds",0);
                mSettings.setDouble("shiftreserved",0);
                ShiftDialog tes = new ShiftDialog(this,this );
                tes.queryShiftDetails(mSettings);
                // The online login runs only when "onlinestate" is exactly "1". A missing key
                // defaults to "0", which skips it.
                if (mSettings.getDbDefStr("onlinestate","0").equals("1")){
                    FireBaseLogin();
                }

            }

    }

    public void callStop() {

       View stop =  findViewById(R.id.bigStopButton);
       View wdrive =  findViewById(R.id.startWorkDrive);
       View pdrive =  findViewById(R.id.startPrivateDrive);
       enableStartLock();
        stopProcedure(true);
        running = false;

        if (manager!=null)
            manager.cancel(1948321930);

        // In taxi mode the private and work start buttons stay hidden after a stop.
        if (TAXIMODE){
            pdrive.setVisibility(View.GONE);
            wdrive.setVisibility(View.GONE);
        }else {
            pdrive.setVisibility(View.VISIBLE);
            wdrive.setVisibility(View.VISIBLE);
        }

        stop.setVisibility(View.GONE);
       final ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
        progressBarWait.setVisibility(View.VISIBLE);


    }

    public void changeFragment(Fragment newFragment,String title){
        try {
            pushFragment(newFragment, true, "ABOUT");

        }catch (Exception ee){}
    }

    @Override
    public void changeTHEME(String theme){

    }


    public void checkPermissions(boolean showterms) {

        GlobalVariables.PermissionCheck ptest = GlobalVariables.getInstance().getPermissionStatus();
        Log.e("PERMISSION","CHECK PERMISSION CALED:"+showterms);
        try{
            // Nothing is requested while the terms are still pending. If reading the flag throws,
            // the method also returns without requesting anything.
            if (mSettings.getBooleanDefTrueShared("showterms")){
                Log.e("PERMISSION","WAIT FIRST USER ACCEPTE TERMS!");
                return;
            }
        }catch (Exception ee){
            Log.e("PERMISSION",ee.toString());
            return;
        }

        List<String> mandatoryPBoxes = new ArrayList<>();
        String message = getString(R.string.app_name)+"permissions:";
        // The storage permissions are only checked below API 30.
        if (Build.VERSION.SDK_INT< 30) {
            Log.e("PERMISSION","QUERY ALSO FILE PERMSISSION!");
            // A result other than 0 (PERMISSION_GRANTED) means the permission is missing, so it is
            // added to the request.
            if(ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                mandatoryPBoxes.add("android.permission.READ_EXTERNAL_STORAGE");
                message = message + "\nStorage access to read map tiles.";
            }
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                mandatoryPBoxes.add("android.permission.WRITE_EXTERNAL_STORAGE");
                message = message + "\nStorage access to store map tiles.";
            }
        }
            if(ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH") != 0) {
                mandatoryPBoxes.add("android.permission.BLUETOOTH");
                message = message + "\nBluetooth access";
            }

            if(ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADMIN") != 0) {
                mandatoryPBoxes.add("android.permission.BLUETOOTH_ADMIN");
                message = message + "\nBluetooth admin access";
            }
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SETTINGS") != 0) {
                mandatoryPBoxes.add("android.permission.WRITE_SETTINGS");
                message = message + "\nWrite settings access";
            }
            if(ContextCompat.checkSelfPermission(this, "android.permission.WAKE_LOCK") != 0) {
                mandatoryPBoxes.add("android.permission.WAKE_LOCK");
                message = message + "\nWake LOCK";
            }
            if(ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != 0) {
                mandatoryPBoxes.add("android.permission.INTERNET");
                message = message + "\nInternet access";
            }

            if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_NETWORK_STATE");
                message = message  +"\nNetwork state access";
            }

            if(ContextCompat.checkSelfPermission(this, "android.permission.RECEIVE_BOOT_COMPLETED") != 0) {
                mandatoryPBoxes.add("android.permission.RECEIVE_BOOT_COMPLETED");
                message = message  +"\nReceive boot complete access";
            }
            if(ContextCompat.checkSelfPermission(this, "android.permission.MODIFY_AUDIO_SETTINGS") != 0) {
                mandatoryPBoxes.add("android.permission.MODIFY_AUDIO_SETTINGS");
                message = message +"\nAudio access";
            }

            if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_WIFI_STATE");
                message = message + "\nWifi state access";
            }



        // The argument, not the stored "showterms" flag, chooses the location branch.
        // ACCESS_BACKGROUND_LOCATION is only added when it is false.
        if (showterms){
            if(ContextCompat.checkSelfPermission(this, "android.permission-group.LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission-group.LOCATION");
                message = message +"\nLocation access";
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_FINE_LOCATION");
                new StringBuilder().append(message).append("\nLocation to show user location.");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_COARSE_LOCATION");
            }

        }else {
            if(ContextCompat.checkSelfPermission(this, "android.permission-group.LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission-group.LOCATION");
                 message = message +"\nLocation access";
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_FINE_LOCATION");
                message = message +"\nLocation to show user location.";
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_COARSE_LOCATION");
                new StringBuilder().append(message).append("\nLocation to show user location.");
            }
            // From Android 11 background location must be asked alone, which the permission wizard does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                mandatoryPBoxes.add("android.permission.ACCESS_BACKGROUND_LOCATION");
            }
        }

        // Only missing permissions are requested. The answer comes back to
        // onRequestPermissionsResult with request code 124.
        if (!mandatoryPBoxes.isEmpty())  {
                requestPermissions((String[])mandatoryPBoxes.toArray(new String[mandatoryPBoxes.size()]), 124);

        }


    }

    public void clearExtras(){
        // The empty list and every fee flag are written back to settings, so a restored session
        // sees no extras either.
        mExtraFeeString = new ArrayList<>();
        mSettings.setArray("extrafee",mExtraFeeString);
        E1FeeMode = false;
        E2FeeMode = false;
        E3FeeMode = false ;
        E4FeeMode = false ;
        E5FeeMode = false;
        E6FeeMode = false ;
        E7FeeMode = false ;
        E8FeeMode = false ;
        AirportMode = false;
        mSettings.setBoolean("E1FeeMode",E1FeeMode);
        mSettings.setBoolean("E2FeeMode",E2FeeMode);
        mSettings.setBoolean("E3FeeMode",E3FeeMode);
        mSettings.setBoolean("E4FeeMode",E4FeeMode);
        mSettings.setBoolean("E5FeeMode",E5FeeMode);
        mSettings.setBoolean("E6FeeMode",E6FeeMode);
        mSettings.setBoolean("E7FeeMode",E7FeeMode);
        mSettings.setBoolean("E8FeeMode",E8FeeMode);
        mSettings.setBoolean("AirportMode",AirportMode);
        try {
              TextView exsta = (TextView) findViewById(R.id.exrainfo);
              exsta.setText("");

        }catch (Exception ee){}
    }
    public void clockDetect(){
        if (TAXIMODE){
            if(!helpperUtils.isNetworkTimeEnabled(this)){
                // The warning dialog appears only in taxi mode, with network time off and the
                // "finland" setting on.
                if (mSettings.getBooleanDefFalse("finland")){
                    new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.moclocationapp))
                        .setMessage(getString(R.string.netowrktimenotenabled))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        })
                        .show();
                }}
        }
    }



    @Override
    public void createWork() {
        // The shift record is rebuilt from the "SyrazoAjokki" settings and saved through WorkTime.
        WorkTime wtimes = new WorkTime(this,null,true,this);
        AppSettings pref2 = new AppSettings(this,"SyrazoAjokki");
        String timeend = DateTimeUtils.getTimeOnly(pref2.getDbString("shiftstart",false));
        String timestart = DateTimeUtils.getTimeOnly(pref2.getDbString("shiftend",false));
        String tname = pref2.getDbDefStr("taxidriver","admin");
        Calendar now1 = DateTimeUtils.parseDate(pref2.getDbString("shiftstart",false),false);
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, hence
        // the increment: index 2 (March) becomes 3 and is padded to "03".
        int year1 = now1.get(1);
        int month1 = now1.get(2);
        int day1 = now1.get(5);
        month1++;
        // sstart joins the date parsed from "shiftstart" with the time part read from
        // "shiftstart".
        String sstart = DateTimeUtils.usDateFormat(year1+"-"+String.format("%02d",month1)+"-"+String.format("%02d",day1)) + " " + timeend;
        Calendar now = DateTimeUtils.parseDate(pref2.getDbString("shiftend",false),false);
        int year2 = now.get(1);
        int month2 = now.get(2);
        int day2 = now.get(5);
        String smonth = DateTimeUtils.getMonthNumber(month2);
        String send = DateTimeUtils.usDateFormat(year2+"-"+smonth+"-"+day2) + " " + timestart;

        // The reserved distance is added before the record is built. It defaults to 0 when the key
        // is absent.
        HandleStatics.addReservedDistance(pref2.getDoubleDef("shiftreserved",0),pref2);

        Statics start = new Statics(0f,0f,0f,0,0,0,0,0L,0.0,"");
        String sstatic = new Gson().toJson(start);
        String work = pref2.getDbDefStr("shiftstatic",sstatic);
        int odostart = 0;
        int odoend = 0;
        // If either odometer value cannot be read, both stay as they were when the read failed. An
        // early failure leaves both at 0.
        try {
            odostart = pref2.getInt("shifstartodo");
            odoend = pref2.getInt("shiftendodo");
        }catch (Exception ee){}

        float hours = 0f;
        // If the two timestamps cannot be parsed, hours stays 0 and the record is still saved.
        try {

            hours = DateTimeUtils.SecToHourAndMin(DateTimeUtils.secondsBetween(sstart, send));
            String.valueOf(hours);

        }catch (Exception ed){}

        String workbreaks = pref2.getDbDefStr("shift_breaks","");
        Works work4 = new Works(0,"",sstart,sstart,sstart,send,workbreaks,"",0f,hours,"",
                tname,odostart,odoend,"none", helpperUtils.createUniqueId(),work);


        wtimes.editWorkTime(work4,true,pref2,tname);
        // The buttons are refreshed only after the record has been saved.
        transButtonState();

    }

    public void disableTerms(){
        // The flag is stored before permissionLoop runs because checkPermissions returns early
        // while "showterms" is true.
        mSettings.setBooleanShared("showterms",false);
        permissionLoop();
    }

    @Override
    public void enableSpeedCameras(boolean state){

        try {
            for (int zz = 0; mOSMMapView.getOverlays().size() > zz; ++zz) {
                // Overlays are matched by class name text, so any overlay whose class name
                // contains "RadiusMarkerClusterer" is cast and checked. Only layers whose name
                // contains "speedcameras" are toggled.
                if (mOSMMapView.getOverlays().get(zz).getClass().toString().contains("RadiusMarkerClusterer")) {
                    RadiusMarkerClusterer lc = (RadiusMarkerClusterer) mOSMMapView.getOverlays().get(zz);
                    if (lc.getName().contains("speedcameras")) {
                        if (state)
                            mOSMMapView.getOverlays().get(zz).setEnabled(true);
                        else mOSMMapView.getOverlays().get(zz).setEnabled(false);
                    }
                }
            }
        }catch (Exception ee){
            fireBaselogs(ee.toString(),"CAMERA");
            Log.e("CAMERA",ee.toString());
        }
        // A known location triggers a position update, which also redraws the map after the
        // toggle. With no location, the map is left as it is.
        if (mLocation!=null)
            updateLocation(new GeoPoint(mLocation));

    }
    public void endBreak(){
        Log.e("ShifbreakTime","END BREAK");
        // The break that ends is appended with its end time to "shift_breaks", which the shift's
        // work record lists.
        if (mSettings.getBooleanDefFalse("shiftbreak")) {
            mSettings.setDbString("shift_breaks", mSettings.getDbDefStr("shift_breaks", "")
                    + mSettings.getDbDefStr("shift_break_start", "") + new SimpleDateFormat("HH:mm").format(new Date()));
        }
        // The break timer service is stopped first, so the break flag is cleared only after the
        // timer is gone.
        handleCancelBreakTimer();
        if(breakdialog!=null)
            if(breakdialog.isShowing())
                breakdialog.cancel();
        mSettings.setBoolean("shiftbreak", false);
    }
    /**
     * The second argument becomes the Crashlytics key and the first its value. Any failure is
     * ignored.
     */
    public void fireBaselogs(String value,String key){
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }catch (Exception ed){}
    }



    @Override
    public void fullLogOutResult(String info) {

    }



    public String getExtraName(int test){
        String name = "E"+String.valueOf(test);
        String nameval = mSettings.getDbDefStr(name,"");
        // Stored values shorter than 10 characters count as no extra fee and return "". Only
        // indexes 1 to 4 return a name; any other index returns "".
        if(nameval.length()>=10)
        {
            // Malformed JSON is not caught here, so a Gson parse error reaches the caller.
            ExtraFee data = new Gson().fromJson(nameval, ExtraFee.class);
            if (test==1) {
                return data.name;
            }else
            if (test==2) {
                return data.name;
            } else
            if (test==3) {
                return data.name;
            } else
            if (test==4) {
                return data.name;
            }

        }
        return "";
    }

    public Location getLocation(){
        // This returns the cached fix, which is null until a location has been received.
        return mLocation;
    }

    public Location getLocationNow(boolean onlynet){
        Location locatioNet =null;
        try {
            boolean gps_enabled = false;
            boolean network_enabled = false;
            LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // One listener instance is kept and reused for every registration.
            if(mloctionListener == null){
                mloctionListener = new gpsLocation();
            }
            if(network_enabled) {
                try {
                    lm.removeUpdates(mloctionListener);
                } catch (Exception ex) {

                }
            }
            if(network_enabled) {
                // Updates are requested at most every 60000 ms and 10000 m, on both the network
                // and GPS providers.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10000, mloctionListener);
            }

            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10000, mloctionListener);

            // The network fix is returned first only when onlynet is true. Otherwise an enabled
            // GPS provider wins, even if its last fix is null. With GPS off, the network fix, or
            // null, is returned.
            if(gps_enabled || network_enabled) {
                if(network_enabled){

                    locatioNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (locatioNet != null){
                        if (onlynet) return locatioNet;
                    }

                }
                if (gps_enabled) {
                    return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }

            return locatioNet;
        }catch (Exception ed){
            ed.printStackTrace();
        }

        return locatioNet;

    }

    public void handleCancelBreakTimer(){
        final Intent stopIntent = new Intent(getBaseContext(), syrazo.taximetter.services.ShiftBreakTimer.class);
        stopService(stopIntent);
    }

    public void handleNavStart(){
        // The taxi-mode gates run in this order and each returns early. The default function is
        // chosen first, then the abuse check, then the network-time check.
        if (TAXIMODE && !mSettings.getBooleanDefFalse("defaulchoosed")){
            TaxiModeHelppers.chooseDefaultFunction(this);
            return;
        }
        if (TAXIMODE && helpperUtils.abuseDetect(this.getApplicationContext())){
            abuseDetect();
            return;
        }
        if (TAXIMODE && !helpperUtils.isNetworkTimeEnabled(this.getApplicationContext())){
            clockDetect();
            return;
        }
        // Without a running shift, no trip state is touched and only a warning is shown.
        if (mSettings.getBooleanDefFalse("shiftrun")){
            if (!running){
                // A stopped meter starts with a fixed price when either contract setting is on,
                // and as a normal taxi trip otherwise.
                if (mSettings.getBooleanDefFalse("start_with_contract") || mSettings.getBooleanDefFalse("forcecontract")){
                    this.startFixedPrice();
                }else {
                    startTaxi();
                }
            }else {
                // While moving, either in speed-wait or running unpaused, the button ends the
                // trip. It shows the split-price menu when "showpaymenu" is on, which is the
                // default.
                if (SpeedWait){
                    if (mSettings.getBooleanDefTrue("showpaymenu")) {
                        querySplitPrice();
                    } else {
                        startButtonAction(true, false);
                    }
                }else {
                    if ( (running && !WaitingMode ) && !paused ){
                        if (mSettings.getBooleanDefTrue("showpaymenu")) {
                            querySplitPrice();
                        } else {
                            startButtonAction(true, false);
                        }
                    }else {
                        // Paused is checked before waiting mode, so a trip that is both paused and
                        // waiting goes to BigPause.
                        if ((running && paused)){
                            BigPause();
                        }else {
                            if (WaitingMode){
                                BigWait();
                            }
                        }
                    }
                }
            }
        }else{
            warningNoShift();
        }
    }
    public void handleStartBreakTimer(long ms){
        final Intent startIntent = new Intent(getBaseContext(), syrazo.taximetter.services.ShiftBreakTimer.class);
        startIntent.putExtra("inputExtra", "");
        startIntent.putExtra("ms",ms);
        // startForegroundService is used here, so on API 26 and later the ShiftBreakTimer service
        // must call startForeground soon after it starts. The break length goes in the "ms" extra.
        ContextCompat.startForegroundService(getBaseContext(), startIntent);
    }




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
                if (TAXIMSGCENTER) new AccountLogin(AjokkiMainActivity.this, deviceToken, AjokkiMainActivity.this).execute();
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
            receipeDialog.cancel();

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

        if (requestCode == 23984)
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
        // When the query fragment exists, it is removed; popFragment runs once, at the end.
        if (mAfOdoQuery != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mAfOdoQuery)
                    .commit();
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
        // The tariffs just saved: the first rate of the table in force becomes the active rate.
        mFareRates = mSettings.getTariffs();
        mNightFareRates = mSettings.getNightTariffs();
        mActiveRate = (mSettings.getInt("taxipricemode") == 20 ? mNightFareRates : mFareRates)[0];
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		 // The settings store is opened before anything else because the theme is read from it,
		 // and setTheme must run before super.onCreate so the views are built with the chosen
		 // theme.
		 mSettings = new AppSettings(getBaseContext(),"SyrazoAjokki");

			 String newPkgName = getApplicationContext().getPackageName();
			 mNightModeTheme= mSettings.getBooleanDefFalse("daynight");
				 String selTheme = mSettings.getDbDefStr("colortheme","default");


				 if ( newPkgName.contentEquals("com.syrazo.trippilite") ||
					  newPkgName.contentEquals("com.syrazo.trippipro") || newPkgName.contentEquals("com.ewooks.taximeter" ) ) {
					 switch (selTheme) {
						 case "default":
							 setTheme(R.style.AppThemeYellowTaxi);
							 break;
						 case "red":
							 setTheme(R.style.AppThemeRedTaxi);
							 break;
						 case "green":
							 setTheme(R.style.AppThemeGreenTaxi);
							 break;
						 case "black":
							 setTheme(R.style.AppThemeBlackTaxi);
							 break;
						 case "orginal":
							 setTheme(R.style.AppThemeOrginalTaxiAjokki);
							 break;
						case "dark":
							 setTheme(R.style.AppThemeDefaultTaxi);
							 break;
						 default:
							 setTheme(R.style.AppThemeYellowTaxi);
							 break;
					 }
				 } else {
					 switch (selTheme) {
						 case "default":
							 setTheme(R.style.AppThemeDefaultAjokki);
							 break;
						 case "red":
							 setTheme(R.style.AppThemeRedAjokki);
							 break;
						 case "green":
							 setTheme(R.style.AppThemeGreenAjokki);
							 break;
						 case "black":
							 setTheme(R.style.AppThemeBlackAjokki);
							 break;
						 case "orginal":
							 setTheme(R.style.AppThemeOrginalAjokki);
							 break;
						 case "dark":
							 setTheme(R.style.AppThemeDarkAjokki);
							 break;
						 default:
							 setTheme(R.style.AppThemeDefaultAjokki);
							 break;
					 }
				 }

        super.onCreate(savedInstanceState);

		// The static context holds the application context, which lives as long as the process,
		// rather than this activity.
		AjokkiMain = this;
        context = getApplicationContext();

       mBillingManager = new AppBillingManager(this,mSettings.getBooleanDefFalse("holiday"));

		// Device pairing code
            String pico = helpperUtils.radomPin();
		    mSettings.setDbString("pairing",pico);
			
			String code = helpperUtils.radomPin();
			mSettings.setDbString("banicpasswd",code);
		
		 TAXI_LANDSCAPE = mSettings.getBooleanDefFalse("taxilandscape");
		 TAXIMODE = mSettings.getBooleanDefFalse("taximode");
		 TAXIMSGCENTER = mSettings.getBooleanDefFalse("taximsgcenter");
		 mCustomFeeIsEnabled=  mSettings.getBooleanDefFalse("customfeesonuse");
		 mTranspondermode = mSettings.getBooleanDefFalse("transpondermode");

        //
        // Taxi packages start in taxi mode on first launch
        //

        if ( ( newPkgName.contentEquals("com.syrazo.trippilite") ||
                newPkgName.contentEquals("com.syrazo.trippipro") || newPkgName.contentEquals("com.ewooks.taximeter" ) ) && mSettings.isFirstTime()) {
            TAXIMODE = true;
            mSettings.setBoolean("taximode", true);
            TAXIMODE = mSettings.getBooleanDefFalse("taximode");
        }
		
		 // The layout is picked from the stored "taximode" value, which the first-run block above
		 // has already written. finish() does not end this method, so each later view lookup has
		 // its own try block and only logs if the view is absent.
		 try {
		      if ( mSettings.getBooleanDefFalse("taximode") ) {
                    setContentView(R.layout.activity_ajokki_main_taxi);
              }
        	  else
        			setContentView(R.layout.activity_ajokki_main);

        } catch (Exception d) {
            Log.e("ASTART",d.toString());
            GenUtils.showToast( getString(R.string.starterror), AjokkiMainActivity.this );
            finish();
        }
		
        // Set up the osmdroid base path
        osmdroidPath(this);

        // Cloud sync is switched off on every start.
        mSettings.setBoolean("cloud",false);

        try {
            String old_id = mSettings.getDbDefStr("temptrack", "");

            // The temporary track id survives restarts: a stored id is reused, and only an empty
            // one is replaced by a new 15-character random string before being saved again.
            temp_track_id = old_id;
            if ( old_id.length() <= 0)
                temp_track_id = helpperUtils.getRandomString(15);

            mSettings.setDbString("temptrack",temp_track_id);
        } catch ( Exception d ) {}

	    initFireBaseCloudMsg();
        // firebaseHelper is created only in taxi mode and stays null otherwise; the track helper
        // always exists. Both are keyed by the hashed device UID.
        if ( TAXIMODE )
           firebaseHelper = new FirebaseHelper(helpperUtils.hashDeviceUID(this,mSettings),"online_drivers" );
        firebaseTrackHelper = new FirebaseHelper(helpperUtils.hashDeviceUID(this,mSettings),"track_drivers" );

        mTranspondermode = mSettings.getBooleanDefFalse("transpondermode");


		 try {
             skipFlash = mSettings.getBooleanDefFalse("hidesplash");
		 } catch ( Exception d ) {}
		 String cntry = helpperUtils.getUserCountry(AjokkiMain);

		 countryCode = cntry;

         // Any failure during this check, such as a null country string, leaves the splash hidden.
         try {
            if ( cntry.contains("FI") || countryCode.contains("fi")) { // Hide splash only for finnish users
                if (newPkgName.contentEquals("com.syrazo.trippilite") ||
                        newPkgName.contentEquals("com.syrazo.trippipro") || newPkgName.contentEquals("com.ewooks.taximeter" ) ) {
                    skipFlash = true;
                }
            }
        } catch ( Exception d ) {
             skipFlash = true;
        }

        //
		// Analytics
		//
        if ( TAXIMODE)
            m3DmapView = false;

         // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The analytics user property separates taxi-mode starts from normal starts.
        if ( !TAXIMODE ) {
            mFirebaseAnalytics.setUserProperty("startapp", "GL-AJOKKI");
        } else  {
            mFirebaseAnalytics.setUserProperty("startapp", "TAXIGL-AJOKKI");
        }

     	// The fragment stack is created before the start-view handling below can push a fragment.
     	stack = new Stack<Fragment>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
        } catch ( Exception d ) {
            Log.e("INIT",d.toString());
            fireBaselogs(d.toString(),"INIT");
        }

        //
        // Stop point button
        //
        try {
            appendPoint = (FloatingActionButton) findViewById(R.id.appendpoint);
            appendPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showStopReasonQuery();
                }
            });

        } catch ( Exception e ) {
            fireBaselogs(e.toString(),"AppendPoint");
        }

        try {
            waitingMode = (FloatingActionButton) findViewById(R.id.waitingmode);
            waitingMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

					// resumeRunning gets the same OBD flag that picks the broadcast action, then
					// the service is put into the waiting state and the label is updated.
					Intent i = new Intent();
					 if (mSettings.isODBEnalbed()) {
							 resumeRunning(true);						 
							i.setAction("com.syrazo.taximetter.obdservice.trippilite");
						}
						else  {
							 resumeRunning(false);							
							i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
						}

                    // Set state for gps service to wait state //
                    i.putExtra("state","waiting");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
					setTaxiState(getString(R.string.taxi_on_waiting));
                }
            });

        } catch ( Exception e ) {
            fireBaselogs(e.toString(),"waiting");
        }


        try {
            receipeShow = (FloatingActionButton) findViewById(R.id.receipe);
            receipeShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                     showReceipe(false,false);

                }
            });

        } catch ( Exception e ) {
            fireBaselogs(e.toString(),"receipeShow");
        }

		 if ( mSettings.getBooleanDefFalse("taximode") ) {
            if ( receipeShow != null)
               receipeShow.hide();
        } else {
            if ( receipeShow != null)
                 receipeShow.hide();
        }


        //
        // sendwarning
        //
 		 if ( !TAXIMODE) {

			try {

                // The traffic button is looked up and wired only outside taxi mode, so
                // appendTraffic stays null in taxi mode and later code checks it before use.
                appendTraffic = (FloatingActionButton) findViewById(R.id.sendwarning);
                appendTraffic.hide();

                appendTraffic
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                pushFragment( menuTrafficQuery(), true,"QTRAFFIC");

                            }
                        });
                appendTraffic.hide();
				 
			 } catch ( Exception d ) {
                fireBaselogs(d.toString(), "appendTraffic");
			 }
		 }

        //
        //  Play / pause button for the meter
        //

        try {
            fab = (FloatingActionButton) findViewById(R.id.fab);
            // The button starts with the white-tinted play icon; the drawable is wrapped so the
            // tint applies to the returned copy, which is then set back on the button.
            fab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_play_dark));

            // Tinting needs the wrapped drawable that DrawableCompat.wrap returns, so the result
            // is set back on the button.
            Drawable fabDrawable = DrawableCompat.wrap(fab.getDrawable());
            DrawableCompat.setTint(fabDrawable, Color.WHITE);        //use the returned drawable
            fab.setImageDrawable(fabDrawable);
            //  if view exists, set onclickListener and put the label on the button
            if ( fab != null) {
                fab
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // The first tap sets paused, shows the pause icon, drops to normal
                                // power mode and sends "pause"; the next tap clears it, shows the
                                // play icon, runs at full power and sends "resume".
                                if ( paused == false ) {
                                    paused = true;

                                    TextView txtview = (TextView)findViewById(R.id.taxistate);
                                    if ( mSettings.getBooleanDefFalse("taximode") )
                                    txtview.setText(R.string.taxi_on_hold);

                                    fab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_pause_dark));
                                    Drawable fabDrawable = DrawableCompat.wrap(fab.getDrawable());
                                    DrawableCompat.setTint(fabDrawable, Color.WHITE);        //use the returned drawable
                                    fab.setImageDrawable(fabDrawable);

                                    // Switch to normal power mode
                                    normalPowerMode();

                                    //  send broadcast to main service to pause running
                                    Intent i = new Intent();
                                    // The broadcast goes to the OBD service when OBD is enabled
                                    // and to the GPS service otherwise; it is local, so only
                                    // receivers in this process get it.
                                    if (mSettings.isODBEnalbed()) {
                                        i.setAction("com.syrazo.taximetter.obdservice.trippilite");
                                    }
                                    else  {
                                        i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                                    }

                                    // Set pause state
                                    i.putExtra("state","pause");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                                }
                                else {
                                    paused = false;

                                    fab = (FloatingActionButton) findViewById(R.id.fab);
                                    fab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_play_dark));
                                    Drawable fabDrawable = DrawableCompat.wrap(fab.getDrawable());
                                    DrawableCompat.setTint(fabDrawable, Color.WHITE);        //use the returned drawable
                                    fab.setImageDrawable(fabDrawable);

                                    TextView txtview = (TextView)findViewById(R.id.taxistate);
                                    // In taxi mode a resume marks the taxi RESERVED both in
                                    // mTaxiState and in the stored "taxidstate", then pushes the
                                    // current location, which may still be null before the first
                                    // fix.
                                    if ( mSettings.getBooleanDefFalse("taximode") ) {
                                        txtview.setText(R.string.taxi_on_reserver);
                                        mTaxiState = "RESERVED";
                                        mSettings.setDbString("taxidstate", "RESERVED");
                                        //  send location info to server
                                        pushLocatio(mLocation, true);
                                    }
                                         powerSaveDisable(); // Run in max power mode

                                    //  send broadcast to main service to confrim operations
                                    Intent i = new Intent();
                                    if (mSettings.isODBEnalbed()) {
                                        i.setAction("com.syrazo.taximetter.obdservice.trippilite");
                                    }
                                    else  {
                                        i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                                    }
                                    i.putExtra("state","resume");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                                }

                            }
                        });
            }

            // Hide buton by defeault
            fab.hide();

        } catch ( Exception c) {
            fireBaselogs(c.toString(),"FAB");
        }

        try {
            // Hide the meter buttons by default
                if ( appendPoint != null)
                    appendPoint.hide();

                if ( waitingMode != null)
                    waitingMode.hide();

                if ( receipeShow != null)
                    receipeShow.hide();

        }catch ( Exception c) {
                fireBaselogs(c.toString(),"SETVISIBIITY");
        }

        //
        // Set mainMenu
        //

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each time the drawer opens, the current state is sent to the server.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                updateToServer();
            }

        };

        if ( mDrawerLayout != null )
           mDrawerLayout.addDrawerListener(mDrawerToggle);


        // A null drawer means the layout did not inflate, so the activity is restarted; syncState
        // below is guarded for the same case.
        if ( mDrawerLayout == null)
        	restartME();

        try {
            mDrawerToggle.syncState();
        } catch ( Exception d ){
            Log.e("TAXIMETER",d.toString());
        }

          initPermissionResults();
          initializeAll();
          initializeOSM();

          proxReceiver = new ProximityReceiver();

          IntentFilter filter = new IntentFilter("com.syrazo.taximetter.ajokki.PROXIMITY_ALERT");
          // With a data scheme on the filter, only alert intents carrying a geo: URI match; an
          // intent with this action but no data is never delivered to proxReceiver.
          filter.addDataScheme("geo");

          LocalBroadcastManager.getInstance(this).registerReceiver(proxReceiver, filter);

        // Show the traffic warning button in Finland once logged in, hide it elsewhere

		    try {
				String trafficCountry = helpperUtils.getUserCountry(AjokkiMain);
				countryCode = trafficCountry;
				if (appendTraffic != null){
				  if ( (trafficCountry.contains("FI") || countryCode.contains("fi")) ) { //
					if (mSettings.getDbString("token", false).length() > 1 && TAXIMODE == false) // login done and token ok
					if (appendTraffic != null)
						appendTraffic.show();
				  }
                  else if ( TAXIMODE == false )
                      if (appendTraffic != null)
                          appendTraffic.hide();
				}
			  }catch ( Exception b ) {
			  }

            try {
                Log.e("TaxiMEtter","CHECK IF VERIFIED");
             // getBooleanDefTrue treats a missing "verified" key as verified, so the dialog
             // appears only when the flag was stored as false, in taxi mode, for a Finnish country
             // code.
             if (mSettings.getBooleanDefTrue("verified") == false && TAXIMODE) {

                 String userCountry = helpperUtils.getUserCountry(AjokkiMain);
                 if (userCountry.contains("FI") || userCountry.contains("fi")) {

                     mFirebaseAnalytics.setUserProperty("verified", "NO/fi");
                     new AlertDialog.Builder(this).setTitle(getString(R.string.verificate))
                         .setMessage(getString(R.string.verificate_needed))
                         .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.taxiregister.example/register.html?d="+ helpperUtils.getDeviceUID(getApplicationContext(),mSettings)));
                                  startActivity(browserIntent);
                             }
                         }).setIcon(android.R.drawable.ic_dialog_alert).show();

                 }
             }
                if (mSettings.getBooleanDefTrue("verified") && TAXIMODE) // login done and token ok
                    mFirebaseAnalytics.setUserProperty("verified", "YES");


            } catch (Exception r) {
                Log.e("TaxiMEtter","Verified:"+r.toString());
            }
         
	    	// The dialog only informs the user; it does not stop the other OBD service or disable
	    	// OBD here.
	    	if ( mSettings.isODBEnalbed() && isTorgueServiceRunning(this)) {
                    new AlertDialog.Builder(this).setTitle( getString(R.string.another_obd_app) )
                        .setMessage(getString(R.string.clode_another_obd_app))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
			}

            // Check database size
            dataBaseSizeCheck();
      
         createChannel();
        createNotificationChannel();
         String ontime = mSettings.getDbDefStr("onlinestate","0");

        // A stored online state of "1" restores the Firebase login at startup.
        if ( ontime.equals("1") ) {
            FireBaseLogin();
        }
		 
		 try {
            // A missing START_VIEW extra is replaced by a value that matches none of the start
            // modes below.
            String startmode = getIntent().getStringExtra("START_VIEW");
            getIntent().removeExtra("START_VIEW");
            if (startmode == null)
                startmode = "emty";
			
            boolean outmsg = mSettings.getBooleanDefFalse("newridemessage");
            boolean newMsg = mSettings.getBooleanDefFalse("normalmsg");

            String latestrideid = mSettings.getDbDefStr("latestride","");
            Log.e("GCM", "LASTRIDE:"+latestrideid);


            // Open the message center on a new ride or message
            if ( "messages".equals(startmode) || outmsg || newMsg)   {

                 Log.e("GCM", "MESSAGES");
                
                     if ( TAXIMSGCENTER ) {
                                Fragment fragment = new AcceptedRequestFragment();

                                Bundle bundle = new Bundle();
                                if (newMsg)
                                  bundle.putString("status", "INBOX");
                                else
                                 bundle.putString("status", "PENDING");
                                bundle.putString("ride", latestrideid);
                                fragment.setArguments(bundle);
                                pushFragment(fragment, true,"MESSAGES");
                                fragmentOpen = false;

                     }
                    // Both flags are cleared even when the message center is off, so the same
                    // message does not trigger this again on the next start.
                    mSettings.setBoolean("newridemessage",false);
                    mSettings.setBoolean("normalmsg",false);
             }


            // A shift dialog is shown only when no shift is running; otherwise the user just gets
            // a toast.
            if ( startmode.equals("STARTSHIFT") ) {

                if ( mSettings.getBooleanDefFalse("shiftrun")) {
                    GenUtils.showToast(getString(R.string.shiftrunning), AjokkiMainActivity.this );
                } else {
                    ShiftDialog mShiftDilog = new ShiftDialog(this,this);
                    mShiftDilog.queryShiftDetails(mSettings);

                    ontime = mSettings.getDbDefStr("onlinestate","0");

                    if ( ontime.equals("1") ) {
                        FireBaseLogin();
                    }
                }
            }
		 } catch ( Exception s) {
		       Log.e("START_VIEW", s.toString());
		 }

        limitFeature();

        //
        // Trigger FireBase In App message event 
        //
        FirebaseInAppMessaging.getInstance().triggerEvent("main_screen_opened");
        FirebaseInAppMessaging.getInstance().triggerEvent(newPkgName);

    }

    /**
     * Menu icons mirror the current state. Because the toggles below call invalidateOptionsMenu,
     * this runs again after every change, and in taxi mode it also re-runs initNewTaxiGUI each
     * time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setOnErrorFailedExceptionHandler();
        MyLog.d("MENU", "CALL OnCreate Option menu");
        getMenuInflater().inflate(R.menu.ajokki_main_icons, menu);
        if (mSettings.isODBEnalbed()) {
            MyLog.d("MENU", "CALL OnCreate Option menu2");
            MyLog.d("MENU", "CALL OnCreate Option menu 3");
            menu.findItem(R.id.action_gpsobd).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.gps_obd_icon));
        } else {
            MyLog.d("MENU", "CALL OnCreate Option menu5");
            MyLog.d("MENU", "CALL OnCreate Option menu 6");
            menu.findItem(R.id.action_gpsobd).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.gps_icon2));
        }
        if (mShowDashboard)
            menu.findItem(R.id.action_dasboard).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.taximetter_icon_white));
        else
            menu.findItem(R.id.action_dasboard).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.dashboard_small));
        if (mFollow)
            menu.findItem(R.id.action_locateme).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.locate_on));
        else
            menu.findItem(R.id.action_locateme).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.locate_off));

        // mDisableTiltedMap true means the flat map is active, so the 2D icon is shown.
        if (mDisableTiltedMap)
            menu.findItem(R.id.action_2d_map).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.map_2d_icon));
        else
            menu.findItem(R.id.action_2d_map).setIcon(ContextCompat
                    .getDrawable(this, R.drawable.map_3d_icon));
        if (TAXIMODE) initNewTaxiGUI();
        return true;
    }

    /**
     * Each release step has its own try block so a failure in one does not skip the rest. bb and
     * mReceiver may already have been unregistered in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        /* Unregister receivers and release map and location resources */
        mAfOdoQuery = null;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(proxReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bb);
        } catch (Exception e) {
        }
        // The locator is stopped before the map view is detached and its tile cache cleared.
        stopMapLocator();
        try {
            if (mOSMMapView != null) {
                mOSMMapView.getTileProvider().clearTileCache();
                mOSMMapView.onDetach();
            }
        } catch (Exception e) {
            fireBaselogs(e.toString(), "DESTROY");
        }
        try {
            if (mLocationManager != null && mUpdateHandler != null)
                mLocationManager.removeUpdates(mUpdateHandler);
        } catch (Exception e) {
            Log.e("LOCA", e.toString());
        }
        mBillingManager.disconnect();
        Runtime.getRuntime().gc();

    }

    /**
     * Under memory pressure an active trip is stopped rather than risk losing it.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (running) {
            stopProcedure(true);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        String uid = "";
        // key and uid are filled only for pending_requests.
        String key = "";
        if (item == null) return false;
        MyLog.d("TaxiMetter", "Menu item:" + item.getItemId());
        switch (item.getItemId()) {
            // Settings, history, backup and store are refused while a trip is running. Each
            // "cannotdo" log line carries its own number so the refusing path can be told apart.
            case R.id.nav_settings:
                if (running)
                {
                    Log.e("cannotdo", "cannotdo 12");
                    GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                else
                {
                    if (!isSettingsLocked())
                    {
                        if (mSettingFragment != null)
                            pushFragment(mSettingFragment, true, "SETTINGS");
                        else
                            pushFragment(getFragment("SETTINGS"), true, "SETTINGS");
                    }
                }
                break;
            // Switching to taxi mode needs the taximeter not disabled in settings, no running trip
            // and not already being in taxi mode. onCloseSettings then applies the stored flags.
            case R.id.nav_taximode:
                if (!mSettings.getBooleanDefFalse("taximeterdisabled")) {
                    if (!running) {
                        if (!TAXIMODE) {
                            mSettings.setWorkDrive(false);
                            mSettings.setBoolean("taximode", true);
                            onCloseSettings();
                        } else
                            GenUtils.showToast(getString(R.string.intaximode), this);
                    } else {
                        Log.e("cannotdo", "cannotdo 1");
                        GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                    }
                } else
                    GenUtils.showToast(getString(R.string.featurmovedstore), this);
                break;
            // Leaving taxi mode also clears the time-based and time-and-distance pricing flags, so
            // they are not carried into normal mode.
            case R.id.nav_normalmode:
                if (!running) {
                    if (TAXIMODE) {
                        mSettings.setWorkDrive(false);
                        mSettings.setBoolean("taximode", false);
                        mSettings.setBoolean("timebased", false);
                        mSettings.setBoolean("timeanddistance", false);
                        onCloseSettings();
                    } else GenUtils.showToast(getString(R.string.normalmode), this);
                } else {
                    Log.e("cannotdo", "cannotdo 2");
                    GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                break;
            // A shift can be ended only when one is running and no trip is active.
            case R.id.nav_end_shift:
                if (mSettings.getBooleanDefFalse("shiftrun")) {
                    if (!running) {
                        new ShiftDialog(this, this).endShift(mSettings);
                    } else {
                        Log.e("cannotdo", "cannotdo 3");
                        GenUtils.showToast(getString(R.string.cannotdo), this);
                    }
                } else GenUtils.showToast(getString(R.string.noshift), this);
                break;
            case R.id.nav_start_shift:
                if (mSettings.getBooleanDefFalse("shiftrun"))
                    GenUtils.showToast(getString(R.string.shiftrunning), this);
                else {
                    new ShiftDialog(this, this).queryShiftDetails(mSettings);
                    // Firebase login happens only when the stored online state is "1". A missing
                    // value defaults to "0".
                    if (mSettings.getDbDefStr("onlinestate", "0").equals("1"))
                        FireBaseLogin();
                }
                break;
            case R.id.nav_history:
                if (running)
                {
                    Log.e("cannotdo", "cannotdo 13");
                    GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                else
                    queryPassword(R.id.nav_history);
                break;
            case R.id.nav_hud:
                if (!TAXIMODE) {
                    Intent i = new Intent(this, AjokkiHudActivity.class);
                    i.putExtra("mirrormode", false);
                    startActivity(i);
                    AjokkiMainExtension.FBEvenSend(this, "HudView");
                } else if (TAXIMODE) {
                    Intent i = new Intent(this, TaxiHudActivity.class);
                    // The taxi HUD gets the tariff header text currently shown and the price mode,
                    // so it starts with the same rate.
                    i.putExtra("activerate", ((TextView) findViewById(R.id.tarifheadertext)).getText().toString());
                    i.putExtra("taxiPriceMode", taxiPriceMode);
                    startActivity(i);
                    AjokkiMainExtension.FBEvenSend(this, "TaxiHUD");
                }
                break;
            case R.id.nav_backup:
                if (running)
                {
                    Log.e("cannotdo", "cannotdo 15");
                    GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                else
                    queryPassword(R.id.nav_backup);
                break;
            case R.id.nav_store:
                if (running)
                {
                    Log.e("cannotdo", "cannotdo 14");
                    GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                }
                else
                {
                    mBillingManager.menuSKU();
                    FirebaseAnalytics.getInstance(this).logEvent("open_skuview", null);
                    FirebaseInAppMessaging.getInstance().triggerEvent("open_skuview");
                }
                break;
            case R.id.nav_help: {
                final String url = "https://www.help.example/faq-mob.html";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity avoids ActivityNotFoundException when no app can open the link.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                    AjokkiMainExtension.FBEvenSend(this, "HelpView");
                } else
                    Toast.makeText(this, "No app available to handle this action", Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.nav_about:
                pushFragment(menuAbout(), true, "ABOUT");
                break;
            case R.id.nav_navigate:
                // Checks run in order in taxi mode: abuse detection first, then network time, then
                // an open shift. Outside taxi mode navigation always starts.
                if (TAXIMODE && helpperUtils.abuseDetect(getApplicationContext())) {
                    abuseDetect();
                } else if (TAXIMODE && !helpperUtils.isNetworkTimeEnabled(getApplicationContext())) {
                    clockDetect();
                } else if (TAXIMODE && mSettings.getBooleanDefFalse("shiftrun")) {
                    startNavigation();
                } else if (!TAXIMODE) {
                    startNavigation();
                } else warningNoShift();
                break;
            case R.id.nav_cloud:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example"));
                startActivity(browserIntent);
                AjokkiMainExtension.FBEvenSend(this, "CloudLoginView");
                break;
            // Toggles the head display service. When starting it, Google Maps is opened unless
            // "usewaze" is set. A launch failure is shown as a toast rather than thrown.
            case R.id.nav_showwidget:
                if (!headDisplayRunning(this)) {
                    startService(new Intent(getBaseContext(), HeadDisplayService.class));
                    if (!mSettings.getBooleanDefFalse("usewaze")) try {
                        Intent launchNavigation = new Intent(Intent.ACTION_VIEW);
                        launchNavigation.setPackage("com.google.android.apps.maps");
                        startActivity(launchNavigation);
                    } catch (Exception e) {
                        GenUtils.showToast(e.toString(), this);
                    }
                    else {
                        startWaze();
                    }
                } else stopService(new Intent(getBaseContext(), HeadDisplayService.class));
                break;
            // A break start is recorded only if no break is already open, so pressing again does
            // not overwrite the first start time. queryShiftBreakTime runs either way.
            case R.id.nav_start_break:
                if (mSettings.getBooleanDefFalse("shiftrun")) {
                    Date time = new Date();
                    // Both formats use the device's default locale and time zone; HH is the
                    // 24-hour clock, so 2:05 pm is stored as 14:05.
                    DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String newTime = timeFormat.format(time);
                    String dateFormated = dateFormat.format(time);
                    String breaks = getString(R.string.shiftpause) + " " + newTime + " - ";
                    if (!mSettings.getBooleanDefFalse("shiftbreak")) {
                        String shiftBreaks = mSettings.getDbDefStr("shift_breaks", "");
                        // When earlier breaks are already stored, the entry gets a leading ", " so
                        // entries read as a list, e.g. ", <pause> 14:05 - " instead of "<pause>
                        // 14:05 - ". The end time is added after the trailing dash.
                        if (shiftBreaks.length() > 1) {
                            mSettings.setDbString("shift_break_start", ", " + breaks);
                            mSettings.setDbString("shiftbreak_startdate", dateFormated);
                        } else {
                            mSettings.setDbString("shift_break_start", breaks);
                            mSettings.setDbString("shiftbreak_startdate", dateFormated);
                        }
                    }
                    queryShiftBreakTime();
                } else GenUtils.showToast(getString(R.string.noshift), this);
                break;

            case R.id.pending_requests:
                key = mSettings.getDbDefStr("taxikey", "");
                uid = mSettings.getDbDefStr("taxiuid", "");
                if (TAXIMSGCENTER) {
                    Fragment imf = new AcceptedRequestFragment();
                    Bundle args = new Bundle();
                    args.putString("status", "INBOX");
                    imf.setArguments(args);
                    pushFragment(imf, true, "MESSAGES");
                    fragmentOpen = false;
                } else {
                    GenUtils.showToast("Toiminto ei ole salittu, tässä tilassa", this);
                }
                break;
            default:
                break;
        }

        // The drawer is looked up lazily because this can run before it has been found. It closes
        // after every item, including refused ones.
        if (mDrawerLayout == null)
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            // With the drawer indicator off, the home button stops toggling the drawer and instead
            // reaches onOptionsItemSelected, which pops a fragment.
            if (drawerToggler != null)
                drawerToggler.setDrawerIndicatorEnabled(false);
        }
        // Returns true even when the action was refused, so the item still counts as handled.
        return true;

    }

    /**
     * android.R.id.home pops the fragment stack and returns false. Cases that break fall through
     * to invalidateOptionsMenu and the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.d("TaxiMetter", "onOptionsItemSelected main " + item.getItemId());

        switch (item.getItemId()) {
            case android.R.id.home:
                MyLog.d("TaxiMetter", "onOptionsItemSelected HOME");
                popFragment();
                return false;
            // While a trip runs this breaks instead of returning, so the menu is still refreshed.
            case R.id.action_gpsobd: {
                if (running)
                {
                    Log.e("cannotdo", "cannotdo 10");
                    GenUtils.showToast(getResources().getString(R.string.cannotdo), this);
                    break;
                }
                if (mSettingFragment != null)
                    pushFragment(mSettingFragment, true, "SETTINGS");
                else
                    pushFragment(getFragment("SETTINGS"), true, "SETTINGS");
                return true;
            }
            // Turning follow off sends the last location to tracking before the tracker service
            // stops. Turning it on starts the tracker only in online state "1".
            case R.id.action_locateme:
                if (mFollow) {
                    mFollow = false;
                    GenUtils.showToast(getString(R.string.locatemeoff), this);
                    invalidateOptionsMenu();
                    stopMapLocator();
                    pushFireBaseTrackingLocation(mLastLocation);
                    stopTrackerService();
                } else {
                    mFollow = true;
                    startMapLocator();
                    if (mLastLocation != null) {
                        pushFireBaseLocation(mLastLocation);
                        pushFireBaseTrackingLocation(mLastLocation);
                        updateFleetLocation();
                    }
                    if (mSettings.getDbDefStr("onlinestate", "0").equals("1")) {
                        startTrackerService();
                    }
                    GenUtils.showToast(getString(R.string.locatemeon), this);
                    locateMe(true);
                    invalidateOptionsMenu();
                }
                return true;
            // The flag is persisted as "maptilt" with the same value as mDisableTiltedMap. tiltMap
            // applies it and the menu refresh swaps the icon.
            case R.id.action_2d_map:
                if (mDisableTiltedMap) {
                    mDisableTiltedMap = false;
                    mSettings.setBoolean("maptilt", false);
                } else {
                    mDisableTiltedMap = true;
                    mSettings.setBoolean("maptilt", true);
                }
                tiltMap();
                invalidateOptionsMenu();
                break;
            // Map visibility can be toggled only in taxi mode. It returns before the menu refresh
            // because no icon depends on it.
            case R.id.action_mapoffon:
                if (TAXIMODE) {
                    if (mOSMMapView != null) {
                        if (mOSMMapView.getVisibility() == View.VISIBLE)
                            mOSMMapView.setVisibility(View.GONE);
                        else mOSMMapView.setVisibility(View.VISIBLE);
                    }
                } else
                    GenUtils.showToast("Feature is available only in taximode", this);
                return true;
            // Reads the stored "taximode" setting rather than the TAXIMODE field.
            case R.id.action_dasboard:
                // The dashboard cannot be hidden in taxi mode
                if (!mSettings.getBooleanDefFalse("taximode"))
                    hideDashboard();
                break;
            default:
                break;
        }

        invalidateOptionsMenu();
        MyLog.d("TaxiMetter", "onOptionsItemSelected DONE");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases everything that should not outlive the visible screen: keep-screen-on, location
     * overlay, map, receivers and wake lock.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        apppaused = true;
        MyLog.d("BLUETOOTH-SERVICE", "onPause MAIN");

        try {
            // Any exception from activityPaused is swallowed so the remaining cleanup still runs.
            activityPaused();
        } catch (Exception e) {
        }
        if (locationOverlay != null) locationOverlay.disableMyLocation();
        try {
            if (mOSMMapView != null) {
                mOSMMapView.onPause();
            }
        } catch (Exception e) {
            Log.e("PAUSE", e.toString());
        }
        stopMapLocator();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bb);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

        if (wl != null) {
            MyLog.d("TaxiMetter", "StopProcedure try release");
            // Releasing a wake lock that is not held throws, hence the isHeld check.
            if (wl.isHeld())
                wl.release();
        }
        // Trip state is saved before billing is disconnected and the shift-break receiver is
        // removed.
        TaxiUtils.saveSates(mSettings, this);
        mBillingManager.disconnect();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(shiftBreakBroadcastReceiver);
        } catch (Exception e) {
        }
    }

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
                // Fill with the results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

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
                // Fill with the results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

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
                // Fill with the results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locateMe(true);
                    initializeCurrentLocation(true);
                }
                // As in the 456 case, the question counts as answered either way, so the wizard
                // goes on to its next step.
                GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BGLOCATION_DONE);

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
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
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
            getIntent().removeExtra("START_VIEW");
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
                    .setSmallIcon(R.drawable.ic_stat_taxi)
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
                // removes it. The flag is false only for cash (spinner code "00") and true for every other type.
                if (!status.equals("deleted"))
                {
                    if (type.equals("00"))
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
                    if (type.equals("00"))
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
                if (mSettings.getDbDefStr("onlinestate","0").equals("1") && "FREE".equals(mTaxiState) && !JUST_FOLLOWME )
                {
                    Log.e("TRACKINFIREBASE","update location to!");
                        JSONObject jx = new JSONObject();
                        jx.put("lat",location.getLatitude());
                        jx.put("lng",location.getLongitude());
                        jx.put("bearing",location.getBearing());
                        jx.put("altitude",location.getAltitude());
                        firebaseHelper.updateDriver(new Driver(location.getLatitude(), location.getLongitude(), helpperUtils.hashDeviceUID(this,mSettings), location.getBearing(), mToken, mSmsPhone, mTaxiState, mYLog, TEMP_TRACK, PRICETAG, PERMANENT_FOLLOW, userCountry));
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
            fireBaselogs(e.toString(),"TRACKINFIREBASE");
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
            fireBaselogs(e.toString(),"FIREBASE");
        }
    }




        public void pushFragment(Fragment fnew, boolean stckPush,String tag)
        {
            try {

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                MyLog.d("FRAGMENT", "PUSH TO STACK:" + tag);
                // With stckPush, the fragment goes both into stack and onto the back stack (named
                // by its tag, which popBackStack("HISTORY") looks for). A null
                // fnew is still pushed into stack but is never shown.
                if (stckPush) {
                    stack.push(fnew);
                    transaction.addToBackStack(tag);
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

    public void queryPassword(int navID)
    {
        final Users users = new Users(this);
        final String currentUser = mSettings.getDbDefStr("taxidriver","admin");
        final String pin = users.userPinCode(currentUser);

        // Any non-empty PIN forces the prompt. A wrong entry closes the dialog with a no-access
        // message, and there is no retry inside the same dialog.
        if (pin.length() >= 1) {
            final Dialog pwd = new Dialog(this);
            pwd.setContentView(R.layout.password_query);
            pwd.setTitle("PIN");

            final EditText password1 = (EditText) pwd.findViewById(R.id.EditText_Pwd1);
            final EditText password2 = (EditText) pwd.findViewById(R.id.EditText_Pwd2);
            final TextView txterror = (TextView) pwd.findViewById(R.id.txterror);
            TextView Txt2 = (TextView) pwd.findViewById(R.id.TextView_Pwd2);

            // This layout also has a second password field and an error line. They are hidden
            // because only one entry is compared here.
            txterror.setVisibility(View.GONE);
            Txt2.setVisibility(View.GONE);
            password2.setVisibility(View.GONE);

            final Button save = (Button) pwd.findViewById(R.id.okbutton);

            save.setEnabled(true);
            save.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String pwdl1 = password1.getText().toString();
                    // The PIN is compared exactly, with no trimming, against the PIN of the
                    // current "taxidriver" user, which defaults to "admin".
                    if (pwdl1.equals(pin)) {
                        if (navID == R.id.nav_history) {
                            pushFragment(getFragment("HISTORY"), true, "HISTORY");
                        } else if (navID == R.id.nav_backup) {
                            Intent restoreintent = new Intent(getApplicationContext(),
                                    BackupActivity.class);

                            try {
                                // Request code 9999 identifies this result when the backup screen
                                // returns.
                                startActivityForResult(restoreintent, 9999);
                            } catch (Exception e) {
                                GenUtils.showToast("Unable to access Google Backups!", getApplicationContext());
                            }
                        }
                        pwd.dismiss();
                    } else {
                        GenUtils.showToast(getString(R.string.noAccess), getApplicationContext());
                        pwd.dismiss();
                    }
                }
            });

            pwd.show();
        }

        else {
            if (navID == R.id.nav_history) {
                pushFragment(getFragment("HISTORY"), true, "HISTORY");
            } else if (navID == R.id.nav_backup) {
                Intent restoreintent = new Intent(getApplicationContext(),
                        BackupActivity.class);

                try {
                    startActivityForResult(restoreintent, 9999);
                } catch (Exception e) {
                    GenUtils.showToast("Unable to access Google Backups!", this);
                }

            }
        }
        // Dialog.show() does not block, so this event is sent when the screen is requested, before
        // the PIN is checked. Counts include rejected attempts.
        if (navID == R.id.nav_history) {
            AjokkiMainExtension.FBEvenSend(this,"HistoryView");
        }
        else if (navID == R.id.nav_backup) {
            AjokkiMainExtension.FBEvenSend(this,"BackupView");
        }
    }

    @Override
    public void queryShiftBreakTime()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialog2);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        TextView textV = (TextView) view.findViewById(R.id.textmsg);
        TextView textV2 = (TextView) view.findViewById(R.id.exemptionSubHeading4);
        textV2.setText(getString(R.string.requreshiftbreak));
        textV.setText(getString(R.string.chooseminutes));

        builder.setView(view);


        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.dialog_number_picker);
        // The range is 1 to 999 minutes, and wrapping makes a scroll past 999 land on 1.
        numberPicker.setMaxValue(999);
        numberPicker.setMinValue(1);
        numberPicker.setValue(30);
        // NumberPicker.setTextColor exists only from API 29 (Q), so older devices keep the theme
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor((GenUtils.getColorCom(R.color.electric_blue, getApplicationContext())));
        }
        numberPicker.setWrapSelectorWheel(true);
        // The change listener fires only when the wheel moves, so this reset keeps the stored
        // minutes equal to the picker's shown default of 30. Without it, accepting at once would
        // use the field's start value of 15 or the last dialog's choice.
        shiftBreakMinutes = 30;
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                shiftBreakMinutes = newVal;
            }
        });

        // Add the buttons
        builder.setPositiveButton(getString(R.string.shiftpause), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // For example, 30 minutes becomes 1,800,000 ms.
                long mTimeShiftMills = TimeUnit.MINUTES.toMillis(shiftBreakMinutes);
                mSettings.setBoolean("shiftbreak", true);
                ShiftBreak(mTimeShiftMills);
            }
        });


        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling stores false explicitly, so an earlier accepted break does not stay
                // flagged.
                mSettings.setBoolean("shiftbreak", false);
            }
        });


        // Create the AlertDialog
        AlertDialog dialog = builder.create();


        dialog.show();
    }

    public void querySplitPrice() {
        Log.e("TAXI","SPLITPAYMENT");

        // BigPause runs unless the meter is both waiting and paused, so the split dialog always
        // opens with the meter stopped.
        if (!WaitingMode||!paused) {
            BigPause();
        }

        SplitPriceFragment spf = new SplitPriceFragment();
        spf.show(getSupportFragmentManager(), "split_price_dialog");
    }

    public void reInitDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A failed setSupportActionBar is logged and the drawer is still built around the same
        // toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Log.e("DRAWERELOAD", e.toString());
            fireBaselogs(e.toString(), "DRAWERELOAD");

        }

        // Setup Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle =
                new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                    // Every drawer opening triggers updateToServer, not only the first.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        updateToServer();
                    }
                };

        // The toggle is attached only when the layout has a drawer.
        if (mDrawerLayout != null) {
            mDrawerLayout.addDrawerListener(mDrawerToggle);
        }
        try {
            mDrawerToggle.syncState();
        } catch (Exception e) {
            fireBaselogs(e.toString(), "TOGLE7775");
        }
        // Login buttons and the options menu are refreshed after the drawer is rebuilt so they
        // match the current account state.
        updateLoginButtons();
        invalidateOptionsMenu();



    }

    public void resetMinFee() {
        double minFare = mSettings.getDoubleDef("minfare", 0.0);
        // The airport extra is reapplied with the "minfare" setting, defaulting to 0.0, and then
        // airport mode is cleared.
        dpUpdate.setExtraState(getString(R.string.airport), true, mExtraFeeString, mSettings, minFare);
        AirportMode = false;
    }

    @Override
    public void restartJsonFragment(String uniqueid, String json)
    {
        // This is the same fragment and "POINTEDIT" tag as showJsonFragment but without the
        // animation. Both mark a fragment as open.
        dbHandle.getInstance(this).setJsonData(uniqueid, json);
        pushFragmentNoAnim(pointDataFragment(uniqueid, json), true, "POINTEDIT");
        fragmentOpen = true;
    }

    @Override
    public void restartME()
    {

        // The hidesplash flag and skipFlash are set before finish(), so the relaunched activity
        // skips the splash. CLEAR_TOP drops activities above the launcher entry.
        mSettings.setBoolean("hidesplash", true);
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mSettings.setBoolean("hidesplash", true);
        skipFlash = true;
        finish();
        try {
            startActivity(mStartActivity);
        } catch (Exception e) {
            GenUtils.showToast("Unalbe to restart! Restart app manually!", this);
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> arg0) {


    }
    public void saveReceipe(long hdbId) {


        try {
            Gson gson = new Gson();
            // The receipt goes through Gson twice, so the stored JSON holds only what the
            // ReceipeMode fields can carry back. Fields that Gson cannot read into ReceipeMode are
            // dropped.
            String receipeJson = gson.toJson(ORGINAL_RECEIPE);
            ReceipeMode receipeMode = gson.fromJson(receipeJson, ReceipeMode.class);
            String json = gson.toJson(receipeMode);
            dbHandle db = dbHandle.getInstance(this);

            // The database row keyed by hdbId is written before the TempData cache. If caching
            // throws, the row is already updated and the failure is only logged.
            db.updateReceipt(hdbId, json, String.valueOf(ORGINAL_RECEIPE.totalPriceIncludeAll));
            TempData tmpdata = new TempData(getApplicationContext());
            tmpdata.setReceipeObj(ORGINAL_RECEIPE);
        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
        }
    }

    public void saveSates() {
        TaxiUtils.saveSates(mSettings, this);
    }

    @Override
    public void sendOBJtoService(JSONObject point) {

        Intent broadcastIntent = new Intent();
        // The action follows the OBD setting, so only the active tracking service, OBD or GPS,
        // gets the point. It is sent as a JSON string under "appendpoint".
        if (mSettings.isODBEnalbed()) {
            broadcastIntent.setAction("com.syrazo.taximetter.obdservice.trippilite");
        } else {
            broadcastIntent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }

        broadcastIntent.putExtra("appendpoint", point.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        MyLog.d("StopQuery", "SEND BROADCAST DONE");

    }

    @Override
    public void setActiveFare(double rate) {
        mActiveRate = rate;
    }

    //When is set Bottom navigation
    public void setBottomState(TaxiModeHelppers.TaxiBtMode ID)
    {
        // Outside taxi mode the bottom bar is left untouched. Only NORMAL also retitles the
        // payment item.
        if (!TAXIMODE){
            return;
        }

        BottomNavigationView navView;
        if (ID == TaxiModeHelppers.TaxiBtMode.NORMAL) {
            navView = findViewById(R.id.BottomnavigationView);
            if (navView!=null) {
                Menu navView2 = navView.getMenu();
                navView2.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_start));
                navView2.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_start_meter));
                tintMenuIcon(this, navView2.findItem(R.id.navigation_start), R.color.White);
                navView2.findItem(R.id.navigation_payment).setTitle(getString(R.string.payment));
            }


        } else if (ID == TaxiModeHelppers.TaxiBtMode.WAITING) {
            navView = findViewById(R.id.BottomnavigationView);
            if (navView!=null) {
                Menu navView2 = navView.getMenu();
                navView2.findItem(R.id.navigation_start).setTitle(getString(R.string.cont));

                navView2.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_start_meter));
                tintMenuIcon(this, navView2.findItem(R.id.navigation_start), R.color.Yellow);
            }
            // WaitingMode is set even when the bottom bar is missing. No branch of this method
            // clears it, and NORMAL and RUNNING leave it as it is.
            WaitingMode = true;
        } else if (ID == TaxiModeHelppers.TaxiBtMode.RUNNING) {
            navView = findViewById(R.id.BottomnavigationView);
            if (navView!=null) {
                Menu navView2 = navView.getMenu();
                navView2.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_stop));
                navView2.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_stop_meter));

                tintMenuIcon(this, navView2.findItem(R.id.navigation_start), R.color.LRed);
            }
        }
    }

    @Override
    public void setConsents() {
        // Only analytics storage consent is set. It is granted only when the stored flag is true,
        // and a missing flag counts as false, so the default is denied.
        if (mSettings.getBooleanDefFalse("eu_consents_allow_analytics")) {

            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            mFirebaseAnalytics.setConsent(consent);
        } else {
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            mFirebaseAnalytics.setConsent(consent);
        }
    }

    @Override
    public void setLegacyMAF(boolean legacy) {

    }

    @Override
    public void setOBDDisp() {
        MyLog.d("TaxiMEtter", "setOBDDisp SET DISPLAYS");
        // One try covers every display, so the first missing view silently stops the remaining
        // ones. Only the intemp and rpm views are null-checked before their text is set.
        try {
            TextView ecodisp = (TextView) findViewById(R.id.ecodisp);
            TextView mpgdisp = (TextView) findViewById(R.id.mpgdisp);
            TextView tempdisp = (TextView) findViewById(R.id.tempdisp);
            TextView rpmdisp = (TextView) findViewById(R.id.rpmdisp);
            TextView intempdisp = (TextView) findViewById(R.id.intempdisp);
            // The text is reset to its default whether the lamp is switched on or off. Only the
            // lamp state depends on the flag.
            if (mSettings.isObdFD("MPGDisp")) {
                TaxiDisp.LampOnSc(mpgdisp);
                mpgdisp.setText(getString(R.string.mpg_disp_default));
            } else {
                TaxiDisp.LampOffSc(mpgdisp);
                mpgdisp.setText(getString(R.string.mpg_disp_default));
            }
            if (mSettings.isObdFD("TEMPDisp")) {
                MyLog.d("TaxiMEtter", "SET TEMP DISPLAYS ON");

                TaxiDisp.LampOnSc(tempdisp);
                tempdisp.setText(getString(R.string.temp_disp_default));

            } else {
                TaxiDisp.LampOffSc(tempdisp);
                tempdisp.setText(getString(R.string.temp_disp_default));
            }
            if (mSettings.isObdFD("INTEMPDisp")) {
                TaxiDisp.LampOnSc(intempdisp);
                if (intempdisp != null) {
                    intempdisp.setText(getString(R.string.temp_disp_default));
                }
            } else {
                TaxiDisp.LampOffSc(intempdisp);
                if (intempdisp != null) {
                    intempdisp.setText(getString(R.string.temp_disp_default));
                }
            }

            if (mSettings.isObdFD("RPMDisp")) {
                TaxiDisp.LampOnSc(rpmdisp);
                if (rpmdisp != null) {
                    rpmdisp.setText(getString(R.string.four_zero));
                }
            } else {
                TaxiDisp.LampOffSc(rpmdisp);
                if (rpmdisp != null) {
                    rpmdisp.setText(getString(R.string.four_zero));
                }
            }

            if (mSettings.isObdFD("ECODisp")) TaxiDisp.LampOnSc(ecodisp); else TaxiDisp.LampOffSc(ecodisp);
        } catch (Exception e) {

        }
    }

    public void setTaxiState(String str) {
        // A missing state view is logged, not thrown.
        try {
            ((TextView) findViewById(R.id.taxistate)).setText(str);
        } catch (Exception e) {
            Log.e("TaxiMeter", e.toString());
        }
    }

    @Override
    public void setWaitDialog(final boolean set) {
        // Callers may be on any thread. The wait screen is changed only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (set) {
                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.VISIBLE);
                } else {

                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.GONE);

                }
            }
        });
    }

    public void showCorrectionDialog() {
        // Corrections are offered only while the meter is running.
        if (!running) {
            return;
        } else {
            final Dialog correction = new Dialog(this, R.style.TaxiDialog);
            correction.requestWindowFeature(Window.FEATURE_NO_TITLE);

            correction.setContentView(R.layout.correction);
            correction.setCancelable(true);
            Button addvalue = (Button) correction.findViewById(R.id.addvalue);
            addvalue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    if (mSettings.isODBEnalbed()) {
                        broadcastIntent.setAction("com.syrazo.taximetter.obdservice.trippilite");
                    } else {
                        broadcastIntent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                    }

                    EditText val = (EditText) correction.findViewById(R.id.value);
                    // "addvalue" and "removevalue" go to the same action that sendOBJtoService
                    // picks, so the active tracking service applies the change.
                    broadcastIntent.putExtra("state", "addvalue");

                    // Empty input or a lone "." is sent as the String "0.0", while a parsed number
                    // is sent as a Double, so the receiver of "value" gets either type.
                    if (val.getText().toString().equals("") || (val.getText().length()) <= 0 || val.getText().toString().equals(".")) {
                        broadcastIntent.putExtra("value", Double.valueOf("0.0").toString());
                    } else {
                        broadcastIntent.putExtra("value", Double.valueOf(val.getText().toString()));
                    }


                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    correction.cancel();
                }
            });

            Button rmdlt = (Button) correction.findViewById(R.id.decreasevalue);
            rmdlt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    if (mSettings.isODBEnalbed()) {
                        broadcastIntent.setAction("com.syrazo.taximetter.obdservice.trippilite");
                    } else {
                        broadcastIntent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                    }

                    broadcastIntent.putExtra("state", "removevalue");

                    EditText val = (EditText) correction.findViewById(R.id.value);

                    if (val.getText().toString().equals("") || (val.getText().length()) <= 0 || val.getText().toString().equals(".")) {
                        broadcastIntent.putExtra("value", Double.valueOf("0.0").toString());
                    } else {
                        broadcastIntent.putExtra("value", Double.valueOf(val.getText().toString()));
                    }

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    correction.cancel();
                }
            });

            Button abtn = (Button) correction.findViewById(R.id.close);
            abtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    correction.cancel();
                }
            });
            correction.show();
        }
    }

    public void showErrorDialog(String erroID, String printStack) {
        GenUtils.ErrorDialog(erroID, printStack, getString(R.string.back), this);
    }

    //Just show a simple information dialog
    public void showGeneralPopUp(String head, String body) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(head)
                .setMessage(body)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    public void showGoogleView() {

        // When the head display is off, it is started and a navigation app is opened. When it is
        // on, it is only stopped. So each call toggles the display.
        if (!AjokkiMainActivity.this.headDisplayRunning(getApplicationContext())) {
            Intent in = new Intent(getBaseContext(), HeadDisplayService.class);
            startService(in);
            if (!mSettings.getBooleanDefFalse("usewaze")) {
                try {
                    // Only the package is set, with no data URI, so Maps opens at its own start
                    // screen. Failure to launch shows the exception text.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.google.android.apps.maps");
                    startActivity(i);
                } catch (Exception e) {
                    GenUtils.showToast(e.toString(), this);
                }
            } else {
                startWaze();
            }
        } else {
            Intent in = new Intent(getBaseContext(), HeadDisplayService.class);
            stopService(in);
        }
    }

    @Override
    public void showJsonFragment(String uniqueid, String json)
    {
        MyLog.d("JSON", "DBID " + json);
        pushFragment(pointDataFragment(uniqueid, json), true, "POINTEDIT");
        fragmentOpen = true;
    }

    public void showOBDErrorDialog(String errorCode) {
        GenUtils.ErrorDialog(errorCode, getString(R.string.obd_connection_error), getString(R.string.back), this);
    }



    /**
     * Shows the odometer query only when the "odoenable" setting is on, reusing one fragment
     * instance across calls.
     */
    protected void showOdometerQuery() {
        MyLog.d("TaxiMetter","SHOW ODO");

        // Both flags must be set to skip the query; either one alone still lets it show.
        // mTranspondermode unboxes here, so it must not be set to null.
        if (mTranspondermode && TAXIMODE) return;

        try {
            if (mSettings.getBoolean("odoenable")) {
                MyLog.d("TaxiMetter","SHOW ODO 2");
                // Created lazily once and kept, so repeated calls push the same fragment object.
                if (mAfOdoQuery == null)
                    mAfOdoQuery = new odoQueryFragment();

                pushFragmentNoAnim(mAfOdoQuery, true, "ODO");
                fragmentOpen = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a received message; the buttons depend on CanDraw and on whether overlay permission is
     * held. Close is always present, Allow overlay only without the permission, and Ride request
     * only when CanDraw is true.
     */
    public void showPopUpMessage(String title ,String message , boolean CanDraw) {

        // The new-message flag is cleared as soon as the dialog is built, not only when Close is
        // pressed.
        mSettings.setBoolean("newmessage" , false);

        AlertDialog.Builder b1 = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);

         if (!CanDraw) {

                // Without overlay permission the user is offered a shortcut to the system
                // permission screen.
                if (!Settings.canDrawOverlays(this)) {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    // The message goes through GenUtils.convertURL and is rendered as HTML;
                    // LinkMovementMethod makes the resulting links tappable. The text is forced to
                    // black.
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setNeutralButton(getString(R.string.allowoverlay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again on click because the permission may have been granted
                            // while the dialog was open.
                            if (!Settings.canDrawOverlays(getApplicationContext())) {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                // Result comes back through onActivityResult under request code
                                // 8000.
                                startActivityForResult(i, 8000);
                            }
                        }
                    }).setIcon(android.R.drawable.ic_dialog_email).show();
                } else {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_email).show();
                }
        } else {

                // With CanDraw set, the ride request button is added next to the overlay shortcut.
                if (!Settings.canDrawOverlays(this)) {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setNeutralButton(getString(R.string.allowoverlay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!Settings.canDrawOverlays(getApplicationContext())) {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(i, 8000);
                            }
                        }
                    }).setNegativeButton(getString(R.string.ride_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                             // Opening ride requests is allowed only in message-centre mode;
                             // otherwise a toast is shown and nothing is pushed.
                             if (TAXIMSGCENTER) {

                            Fragment fragment = new AcceptedRequestFragment();
                            Bundle args = new Bundle();
                            // The fragment is told to list requests with status "PENDING".
                            args.putString("status", "PENDING");
                            fragment.setArguments(args);
                            pushFragment(fragment, true, "MESSAGES");
                            fragmentOpen = false;

                             } else GenUtils.showToast("Toiminto ei ole salittu, tässä tilassa", getApplicationContext());
                        }
                    }).
                            setIcon(android.R.drawable.ic_dialog_email).show();
                } else {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setNeutralButton(getString(R.string.ride_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (TAXIMSGCENTER) {

                                Fragment fragment = new AcceptedRequestFragment();
                                Bundle args = new Bundle();
                                args.putString("status", "PENDING");
                                fragment.setArguments(args);
                                pushFragment(fragment, true, "MESSAGES");
                                fragmentOpen = false;

                            } else GenUtils.showToast("Toiminto ei ole salittu, tässä tilassa", getApplicationContext());
                         }
                    }).
                            setIcon(android.R.drawable.ic_dialog_email).show();
                }

        }
    }

    /**
     * Informational note with two actions: install a payment app from the store, or open a web
     * page about it.
     */
    public void showPopUpNote(String title ,String message ) {

        AlertDialog.Builder b1 = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);
        b1.setTitle(title).setMessage(message)
                    .setNeutralButton(R.string.installsumup, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             try {
                                                 // The market: scheme opens the store app directly;
                                                 // if no app handles it, ActivityNotFoundException
                                                 // falls back to the store's web page.
                                                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kaching.merchant")));
                                             } catch (ActivityNotFoundException anfe) {
                                                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.kaching.merchant")));
                                             }

                                         }
                                     }
                    )
                .setPositiveButton(R.string.readmore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sumup.com/?a_aid=ajokki-sumup"));
                        startActivity(intent);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Builds and shows the receipt dialog for the last finished trip, wiring its payment, save,
     * share and print buttons. The views are looked up on receipeDialog before the creation branch
     * further down, so the dialog must already exist when this is called.
     */
    @Override
    public void showReceipe(boolean idonothing, boolean resetUI)
    {
        Typeface rfont = ResourcesCompat.getFont(this,R.font.rfont);
        TextView payed = receipeDialog.findViewById(R.id.payed);
        payed.setTypeface(rfont);
        TextView t = receipeDialog.findViewById(R.id.receipetxt);
        t.setTypeface(rfont);
        TextView c = receipeDialog.findViewById(R.id.taxino);
        c.setTypeface(rfont);
        TextView rid = receipeDialog.findViewById(R.id.registernum);
        rid.setTypeface(rfont);
        TextView rn = receipeDialog.findViewById(R.id.receipenum);
        rn.setTypeface(rfont);
        TextView st = receipeDialog.findViewById(R.id.summa);
        st.setTypeface(rfont);
        TextView ft = receipeDialog.findViewById(R.id.footer);
        ft.setTypeface(rfont);
        TextView extra = receipeDialog.findViewById(R.id.receipetxtxx);
        extra.setTypeface(rfont);
        TextView d = receipeDialog.findViewById(R.id.depaturedate);
        d.setTypeface(rfont);
        TextView dri = receipeDialog.findViewById(R.id.driver);
        dri.setTypeface(rfont);
        TextView headersum = receipeDialog.findViewById(R.id.textView31);
        headersum.setTypeface(rfont);
        TextView reci = receipeDialog.findViewById(R.id.receipetxt11);
        reci.setTypeface(rfont);
        TextView reci2 = receipeDialog.findViewById(R.id.receipetxt2);
        reci2.setTypeface(rfont);
        TextView reci3 = receipeDialog.findViewById(R.id.receipetxt3);
        reci3.setTypeface(rfont);
        TextView reciextra = receipeDialog.findViewById(R.id.receipetxtxx);
        reciextra.setTypeface(rfont);


        AppCompatSpinner payment = receipeDialog.findViewById(R.id.pspinner);

        EditText tip = receipeDialog.findViewById(R.id.tipEdit);
        EditText ale = receipeDialog.findViewById(R.id.aleEdit);
        EditText vatcode = receipeDialog.findViewById(R.id.vatEdit);
        EditText infoStr = receipeDialog.findViewById(R.id.infoStringEdit);
        // Closes the history screen, including its own entry, when the receipt is opened from
        // there. A failure is only logged so the receipt still shows.
        if (resetUI)
        {

            try {
                Log.e("RECEIPE","CLOSE HISTORY");
                 getSupportFragmentManager().popBackStack ("HISTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
             } catch( Exception e) {
                 Log.e("RECEIPE",e.toString());
            }

        }
        // These resets run before the null check below, so the meter is zeroed and the discount
        // cleared even when no receipt can be shown.
        zerometter(true);
        mSettings.setDouble("summadiscount",0);



        // The receipt is rebuilt from TempData each time, and its all-inclusive total is replaced
        // by the stored "temp_fare".
        TempData TMP_RECEIPE = new TempData(getApplicationContext());
        ORGINAL_RECEIPE = TMP_RECEIPE.getReceipeObj();
        lastTransactionDbID = TMP_RECEIPE.getLongVal("tempdbid");
        if (ORGINAL_RECEIPE != null)
        {
            ORGINAL_RECEIPE.totalPriceIncludeAll = TMP_RECEIPE.getDoubleVal("temp_fare");
        }

        ReceipeMode rm = ORGINAL_RECEIPE;
        if (rm != null && rm.payment_code != null)
        SUMUID= rm.payment_code;
        else
        SUMUID = "-";
        if (rm != null && rm.merchant_code != null)
        SUMUPMERCHANTID = rm.merchant_code;
        else
        SUMUPMERCHANTID = "-";
        // The "paid" marker needs a payment code longer than 3 characters and a merchant code
        // longer than 5. The "-" placeholder fails both checks, so it hides the marker. The print
        // button below uses the same test.
        if (SUMUID != null && SUMUPMERCHANTID != null && SUMUID.length()>3 && SUMUPMERCHANTID.length()>5)
        {
            payed.setVisibility(View.VISIBLE);
        }
        else
            {
                payed.setVisibility(View.GONE);
            }
        double distanceDiscount = 0.0;
        if (ORGINAL_RECEIPE != null)
        {
            distanceDiscount = ORGINAL_RECEIPE.distanceDiscount;
        }
        // For example, a discount of 10 gives the header text followed by "10.0%".
        if (distanceDiscount >0)
        {
            ORGINAL_RECEIPE.distanceDiscountText = getString(R.string.distanceDiscountHeader)+" "+distanceDiscount+"%";
        }

        tipValue = 0.0;
        aleValue = 0.0;
        if (ORGINAL_RECEIPE == null)
        {
            Log.e("TAXI","DONT SHOW RECEIPE!");

            GenUtils.showToast(getString(R.string.lasttripnok),this);
            return;
        }



        // A dialog already on screen is left as it is, so its listeners and texts are not set up
        // twice.
        if ((receipeDialog != null) && (receipeDialog.isShowing()))
        {
            return;
        }

        // The dialog is created once and reused. It cannot be cancelled by back or by an outside
        // tap, so only its own buttons close it.
        if (receipeDialog == null)
                {
                    receipeDialog = new Dialog(this);
                    receipeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    receipeDialog.setContentView(R.layout.receipt_layout);
                    receipeDialog.setCancelable(false);
                    receipeDialog.setCanceledOnTouchOutside(false);
                    this.setFinishOnTouchOutside(false);
                }



        if ((mStartDate == null) || (mStartDate.length()<1))
        {
            Date currentTime = new Date();
            DateFormat df = DateFormat.getDateTimeInstance();
            mStartDate = df.format(currentTime);
        }
        double activerate = mSettings.getDouble("activerate");
        String tariff_name =  getString(R.string.tarif_1);
        // Only orders 1 to 4 have a name; any other value keeps tarif_1.
        if (mActiveRateOrder ==1)
        {

            tariff_name = getString(R.string.tarif_1);
        } else
        if (mActiveRateOrder ==2)
        {

            tariff_name = getString(R.string.tarif_2);
        } else
        if (mActiveRateOrder ==3)
        {

            tariff_name = getString(R.string.tarif_3);
        } else
            if (mActiveRateOrder ==4)
            {
                tariff_name = getString(R.string.tarif_4);
            }


        final String disunit = mSettings.isMetric() ? "km" : "mi";

        helpperUtils.roundOff(ORGINAL_RECEIPE.getTotalPrice() );

        double tprice = ORGINAL_RECEIPE.getTotalPrice();
        // Airport trips use "airportmin" as the minimum fare, other trips use "minfare". Both
        // default to 0.
        double lowfistfee = ORGINAL_RECEIPE.getAirPortMode() ? mSettings.getDoubleDef("airportmin", 0):
                 mSettings.getDoubleDef("minfare", 0);

        PRINT_RECEIPT = new ReceipeMode();


        // the minimum fare is applied only when "layover" is off
        boolean minifee_active = mSettings.getBooleanDefTrue("layover");
        // Example: a 7.40 fare with a minfare of 9.00 becomes 9.00. Zero-fee and fixed-price trips
        // keep their own price.
        if (tprice <= lowfistfee && !minifee_active)
            {
                if (!ORGINAL_RECEIPE.ZeroFee&&!ORGINAL_RECEIPE.getFixedPrice())
                {
                    tprice = lowfistfee;
                }
            }

        fullpriceFinal = tprice;

            // The adjusted price is written back so the receipt text, the VAT share and the
            // payment amount below all use it.
            ORGINAL_RECEIPE.setTotalPrice(fullpriceFinal);
            // Because this is cleared here, the minimum-fee line further down is added whenever a
            // minimum fare above 0 is set.
            this.mZeroRun=false;



        String mC = mSettings.getDbDefStr("taxicurrency","EUR");


        if (receipeDialog != null)
        {
            // payment type codes shown in the spinner
            final LinkedHashMap<String, String> mapData = new LinkedHashMap<>();
            // Insertion order is the spinner order: 00, 02, 01, 03, 98, 99.
            mapData.put("00", getString(R.string.cash_payment));
            mapData.put("02", getString(R.string.credict_payment));
            mapData.put("01", getString(R.string.debit_payment));
            mapData.put("03", getString(R.string.benefit_payment));
            mapData.put("98", getString(R.string.invoice_payment));
            mapData.put("99", getString(R.string.else_payment));
            LinkedHashMapAdapter<String> adapter =new LinkedHashMapAdapter<>(this,
                    android.R.layout.simple_spinner_item,mapData);
            adapter. setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payment.setAdapter(adapter);
            // Position 5 is the last entry, key "99".
            payment.setSelection(5);
            payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // Maps the spinner position back to its key by walking the keys in insertion
                    // order.
                    int index = 0;
                    for (Object plain : mapData.keySet()){
                        if(position == index){

                            String key = plain.toString();
                            selected_payment_type = key;

                            break;
                        }
                        index++;

                }
            }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }


        String t2 = mSettings.getDbString("taxicoinfo",false);
        String t1 = mSettings.getDbDefStr("taxiid","00000");
        t.setText(t2);
        c.setText(t1);
        String driver = new Users(getApplicationContext()).userFullName(mSettings.getDbDefStr("taxidriver","00000"));
        dri.setText(driver);

        // An existing receipt number is kept. Otherwise a new one is made from "N" and the current
        // epoch milliseconds. Either way it is stored under "tempreceipe".
        if (ORGINAL_RECEIPE.getReceipeNum().length()>0)
        {
            TMP_RECEIPE.setStringVal("tempreceipe", ORGINAL_RECEIPE.getReceipeNum());
            rn.setText(ORGINAL_RECEIPE.getReceipeNum());
        }
        else {
            long millis = System.currentTimeMillis();
            String num ="N"+millis ;
            TMP_RECEIPE.setStringVal("tempreceipe", num);
            rn.setText(num);
            ORGINAL_RECEIPE.setReceipeNum(num);
        }
        // Watchers attached on earlier calls stay on the reused dialog. This flag stops the
        // discount and tip watchers from recalculating while the stored values are written back.
        R_INITIAL=true;

        double alevalue =  ORGINAL_RECEIPE.alevalue;
        if (alevalue > 0.0) {
            aleValue = alevalue;
            ale.setText(String.valueOf(alevalue));
        }
        else if (!(mSettings.getDoubleDef("summadiscount",  0) > 0))
        {
            ale.setText("0.0");
        }

        double tipvalue = ORGINAL_RECEIPE.tipvalue;
        if (tipvalue >0.0){
           tipValue = tipvalue;

            tip.setText(String.valueOf(tipvalue));
        }
        else  {
            tip.setText("0.0");
        }

        R_INITIAL=false;


        String t3 = ORGINAL_RECEIPE.extrainfo;
        final EditText extrainformaton;


        extrainformaton =infoStr;


        if (t3 != null )
        {
            extrainformaton.setText(t3);

            PRINT_RECEIPT.extrainfo = ORGINAL_RECEIPE.extrainfo;

        }

        // Keeps the extra info on both receipt objects in step with the field. PRINT_RECEIPT is
        // read when the text changes, so the listener updates the object assigned further down.
        extrainformaton.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    ORGINAL_RECEIPE.extrainfo =extrainformaton.getText().toString();
                    PRINT_RECEIPT.extrainfo = ORGINAL_RECEIPE.extrainfo;
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final TextView summary = st;
        final EditText discount_et = ale;
        final EditText tipet = tip;
        final EditText vat = vatcode;
        final TextView extratxt = extra;

        // Unlike the discount and tip watchers, this one is not gated by R_INITIAL. Setting the
        // VAT text below therefore triggers a recalculation.
        vat.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                triggerDiscount(summary,discount_et,vat,tipet,extratxt,ORGINAL_RECEIPE,disunit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final EditText discount_ev2 = ale;
        final EditText vat2 = vatcode;
        final EditText tip_2 = tip;

        ale.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!R_INITIAL)
                {
                    triggerDiscount(summary,discount_ev2,vat2,tip_2,extratxt,ORGINAL_RECEIPE,disunit);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final EditText discount_et2 = ale;
        final EditText vat3 = vatcode;
        final EditText tip3 = tip;

        tip.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!R_INITIAL)
                {
                    triggerDiscount(summary,discount_et2,vat3,tip3,extratxt,ORGINAL_RECEIPE,disunit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        double vatval = mSettings.getDoubleDef("taxivat", 10);
        // Runs after the watchers are attached, so this text change goes through triggerDiscount.
        vat.setText(String.valueOf(vatval));
        final String v = mSettings.getDbString("vechileid", false);

        rid.setText(v);
        String datestr = ORGINAL_RECEIPE.getStartDate()+" - "+ORGINAL_RECEIPE.getEndDate();
        d.setText(datestr);
        // Locale.US keeps a dot separator, e.g. 12.5 is shown as "12.50".
        st.setText(String.format(Locale.US, "%.2f",fullpriceFinal) );
            final Double mV2 = lowfistfee;
            String vatextra = generateReceipe(ORGINAL_RECEIPE, disunit, fullpriceFinal, vat, mV2, tip3, ale);
            // Replaces the PRINT_RECEIPT created earlier in this method.
            PRINT_RECEIPT = generatePrintReceipe(ORGINAL_RECEIPE, disunit, fullpriceFinal, lowfistfee, tipValue, aleValue);
            extratxt.setText(Html.fromHtml(vatextra, Html.FROM_HTML_MODE_COMPACT));
              // Builds a comma-separated trip summary that is later used as the card payment
              // title.
              infoStr_SUMUP =
                ORGINAL_RECEIPE.getStartDate()+" "+ORGINAL_RECEIPE.getStartAddr() + " - " +
                        ORGINAL_RECEIPE.getEndDate()+" "+ORGINAL_RECEIPE.getEndAddr() + ", ";

            // With the "0000" default the length test passes, so the driver is appended unless the
            // stored id is shorter than 2 characters.
            if (mSettings.getDbDefStr("taxidriver", "0000").length() >= 2) {
                infoStr_SUMUP += getString(R.string.driver) + ": " + driver + ", ";
            }
            if (mSettings.getDbString("vechileid", false).length() >= 2) {
                infoStr_SUMUP += getString(R.string.register_no) + ": " + mSettings.getDbString("vechileid", false) + ", ";
            }

            if (mSettings.getDbString("taxiid", false).length() >= 2) {
                infoStr_SUMUP += getString(R.string.taxi_no) + ": " + mSettings.getDbString("taxiid", false) + ", ";
            }
            boolean cutomdistancecostenabled = mSettings.getBooleanDefFalse("customdfeeenabed");
            double customdistancecost = mSettings.getDoubleDef("customfistancefee", 0);

            if (ORGINAL_RECEIPE.getMinuteMode() || ORGINAL_RECEIPE.getFixedPrice()) {
                if (ORGINAL_RECEIPE.getFixedPrice()) {
                    if (mSettings.isMetric()) {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ", ";
                    } else {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ", ";
                    }

                    if (fullpriceFinal > 0.0) {
                        infoStr_SUMUP += " " + getString(R.string.fixedheader) + ", ";
                    } else if (fullpriceFinal <= 0.0) {
                        infoStr_SUMUP += " " + getString(R.string.zerofee) + ", ";
                    }
                } else {
                    String time = helpperUtils.getTimeStr(ORGINAL_RECEIPE.getTotalTimeBassedFareSeconds());
                    // This price is formatted in the device locale, unlike the Locale.US figures
                    // around it.
                    infoStr_SUMUP += getString(R.string.time_priced) + "     " + time + "     " + String.format("%.1f", ORGINAL_RECEIPE.getTotalMinutePrice()) + ", ";
                    infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ", ";
                }
            } else {
                if (cutomdistancecostenabled) {
                    if (mSettings.isMetric()) {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + "  " + customdistancecost + mC + "/km, ";
                    } else {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + "  " + customdistancecost + mC + "/M, ";
                    }
                } else {
                    if (distanceDiscount > 0) {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + " " + getString(R.string.aleheader) + " " + distanceDiscount + "p,";
                    } else {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ",";
                    }
                }

            }
            // Fixed-price trips get no base-price line.
            if (!ORGINAL_RECEIPE.getFixedPrice())
            {
                if (ORGINAL_RECEIPE.getAirPortMode())
                {
                    double taxiairport_fee = mSettings.getDouble("taxiairport");
                    infoStr_SUMUP += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getStartFee())+" "+getString(R.string.include_airport_fee)+" "+taxiairport_fee+ ", ";
                }
                else
                {
                    infoStr_SUMUP += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getStartFee()) + ", ";
                }
            }

            // distanceDiscountText and extra1 to extra8 must be non-null here. Only texts longer
            // than one character are appended.
            if (ORGINAL_RECEIPE.distanceDiscountText.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.distanceDiscountText + ", ";
            }

            if (ORGINAL_RECEIPE.extra1.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra1+", ";
            }
            if (ORGINAL_RECEIPE.extra2.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra2 + ", ";
            }
            if (ORGINAL_RECEIPE.extra3.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra3+ ", ";
            }
            if (ORGINAL_RECEIPE.extra4.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra4+ ", ";
            }
            if (ORGINAL_RECEIPE.extra5.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra5+ ", ";
            }
            if (ORGINAL_RECEIPE.extra6.length()>1) {
                infoStr_SUMUP +=  ORGINAL_RECEIPE.extra6+ ", ";
            }
            if (ORGINAL_RECEIPE.extra7.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra7+ ", ";
            }
            if (ORGINAL_RECEIPE.extra8.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra8+ ", ";
            }


            String c3 = helpperUtils.getTimeStr(ORGINAL_RECEIPE.getTotalWaitingSec());

            infoStr_SUMUP += getString(R.string.taxi_wait_slow) + "        " + c3 + ", ";

            if ((lowfistfee > 0) && (!mZeroRun)) {
                infoStr_SUMUP += getString(R.string.minfeeheader) + "        " + lowfistfee + ", ";
            }
            // The try lets a null paymentDesc be skipped.
            try {
                if (ORGINAL_RECEIPE.paymentDesc.length() > 0) {
                    infoStr_SUMUP +=    ORGINAL_RECEIPE.paymentDesc+", ";
                }
            } catch (Exception e) {

            }

            finalInfoString = infoStr_SUMUP;
            // Locale.US output keeps a dot, so Float.valueOf below can parse it.
            final String finPrice = String.format(Locale.US, "%.2f",fullpriceFinal);
            finPrice.replace(",",".");




        AppCompatButton cancel_but = receipeDialog.findViewById(R.id.BDescDialogClose);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receipeDialog.cancel();
            }
        });

        AppCompatButton save_but = receipeDialog.findViewById(R.id.BSaveReceipt);
        // Posts the "saved" status with the price, or with 0 if parsing fails, then stores the
        // transaction. selected_payment_type stays null until the spinner reports a selection.
        save_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        postReceipe("saved",selected_payment_type,Float.valueOf(finPrice));
                    } catch (Exception ex) {
                        postReceipe("saved",selected_payment_type,Float.valueOf(0));
                    }

                    saveReceipe(lastTransactionDbID);
                receipeDialog.cancel();
            }
        });

        AppCompatButton discard_but = receipeDialog.findViewById(R.id.BDescDialogDisacrd);
        // Same steps as save, including saveReceipe. Only the posted status differs.
        discard_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    postReceipe("deleted",selected_payment_type,Float.valueOf(finPrice));
                } catch (Exception ex) {
                    postReceipe("deleted",selected_payment_type,Float.valueOf(0));
                }

                saveReceipe(lastTransactionDbID);
                receipeDialog.cancel();
            }
        });

        AppCompatButton sms_but = receipeDialog.findViewById(R.id.smsbut);
        // The white background is set only while the layout is drawn to a bitmap, and the normal
        // background is restored after. The image is shared through FileProvider, so each app able
        // to handle the intent is granted access to the URI. The authority string must match the
        // provider declared for the app.
        sms_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    LinearLayout l = receipeDialog.findViewById(R.id.receiptlayout);
                    l.setBackground(getDrawable(R.drawable.white_box));
                    final Bitmap b = getBitmapFromView(l);
                    File ipn = GenUtils.savebitmap(b, ORGINAL_RECEIPE.getReceipeNum(), getApplicationContext());
                    final Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("image/*");
                    l.setBackground(getDrawable(R.drawable.receipe_bg));
                    try{
                        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.syrazo.trippilite.provider", ipn);
                        Log.e("FILEURL",uri.toString());
                        List<ResolveInfo> resInfoList =
                                getApplicationContext().getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.taxireceipe));
                        it.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(it, getString(R.string.sendxls)));
                    }
                    catch( Exception e)
                    {
                        GenUtils.showToast("Oops! unable to do this request!",getApplicationContext());
                    }

            }
        });


        // Stores the receipt with its number and extra info, so the next load sees the same
        // receipt number.
        TMP_RECEIPE.setReceipeObj(ORGINAL_RECEIPE);
        boolean sumup = mSettings.getBooleanDefTrue("showsumup");
        AppCompatButton Pay_btn = receipeDialog.findViewById(R.id.button_charge);
        if (!sumup)
            Pay_btn.setVisibility(View.GONE);
        else
            Pay_btn.setVisibility(View.VISIBLE);
        final String c4 = mC;
        Pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            final String currency = c4;
            // The summary is reset from infoStr_SUMUP on each tap, so repeated taps do not stack
            // VAT and tip lines.
            finalInfoString =infoStr_SUMUP;
            boolean installed = GenUtils.checkIsSumUpInstalled(getApplicationContext());
            if (installed) {
                try {
                    // Only logs the installed version. A missing package is printed and the
                    // payment still goes on.
                    PackageInfo pInfo = getPackageManager().getPackageInfo("com.kaching.merchant", 0);
                    String sumUpversion = pInfo.versionName;
                    fireBaselogs("SumUpV-"+sumUpversion,"SUMUP");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    // VAT lines are added only when the VAT field is not empty. The rate itself is
                    // read from "taxivat", not from the field.
                    if (!vatcode.getText().toString().equals("") && vatcode.getText().length() > 0) {
                        String vat = String.valueOf( mSettings.getDoubleDef("taxivat", 10));
                        double vat_percent = mSettings.getDoubleDef("taxivat", 10);
                        double addvat = 0;
                        if (vat_percent > 0) {
                            try {
                                // VAT share of the VAT-inclusive price
                                addvat = (fullpriceFinal * vat_percent) / (100 + vat_percent);
                                ORGINAL_RECEIPE.vat = vat_percent;
                                ORGINAL_RECEIPE.vatprice = helpperUtils.roundTwoDecimals(addvat);
                                TMP_RECEIPE.setReceipeObj(ORGINAL_RECEIPE);

                            } catch (Exception e) {
                                Log.e("TIP", "VAT:" + e.toString());
                            }
                        }

                        if (tipValue > 0.0) {
                            finalInfoString += getString(R.string.tip_value) + " " + tipValue  +currency+", ";
                        }
                        if (aleValue > 0.0) {
                            finalInfoString += getString(R.string.discount) + " " + aleValue  + ",";
                        }



                        if (addvat > 0.0) {
                            finalInfoString += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", addvat) + " " + currency + ",";
                        }
                        finalInfoString += getString(R.string.incvat) + " " + vat + ",";
                        finalInfoString+= ORGINAL_RECEIPE.extrainfo;

                    }

                    try {
                        // Collapses the padding runs of 4, 5 and 8 spaces. An 8-space run first
                        // becomes 4 spaces through the 5-space replace, then 1 space through the
                        // last replace.
                        finalInfoString = finalInfoString.replace("     "," ");
                        finalInfoString = finalInfoString.replace("        "," ");
                        finalInfoString = finalInfoString.replace("        "," ");
                        finalInfoString = finalInfoString.replace("    "," ");
                    } catch (Exception e) {
                    }
                     String commondesc = finalInfoString;

                    String packagename = getApplicationContext().getPackageName();
                    // The result callback scheme depends on which package this build runs as.
                    String scheme = "mycallbackscheme";
                    if (packagename.contentEquals("com.syrazo.trippi.ajokki"))
                        scheme = "ajokkicallbackscheme";
                    else if (packagename.contentEquals("com.syrazo.trippilite"))
                        scheme = "cabidicallbackscheme";
                    String merchant_id = mSettings.getDbDefStr("merchantid","");

                    // A merchant id of 4 characters or fewer uses the URL API. The warning shows
                    // while the counter is 0 to 2, and the counter wraps at 15. So after the first
                    // three taps, the warning comes back only once the counter resets.
                    if (merchant_id.length() <=4)
                        {
                            if(missingidqueyr<=2)
                                showGeneralPopUp("SumUp", getString(R.string.sumupidmissing));
                            missingidqueyr++;
                            if (missingidqueyr >=15)
                            missingidqueyr=0;
                            // A new foreign transaction id is made on every tap.
                            Intent sumup = new Intent(Intent.ACTION_VIEW, Uri.parse("sumupmerchant://pay/1.0?" +
                                    "affiliate-key=YOUR_SUMUP_AFFILIATE_KEY" +
                                    "&app-id="+packagename+
                                    "&total="+fullpriceFinal+
                                    "&amount="+fullpriceFinal+
                                    "&currency="+currency+
                                    "&title=Taxi : "+commondesc+
                                    "&receipt-mobilephone="+""+
                                    "&receipt-email="+""+
                                    "&foreign-tx-id="+ UUID.randomUUID().toString()+
                                    "&skip-screen-success="+"false"+
                                    "&callback="+scheme+"://result"));
                            startActivity(sumup);

                            }
                        else 
                            {
                                SumUpPayment.Builder smp=SumUpPayment.builder()
                                        .affiliateKey("YOUR_SUMUP_AFFILIATE_KEY")
                                        .total(BigDecimal.valueOf(fullpriceFinal))
                                        .currency(getSumUpCurrency(currency))
                                        .title("TAXI : "+commondesc);
                                smp.addAdditionalInfo("Price",String.format(Locale.US, "%.2f",fullpriceFinal));
                                smp.addAdditionalInfo("From",ORGINAL_RECEIPE.getStartAddr());
                                smp.addAdditionalInfo("To",ORGINAL_RECEIPE.getEndAddr());
                                smp.addAdditionalInfo(
                                        "Distance",String.format(Locale.US, "%.2f",ORGINAL_RECEIPE.getTotalDistance()));
                                smp.addAdditionalInfo(
                                        getString(R.string.driver), mSettings.getDbDefStr("taxidriver", "00000"));
                                smp.addAdditionalInfo(
                                        "VehicleID", mSettings.getDbString("vechileid", false));

                                    SumUpPayment  payment= smp.foreignTransactionId(UUID.randomUUID().toString())
                                        .build();
                                 // Both pay buttons use request code 4002, so their results arrive
                                 // at the same handler.
                                 SumUpAPI.checkout(AjokkiMainActivity.this, payment, 4002);
                        }




                    // The dialog is closed only when starting the payment did not throw.
                    receipeDialog.cancel();
                } catch (Exception e) {
                    fireBaselogs(e.toString(),"SUMUP");
                    GenUtils.showToast("Sorry, unable to open payment GUI!",getApplicationContext());
                }
            } else {
                showPopUpNote("SumUp",getString(R.string.sumup_require_login));
            }

            }
        });

        AppCompatButton sumuplogin_btn = receipeDialog.findViewById(R.id.sumuplogin);
        sumuplogin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton preparecart_btn = receipeDialog.findViewById(R.id.button_prepare_card_terminal);
        preparecart_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton Pay_btn2 = receipeDialog.findViewById(R.id.button_charge2);
        if (!sumup)
            Pay_btn2.setVisibility(View.GONE);
        else
            Pay_btn2.setVisibility(View.VISIBLE);
        Pay_btn2.setOnClickListener(new View.OnClickListener() {
            // Opens the payment app directly, or its store page when it is not installed. Unlike
            // the other pay button, this appends to finalInfoString without first resetting it.
            @Override
            public void onClick(View v) {
                String incvat = getString(R.string.incvat);
                try {
                    if (!vatcode.getText().toString().equals("") && vatcode.getText().length() > 0) {
                        String vat = String.valueOf( mSettings.getDoubleDef("taxivat", 10));
                        double vat_percent = mSettings.getDoubleDef("taxivat", 10);
                        double addvat = 0;
                        if (vat_percent > 0) {
                            try {
                                addvat = (fullpriceFinal * vat_percent) / (100 + vat_percent);
                                ORGINAL_RECEIPE.vat = vat_percent;
                                ORGINAL_RECEIPE.vatprice = helpperUtils.roundTwoDecimals(addvat);
                                TMP_RECEIPE.setReceipeObj(ORGINAL_RECEIPE);
                            } catch (Exception e) {
                            }
                        }

                        finalInfoString += incvat + " " + vat + "%,\n";
                        if (addvat > 0.0) {
                            finalInfoString += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", addvat)+ ",";
                            finalInfoString+= ORGINAL_RECEIPE.extrainfo;
                        }
                    }
                } catch (Exception e) {
                }

                // getLaunchIntentForPackage returns null when the package is not installed.
                Intent i=getPackageManager()
                        .getLaunchIntentForPackage("com.kaching.merchant");

                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(i, 4002);
                } else {
                    try {
                        final Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.setData(Uri.parse("market://details?id=com.kaching.merchant"));
                        startActivity(myIntent);
                    } catch (Exception e) {
                        GenUtils.showToast("Sorry, unable to open payment GUI!",getApplicationContext());
                        fireBaselogs(e.toString(),"SUMUP");
                    }

                }
                receipeDialog.cancel();


            }
        });


        AppCompatButton receipebut = receipeDialog.findViewById(R.id.printe_btn);
        receipebut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SUMUID != null && SUMUPMERCHANTID != null && SUMUID.length()>3 && SUMUPMERCHANTID.length()>5)
                {
                    Intent sumup = new Intent(AjokkiMainActivity.this, ReceiptActivity.class);
                    sumup.putExtra("merchantId",SUMUPMERCHANTID);
                    sumup.putExtra("receiptCode",SUMUID);
                    startActivity(sumup);
                }
                else
                {
                    GenUtils.showToast(getString(R.string.nosumupreceipt),getApplicationContext());
                    // No SumUp receipt: print on a Bluetooth printer (the result arrives as 5300).
                    startActivityForResult(new Intent(AjokkiMainActivity.this, PrinterList.class), 5300);
                }

            }
        });
        AppCompatButton starpass = receipeDialog.findViewById(R.id.starpass);
        // Hands printing to an app registered for the starpassprnt scheme. If none is registered,
        // an error toast is shown.
        starpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("starpassprnt");
                builder.authority("v1");
                builder.path("/print/nopreview");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(builder.build());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    GenUtils.showToast(getString(R.string.error_occurred), AjokkiMainActivity.this);
                }
            }
        });

        AppCompatButton izetle = receipeDialog.findViewById(R.id.izetle);
        // The button is shown only when the app is installed, but its listener is set either way.
        boolean izettleinstalled = GenUtils.checkIsIzettleInstalled(getApplicationContext());
        if (izettleinstalled) {
            izetle.setVisibility(View.VISIBLE);

        } else {
            izetle.setVisibility(View.GONE);
        }
        izetle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                izettleWaring(fullpriceFinal);
            }
        });




        // A failure to show the dialog is only logged.
        try {
            receipeDialog.show();
        } catch (Exception e) {
            Log.e("receipe", e.toString());
        }

    }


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
                if (dutyObj.getDouble("sp") != mSpeed) {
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
            // Follow mode is switched off first, so the location tracker neither stops the move to
            // the route nor pulls the camera away from it.
            if (mFollow) {
                mFollow = false;
                GenUtils.showToast(getString(R.string.locatemeoff), this);
                invalidateOptionsMenu();
                stopMapLocator();
            }
            if (lastPoint != null) {
                mOSMMapView.getController().animateTo(lastPoint);
            }

            hideDashboardForced();
            mRouteIsOpen = true;

        } catch (Exception e) {
            Log.e("NAV", e.toString());
            fireBaselogs(e.toString(), "NAV");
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
                    showOdometerQuery();
                }
            } else {
                startProcedure(true, fixedPrice);
                activeBTH();
                showOdometerQuery();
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
            startButtonAction(false, false);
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
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://"));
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
        mFixedPrice = false;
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
                manager.cancel(1948321930);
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
            fireBaselogs(e.toString(), "MAP");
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
        else new AccountCreate(this, mSettings.getDouble("lastlat"), mSettings.getDouble("lastlong"), null, deviceToken).execute();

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
     * Builds one JSON snapshot of this vehicle and posts it with TaxiLocationPost. Any exception
     * is logged under "LocationPOST" and swallowed, so a failed build never reaches the caller and
     * nothing is posted.
     */
    public void updateFleetLocation()
    {

        Location location = null;

          try {
              // A cached mLocation wins. Otherwise getLocationNow(false) is tried first and
              // getLocationNow(true) only if that returns null. If both return null, nothing is
              // posted.
              if (mLocation==null)
              {
                  location = this.getLocationNow(false);

                  if (location == null) {
                      location = this.getLocationNow(true);
                  }

                  if (location==null) {
                      Log.e("LocationPOST","NO LOCATION 1!");
                      return;
                  }
              }
              else
              {
                  location=mLocation;
              }

              Log.e("LocationPOST","LOCAITON OK!");
               // The returned token task is not awaited, so the post below does not wait for the
               // forced refresh.
               if (mAuth!= null)  mAuth.getAccessToken(true);

               String fleetid = mSettings.getDbDefStr("fleetid", "0");
               String vechileID = mSettings.getDbString("vechileid", false);
               String taxiuid, smsphone, onlineState, taxicoInfo, driver, shortPass, deviceid, hasid, permanentfollow, msgToken;
               Map<String, String> timeStamp;
               new DeviceID(this);
               deviceid = DeviceID.getID();
               driver = mSettings.getDbString("taxidriver", false);
               taxiuid = mSettings.getDbString("taxiuid", false);
               smsphone = mSettings.getDbDefStr("smsphone", "");
               onlineState = mSettings.getDbDefStr("onlinestate", "0");
               String shiftState = mTaxiState;

               // Either check alone forces "NOTONSHIFT": onlinestate "0" (also the default when
               // unset) or shiftrun false. Only when both pass is mTaxiState sent, which starts as
               // "FREE".
               if (mSettings.getDbDefStr("onlinestate", "0").equals("0"))
               {
                    shiftState = "NOTONSHIFT";
               }

               if (!mSettings.getBooleanDefFalse("shiftrun")) //ei ole vuoross
               {
                   shiftState = "NOTONSHIFT";
               }

               taxicoInfo = mSettings.getDbString("taxicoinfo", false);

               timeStamp = ServerValue.TIMESTAMP;
               shortPass = mSettings.getDbDefStr("temptrack", "");
               permanentfollow = mSettings.getDbDefStr("permanenfollow", "");

               msgToken = mSettings.getDbDefStr("msgtoken", "");

               // hasid and MsgID come from the same call with the same arguments.
               hasid = helpperUtils.hashDeviceUID(this, mSettings);
               String MsgID = helpperUtils.hashDeviceUID(this, mSettings);

               deviceToken = msgToken;


               Boolean showprice = mSettings.getBooleanDefTrue("showpriceonpublic");

               // A fleet id of zero or one character is replaced by the device id. For example, an
               // unset fleetid reads as "0", has length 1, and is sent as the device id instead.
               if (fleetid == null || fleetid.length() <= 1)
               {
                   fleetid = deviceid;
               }

               if (msgToken == null)
               {
                   msgToken = "-";
               }

               Boolean clous = mSettings.getBooleanDefTrue("cloudlocation");

               if (permanentfollow.length() <= 5)
               {
                   permanentfollow = helpperUtils.getRandomString(15);
               }

               Boolean justfollow = mSettings.getBooleanDefFalse("justfollowme");

               // Outside taxi mode justfollow is always true, whatever "justfollowme" holds.
               if (!TAXIMODE)
               {
                   justfollow = true;
               }

               Log.e("FIREBASE", "INITIALIZE DONE " + mSettings.getDbDefStr("onlinestate", "0"));

               String sMode = mSettings.getDbDefStr("carsize", "-");


               new helpperUtils(this);
               JSONObject locationObj;

               locationObj = new JSONObject();
               locationObj.put("deviceid", deviceid);


               // Coordinates are only shared when cloud location is enabled
               if (clous) {
                   locationObj.put("lat", location.getLatitude());
                   locationObj.put("lng", location.getLongitude());
               } else {
                   // Zeros keep the lat and lng keys present even when cloud location is off. The
                   // bearing below is still taken from the real location.
                   locationObj.put("lat", 0);
                   locationObj.put("lng", 0);
               }


               locationObj.put("angle", location.getBearing());
               locationObj.put("fleetid", fleetid);
               locationObj.put("state", shiftState);

               locationObj.put("driver", driver);
               locationObj.put("carid", vechileID);
               locationObj.put("msgid", MsgID);
               locationObj.put("phone", smsphone);

               locationObj.put("cmid", msgToken);
               locationObj.put("hasid", hasid);

               locationObj.put("pricetag", priceTag());
               locationObj.put("name", taxicoInfo);
               locationObj.put("taximode", TAXIMODE);
               locationObj.put("carmode", sMode);
               locationObj.put("justfollow", justfollow);
               // The value sent is the "showpriceonpublic" setting, which defaults to true.
               locationObj.put("hideprice", showprice);
               // Language and green flag are isolated, so a failure here does not stop the post.
               try {
                   String language = Locale.getDefault().toString();
                   locationObj.put("lang", language);
                   Boolean isgreen = mSettings.getBooleanDefFalse("green_car");
                   locationObj.put("green", isgreen);
               } catch (Exception e) {

               }

               // The shift fields have their own try. If currentShiftTime or getBreakSeconds
               // throws, the fields already put stay and the post still goes out without the rest.
               try {
                   Boolean isonshift=mSettings.getBooleanDefFalse("shiftrun");
                   locationObj.put("shifton",isonshift);
                   Long shiftTimeinMinutes;
                   shiftTimeinMinutes = TaxiUtils.currentShiftTime(mSettings,this);
                   locationObj.put("shifttime",shiftTimeinMinutes);

                    int breakSec= HandleStatics.getBreakSeconds(mSettings);
                    locationObj.put("breaksec",breakSec);

               } catch (Exception e)
               {

               }
               Log.e("LocationPOST", "PREPARE SEND FROM MAIN");

               TaxiLocationPost mLocationPost = new TaxiLocationPost(this, locationObj);
               mLocationPost.execute();

           } catch(Exception e)
           {
               Log.e("LocationPOST","MAIN:"+e.toString());
           }

    }

    /**
     * Sets the drawer header and the nav menu groups from settings and the mode flags. Header
     * errors are logged and sent to Crashlytics, and the menu is still updated after them.
     */
    public  void updateLoginButtons()
    {
        try {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            TextView username;
            TextView loginT;
            TextView vechile;

            boolean cloudbtn = false;
            mCloud=cloudbtn;

            try {
                username = (TextView) headerView.findViewById(R.id.drawerusername);
                loginT = (TextView) headerView.findViewById(R.id.drawerlogin);
                vechile = (TextView) headerView.findViewById(R.id.drawervechile);

                String name = mSettings.getDbString("guname", false);

                try {

                    PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    int versionNumber = 0;
                        // From API 28 the long version code is read and cast to int. Older
                        // releases use versionCode.
                        versionNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? (int) pinfo.getLongVersionCode() : pinfo.versionCode;

                    boolean newlogin=mSettings.getBooleanDefFalse("new_login");
                    // Clears the stored name when "new_login" is unset, a name exists and the
                    // version is 685 or higher. The local name read above keeps its value for the
                    // rest of this pass.
                    if (!newlogin) {
                        if (name.length()>0&&versionNumber>=685) {
                            mSettings.setDbString("guname", "");
                        }

                    }
                } catch (Exception e)
                {
                }

                // A name of two or more characters is shown. Otherwise the fleet name is used, but
                // only when fleetid is longer than two characters, so the default "0" skips it.
                if (name.length() > 1) {
                    username.setText(name);
                    loginT.setVisibility(View.GONE);

                } else {

                    String fleetid = mSettings.getDbDefStr("fleetid","0");

                    if (fleetid.length()>2)
                    {
                        String fleetname=mSettings.getDbDefStr("fleetname","");
                        if (fleetname.length()>2) {
                            username.setText(mSettings.getDbDefStr("fleetname", ""));
                            username.setVisibility(View.VISIBLE);
                            loginT.setVisibility(View.GONE);
                            vechile.setVisibility(View.GONE);

                        } else
                        {
                            loginT.setVisibility(View.GONE);
                            vechile.setVisibility(View.GONE);
                            username.setVisibility(View.GONE);
                        }

                        // The header is disabled whenever a fleet id is present, whether or not a
                        // fleet name was shown.
                        if (headerView!=null)
                        {
                            headerView.setEnabled(false);
                        }

                    }

                    // The traffic button is hidden only on this no-name path.
                    if (TAXIMODE == false)

                    {
                        if (appendTraffic!=null)
                        appendTraffic.hide();
                    }
                }
            } catch (Exception e)
            {
                Log.e("DRAWER","LOGINB:"+e.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("updateLoginButtons", e.toString());

            }

            Menu navMenu=null;

            // This only logs. getMenu below then throws, the exception is caught further down, and
            // the menu stays unchanged.
            if (navigationView==null)
            {
                Log.e("DRAWER","NAV VIEW NULL!");
            }


            try {
                navMenu = navigationView.getMenu();

                if (navMenu==null) {
                    Log.e("DRAWER","MENU VIEW NULL!");
                }
                Menu myMenu=navMenu;
                MenuItem mBackup=myMenu.findItem(R.id.nav_backup);
                mBackup.setVisible(true);

                MenuItem mCloudBackup=myMenu.findItem(R.id.nav_cloud);
                mCloudBackup.setVisible(false);

                MenuItem mNavigice = myMenu.findItem(R.id.nav_navigate);

                navMenu.setGroupEnabled(R.id.navigroup, true);
                navMenu.setGroupVisible(R.id.navigroup, true);


                // Taxi mode turns the taximeter and maps groups on and group6 off. Transponder
                // mode then turns off all of them, including the navigate item.
                if (TAXIMODE) {
                    navMenu.setGroupEnabled(R.id.taximetergroup, true);
                    navMenu.setGroupVisible(R.id.taximetergroup, true);

                    navMenu.setGroupEnabled(R.id.group6,false);
                    navMenu.setGroupVisible(R.id.group6,false);
                    navMenu.setGroupEnabled(R.id.mapsgroup,true);
                    navMenu.setGroupVisible(R.id.mapsgroup,true);

                    navMenu.findItem(R.id.nav_navigate).setTitle(R.string.fixedheader);
                    mNavigice.setVisible(true);

                    navMenu.setGroupVisible(R.id.navigroup, true);
                    navMenu.setGroupVisible(R.id.navigroup, true);

                    if (mTranspondermode)
                    {
                        navMenu.setGroupEnabled(R.id.group6,false);
                        navMenu.setGroupVisible(R.id.group6,false);
                        navMenu.setGroupVisible(R.id.navigroup, false);
                        navMenu.setGroupVisible(R.id.navigroup, false);

                        navMenu.setGroupEnabled(R.id.taximetergroup, false);
                        navMenu.setGroupVisible(R.id.taximetergroup, false);
                        navMenu.setGroupEnabled(R.id.navigroup,false);
                        navMenu.setGroupVisible(R.id.navigroup,false);

                        navMenu.setGroupEnabled(R.id.mapsgroup,false);
                        navMenu.setGroupVisible(R.id.mapsgroup,false);

                        mNavigice.setVisible(false);
                    }



                    ImageButton googlebutton=(ImageButton) findViewById(R.id.googlemaps);
                    googlebutton.setVisibility(View.GONE);

                } else {
                    navMenu.setGroupEnabled(R.id.taximetergroup, false);
                    navMenu.setGroupVisible(R.id.taximetergroup, false);

                    navMenu.setGroupEnabled(R.id.group6,false);
                    navMenu.setGroupVisible(R.id.group6,false);

                    // Outside taxi mode, group6 is shown only for the com.syrazo.trippilite
                    // package.
                    if (getPackageName().contentEquals("com.syrazo.trippilite")) {

                        navMenu.setGroupEnabled(R.id.group6,true);
                        navMenu.setGroupVisible(R.id.group6,true);

                        navMenu.setGroupEnabled(R.id.taximetergroup, false);
                        navMenu.setGroupVisible(R.id.taximetergroup, false);
                    }


                    navMenu.findItem(R.id.nav_navigate).setTitle(R.string.menu_navigate);
                    navMenu.setGroupVisible(R.id.navigroup, true);
                    navMenu.setGroupVisible(R.id.navigroup, true);
                }

                //MESSAGE CENTER
                if (TAXIMSGCENTER) {
                    navMenu.setGroupEnabled(R.id.messagegroup, true);
                    navMenu.setGroupVisible(R.id.messagegroup, true);
                } else {
                    navMenu.setGroupEnabled(R.id.messagegroup, false);
                    navMenu.setGroupVisible(R.id.messagegroup, false);
                }


                // This block has the final say on navigroup. It is shown only with overlay
                // permission and outside transponder mode, which overrides every earlier setting
                // of that group above. In taxi mode it also re-shows the maps button that was
                // hidden earlier.
                if (Settings.canDrawOverlays(this)&&(!mTranspondermode)) {
                    navMenu.setGroupEnabled(R.id.navigroup, true);
                    navMenu.setGroupVisible(R.id.navigroup, true);

                    if (TAXIMODE&&(!mTranspondermode)) {
                        ImageButton googlebutton=(ImageButton) findViewById(R.id.googlemaps);
                        googlebutton.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    navMenu.setGroupEnabled(R.id.navigroup, false);
                    navMenu.setGroupVisible(R.id.navigroup, false);
                }

            } catch (Exception e)
            {
                Log.e("DRAWER",e.toString());
            }

        } catch (Exception e)
        {
            Log.e("DRAWER",e.toString());
        }
    }

  public void updateRoute(String finalRoute) {
    }

    /**
     * WorkTime callback. Refreshes the user label, posts the location so the server sees the new
     * shift state, and updates the trans button.
     */
    @Override
    public void workDone()
    {
        Users mUser;
        try {
            mUser = new Users(this);
            String driver= mSettings.getDbString("taxidriver", false);
            String driverName=mUser.userFullName(driver);
            TextView user=(TextView) findViewById(R.id.current_user);

            if (mSettings.getBooleanDefFalse("shiftrun")) {
                user.setText(getString(R.string.onshift) + " " + driverName);
            }
            else {
                user.setText(driverName);
            }

        } catch (Exception e)
        {

        }

        GenUtils.showToast(getString(R.string.workdone),this);

        updateFleetLocation();

        transButtonState();
        boolean shiftLogin = mSettings.getBoolean("shiftlogin");
        // The flag is cleared before restartME, so the restarted activity does not log out again.
        if (shiftLogin) {
            mSettings.setBoolean("shiftlogin", false);
            GenUtils.showToast(getString(R.string.logged_out), this);

            restartME();

        }
    }

    /**
     * Reuses the shared custom_alert layout and hides its checkbox and icons. Cancel does nothing,
     * and the positive button starts the shift.
     */
    public  void warningNoShift()
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(AjokkiMainActivity.this,R.style.MyMaterialAlertDialog2);

        View inflater = getLayoutInflater().inflate(R.layout.custom_alert, null);

        TextView text;
        text = (TextView) inflater.findViewById(R.id.textmsg);

        TextView subheading4 = (TextView) inflater.findViewById(R.id.exemptionSubHeading4);

        subheading4.setText(getString(R.string.requreshift));
        text.setText(getString(R.string.requreshiftdesc));

        CheckBox rateCheckBox = (CheckBox) inflater.findViewById(R.id.skip);
        rateCheckBox.setVisibility(View.GONE);
        ImageView smiley = (ImageView) inflater.findViewById(R.id.imageViewSmiley);
        smiley.setVisibility(View.GONE);
        ImageView sad = (ImageView) inflater.findViewById(R.id.imageViewSad);
        sad.setVisibility(View.GONE);

        dialog.setCustomTitle(inflater)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { // define the 'Cancel' button
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getString(R.string.startshift), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        callStartShift();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Resets the meter displays only while the meter is not running. While running, a "cannotdo"
     * toast is shown unless forceRun is set.
     */
    public  void zerometter(Boolean forceRun)
    {

        TextView priceText = null;

        if (!running) {

            try {
                priceText = (TextView) findViewById(R.id.fareBtxt);
                priceText.setText("00.00");

                TextView kilometers = (TextView) findViewById(R.id.distanceBtxt);
                if (mSettings.isMetric()) {
                    kilometers.setText("0 km");
                } else {
                    // "M" is the non-metric distance label.
                    kilometers.setText("0 M");
                }

                TextView time = (TextView) findViewById(R.id.timeBtxt);
                time.setText("00:00:00");

                // These flags are reset after the view lookups in the same try, so an exception
                // from a view skips them.
                WaitingMode = false;
                AirportMode = false;

                if (TAXIMODE) {
                    TextView distancePriceText = (TextView) findViewById(R.id.distancePriceText);
                    distancePriceText.setText("0.0");

                    TextView timepricetext = (TextView) findViewById(R.id.timepricetext);
                    timepricetext.setText("00:00:00");

                    TextView waitingPriceText = (TextView) findViewById(R.id.waitingPriceText);
                    waitingPriceText.setText("00:00:00");
                }


            } catch (Exception e) {

            }

            // The bottom state is reset outside the try, so it still runs when a view lookup
            // fails.
            if (TAXIMODE) {

                setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);

            }
        }
        else {
            Log.e("cannotdo", "cannotdo 6");

            if (!forceRun) {
                GenUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
            }
        }
    }

    /**
     * Starts a "LOGIN" post with the subscription flag and hash. The stored drivecount is read
     * right after starting it, and any exception is only logged.
     */
    public void updateToServer()
    {
        Log.e("POST","UPDATE TO SERVER!");
        try {
            RestPost mPost;

            mPost = new RestPost(this, mIsSubs, helpperUtils.getShaNew(getApplicationContext()), this, false, "", "LOGIN");
            mPost.executePostTask();

            // Reads whatever drivecount is stored at this moment.
            mDrive=mSettings.getInt("drivecount");

        } catch (Exception e) {
            Log.e("POST",e.toString());

        }
    }
}
