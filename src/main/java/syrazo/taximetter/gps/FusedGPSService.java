/*
 * Runs a trip meter as a foreground service: fused location fixes arrive once a second, pass a
 * plausibility filter, and feed distance and fare into a TaxiData calculator and a ReceipeMode
 * receipt, while a one-second Timer counts time, waiting and auto-stop. Each start command goes
 * through onStartCommand, callCommonStuffs and initAll, which build the receipt and TaxiData,
 * start the clock and location listener, and ask GeoHelper for the start address. The UI steers
 * the trip with local broadcasts handled by mMainReceiver. Results go out through SenBroadCast and
 * local broadcasts and are mirrored into TempData so an unfinished trip can be restored. Stopping
 * runs serviceTearDown, then an end-address lookup or the no-network path, then SaveData,
 * AssyncSaveData and finally SaveProcessFinish.
 */
package syrazo.taximetter.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.Defines;
import syrazo.taximetter.HeadLayer;
import syrazo.taximetter.TaxiSoundNotification;
import syrazo.taximetter.assynctasks.AssyncSaveData;
import syrazo.taximetter.broadcasts.SenBroadCast;
import syrazo.taximetter.models.Correction;
import syrazo.taximetter.models.ExtraFee;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.routerecord.RouteRecorder;
import syrazo.taximetter.services.BTPollServiceAjokki;
import syrazo.utils.DeviceID;
import syrazo.utils.GeoHelper;
import syrazo.utils.MyLog;
import syrazo.utils.PlaceNotification;
import syrazo.utils.TaxiData;
import syrazo.utils.helpperUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the delegate for both GeoHelper address lookups and the AssyncSaveData save, so geocoder
 * results and save completion come back into this instance through the callback methods below.
 */
public class FusedGPSService extends Service implements GeoHelper.AsyncGeocoderReponse, AssyncSaveData.AsyncSaveResponse {

    //Polling service for GPS data


    private static final java.lang.Class[] mStartForegroundSignature = new java.lang.Class[]{
            int.class, Notification.class};
    private static final java.lang.Class[] mStopForegroundSignature = new java.lang.Class[]{
            boolean.class};
    /**
     * Read from the "reverseviagoogle" setting in callCommonStuffs and passed as FORCE to
     * GetLocation, where it picks which trailing flags getLocationAddr hands to GeoHelper.
     */
    private boolean mForceToGoogle = false;
    private boolean mInAir, mLegacy;

    /**
     * Persistent scratch store for the running trip: the clock, distance and fare updates write
     * into it, and resetTempData reads it back when the "nokfinalize" setting marks an unfinished
     * trip.
     */
    private TempData tempData;
    /**
     * Set once AssyncSaveData has been started, and again in SaveProcessFinish; SaveData returns
     * early while it is true, so the timer, geocoder, no-network and powerfail paths that all call
     * SaveData produce one save.
     */
    private boolean alreadySaved = false;

    /**
     * Previous fix used for distance; it changes only in dataCalc, whereas mLastLocation is
     * replaced by every fix that passes isLocationValid.
     */
    private Location mLastLoc;
    public Location mLastLocation;
    /**
     * Set only by AutoStop; onDestroy then skips setFinalLocation, and SaveProcessFinish stops the
     * service and may start the BT poller only when it is set.
     */
    private boolean    mAutoStop = false;
    /**
     * Enabled from the "autoconnect" setting; while on and not in taxi mode, timeTask counts
     * seconds at or below autostop_min_speed km/h into autostop_time and tears the service down
     * when the count reaches autostop_time_in_sec.
     */
    private boolean    autostop       = false;
    private boolean    autostop_run   = false;
    private final int  autostop_min_speed     = 10; //10 km/h
    private int        autostop_time_in_sec           = 120; //120 sec
    private int        autostop_time         = 0;

    /**
     * Loaded from "lowspeedlimit"; in taxi mode with auto waiting, a converted speed at or below
     * this value turns on waiting mode in legacyFormula.
     */
    public double lowSpeed = 0.0;

    private RouteRecorder mRouteRecorder;
    //Notification
    private PendingIntent contentIntent;


    /**
     * One-shot fallback created by serviceTearDown that calls SaveData after 5 seconds in case no
     * geocoder callback saves the trip; SaveData cancels it on entry.
     */
    private Timer saveDataTimer;
    /**
     * Drives timeTask once per second; initAll replaces it on every start command and
     * serviceTearDown cancels it.
     */
    private Timer timer;

    /**
     * Millisecond time of the last own-location update; compared with mLocInterval (300000 ms) so
     * updateUserLocation and setFinalLocation act at most once every five minutes.
     */
    private long mLastLocUpdate = 0;

    private final double mLocInterval = 1000 * 60 * 5;// Every 5 minutes
    private final double waitingInterval = 1000 * 60 * 1; //Every minute

    private double waitingPrice = 0.0;
    public long mLastTime;


    private double current_distance = 0.0;
    /**
     * The service's own running fare, kept apart from TaxiData; it is broadcast at second 2 and
     * adjusted by receiver commands, while the fare that is broadcast each update and saved comes
     * from TaxiData.
     */
    private double calcFare = 0.0;
    private final double waitFare = 0.0;
    private final double minuteFare = 0.0;


    private Defines.FuelType mFuel = Defines.FuelType.BENSINE;

    public long lastTime = 0;
    public int saveCount = 0;


    /**
     * Clock fields: mSeconds stays in 0–59, mMinutes rolls into mHours at 60, mHours wraps to 0 at
     * 99, and mTotal_seconds counts every tick without wrapping.
     */
    private int mSeconds = 0; //Timercounter loop;
    private int mMinutes = 0;
    private int mTotal_seconds = 0;
    private int mStartOdo = 0;
    private double full_dist_in_km = 0.0;
    private double startval = 0.0;

    private int mHours = 0;

    /**
     * Receipt for the current trip; callCommonStuffs replaces it on each start command, and it is
     * written to TempData only in taxi mode.
     */
    private ReceipeMode currentReceipe;

    private double pricePerMinute = 0.0;
    private double airportPrice = 0.0;

    private double e1Price = 0.0;
    private double e2Price = 0.0;
    private double e3Price = 0.0;
    private double e4Price = 0.0;
    private double e5Price = 0.0;
    private double e6Price = 0.0;
    private double e7Price = 0.0;
    private double e8Price = 0.0;

    /**
     * Set by the "pause" command and cleared by "resume"; while true, stage lookups are skipped
     * and sendData writes nothing unless forced.
     */
    private boolean pause = false;
    private final boolean mSendBroadcast = true;
    private boolean mAutorun = false;
    private boolean mRunning = false;
    /**
     * While true dataCalc adds no distance and timeTask accrues waiting; it is set manually by the
     * "waiting" command, by low speed in legacyFormula, or after 15 seconds without distance.
     */
    private boolean WaitingMode = false;
    /**
     * True only when waiting was switched on by speed, so the UI can tell automatic waiting from
     * the manual toggle, which always clears it.
     */
    private boolean SpeedWaiting = false;
    private boolean TimePriceMode = false;
    private boolean TimeAndDistanceMode = false;
    private boolean AirportMode = false;
    private boolean CustomStartFee = false;

    private boolean E1FeeMode = false;
    private boolean E2FeeMode = false;
    private boolean E3FeeMode = false;
    private boolean E4FeeMode = false;
    private boolean E5FeeMode = false;
    private boolean E6FeeMode = false;
    private boolean E7FeeMode = false;
    private boolean E8FeeMode = false;

    private boolean CUSTOMDISTANCEFEE = false;

    private boolean CUSTOMTIMEFEE = false;
    private double CUSTOMTIMEFEEVALUE = 0.0;

    private String E1name = "";
    private String E2name = "";
    private String E3name = "";
    private String E4name = "";

    private final String E5name = "";
    private final String E6name = "";
    private final String E7name = "";
    private final String E8name = "";



    public TaxiSoundNotification sound;

    private boolean mFaster = false;


    private int  mUpdateCycle    = 200;
    public  boolean mSecond      = false;
    public  boolean mBackground  = false;

    private  AppSettings settings;

    private double mMultiplerie = 1.0;
    private double mLitre = 1.6;
    private double multiplerie = 1.0;

    private final int   YOURAPP_NOTIFICATION_ID = 1002203823;

    private final Object[] mStartForegroundArgs     = new Object[2];
    private final Object[] mStopForegroundArgs     = new Object[1];

    private AssyncSaveData mSaveDataProcess;

    public int locFailCount = 0;
    public boolean locFailed = false;

    //GEO addresses

    private String mStartingAdress  = "";
    /**
     * Address text for the trip description: the start, the middle part that collects stages,
     * pauses and manual points, and the end are concatenated into "temp_desc" when the trip ends.
     */
    private String mEndingAdress    = "";
    private String mMidleAdress     = "";
    private String mLastStreet      = "";
    public String mFullStage        = "";
    /**
     * Last stage street added to mMidleAdress; StageReady uses it to skip appending the same
     * street twice in a row.
     */
    public String mLastStage        = "";
    private String DRIVE_UNIQ_ID;


    private boolean mWeHaveSpeed    = false;
    private double mSpeedMS         = 0.0;
    private boolean mTaxiMode       = false;
    private boolean mAutoWaiting    = false;



    private boolean headWidget      = false;


    private HeadLayer mHeadLayer;

    private PlaceNotification notify;

    // -----------------    TAXIMODE AND CO
    private TaxiData mTaxiData;
    public double mWaitStamp        = 0;
    public int mWaitStampsek        = 0;
    public double mStamp            = 0.1;
    public double mCurrentPrice     = 0;
    public double mPrevPrice        = 0;
    private int waitingTime         = 0;
    private int driveTime           = 0;
    private boolean mFixedPrice     = false;
    private double mFixedPriceVal   = 0.0;

    //END TAXI MODE AND CO



    private boolean headwidgetvisible   = false;
    /**
     * Guards setNotification so startForeground runs only once, even though onCreate and every
     * onStartCommand call it.
     */
    private boolean foreGroundRunning   = false;

    private boolean AUTOSTART           = false;
    private boolean ZERORUN             = false;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    private String disp_distance   =   "0.0";
    private String disp_fare       =  "0.00";


    private String mDisp_time;
    private String mDisp_distance;
    private final double fare_kassa     = 0.0;

    private long mLastStageUpdate = 0;
    /**
     * Minimum gap of 30000 ms between stage address lookups in updateStage.
     */
    private long mStageInverval   = 1000*30;
    private boolean mSaveStage    = false; //By default false.


    /**
     * Compared directly with Location.getSpeed, which is in m/s, so stage lookups happen only at
     * or below 25 m/s.
     */
    public int stageMinSpeed = 25;

    private boolean startCoordinatesSaved = false;
    private boolean measurementFailed = false;
    /**
     * Time of the last accepted fix; isLocationValid accepts any fix unconditionally once this is
     * more than 10 seconds old.
     */
    private long lastMeasurementTime = 0;


    private double mDistance            = 0;
    /**
     * Distance rate and tariff number read from "activerate" and "activeratenum"; activeRateNum
     * decides which of the receipt's T1–T4 distances a fix is added to.
     */
    private double activeRate           = 0;

    private int activeRateNum           = 1;

    public double mFareRate = 1.48;
    private String mStart_date;
    private String mStart_time;

    private double mDistance_num = 0.0;




    private boolean mPgen   = false;



    /**
     * Started-only service: binding returns null, so other components reach it only through start
     * intents and local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Going foreground first, before any setting is read, so the foreground notification is in
        // place even if the setup below fails.
        setNotification();

        // If any of these constructors throws, the rest of the block is skipped and the remaining
        // fields stay null; the exception is only logged.
        try {
            //Get app settings
            this.settings   = new AppSettings(getApplicationContext(),"SyrazoAjokki");
            this.sound      = new TaxiSoundNotification(getApplicationContext());
            setActiveRate();
            this.tempData   = new TempData(getApplicationContext());
        } catch(Exception e) {
            Log.e("ERROR",e.toString());
        }
    }

    @Override
    public void onDestroy() {
        Log.e("TaxiMetterGPSSTOP","DESTROY GPS SERVICE");
        super.onDestroy();

        if(mHeadLayer!=null) {
            mHeadLayer.destroy();
            mHeadLayer = null;
        }

        // Only a stop that did not come from AutoStop updates the final own-location stamp.
        if(!mAutoStop){
            setFinalLocation();
        }
        mRunning = false;

        // Runs even after AutoStop already tore down; the second pass schedules another fallback
        // timer and end lookup, and alreadySaved stops SaveData from saving twice.
        serviceTearDown();

        // Removing updates before dropping the references stops the location callback from running
        // into a destroyed service.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
            mLocationCallback = null;
        }




        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainReceiver);
        } catch (Exception e) {
            Log.e("TaxiMetterGPS", "Err: "+e.toString());
        }

        // Creates the sound helper if needed so the stop sound plays even when onCreate failed to
        // make one; any failure is swallowed.
        try {
            if(sound==null) {
                sound = new TaxiSoundNotification(getApplicationContext());
            }
            if(sound!=null) {
                sound.playStop();
            }

            sound = null;
        } catch(Exception e) {

        }
        if(notify!=null) {
            notify.removeNotification();
        }
        System.gc();
        Log.e("TaxiMetterGPS","DESTROY GPS SERVICE DONE");
    }

    /**
     * Reached from the "teardown" command and from the timer's auto-stop; marking the stop as
     * automatic lets SaveProcessFinish stop the service once the save completes.
     */
    private void AutoStop() {
        mRunning    = false;
        mAutoStop   = true;
        serviceTearDown();
    }

    /**
     * Builds three display lines from TaxiData totals and sends them to the front end; for example
     * a distance of 12.34 and a distance fare of 18.5 give "12.3 km = 18.50" plus the currency
     * symbol from helpperUtils.
     */
    public void sendTotalFares() {
        double total_distance_fare = 0.0;
        double total_time_fare     = 0.0;
        double total_waitingfare  = 0.0;

        total_distance_fare             = mTaxiData.getTotalDistance();
        int waitingTime                 = currentReceipe.getTotalWaitingSec();
        mTaxiData.getTotalSeconds();
        total_time_fare                 = mTaxiData.getTotalTimeFare();
        double total_distance_totalfare = mTaxiData.getTotalDistanceFare();
        total_waitingfare               = mTaxiData.getTotalWaitingFare();

        Intent intent = new Intent();
        intent.setAction("com.syrazo.taximetter.trippilite.front");

        String unit_str        = "";

        if(settings.isMetric()) {
            unit_str= "km";
        } else {
            unit_str= "M";
        }

        String currencyStr ="";
        currencyStr = settings.getDbDefStr("taxicurrency","EUR");
        String currency_char = helpperUtils.getCurrencySym(currencyStr);
        //tarifstart
        intent.putExtra("tarifdisp1",String.format("%.1f", total_distance_fare)+" "+unit_str+" = "+String.format("%.2f", total_distance_totalfare)+currency_char);
        // The time line uses the service clock's mTotal_seconds, while the waiting line uses the
        // receipt's waiting seconds.
        intent.putExtra("tarifdisp3",helpperUtils.getTimeStr(mTotal_seconds)+" = "+String.format("%.2f", total_time_fare)+currency_char);
        intent.putExtra("tarifdisp2",helpperUtils.getTimeStr(waitingTime)+" = "+String.format("%.2f", total_waitingfare)+currency_char);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Without network, or without any last known fix, falls back to callNoNet, which uses the
     * generic trip name and, for an end query, saves right away; otherwise the address is looked
     * up through getLocationAddr.
     */
    private void GetLocation(boolean isEnd, boolean isStart, boolean FORCE, boolean isService_stop) {
        // analyze lastKnownLocation

        if(!checkInternetConnection()) {
            Log.e("ADDRESS","no connection!!!");
            callNoNet(isEnd, isStart, FORCE);
        } else {
            Location lastKnownLocation = getLastKnownLocation();
            if (lastKnownLocation != null) {
                double lat = lastKnownLocation.getLatitude();
                double lng = lastKnownLocation.getLongitude();
                // The argument order differs from this method's: isStart goes first and isEnd
                // lands in getLocationAddr's isParking parameter.
                getLocationAddr(isStart, isEnd, lat, lng, FORCE, isService_stop);
                // Stored as "lat,lng", for example "1.5,2.5", under the end or start key depending
                // on isEnd.
                tempData.setStringVal(isEnd ? "temp_end_gps" : "temp_start_gps", lat + "," + lng);
                startCoordinatesSaved = true;
            } else {
                Log.e("GetLocation", "Location is null");
                callNoNet(isEnd, isStart, FORCE);
            }
        }
    }



    /**
     * Only advances mLastLocUpdate and logs when logged in and at least five minutes have passed;
     * nothing else is sent.
     */
    private void setFinalLocation() {

        try {
            if(settings.getBoolean("logedin")) {
                long now_time = System.currentTimeMillis();
                long delta = now_time - mLastLocUpdate;
                Log.d("Delta: ",":"+delta);
                if (delta >= mLocInterval) {
                    mLastLocUpdate = now_time;
                    MyLog.d("OWNLOC", "update own location " + delta + ">=" + mLocInterval);
                }
            }
        } catch(Exception e) {
            Log.e("GPS-SEVICE", "FINAL LOC:"+e.toString());
        }

        Log.e("TaxiMetterGPS", "FINAL LOCATIO DONE");

    }

    /**
     * Returns true only when an active network exists and reports both available and connected;
     * any exception gives false.
     */
    private boolean checkInternetConnection() {
        boolean connection_ok = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)  this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = (activeNetwork != null) &&
                    ( (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected()));
            if(isConnected) {
                connection_ok = true;
            }
        } catch(Exception e) {

        }
        return connection_ok;

    }

    /**
     * Asks every enabled provider for its last fix and keeps the one with the smallest accuracy
     * radius, so a 12 m fix beats a 30 m one; returns null when no provider has a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            try {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            } catch (Exception e) {
                Log.e("Provider6", e.toString());
            }
        }
        return bestLocation;
    }



    /**
     * Writes the coordinates onto the receipt as departure or arrival before the lookup starts, so
     * the receipt has them even if no address ever comes back.
     */
    private void getLocationAddr(boolean isStart, boolean isParking, double lat, double lng, boolean FORCE, boolean isService_stop) {

        try {
            Log.d("EXUTE ADDRES GET!:", "" + isStart + " Google:"+FORCE+" Teardown:"+isService_stop);
            if (!isStart) {
                Log.e("TaxiMetterGPSSTOP", "END ADDRESS QUERY!");
            }

            GeoHelper aWAdd = new GeoHelper(getApplicationContext(), false, false);
            aWAdd.delegate = this;

            if (isStart==true) {
                currentReceipe.DepLocGPSx = String.valueOf(lat);
                currentReceipe.DepLocGPSy = String.valueOf(lng);

            }
            else {
                Log.e("TaxiMetterGPSSTOP", "ARRIVAL SET");
                currentReceipe.ArrLocGPSx = String.valueOf(lat);
                currentReceipe.ArrLocGPSy = String.valueOf(lng);
            }


            // Four cases choose GeoHelper's trailing flags: start with FORCE, start without, end
            // with FORCE, and everything else, which includes an end query without FORCE.
            if (isStart == true && FORCE == true) { //First start, via Google
                aWAdd.execute(lat, lng, 1.0,1.0,1.0);
            } else if(FORCE == false & isStart==true) { // In taxi mode
                aWAdd.execute(lat, lng, 1.0, 1.0,0.0);
            } else if(isStart==false && FORCE==true )  { //END stop
                aWAdd.execute(lat, lng, 1.0,1.0,1.0);
            } else { //Stage query
                aWAdd.execute(lat, lng, 1.0, 0.0, 0.0);
            }

        } catch(Exception e) {
            // When the lookup cannot even start, the description falls back to the generic trip
            // name and an end query saves immediately instead of waiting for a callback.
            Log.e("GPS-SERVICE","SAVE SAFE:"+e.toString());
            e.printStackTrace();
            tempData.setStringVal("temp_desc",getApplicationContext().getString(R.string.name_of_trip));
            if(isParking) {
                Log.e("SAVEDATA","DOUBLE SAVE DATA 4!!!");
                SaveData();
            }
        }

    }

    /**
     * Appends a pause or resume marker with the current HH:mm time to the middle address:
     * isParking false adds the trip-break text, true the trip-continue text, followed by the
     * address when one was found.
     */
    @Override
    public void AwaitAddrReady(List<Address> mAddressList, boolean isParking, String addr) { //When manual operation finished

        Date date_place    = new Date();
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String date_now   = dateFormat.format(date_place);

        if(mAddressList.isEmpty()) { // Not addr
            if(!isParking) {
                mMidleAdress += " ("+date_now+") "+getString(R.string.tripbreak);
            } else {
                mMidleAdress += " ("+date_now+") "+getString(R.string.tripcontinue);
            }
            tempData.setStringVal("temp_midle_addr",mMidleAdress);

        } else {
            if(addr!=null && addr.length() > 0) {
                if(!isParking) {
                    mMidleAdress += " (" + date_now + ") "+getString(R.string.tripbreak)+" " + addr;
                } else {
                    mMidleAdress += " (" + date_now + ") "+getString(R.string.tripcontinue)+" " + addr;
                }
                tempData.setStringVal("temp_midle_addr", mMidleAdress);
            }
        }
    }

    /**
     * Delivers start or end addresses: with isParking true the address becomes the start;
     * otherwise it becomes the end, the trip description is assembled and the trip saved.
     */
    @Override
    public void GeocoderReady(List<Address> mAddressList, boolean isParking, String addr) {

        Log.d("GeocoderReady: ", "" + addr);

        // An empty result only marks the stage as not found; no save happens here, so ending the
        // trip then relies on the fallback timer from serviceTearDown.
        if(mAddressList.isEmpty()) {
            if (mRouteRecorder!=null) {
                mRouteRecorder.StageSetter(false); // no addr found
            }
        } else {
            if(addr!=null && addr.length() > 0) {
                if(isParking==true) {
                    mStartingAdress = addr;
                    Log.d("STARTADDR:",mStartingAdress);
                } else {

                    mEndingAdress = addr;
                    tempData.setStringVal("temp_stop_addr",mEndingAdress);
                    Log.d("ADDRESS FOR END:",mEndingAdress);

                    String date_now = "";
                    try {
                        Date date_place    = new Date();
                        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                        date_now   = dateFormat.format(date_place);
                    } catch(Exception e) {

                    }

                    String full_address = "";
                    // With stage times on the description reads like "(08:15)" + start + middle +
                    // "  (08:40)" + end; without them only the three address parts joined by two
                    // spaces.
                    if(mRouteRecorder.GetStageTimeSave()) {
                        full_address = "(" + mStart_time + ")" + mStartingAdress + mMidleAdress + "  (" + date_now + ")" + mEndingAdress;
                    } else {
                        full_address = mStartingAdress + mMidleAdress + "  " + mEndingAdress;
                    }
                    tempData.setStringVal("temp_desc",full_address);

                    tempData.setStringVal("temp_stop_addr",mEndingAdress);
                    Log.e("ADDRESS","DOUBLE SAVE DATA 2!!!");
                    SaveData();
                }
            }
        }

    }

    /**
     * Handles periodic stage lookups from updateStage and getStageAddr; results that arrive while
     * paused are dropped.
     */
    @Override
    public void StageReady(List<Address> list, String addr) { // only on stage!!!

        if(pause) {
            return;
        }

        Date date_place    = new Date();
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String date_now   = dateFormat.format(date_place);

        if(list.isEmpty()) {
            if(mRouteRecorder!=null) {
                mRouteRecorder.StageSetter(false); // no addr found
            }

        } else {
            if(addr!=null && addr.length() > 0) {

                if(mRouteRecorder!=null) {
                    mRouteRecorder.SetStageAddress(addr);
                }

                // A street equal to the previous stage is not appended again, but the stage is
                // still marked found and its time updated.
                if(!mLastStage.equals(addr)) {
                    Log.d("SAVE STAGE ROAD:",addr);

                    if(mRouteRecorder!=null) {
                        if(mRouteRecorder.GetStageTimeSave()) {
                            mMidleAdress += " (" + date_now + ")" + addr;
                        } else {
                            mMidleAdress += " " + addr;
                        }
                    }

                } else {
                    Log.d("NO ADD STAGE:",addr);
                }

                mLastStage = addr;
                if(mRouteRecorder.GetStageTimeSave()) {
                    mRouteRecorder.setStateTime(date_now);
                } else  {
                    mRouteRecorder.setStateTime("");
                }

                mLastStreet = addr;
                if(mRouteRecorder!=null) {

                    mRouteRecorder.StageSetter(true); // stage addr found
                }
            }
        }
    }


    /**
     * Called last for each accepted fix: sends the raw speed, switches automatic waiting from the
     * converted speed in taxi mode, and counts distance only when the fix reports a speed above
     * 0.5 m/s.
     */
    public void legacyFormula(Location loc) {

        double speed = loc.getSpeed();
        mSpeedMS = speed;
        double calcspeed;

        sendMessage("speed",Double.toString(speed));


        if(settings.isMetric()) {
            // m/s times 3.6 gives km/h, so 5 m/s becomes 18; the non-metric branch multiplies by
            // 1.609 instead.
            calcspeed = loc.getSpeed()*3.6;
        } else {
            calcspeed = loc.getSpeed()*1.609;
        }

        //Check for low speed
        if(mTaxiMode) {

            //start Waiting mode automatically or by manual push
            if(mFixedPrice==true) {
                // A fixed-price trip turns automatic waiting off until the next initAll reads the
                // setting again.
                mAutoWaiting = false;
            }
            // Auto waiting both starts and ends waiting from speed, so with lowSpeed 5 a reading
            // of 4 km/h starts waiting and 6 km/h ends it.
            if(calcspeed <= lowSpeed && mAutoWaiting==true) {
                WaitingMode         = true;
                SpeedWaiting        = true;
            } else if(mAutoWaiting==true) {
                WaitingMode         = false;
                SpeedWaiting        = false;
            }
        }

        if(loc.hasSpeed()) {
            Log.d("Speed: ",":"+loc.getSpeed());
            // Fixes slower than 0.5 m/s are not counted as distance, so standing still does not
            // add GPS noise.
            if(loc.getSpeed() > 0.5) {
                mWeHaveSpeed = true;
                dataCalc(loc);
            } else {
                //Waiting
                mWeHaveSpeed = false;
            }
        } else {
            mWeHaveSpeed = false;
        }
    }

    /**
     * Adds one fix's distance to TaxiData and the receipt, updates calcFare and the display
     * strings, then pushes the new totals out through sendData.
     */
    private void dataCalc(Location loc) {


        // Returns before mLastLoc moves, so the first counted fix after waiting measures from the
        // last fix counted before waiting began.
        if(WaitingMode) {
            return;
        }

        double locdistance = 0;
        double locdistancemile = 0;

        if(mLastLoc!=null) {
            // Location.distanceTo gives metres, so dividing by 1000 gives kilometres; on the first
            // counted fix mLastLoc is null and the increment stays 0.
            locdistance = loc.distanceTo(mLastLoc) / 1000.0;
            Log.d("CalcDist:", ":" + locdistance);
        }

        //For taxi mode
        mTaxiData.calculateDistance(mLastLoc, loc, activeRate,WaitingMode,TimePriceMode, activeRateNum);

        Log.d("GSP:",""+activeRate);
        mLastLoc         = loc;

        // Settings are reloaded on every counted fix so changes to units or rate made elsewhere
        // apply at once.
        settings    = new AppSettings(getApplicationContext(),"SyrazoAjokki");

        if(settings.isMetric()==false) {

            if(locdistance > 0) {
                // Kilometres divided by 1.61 give miles, so 1.61 km becomes 1 mile.
                locdistancemile = locdistance / 1.61;
            }

            current_distance    = mTaxiData.getTotalDistance();
            appendToTariffDistance(locdistancemile);
            disp_distance       = String.format("%.2f",current_distance);

            mDistance_num       = locdistancemile;

            if(!WaitingMode && TimePriceMode==false && !mFixedPrice && !pause) {
                // This branch adds kilometres times the activeRate field, although the receipt
                // gets the distance in miles.
                calcFare += (locdistance * activeRate);
            }

        } else {

            current_distance    = mTaxiData.getTotalDistance();
            disp_distance       = String.format("%.2f",current_distance);
            appendToTariffDistance(locdistance);

            if(!WaitingMode && TimePriceMode==false && !mFixedPrice && !pause) {
                // The metric branch reads the rate from settings again instead of using the
                // activeRate field.
                double activeRate = settings.getDouble("activerate");
                Log.d("GSP2:",""+activeRate);
                calcFare += (locdistance * activeRate);
            }
        }
        mDistance = current_distance;
        long distanceInMeters = Math.round(current_distance);

        // The rounded total distance is added to the starting odometer value, so a start of 1200
        // and a distance of 3.6 send 1204.
        sendMessage("odot",String.valueOf(mStartOdo+distanceInMeters));
        tempData.setStringVal("temp_dispfare",disp_fare);
        tempData.setStringVal("temp_disp_distance",disp_distance);
        sendData(false);
    }



    /**
     * Records the per-fix increment on the receipt under the active tariff; numbers 1 to 4 select
     * T1 to T4 and any other value falls back to T1.
     */
    private void appendToTariffDistance(double distance) {

        if(mTaxiData!=null) {
            // The receipt's total distance comes from TaxiData, not from summing the increments
            // passed here.
            currentReceipe.TotalDistance(mTaxiData.getTotalDistance());
        }

        if(activeRateNum==1) {
            currentReceipe.setT1Distance(distance);
        } else if (activeRateNum==2) {
            currentReceipe.setT2Distance(distance);
        }  else if (activeRateNum==3) {
            currentReceipe.setT3Distance(distance);
        } else if (activeRateNum==4) {
            currentReceipe.setT4Distance(distance);
        } else {
            currentReceipe.setT1Distance(distance);
        }
    }



    /**
     * Command channel from the UI: manual route points arrive under "appendpoint" or
     * "removepoint", and every other command arrives as a string under "state".
     */
    private final BroadcastReceiver mMainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String message = intent.getAction();
            Bundle extras  = intent.getExtras();

            MyLog.d("GPS-SERVICE-BROADCAST","RECEIVER ");

            // A broadcast without extras carries no command.
            if(extras==null) {
                return;
            }
            MyLog.d("StopQuery","BROADCASR REVEICED 1 "+extras.toString());
            // Expects a JSON string with "time", "desc" and "addr"; the point goes to the
            // RouteRecorder and is also appended to the middle address, with the time in brackets
            // when stage times are saved.
            if(extras.containsKey("appendpoint")) {
                try {
                    String jsonString = extras.getString("appendpoint");
                    MyLog.d("StopQuery","BROADCASR REVEICED 2"+jsonString);
                    JSONObject json = new JSONObject(jsonString);
                    //Append this second
                    mRouteRecorder.AppendManualPoint(json);
                    // Check should stage time saved
                    try {
                        if(mRouteRecorder.GetStageTimeSave()) {
                            mMidleAdress += " (" + json.getString("time") + ") " + json.getString("desc") + " " + json.getString("addr");
                        } else {
                            // Without stage times the text is appended with no leading space.
                            mMidleAdress += json.getString("desc") + " "+json.getString("addr");
                        }
                        tempData.setStringVal("temp_midle_addr",mMidleAdress);
                    } catch (Exception e) {

                    }

                } catch (Exception e) {
                    Log.e("StopQuery",e.toString());
                }
            } else if(extras.containsKey("removepoint")) {

                MyLog.d("StopQuery", "REMOVE FROM JSON "+extras.getString("removepoint"));
                mRouteRecorder.RemoveManualPoint(extras.getString("removepoint"));
            }

            // A separate if, so one broadcast can carry a route point and a state command
            // together.
            if(extras.containsKey("state")) {
                if(extras.getString("state").compareTo("pause")==0) {
                    // Pausing clears mRunning and pause, and starts a stage lookup with the last
                    // fix, whose result reaches AwaitAddrReady or StageReady according to
                    // GeoHelper.
                    mRunning = false;
                    pause      = true;
                    if(mTaxiData!=null) {
                        mTaxiData.setPause(pause);
                    }
                    if(mLastLocation!=null) {
                        getStageAddr(mLastLocation.getLatitude(), mLastLocation.getLongitude(), false, true, false);
                    }
                    MyLog.d("TaxiMetterGPS","PAUSE SERVICE");
                } else if(extras.getString("state").compareTo("spitbyvalue")==0) {
                    boolean spitfailed = false;
                    double fare_val = extras.getDouble("value");
                    try {
                        String desc = extras.getString("paymentdesc");
                        currentReceipe.paymentDesc = desc;
                    } catch(Exception e) {

                    }

                    // Unlike removevalue, calcFare is not floored at zero here.
                    calcFare -= fare_val;
                    try {
                        mTaxiData.removeFromFare(fare_val);
                        Log.e("RECEIPE","SPLIT REQUEST");
                        Date date_place   = new Date();
                        DateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        mStart_date= dateFormat.format(date_place);

                        currentReceipe.setAirPortMode(AirportMode);
                        currentReceipe.setEndDate(dateFormat.format(date_place));
                        currentReceipe.setStartAddr(mStartingAdress);
                        currentReceipe.setEndAddr(mEndingAdress);
                        currentReceipe.setTotalPrice(fare_val);
                        if(mTaxiMode==true) {
                            tempData.setReceipeObj(currentReceipe);
                        }

                    } catch(Exception e) {
                        Log.e("RECEIPE",e.toString());
                        spitfailed = true;
                    }
                    Log.d("SPLIT IS DONE:",":"+spitfailed);

                    if(spitfailed==false) {
                        //Call data trigger here
                        sendMessage("splitdone","ok");
                        sendData(true);
                    }

                } else if(extras.getString("state").compareTo("split")==0) { // PAID MANUALLY ONCE
                    boolean spitfailed = false;

                    try {
                        Log.e("RECEIPE","SPLIT REQUEST");
                        Date date_place   = new Date();
                        DateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        mStart_date= dateFormat.format(date_place);

                        currentReceipe.setAirPortMode(AirportMode);
                        currentReceipe.setEndDate(dateFormat.format(date_place));
                        currentReceipe.setStartAddr(mStartingAdress);
                        currentReceipe.setEndAddr(mEndingAdress);
                        currentReceipe.setTotalPrice(mTaxiData.getCorrectedFare());
                        if(mTaxiMode==true) {
                            tempData.setReceipeObj(currentReceipe);
                        }
                        mTaxiData.payHere();

                    } catch(Exception e) {
                        Log.e("RECEIPE",e.toString());
                        spitfailed = true;
                    }
                    Log.d("SPLIT IS DONE:",":"+spitfailed);

                    if(spitfailed==false) {
                        //Call data trigger here
                        calcFare = 0.0;
                        sendMessage("splitdone","ok");
                        sendData(true);
                    }

                } else if(extras.getString("state").compareTo("addvalue")==0) { // ADD MANUALLY TO RECEIPE
                    double new_add = extras.getDouble("value");
                    Log.d("ADDVALUE" , " "+new_add);
                    calcFare += extras.getDouble("value");
                    if(calcFare <= 0.0) {
                        calcFare = 0.0;
                    }
                    if(mTaxiData!=null) {
                        mTaxiData.appendToFare(new_add);
                    }
                    Correction correction = new Correction("+",extras.getDouble("value"));
                    currentReceipe.appendCorrection(correction);
                    sendData(true);
                } else if(extras.getString("state").compareTo("removevalue")==0) { // Remove manually to receipe
                    double new_add = extras.getDouble("value");
                    Log.d("REMOVEVALUE" , " "+new_add);
                    calcFare -= extras.getDouble("value");
                    if(calcFare <= 0.0) {
                        calcFare = 0.0;
                    }
                    if(mTaxiData!=null) {
                        mTaxiData.removeFromFare(new_add);
                    }
                    Correction correction = new Correction("-",extras.getDouble("value"));
                    currentReceipe.appendCorrection(correction);
                    sendData(true);

                } else if(extras.getString("state").compareTo("shomehead")==0) {
                    if(!headwidgetvisible) {
                        //Add new  widget
                        headwidgetvisible = true;
                        createNewHead();
                    } else {
                        destroyHead();
                        headwidgetvisible = false;
                    }
                } else if(extras.getString("state").compareTo("waiting")==0) {
                    if(WaitingMode==true) {
                        WaitingMode  = false;
                        SpeedWaiting = false;
                        sendData(false);
                    } else {
                        WaitingMode  = true;
                        SpeedWaiting=false;
                        sendData(false);
                    }
                } else if(extras.getString("state").compareTo("airport")==0) {
                    Log.d("AIRPORT MODE:",""+AirportMode);
                    if(AirportMode) {
                        AirportMode = false;
                        calcFare -= airportPrice;

                        if(mTaxiData!=null) {
                            mTaxiData.airportFee(0.0);
                        }
                        sendData(true);
                    } else {
                        calcFare += airportPrice;
                        if(mTaxiData!=null) {
                            mTaxiData.airportFee(airportPrice);
                        }
                        AirportMode = true;
                        sendData(true);
                    }
                } else if(extras.getString("state").compareTo("E1")==0) {
                    if(E1FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E1 = 0.0;
                            E1FeeMode = false;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E1 = getExtraFee(1).doubleValue();
                        }
                        E1FeeMode = true;
                    }
                    currentReceipe.E1Mode = E1FeeMode;
                    e1Price = mTaxiData.E1;

                } else if(extras.getString("state").compareTo("E2")==0) {
                    if(E2FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E2 = 0.0;
                            E2FeeMode = false;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E2 = getExtraFee(2).doubleValue();
                            E2FeeMode = true;
                        }
                    }
                    currentReceipe.E2Mode = E2FeeMode;
                    e2Price = mTaxiData.E2;

                } else if(extras.getString("state").compareTo("E3")==0) {
                    if(E3FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E3 = 0.0;
                            E3FeeMode = false;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E3 = getExtraFee(3).doubleValue();
                            E3FeeMode = true;
                        }
                    }
                    currentReceipe.E3Mode = E3FeeMode;

                    e3Price = mTaxiData.E3;

                } else if(extras.getString("state").compareTo("E4")==0) {
                    if(E4FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E4 = 0.0;
                            E4FeeMode = false;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E4 = getExtraFee(4).doubleValue();
                            E4FeeMode = true;
                        }
                    }
                    currentReceipe.E4Mode = E4FeeMode;

                    e4Price = mTaxiData.E4;
                } else if(extras.getString("state").compareTo("E5")==0) {
                    if(E5FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E5 = 0.0;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E5 = getExtraFee(5).doubleValue();
                        }
                    }
                    // For E5–E8 the flag flips whether or not TaxiData exists; their names stay
                    // the empty final strings, so their receipt lines carry only the amount.
                    E5FeeMode = !E5FeeMode;
                    currentReceipe.E5Mode = E5FeeMode;
                    e5Price = mTaxiData.E5;
                } else if(extras.getString("state").compareTo("E6")==0) {
                    if(E6FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E6 = 0.0;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E6 = getExtraFee(6).doubleValue();
                        }
                    }
                    E6FeeMode = !E6FeeMode;
                    currentReceipe.E6Mode = E6FeeMode;
                    e6Price = mTaxiData.E6;
                } else if(extras.getString("state").compareTo("E7")==0) {
                    if(E7FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E7 = 0.0;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E7 = getExtraFee(7).doubleValue();
                        }
                    }
                    E7FeeMode = !E7FeeMode;
                    currentReceipe.E7Mode = E7FeeMode;
                    e7Price = mTaxiData.E7;
                } else if(extras.getString("state").compareTo("E8")==0) {
                    if(E8FeeMode) { // Remove
                        if(mTaxiData!=null) {
                            mTaxiData.E8 = 0.0;
                        }
                    } else {
                        if(mTaxiData!=null) {
                            mTaxiData.E8 = getExtraFee(8).doubleValue();
                        }
                    }
                    E8FeeMode = !E8FeeMode;
                    currentReceipe.E8Mode = E8FeeMode;
                    e8Price = mTaxiData.E8;
                } else if(extras.getString("state").compareTo("resume")==0) {
                    mRunning        = true;
                    WaitingMode     = false;
                    SpeedWaiting    = false;
                    pause           = false;
                    if(mTaxiData!=null) {
                        mTaxiData.setPause(pause);
                    }

                    if(mLastLocation!=null) {
                        getStageAddr(mLastLocation.getLatitude(),mLastLocation.getLongitude(),false,true,true);
                    }
                    MyLog.d("TaxiMetterGPS","RESUME SERVIC");
                } else if(extras.getString("state").compareTo("stop")==0) {
                    // Clears only mRunning; the clock keeps ticking unless the trip is also
                    // paused, and sendData then writes only when forced.
                    mRunning = false;
                    MyLog.d("TaxiMetterGPS","STOPPING SERVICE");
                } else if(extras.getString("state").compareTo("teardown")==0) {
                    AutoStop();
                } else if(extras.getString("state").compareTo("powerfail")==0) {

                    //Catch powerfail
                    mStartingAdress = "AUTOSAVE "+mStartingAdress;
                    if(mRunning==true) {
                        settings.setBoolean("nokfinalize", true);
                    }
                    SaveData();
                } else if(extras.getString("state").compareTo("curodo")==0) {
                    int odo = extras.getInt("CURODO");
                    MyLog.d("Odometer","MESSAGE:"+odo);
                    settings.setInt("currentodometer",odo);
                    mStartOdo = odo;
                    if(currentReceipe!=null) {
                        currentReceipe.setStartOdo(mStartOdo);
                    }

                } else if(extras.getString("state").compareTo("activefare")==0) {
                    MyLog.d("GPS_SERVICE","SET NEWRATE");
                    setActiveRate();
                } else if(extras.getString("state").compareTo("resumedata")==0) {
                    sendData(true);
                }

            }
        }
    };

    /**
     * Per-start setup: builds a fresh receipt, loads every trip setting, makes the RouteRecorder,
     * then runs initAll and registers the command receiver; the receipt and RouteRecorder have to
     * exist before initAll, which writes the start date and may restore route data.
     */
    private void callCommonStuffs() {

        //Receipe save..
        currentReceipe = new ReceipeMode();
        currentReceipe.setAirPortMode(AirportMode);
        currentReceipe.E1Mode = E1FeeMode;
        currentReceipe.E2Mode = E2FeeMode;
        currentReceipe.E3Mode = E3FeeMode;
        currentReceipe.E4Mode = E4FeeMode;
        currentReceipe.E5Mode = E5FeeMode;
        currentReceipe.E6Mode = E6FeeMode;
        currentReceipe.E7Mode = E7FeeMode;
        currentReceipe.E8Mode = E8FeeMode;
        currentReceipe.ZeroFee = ZERORUN;




        //get startodo
        settings              = new AppSettings(getApplicationContext(),"SyrazoAjokki");
        int startOdo          = settings.getInt("currentodometer");
        currentReceipe.setStartOdo(startOdo);
        mStartOdo             = startOdo;


        mForceToGoogle  = settings.getBooleanDefFalse("reverseviagoogle");
        Log.d("mForceToGoogle:",""+mForceToGoogle);

        mSaveStage = settings.getBooleanDefFalse("savestages");

        boolean stage_time_save = settings.getBooleanDefFalse("stagetime");
        // mTaxiMode still holds the value from the previous start command here (false on the
        // first), because initAll reads "taximode" only afterwards.
        mRouteRecorder = new RouteRecorder(getApplicationContext(),stage_time_save,mTaxiMode,mFixedPrice);
        headWidget = settings.getBooleanDefTrue("showheadwidget");

        CUSTOMDISTANCEFEE = settings.getBooleanDefFalse("customdfeeenabed");
        CUSTOMTIMEFEE = settings.getBooleanDefFalse("customtimefee");
        CUSTOMTIMEFEEVALUE = settings.getDoubleDef("customtimefeevalue",0.0);
        Log.d("CUSTOMTIME:", "CUSTOMTIME:"+CUSTOMTIMEFEE+" "+CUSTOMTIMEFEEVALUE);



        waitingPrice = settings.getDouble("taxiwaitingprice");
        airportPrice = settings.getDouble("taxiairport");
        pricePerMinute = settings.getDouble("taxitimeprice");
        TimePriceMode = settings.getBooleanDefFalse("timebased");
        TimeAndDistanceMode = settings.getBooleanDefFalse("timeanddistance");
        CustomStartFee = settings.getBooleanDefFalse("customstarfeeenabled");

        // A fixed price turns off every surcharge, time mode and custom fee, so only the fixed
        // amount set as start fee in initAll is charged.
        if(mFixedPrice) {
            AirportMode = false;
            TimePriceMode = false;
            TimeAndDistanceMode = false;
            E1FeeMode = false;
            E2FeeMode = false;
            E3FeeMode = false;
            E4FeeMode = false;
            E5FeeMode = false;
            E6FeeMode = false;
            E7FeeMode = false;
            E8FeeMode = false;
            CUSTOMDISTANCEFEE = false;
            CUSTOMTIMEFEE = false;
            CustomStartFee = false;
        }

        currentReceipe.setMinuteMode(TimePriceMode);
        currentReceipe.customDistanceFeeEnabled = CUSTOMDISTANCEFEE;
        currentReceipe.customTimeFeeEnabled = CUSTOMTIMEFEE;
        currentReceipe.customTimeFee = CUSTOMTIMEFEEVALUE;

        // Time-and-distance mode also sets minute mode on the receipt, overriding a false
        // time-price setting.
        if(TimeAndDistanceMode) {
            currentReceipe.setMinuteMode(TimeAndDistanceMode);
        }


        DeviceID devices      = new DeviceID(getBaseContext());
        String did            = DeviceID.getID();
        currentReceipe.setBaseData(did,settings.getDbDefStr("taxidriver","0000"),settings.getDbDefStr("taxiid","0000"),settings.getDbDefStr("taxicoinfo",""));
        autostop                = settings.getBooleanDefFalse("autoconnect");
        // The stop timer is stored as text and parsed here; timeTask parses it again every second
        // so changes apply during the trip.
        autostop_time_in_sec    = Integer.valueOf(settings.getDbString("stoptimer",true));

        mAutorun         = settings.getBoolean("autoconnect");



        initAll();

        // Register broadcast
        IntentFilter intentFilter = new IntentFilter("com.syrazo.taximetter.gpsservice.trippilite");
        //Registe receiver
        try {
            // Registered once, whatever the number of start commands.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(mMainReceiver, intentFilter);
        } catch (Exception e) {
            try {
                stopSelf();
            } catch(Exception es) {
                Log.e("ErrorGPS",es.toString());
            }
        }

        Intent notificationIntent = new Intent(getBaseContext(), AjokkiMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent.getActivity(getBaseContext(), 10, notificationIntent, PendingIntent.FLAG_MUTABLE);

        lowSpeed = settings.getDouble("lowspeedlimit");


    }

    /**
     * Finalizes and persists the trip once: fills the receipt from TaxiData, writes end data into
     * TempData, and starts AssyncSaveData; later calls only count rounds and cancel the fallback
     * timer.
     */
    private void SaveData() {
        Log.d("SAVE DATA! ROUND:",""+saveCount);
        Log.e("TaxiMetterGPSSTOP","SAVE DATA! ROUND:"+saveCount);
        saveCount++;
        // The fallback timer is cancelled before the guard, so any save path also stops the
        // pending 5-second save.
        if(saveDataTimer!=null) {
            saveDataTimer.cancel();
            saveDataTimer = null;
        }

        if(alreadySaved) {
            Log.d("SAVE IS CALLED ONCE! ", ""+saveCount);
            return;
        }


        double saveFare = 0.0;
        if(mTaxiData!=null) {
            // The saved and broadcast fare is TaxiData's last corrected fare, not calcFare.
            saveFare = mTaxiData.getLastCorrected();
            sendTotalFares();
            SenBroadCast.sendViaBroadCast("obdfare",saveFare,getApplicationContext());
            tempData.setDoubleVal("temp_fare",saveFare);
            if(currentReceipe!=null) {
                currentReceipe.paymentDesc = ""; //Remove paymentdesc
                currentReceipe.setTotalPrice(saveFare);
                currentReceipe.setTotalSeconds(mTaxiData.getTotalSeconds());
                currentReceipe.setTotalWaitingSec(mTaxiData.getTotalWaitSeconds());
                currentReceipe.setTotalDistance(mTaxiData.getTotalDistance());
            }

            try {
                double total_distance_fare = 0.0;
                double total_time_fare     = 0.0;

                total_distance_fare = mTaxiData.getTotalDistanceFare();
                total_time_fare     = mTaxiData.getTotalTimeFare();

                if(currentReceipe!=null) {
                    currentReceipe.setTotalFees(total_distance_fare, total_time_fare);
                }

                if(settings!=null) {
                    double soldidiscount = settings.getDoubleDef("soldidiscount", 0.0);
                    if (currentReceipe != null) {
                        currentReceipe.distanceDiscount = soldidiscount;
                    }
                }


            } catch(Exception ex) {

            }

            // Each active extra fee becomes a "name amount" line, for example "Luggage 2.5"; only
            // E1–E4 get names from getExtraFee.
            if(currentReceipe!=null) {
                if(E1FeeMode) {
                    currentReceipe.extra1 = E1name+" "+e1Price;
                }
                if(E2FeeMode) {
                    currentReceipe.extra2 = E2name+" "+e2Price;
                }
                if(E3FeeMode) {
                    currentReceipe.extra3 = E3name+" "+e3Price;
                }
                if(E4FeeMode) {
                    currentReceipe.extra4 = E4name+" "+e4Price;
                }
                if(E5FeeMode) {
                    currentReceipe.extra5 = E5name+" "+e5Price;
                }
                if(E6FeeMode) {
                    currentReceipe.extra6 = E6name+" "+e6Price;
                }
                if(E7FeeMode) {
                    currentReceipe.extra7 = E7name+" "+e7Price;
                }
                if(E8FeeMode) {
                    currentReceipe.extra8 = E8name+" "+e8Price;
                }
            }
        }


        // The value passed to AssyncSaveData is the starting odometer as text.
        String dist_to_saving = String.valueOf(mStartOdo);

        Date date           = new Date();
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        disp_fare           = String.valueOf(saveFare);
        tempData.setStringVal("temp_dispfare",disp_fare);


        // Save to receipe
        try {
            Log.e("RECEIPE","SAVE OBJECT!");
            if(currentReceipe!=null) {
                currentReceipe.setAirPortMode(AirportMode);
                currentReceipe.setEndDate(dateFormat2.format(date));
                currentReceipe.setStartAddr(mStartingAdress);
                currentReceipe.setEndAddr(mEndingAdress);
            }


            if(mTaxiMode==true) {
                tempData.setReceipeObj(currentReceipe);
            }
        } catch(Exception e) {
            Log.e("RECEIPE",e.toString());
        }

        tempData.setBooleanVal("temp_taxiairport",AirportMode);
        tempData.setStringVal("temp_end_date",dateFormat2.format(date));
        tempData.setStringVal("temp_stoptime",dateFormat.format(date));
        tempData.setStringVal("temp_start_addr",mStartingAdress);

        try {
            // Without a RouteRecorder a temporary one supplies the manual point JSON so
            // "temp_stopjson" is still written.
            if(mRouteRecorder!=null) {
                tempData.setStringVal("temp_stopjson",mRouteRecorder.getManualAppendPointString());
            } else {
                RouteRecorder route = new RouteRecorder(getApplicationContext(),false,mTaxiMode,mFixedPrice);
                tempData.setStringVal("temp_stopjson",route.getManualAppendPointString());
            }
        } catch(Exception e) {

        }



        try {
            if(mSaveDataProcess==null) {
                // Normally created by initAll; this creates one with a new drive id if SaveData
                // runs before any start command finished.
                DRIVE_UNIQ_ID = helpperUtils.createUniqueId();
                mSaveDataProcess = new AssyncSaveData(getApplicationContext(),0.0,false,this, DRIVE_UNIQ_ID);
            }

            // Executes only when the task is not already running; on success counting stops,
            // further saves are blocked and the receipt gets the current odometer as end value.
            if(mSaveDataProcess.getStatus() != AsyncTask.Status.RUNNING) {
                mSaveDataProcess.execute(dist_to_saving,"0","0");
                mRunning = false;
                //Let savedata save data
                alreadySaved = true;

                if(settings!=null && currentReceipe!=null) {
                    int currentodo = settings.getInt("currentodometer");
                    currentReceipe.setEndOdo(currentodo);
                }
            }
        } catch(Exception e) {
            Log.e("SAVEDATA",e.toString());
        }


    }

    /**
     * Called by AssyncSaveData when the save completes: tells the UI the save is ready and, after
     * an automatic stop, restarts the BT poller if autoconnect is on and it is not running, then
     * leaves the foreground and stops.
     */
    @Override
    public void SaveProcessFinish(String isOnline){
        try {
            String saveready = "saveready";
            sendMessage("state", saveready);
            alreadySaved = true;
            if (mAutoStop == true) { // in Stop, after auto save call start BT poll if needed
                if (helpperUtils.isBTHPollOn(this) == false) {
                    if (settings.getBoolean("autoconnect")) {
                        Intent pollservice = new Intent(getApplicationContext(), BTPollServiceAjokki.class);
                        ContextCompat.startForegroundService(getApplicationContext(), pollservice);
                    }
                }
                stopForeground(true);
                if(foreGroundRunning) {
                    stopSelf();
                }
            }
        } catch(Exception e) {
            Log.e("FATAL",e.toString());
        }
    }

    /**
     * Puts the service in the foreground with a notification that opens the main activity; the
     * foreGroundRunning guard makes later calls return at once.
     */
    public void setNotification() {

        if(foreGroundRunning) {
            return;
        }
        try {

            Intent notificationIntent = new Intent(this, AjokkiMainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent;
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // used there and no flags before.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelID = createNotificationChannel(notificationManager);

            Notification notificationStatus = new NotificationCompat.Builder(this,channelID)
                    .setSmallIcon(R.drawable.ic_taxifg_dark)
                    .setContentTitle(getString(R.string.statusBarTitleText))
                    .setContentText(getString(R.string.statusBarTextFindOBD))
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse)))
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

            // updateNotification posts under the same id, replacing this notification with the
            // live distance and time.
            startForeground(1948321930, notificationStatus);
            foreGroundRunning = true;
        } catch(Exception e) {
            Log.e("TaxiMetterGPS",e.toString());
        }
    }

    /**
     * Creates or updates the channel; it is built with high importance and then set to none, so
     * the notification does not alert.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager){
        String channelId = "19483219291";
        String channelName = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Each start command reads trip options from the intent extras, or from settings when there
     * are none, then runs the full per-trip setup in callCommonStuffs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        setNotification();
        //Get the intent etc
        Bundle bundles  = null;
        try {
            if(intent!=null) {
                bundles = intent.getExtras();
            }
        } catch(Exception e) {
            Log.e("TaxiMetterGPS","Weird intent null:"+e.toString());
        }

        if(bundles!=null) {
            MyLog.d("TaxiMetterGPS","getting Extras");
            mPgen           = bundles.getBoolean("MPGEN");
            mInAir          = bundles.getBoolean("INTEMP");
            mLegacy         = bundles.getBoolean("LEGACY");
            AirportMode     = bundles.getBoolean("AIRPORTMODE");

            E1FeeMode     = bundles.getBoolean("E1");
            E2FeeMode     = bundles.getBoolean("E2");
            E3FeeMode     = bundles.getBoolean("E3");
            E4FeeMode     = bundles.getBoolean("E4");
            E5FeeMode     = bundles.getBoolean("E5");
            E6FeeMode     = bundles.getBoolean("E6");
            E7FeeMode     = bundles.getBoolean("E7");
            E8FeeMode     = bundles.getBoolean("E8");
            AUTOSTART     = bundles.getBoolean("AUTOSTART");
            ZERORUN       = bundles.getBoolean("ZERORUN");

            //Save autostart
            settings.setBoolean("AUTOSTART",AUTOSTART);

            Log.d("AIRPORTMODE:",""+AirportMode);

            activeRateNum   = settings.getInt("activeratenum");

            mFixedPrice     = bundles.getBoolean("FIXED");
            mFixedPriceVal  = bundles.getDouble("FIXEDPRICE");

            MyLog.d("TaxiMetterGPS","getting Extras 2"+" mpgen:"+mPgen+" legacy:"+mLegacy);

            mLitre           = bundles.getFloat("LITRE");
            mUpdateCycle     = bundles.getInt("UPDATECYCLE");
            mFaster          = bundles.getBoolean("FASTER");

            MyLog.d("TaxiMetterGPS","getting Extras 3");


            int fuelnum     = bundles.getInt("FUEL");

            // FUEL is used as an ordinal into FuelType, so it must lie within the enum's range.
            mFuel           = Defines.FuelType.values()[fuelnum];

            multiplerie     = bundles.getFloat("MULTI");

            mAutorun        = bundles.getBoolean("AUTORUN");
            MyLog.d("TaxiMetterGPS","getting Extras 4");
        } else {
            // Without extras, as when the system restarts the service with a null intent, options
            // come from the stored settings instead.
            mPgen       = settings.isMPG();
            mLegacy     = settings.isMPGLegacy();

            MyLog.i("TaxiMetterGPS","MPG:"+mPgen+" legacy:"+mLegacy);

            mInAir      = settings.isObdFD("INTEMPDisp");
            mLitre      = settings.getEngineLitre();
            mUpdateCycle= settings.getUpdateCycle();
            mFaster     = false;
            int fuelnum = settings.getFuelType();
            mFuel       = Defines.FuelType.values()[fuelnum];
            mAutorun    = settings.getBoolean("autoconnect");
            mMultiplerie = settings.getDistanceCalibrateOBD();
        }


        // Runs after the extras are read because it uses AirportMode, the E flags and mFixedPrice.
        callCommonStuffs();
        if(headWidget!=false) {
            headwidgetvisible = true;
            try {
                if(mHeadLayer==null) {
                    mHeadLayer = new HeadLayer(this);
                }
            } catch(Exception e) {
                Log.e("HEADVIEW",e.toString());
            }
        }
        if(sound!=null) {
            sound.playStart();
        }

        // 1 is Service.START_STICKY, so the system recreates the service after killing it and
        // calls this method with a null intent.
        return 1;
    }



    public void destroyHead() {
        if(mHeadLayer!=null) {
            mHeadLayer.destroy();
            mHeadLayer = null;
        }
    }

    public void createNewHead() {
        try {
            if(mHeadLayer==null) {
                mHeadLayer = new HeadLayer(this);
            }
        } catch(Exception e) {
            Log.e("HEADVIEW",e.toString());
        }
    }




    /**
     * The "nokfinalize" setting separates a fresh trip, which clears every temp key and sets the
     * flag, from an unfinished one, which restores clock, distance, fare, times and addresses into
     * the service's fields.
     */
    private void resetTempData() {

        if(!settings.getBoolean("nokfinalize")) {
            MyLog.d("TaxiMetter", "Normal START");

            DateFormat dateFormat = new SimpleDateFormat("HH:mm");
            Date date_place       = new Date();
            mStart_time = dateFormat.format(date_place);
            DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            mStart_date = dateFormat2.format(date_place);

            tempData.setStringVal("temp_starttime", dateFormat.format(date_place));
            tempData.setStringVal("temp_start_date", dateFormat2.format(date_place));
            tempData.setStringVal("temp_end_date", "");
            tempData.setDoubleVal("temp_distance_num", 0.0);
            tempData.setIntVal("temp_totalsec", 0);
            tempData.setDoubleVal("temp_mpgra", 0.0);
            tempData.setStringVal("temp_disp_distance", "");
            tempData.setStringVal("temp_disptime", "");
            tempData.setStringVal("temp_dispfare", "");
            tempData.setStringVal("temp_desc", "");
            tempData.setStringVal("temp_start_addr", "");
            tempData.setStringVal("temp_stop_addr", "");
            tempData.setStringVal("temp_route", "");
            tempData.setStringVal("temp_start_gps","");
            tempData.setStringVal("temp_end_gps","");
            settings.setBoolean("nokfinalize", true);
            tempData.setStringVal("temp_stopjson","");
            tempData.setStringVal("temp_midle_addr","");
        } else {
            mDistance        = tempData.getDoubleVal("temp_distance");
            current_distance = tempData.getDoubleVal("temp_distance_num");
            calcFare         = tempData.getDoubleVal("temp_fare");
            mSeconds = tempData.getIntVal("temp_sec");
            mMinutes = tempData.getIntVal("temp_min");
            mHours   = tempData.getIntVal("temp_hour");
            mTotal_seconds = tempData.getIntVal("temp_totalsec");

            mStart_time = tempData.getStringVal("temp_starttime");
            mStart_date = tempData.getStringVal("temp_start_date");
            mStartingAdress = tempData.getStringVal("temp_start_addr");
            mMidleAdress = tempData.getStringVal("temp_midle_addr");
            mDisp_time = tempData.getStringVal("temp_disptime");
            mDisp_distance  = tempData.getStringVal("temp_disp_distance");
            // Route data is restored through the RouteRecorder, which is why callCommonStuffs
            // creates it before initAll; TaxiData is not restored here.
            mRouteRecorder.ResetTempData(tempData);
        }
    }

    /**
     * Starts a trip: stamps start times, restarts the clock, computes the start fee and extras,
     * builds TaxiData, restores or clears temp data, starts location updates and requests the
     * start address.
     */
    private void initAll() {

        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Date date_place       = new Date();
        mStart_time = dateFormat.format(date_place);
        DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mStart_date = dateFormat2.format(date_place);


        currentReceipe.setStartDate(mStart_date);
        // The receipt number is "N" followed by the current epoch milliseconds, for example
        // "N1700000000000".
        currentReceipe.setReceipeNum("N"+System.currentTimeMillis());


        // A new start command replaces the clock of the one before.
        if(timer!=null) {
            timer.cancel();
        }
        timer   = new Timer();
        timer.schedule(new timeTask(), 0, 1000); //Start instantly, then repeat every second

        mDistance       = 0;
        current_distance        = 0;
        calcFare                = 0.0;

        //TAXI MODE DATA
        mTaxiMode           = settings.getBooleanDefFalse("taximode");
        mAutoWaiting        = settings.getBooleanDefFalse("autowaitmode");

        Log.d("AUTOWAITING:",""+mAutoWaiting);

        if(!mTaxiMode) {
            mAutoWaiting = false;
        }

        //get price mode
        int priceMode       = settings.getInt("taxipricemode");
        //Just for display is in taxi mode
        if(settings.getBooleanDefFalse("taximode")) {
            // Price mode 20 reads the night base and night time prices and is passed to TaxiData
            // as nightRate.
            if(priceMode==20) {
                startval = settings.getDouble("taxibasenightprice");
            } else {
                startval = settings.getDouble("taxibaseprice");
            }
            Log.d("STARTFEE BASE:",""+startval);

            if(priceMode==20) {
                pricePerMinute = settings.getDouble("taxitimepricenight");
            }
            // Start fee precedence, later wins: base or night price, the custom fee when
            // "nostartfee" is set, the custom fee when CustomStartFee is on, then the fixed price;
            // for example base 5.90, custom 4.00 and fixed 30 give 30.
            if(settings.getBooleanDefFalse("nostartfee")) {
                startval = new BigDecimal(settings.getDoubleDef("customstartfee",0.0)).doubleValue();
            }

            Log.d("STARTFEE 2:",""+startval);

            if(CustomStartFee) {
                startval = new BigDecimal(settings.getDoubleDef("customstartfee",0.0)).doubleValue();
            }
            Log.d("STARTFEE 3:",""+startval);


            if(mFixedPrice) {
                Log.d("FIXEDPRICE:",""+mFixedPriceVal);
                startval = mFixedPriceVal;
            }
            Log.d("STARTFEE 4:",""+startval);

            currentReceipe.setStartFee(startval);
            currentReceipe.setFixedPrice(mFixedPrice);
            // Outside taxi mode startval is not recomputed here and calcFare starts at 0.
            calcFare += startval;

        }

        double airportFee = 0.0;
        if(AirportMode) {
            airportFee = settings.getDouble("taxiairport");
        }

        BigDecimal efee1 = new BigDecimal(0.0);
        if(E1FeeMode) {
            efee1 = getExtraFee(1);
            Log.d("SAVE FEE1", ""+efee1);
            e1Price = efee1.doubleValue();
        }
        BigDecimal efee2 = new BigDecimal(0.0);
        if(E2FeeMode) {
            efee2 = getExtraFee(2);
            e2Price = efee2.doubleValue();
        }
        BigDecimal efee3 = new BigDecimal(0.0);
        if(E3FeeMode) {
            efee3 = getExtraFee(3);
            e3Price = efee3.doubleValue();
        }
        BigDecimal efee4 = new BigDecimal(0.0);
        if(E4FeeMode) {
            efee4 = getExtraFee(4);
            e4Price = efee4.doubleValue();
        }

        BigDecimal efee5 = new BigDecimal(0.0);
        if(E5FeeMode) {
            efee5 = getExtraFee(5);
            e5Price = efee5.doubleValue();
        }
        BigDecimal efee6 = new BigDecimal(0.0);
        if(E6FeeMode) {
            efee6 = getExtraFee(6);
            e6Price = efee6.doubleValue();
        }
        BigDecimal efee7 = new BigDecimal(0.0);
        if(E7FeeMode) {
            efee7 = getExtraFee(7);
            e7Price = efee7.doubleValue();
        }
        BigDecimal efee8 = new BigDecimal(0.0);
        if(E8FeeMode) {
            efee8 = getExtraFee(8);
            e8Price = efee8.doubleValue();
        }
        double minFare = 0.0;
        try {
            // In taxi mode the airport minimum replaces the ordinary minimum fare when airport
            // mode is on.
            if(mTaxiMode==true) {
                minFare = settings.getDoubleDef("minfare", 0.0);
                if(AirportMode) {
                    minFare = settings.getDoubleDef("airportmin",0.0);
                }
            }
        } catch(Exception e) {
        }
        double customdistanceRate = 0.0;
        if(CUSTOMDISTANCEFEE) {
            customdistanceRate = settings.getDoubleDef("customfistancefee",0.0);
            currentReceipe.customDistanceFee = customdistanceRate;
        }


        boolean nightRate                 = (priceMode==20);
        double discount_value             = settings.getDoubleDef("soldidiscount",0.0);
        int waitMaxTimeInMinute           = settings.getIntDef("maxwaitingminutes",1440);

        // TaxiData is rebuilt for each trip with all rates, fees and mode flags; the fixed
        // "dropval" default of 0.1 is used when the setting is missing.
        mTaxiData                         = new TaxiData(startval,settings.getDoubleDef("dropval",0.1),settings.isMetric(),TimeAndDistanceMode,airportFee, mFixedPrice,getBaseContext(),efee1.doubleValue(),efee2.doubleValue(),efee3.doubleValue(),efee4.doubleValue(),efee5.doubleValue(),efee6.doubleValue(),efee7.doubleValue(),efee8.doubleValue(),minFare,CUSTOMDISTANCEFEE,customdistanceRate,nightRate,mTaxiMode,CUSTOMTIMEFEE,CUSTOMTIMEFEEVALUE,AirportMode,discount_value,waitMaxTimeInMinute);

        if(CUSTOMTIMEFEE) {
            pricePerMinute = CUSTOMTIMEFEEVALUE;
        }

        // Called after a custom time fee has replaced pricePerMinute, so TaxiData gets the custom
        // value.
        mTaxiData.timeFareInitialzie(pricePerMinute, waitingPrice,settings.getDoubleDef("dropval",0.1));

        if(AirportMode==true) {
            if(mTaxiData!=null) {
                mTaxiData.airportFee(settings.getDouble("taxiairport"));
            }
        }

        if(mTaxiData!=null) {
            mTaxiData.E1 = efee1.doubleValue();
            mTaxiData.E2 = efee2.doubleValue();
            mTaxiData.E3 = efee3.doubleValue();
            mTaxiData.E4 = efee4.doubleValue();
            mTaxiData.E5 = efee5.doubleValue();
            mTaxiData.E6 = efee6.doubleValue();
            mTaxiData.E7 = efee7.doubleValue();
            mTaxiData.E8 = efee8.doubleValue();
        }


        mRunning                = true;
        mSeconds                = 0;
        mMinutes                = 0;
        mHours                  = 0;
        mDisp_time              = "00:00:00";
        mWaitStamp              = 0.0;
        mWaitStampsek           = 0;


        // Runs after the counters are zeroed so that, for an unfinished trip, the restored values
        // win.
        resetTempData();

        //Start location updates
        startFusedLocationListener();

        //now get current location
        GetLocation(false,true, mForceToGoogle, false);
        sendMessage("state","gpsisrunning");

        DRIVE_UNIQ_ID = helpperUtils.createUniqueId();
        // An AsyncTask can run only once, so each trip gets a new save task with a new drive id.
        mSaveDataProcess = new AssyncSaveData(getApplicationContext(),0.0,false,this, DRIVE_UNIQ_ID);
    }

    /**
     * Requests a stage address at most every 30 seconds when stage saving is on, the trip is not
     * paused and the fix speed is at or below stageMinSpeed; only a request moves the time stamp.
     */
    public void updateStage(Location location) {

        try {
            long now_time = System.currentTimeMillis();
            long delta = now_time - mLastStageUpdate;
            MyLog.d("OWNLOC", "Delta:" + delta);
            if (delta >= mStageInverval && mSaveStage) {
                if (!pause) {
                    Log.e("GeoHelper", "update own location " + delta + ">=" + mStageInverval);
                    Date date_place = new Date();

                    if (location != null) {
                        if (location.getSpeed() <= stageMinSpeed) {
                            mLastStageUpdate = now_time;
                            getStageAddr(location.getLatitude(), location.getLongitude(), false, false, false); // not stop
                        }
                    }
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * Reads the "E<num>" setting as JSON for an ExtraFee and returns its amount; values shorter
     * than 10 characters count as no fee and return 0, and only fees 1–4 also store their display
     * name.
     */
    private BigDecimal getExtraFee(int num) {
        String prefStore = "E"+num;
        String e1Fee = settings.getDbDefStr(prefStore,"");
        BigDecimal bigDecimal = new BigDecimal(0.0);
        if(e1Fee.length()>=10) {
            ExtraFee efee = new Gson().fromJson(e1Fee,ExtraFee.class);
            if(num==1) {
                E1name = efee.name;
            } else if (num==2) {
                E2name = efee.name;
            } else if (num==3) {
                E3name = efee.name;
            } else if (num==4) {
                E4name = efee.name;
            }
            return efee.custoStartFee;
        } else {
            return bigDecimal;
        }
    }

    /**
     * Filters fixes: the first fix, or any fix more than 10 seconds after the last accepted one,
     * passes; otherwise a jump of 150 m or more, zero speed, or a speed above 90 m/s is rejected.
     */
    private boolean isLocationValid(Location newLocation) {
        // First measurement, or the previous one is older than 10 seconds
        if (mLastLocation == null || System.currentTimeMillis() - lastMeasurementTime > 10000) {
            lastMeasurementTime = System.currentTimeMillis();
            return true;
        }

        // Distance to the previous point (meters) and speed
        float distanceTo = mLastLocation.distanceTo(newLocation);
        float speed      = newLocation.getSpeed(); // m/s

        // Reject a jump of 150 m or more, or no speed
        if (distanceTo >= 150 || speed <= 0.0) {
            Log.e("MEASURE", "1 FAIL TO MEASURE - Distance: " + distanceTo + " Speed: " + speed);
            // Rejected fixes leave lastMeasurementTime unchanged, so after 10 seconds of
            // rejections the next fix is accepted unconditionally and counting resumes from there.
            return false;
        }

        // Reject an unrealistic speed
        if (speed > 90.0f) {
            Log.e("MEASURE", "FAIL TO MEASURE - Distance: " + distanceTo + " Speed: " + speed);
            measurementFailed = true;
            return false;
        }

        Log.d("MEASURE", "LOCATION OK - Distance: " + distanceTo + " Speed: " + speed);
        mLastLocation = newLocation;
        measurementFailed = false; // Reset the failure flag after a successful measurement
        lastMeasurementTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Requests high-accuracy fixes every second and routes each accepted one through route
     * recording, speed broadcast, own-location and stage updates, and finally distance counting.
     */
    private void startFusedLocationListener() {
        // The listener of an earlier start command is removed before a new one is made.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // 1) Create the LocationRequest
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)    // Most accurate updates
                .setInterval(1000)
                .setFastestInterval(1000);

        // 2) LocationCallback that handles incoming locations
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {return;}
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        Log.d("FusedGPS", "Fused Location: "
                                + location.getLatitude() + " " + location.getLongitude());
                        // Order matters: mLastLocation is set before the helpers run, and
                        // legacyFormula runs last so route and stage handling see the fix before
                        // distance is counted.
                        if (isLocationValid(location)) {
                            // Set the location first so dataCalc() uses it
                            mLastLocation = location;
                            if (mRouteRecorder != null) {
                                mRouteRecorder.locDataHandle(location);
                            }
                            broadcastSpeed(location);
                            updateUserLocation(location);
                            updateStage(location);
                            if(mRouteRecorder!=null) {
                                mRouteRecorder.updateRoute(location,pause,tempData);
                            }
                            legacyFormula(location); // Called last
                        }
                    }
                }
            }
        };

        // 3) Register location updates
        try {
            mFusedLocationClient.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    null // or a Looper
            );
        } catch (SecurityException e) {
            // No location permission
            MyLog.e("TaxiMetterGPS", "SecurityException: " + e.getMessage());
        }
    }

    /**
     * Only advances mLastLocUpdate and logs when logged in and five minutes have passed since the
     * previous update.
     */
    private void updateUserLocation(Location location) {
        try {
            if(settings.getBoolean("logedin")) {
                long now_time = System.currentTimeMillis();
                long delta = now_time - mLastLocUpdate;
                MyLog.d("OWNLOC","Delta:"+delta);
                if (delta >= mLocInterval) {
                    mLastLocUpdate = now_time;
                    MyLog.d("OWNLOC", "update own location "+delta+">="+mLocInterval);
                }
            }
        } catch(Exception e) {
            Log.e("GPSService",e.toString());
        }
    }

    private void broadcastSpeed(Location location) {
        try {
            String sendspeed = Float.toString(location.getSpeed());
            sendMessage("speed", sendspeed);
        }
        catch (Exception e) {
            Log.e("TaxiMetterGPS", e.toString());
        }

    }
    private void sendMessage(String key, String message) {
        MyLog.d("GPS-SERVICE","SEND STRING:"+message);
        SenBroadCast.sendViaBroadCast(key,message,getApplicationContext());
        MyLog.d("GPS-SERVICE","sendMessage DONE");
    }

    /**
     * Publishes and persists TaxiData's distance and corrected fare; it does nothing when counting
     * has stopped unless forced, and while paused writes only when forced, which receiver commands
     * use to push changes in any state.
     */
    private void sendData(boolean force) {


        if(!mRunning && force==false) {
            MyLog.d("TAXI","sendData NOT RUN");
            return;
        }

        Bundle bundle = new Bundle();


        Message msg = Message.obtain();
        if(mDistance == 0) {
            MyLog.d("GPS-SERVICE","NODIST");
        }

        if(!pause || force) {
            tempData.setDoubleVal("temp_distance",mTaxiData.getTotalDistance());
            SenBroadCast.sendViaBroadCast("obddistance",mTaxiData.getTotalDistance(),getApplicationContext());
            tempData.setDoubleVal("temp_distance_num",mTaxiData.getTotalDistance());

            // The broadcast, stored and receipt fare is TaxiData's corrected fare; calcFare is
            // only logged here.
            double totalFare = mTaxiData.getCorrectedFare();
            SenBroadCast.sendViaBroadCast("obdfare",totalFare,getApplicationContext());
            tempData.setDoubleVal("temp_fare",totalFare);
            currentReceipe.setTotalPrice(totalFare);

            sendTotalFares();

            Log.d("PURE :", ""+totalFare);
            Log.d("ROUND :",""+ helpperUtils.roundOff(calcFare));
        }
    }



    /**
     * Rebuilds the foreground notification with the given text under the id used by
     * startForeground; failures are ignored.
     */
    private void updateNotification(String line){
        try {
            Intent notificationIntent = new Intent(this, AjokkiMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String channelID = "19483219291";
            Notification notification = new NotificationCompat.Builder(this, channelID)
                    .setSmallIcon(R.drawable.ic_taxifg_dark)
                    .setContentTitle(getString(R.string.statusBarTitleText))
                    .setContentText(line)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.gpsisonuse)))
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(1948321930, notification);
        } catch(Exception e) {

        }
    }

    /**
     * Called every tick from timeTask, shows distance with "km" or "M" and the clock, for example
     * "3.42km 00:12:05".
     */
    private void placeNotificationText(){

        try {
            Intent notificationIntent = new Intent(getApplicationContext(), AjokkiMainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            contentIntent = PendingIntent.getActivity(getApplicationContext(), 10, notificationIntent, PendingIntent.FLAG_MUTABLE);

            String notificationText;
            // Display kt km
            if(settings.isMetric()) {
                notificationText = disp_distance + "km " + mDisp_time;

            } else {
                notificationText = disp_distance + "M " + mDisp_time;
            }

            updateNotification(notificationText);
        } catch(Exception e) {
            Log.e("TaxiMEtter", "Error:"+e.toString());
        }
    }

    /**
     * Stops the clock, schedules the 5-second fallback save, then either closes at once or looks
     * up the end address, whose callback saves the trip.
     */
    private void serviceTearDown() {

        MyLog.d("TaxiMetterGPS","STOP CLOCK");

        if(timer!=null) {
            timer.cancel();
            timer.purge();
        }

        boolean auto_start_active = false;
        boolean auto_save         = false;
        if(settings.getBooleanDefFalse("AUTOSTART")) {
            auto_start_active = true;
        }

        // An automatically started trip with at most 0.1 distance stored, for example 0.05, counts
        // as nothing driven.
        if(auto_start_active && tempData.getDoubleVal("temp_distance_num") <= 0.1) {
            auto_save = true;
        }

        saveDataTimer = new Timer();
        saveDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SaveData();
            }
        }, 5000);


        boolean isOnline = helpperUtils.isNetworkConnected(this);
        // Closing immediately needs network, no counted distance, no taxi mode and the auto-save
        // case; the service stops and the BT poller is restarted when autoconnect is on and it is
        // not running.
        if(isOnline && current_distance <=0.0 && !mTaxiMode && auto_save) {
            // Close immediately here
            stopForeground(true);
            if(foreGroundRunning) {
                stopSelf();
            }
            String stopIntentValue = "stop";
            sendMessage("state", stopIntentValue);

            Intent stopservice = new Intent(getApplicationContext(), FusedGPSService.class);
            getApplicationContext().stopService(stopservice);

            // Check is BPOPOLLER on by another way

            if(helpperUtils.isBTHPollOn(this)==false) {
                if (settings.getBoolean("autoconnect")) {
                    Intent pollservice = new Intent(getApplicationContext(), BTPollServiceAjokki.class);
                    ContextCompat.startForegroundService(getApplicationContext(), pollservice);
                }
            }

            return;
        } else {
            // The end lookup's callback, or callNoNet when offline or without a fix, builds the
            // final description and calls SaveData.
            GetLocation(true,false, mForceToGoogle, true);
        }
    }

    /**
     * Reloads the distance rate and tariff number; called from onCreate and the "activefare"
     * command so tariff changes apply mid-trip.
     */
    private void setActiveRate() {
        activeRate  = settings.getDouble("activerate");
        Log.d("GSP3:",""+activeRate);
        activeRateNum =  settings.getInt("activeratenum");
        Log.d("setActiveRate SET NEWRATE: ", ""+activeRate+" "+activeRateNum);
    }

    /**
     * Without network or a fix the generic trip name replaces the address; for the end it also
     * assembles the description like GeocoderReady and saves at once.
     */
    private void callNoNet(boolean isEnd, boolean isStart, boolean FORCE) {
        if(isStart) {
            mStartingAdress = getApplicationContext().getString(R.string.name_of_trip);
        } else {
            mEndingAdress = getApplicationContext().getString(R.string.name_of_trip);
            String final_trip_desc = "";

            String date_now = "";
            try {
                Date date_place    = new Date();
                DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                date_now   = dateFormat.format(date_place);
            } catch(Exception e) {

            }
            if(mRouteRecorder!=null) {
                if(mRouteRecorder.GetStageTimeSave()) {
                    final_trip_desc = "("+mStart_time+") "+mStartingAdress+mMidleAdress+" ("+date_now+") "+mEndingAdress;
                } else {
                    final_trip_desc = mStartingAdress+mMidleAdress+"  "+mEndingAdress;
                }
            }

            Log.e("ADDRESS","FULL ADDRESS FOR END:"+final_trip_desc);
            tempData.setStringVal("temp_desc",final_trip_desc);
            tempData.setStringVal("temp_start_addr",mStartingAdress);
            Log.e("SAVEDATA","DOUBLE SAVE DATA!!!");
            SaveData();
        }
    }

    /**
     * Skipped entirely unless the RouteRecorder has stage saving on; ismagic and isPauseOut are
     * passed to GeoHelper, which decides which callback reports the result.
     */
    private void getStageAddr(double lat, double lng, boolean finalize, boolean ismagic, boolean isPauseOut) {

        if(mRouteRecorder.GetSaveStage()==false) {
            return;
        }

        try {
            GeoHelper aWAdd = new GeoHelper(getApplicationContext(), ismagic, isPauseOut);
            aWAdd.delegate  = this;
            aWAdd.execute(lat,lng,2.0,0.0,0.0);
        } catch(Exception e) {
            Log.e("GeoHelper",e.toString());
        }
    }

    /**
     * Runs once a second on the Timer's own thread, so it shares the fare, mode and clock fields
     * with the main-thread receiver and location callback.
     */
    private class timeTask extends TimerTask {
        @Override
        public void run() {

            // -=: time counter
            if(mRunning==true || pause!=true) {
                mSeconds++;
                mTotal_seconds++;

                //PREBOOST
                if(mTotal_seconds==2) {
                    try {

                        if(AirportMode) {
                            SenBroadCast.sendViaBroadCast("obdfare",helpperUtils.roundOff(calcFare)+settings.getDouble("taxiairport"),getApplicationContext());
                        } else {
                            SenBroadCast.sendViaBroadCast("obdfare",helpperUtils.roundOff(calcFare),getApplicationContext());
                        }
                    } catch(Exception e) {

                    }

                }
                // No distance after 15 seconds: turn on waiting mode automatically
                if(mTotal_seconds==15 && mDistance <=0 && mAutoWaiting && !TimePriceMode) {
                    WaitingMode = true;
                }

                if(mTaxiData!=null) {
                    mTaxiData.setWait(WaitingMode);
                }

                // When mSeconds reaches 60, 60 % 60 is 0, so one minute is added and the next line
                // resets mSeconds to 0.
                if(mSeconds % 60 == 0) { //Every 60 seconds
                    mMinutes++;
                    if(WaitingMode || TimePriceMode || TimeAndDistanceMode) {
                        waitingTime++;
                    }
                    if((TimePriceMode) || TimeAndDistanceMode) {
                        driveTime++;
                    }
                }

                mSeconds = mSeconds % 60;
                if(mMinutes == 60){
                    mHours++;
                    mMinutes = 0;
                }
                if(mHours == 99){
                    mHours = 0;
                }

                // Time-based charging runs while waiting or in either time mode: TaxiData adds its
                // timer fees each second and the receipt gains one waiting or time-fare second.
                if(WaitingMode || TimePriceMode || TimeAndDistanceMode) {

                    if(mTaxiData!=null) {
                        mTaxiData.calcTimerFees();
                    }

                    // Updates are pushed only from second 5 of each minute onward, so seconds 0 to
                    // 4 send nothing.
                    if(mSeconds >= 5) {
                        sendData(false);
                    }

                    if(WaitingMode) {
                        int waited = currentReceipe.getTotalWaitingSec();
                        Log.d("WAITING:",""+waited);
                        currentReceipe.setTotalWaitingSec(waited+1);
                    }
                    if((TimePriceMode || TimeAndDistanceMode) && !WaitingMode) {
                        int totalminutePriceDisplay = currentReceipe.getTotalTimeBassedFareSeconds();
                        currentReceipe.setTotalSeconds(totalminutePriceDisplay+1);
                    }
                } else {
                    if(mSeconds >= 5) {
                        sendData(false);
                    }
                }
                Log.d("Speed:",""+mSpeedMS+" autostop mode:"+autostop);
                // m/s to km/h: 2.5 m/s gives 9 km/h, which is at or below the 10 km/h limit and
                // counts toward auto-stop.
                int kmh = (int) ((mSpeedMS*3600)/1000);

                autostop_time_in_sec = Integer.valueOf(settings.getDbString("stoptimer",true));

                // A stop timer of 0 or less turns auto-stop off; a moving car, taxi mode or
                // disabled autostop resets the count, so the limit must be reached in one slow
                // stretch, for example 120 seconds.
                if(autostop_time_in_sec <= 0) {
                    autostop_time = 0;
                    autostop_run  = false;
                } else if(autostop == true && kmh <= autostop_min_speed && autostop_time_in_sec > 1 && !mTaxiMode) {
                    Log.d("Auto stop service:",""+autostop_time);
                    autostop_time++;
                    autostop_run=true;

                    Log.d("SETSEC:", "" + autostop_time);

                    if (autostop_time >= autostop_time_in_sec) {

                        sendMessage("state", "teardown");
                        AutoStop();
                    }
                } else {
                    MyLog.d("AUTOSTOP","RESET");
                    autostop_time   = 0;
                    autostop_run    = false;
                }
                // Per-tick status for the front end: formatted clock, total seconds, waiting
                // flags, airport mode and waiting minutes.
                Intent intent = new Intent();
                intent.setAction("com.syrazo.taximetter.trippilite.front");
                intent.putExtra("time", String.format("%02d:%02d:%02d", mHours, mMinutes, mSeconds));
                mDisp_time = String.format("%02d:%02d:%02d", mHours, mMinutes, mSeconds);
                intent.putExtra("totalminutes", mTotal_seconds);
                intent.putExtra("waiting", WaitingMode);
                intent.putExtra("speedwaiting", SpeedWaiting);
                intent.putExtra("airport", AirportMode);

                intent.putExtra("waitingtime", waitingTime);
                intent.putExtra("gps_faul",false);

                // The clock is persisted each tick so resetTempData can restore it if the trip is
                // resumed unfinished.
                tempData.setIntVal("temp_totalsec",mTotal_seconds);
                tempData.setStringVal("temp_disptime",mDisp_time);
                tempData.setIntVal("temp_sec", mSeconds);
                tempData.setIntVal("temp_min",mMinutes);
                tempData.setIntVal("temp_hour",mHours);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                placeNotificationText();
            }
        }
    }

}
