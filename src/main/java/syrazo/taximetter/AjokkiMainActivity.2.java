package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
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
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.Polyline;

/**
 * <p>Main activity for TaxiMetter</p>
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment,FuelSettings.OnFuelSettingsView, HudFragment.OnHudView, loginFragment.OnAboutView,
        NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,AccountLogin.AsyncPost, GetRequests.AsyncPost,
        AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView{

    /**
     * The receivers below read mSettings without a null check, so it must be set before they
     * receive a broadcast.
     */
    public static AppSettings mSettings;
	private final long mLastLocUpdate = 0;
	private long mLastPushLocUpdate = 0;
	
	private final float mLocInterval = 300000;
	private final float mAlertTime =   300000;

	private long mLastAlert = 0;

	private final Thread updateThread = null;
	private final Thread updateCarPositThread = null;
	private final Thread cameraUpdateThread = null;

    private final Thread nearCameraThread = null;
    private final Thread zoomThread = null;

    private boolean mDisableTiltedMap = true;


    public DisplayUpdate dpUpdate;

    /**
     * The taxi state starts as FREE; a taxi-mode time tick switches it to RESERVED.
     */
    String mTaxiState = "FREE";

    private final List<Polyline> mHistoryOverlay = new ArrayList<>();

	public long old_time = 0L;
    public boolean mBackupActivityOpen = false;

 	//current panel position
 	private final double MAP_DEFAULT_LATITUDE=65.32;
 	private final double MAP_DEFAULT_LONGITUDE=19.83;

 	public final int YOURAPP_NOTIFICATION_ID = 1002203823;
 	private final int SPLASH_DISPLAY_LENGTH = 4000;
 	private final int PRVENT_TIMER = 3000;
 	private final int SHOW_REMINDER = 7000;

	private boolean mShowDashboard = true;
	private final boolean mProximityCheck = false;

 	public boolean paused = false;
 	
 	//do we follow location
 	private boolean mFollow = true;
 	//are we drawing route
 	private boolean mDrawRoute = false;
 	//are we navigating!
 	private boolean mNavigate = false;
 	public boolean mIsFinCamSubs = false;
 	//running gps speed detector / location reader
 	public boolean running = false;
 	private boolean mPreventStart = false;
 	private boolean mNavFragmentOpen = false;
 	//are we running obd updater
 	private boolean mOBDRun = false;
 	
 	private final boolean mPaused = false;
 	
 	//are we inconnection fails mode
 	private boolean connfails = false;

 	//are we running hud mode
 	private boolean mHudFragmentOpen = false;

 	private boolean apppaused = false;
 	//option for is 3d mapview in use
 	private boolean m3DmapView = false;

 	//TaxiModeVariables
 	public boolean WaitingMode = false;
 	public boolean SpeedWait = false;

 	public boolean E1FeeMode = false;
 	public boolean E2FeeMode = false;
 	public boolean E3FeeMode = false;
 	public boolean E4FeeMode = false;
 	public boolean E5FeeMode = false;
 	public boolean E6FeeMode = false;
 	public boolean E7FeeMode = false;
 	public boolean E8FeeMode = false;
 	public boolean AirportMode = false;
 	public boolean mZeroRun = false;

 	public boolean TAXI_LANDSCAPE = false;

 	public boolean TAXIMODE = false;
 	public boolean TAXIMSGCENTER = false;

 	boolean CURRENTNIGHTMODE = false;
	/**
	 * The receiver compares this against 20 to choose night prices; 10 is the starting value.
	 */
	public int taxiPriceMode = 10;//taxi day/night mode

    public String infoStr_SUMUP="";

 	public ArrayList<String> mExtraFeeString = new ArrayList<>();
 	
 	private final float LocUpdateIntervall = 60000;

 	public double fullpriceFinal=0.0;
 	public double tipValue =0.0;
 	public double aleValue =0.0;
    public double discount =0.0;

	public boolean R_INITIAL=true;

	//Drive info data
 	private double current_distance = 0;
 	private double calcFare = 0;
 	private double distance_num = 0;
  	
 	// Current Tarifs
 	public int mSelectecTarif = 0; //selectedTarif
 	public double[] mFareRates = new double[]{1.0d, 1.0d, 1.0d, 1.0d};//tarif rates
	public double[] mNightFareRates = new double[]{1.0d, 1.0d, 1.0d, 1.0d};//tarif rates
	public double mActiveRate = 1.0d;//current enabled rate
    public int mActiveRateOrder=1;

    private int mWarnsens = 0;

    private final List<Double> mpgAr = new ArrayList<>();
    private final List<Double> wholeMPGAr = new ArrayList<>();
    private final List<Integer> speedAr = new ArrayList<>();

    private final String market = "GL-AJOKKI";

	private ProximityReceiver proxReceiver = null;
	private final String PROX_ALERT = "com.syrazo.taximetter.ajokki.PROXIMITY_ALERT";
 	
 	public boolean mRouteIsOpen = false;
 	public boolean skipFlash = false;
    
    public boolean mSumUpIsLogedIn = false;
    public AppBillingManager mBillingManager;
    public String selected_payment_type="99";

    String SUMUID=null;
    String SUMUPMERCHANTID=null;
    String token="";

    private final boolean specialTariff = false;

    /**
     * Both mTranspondermode and mCustomFeeIsEnabled start as Boolean.FALSE through the chained
     * assignment.
     */
    public Boolean mTranspondermode = mCustomFeeIsEnabled = Boolean.FALSE;

    private boolean trackerThreadRunning = false;
    private long lastLocationUpdateTime = 0L;
    private long lastAlertTime = 0L;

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

 	/**
 	 * The whole shift intent is forwarded unchanged to updateGUI.
 	 */
 	private final BroadcastReceiver shiftBreakBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
        public void onReceive(Context context, Intent intent) {

			updateGUI(intent);
            
		}
	};

 	private final BroadcastReceiver mGCMMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };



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
                                double customFistanceFee = (double)mSettings.getDoubleDef("customfistancefee",0.0);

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

                   // The airport key is looked at only when there is no waitingtime key.
                   // AirportMode is set here but never cleared by this receiver.
                   if (bundle.containsKey("waitingtime"))
                   {
                        	 int wTime = bundle.getInt("waitingtime");
                   }
                   else if (bundle.containsKey("airport"))
                   {
                	   AirportMode = true;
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
                                double mDef  = (double)mSettings.getDoubleDef("soldidiscount",0.0);
                                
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
                    } else if (bundle.getString("state").compareTo("stop") == 0) {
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
}
