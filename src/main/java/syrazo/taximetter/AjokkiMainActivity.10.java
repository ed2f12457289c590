package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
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
import syrazo.taximetter.fragments.TarifFragment;
import syrazo.taximetter.fragments.aboutFragment;
import syrazo.taximetter.fragments.loginFragment;
import syrazo.taximetter.fragments.odoQueryFragment;
import syrazo.taximetter.fragments.pointDataFragment;
import syrazo.taximetter.fragments.trafficFragment;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.HandleStatics;
import syrazo.worktime.WorkTime;

import java.io.File;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Main metering screen. It hosts the OSM map and the tariff and stop-reason fragments, and it
 * receives callbacks from fragments, REST posts, the work-time logic and the tracker service
 * through the interfaces below.
 */
public class AjokkiMainActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment , FuelSettings.OnFuelSettingsView, HudFragment.OnHudView, loginFragment.OnAboutView,
        NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView,KMLDelegate,KMLAnimalDelegate,odoQueryFragment.OnOdoQueryView , RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {

    /**
     * Static, so every instance of this activity shares one settings object. The helpers here use
     * it without a null check, so it must be assigned before any of them runs.
     */
    public static AppSettings mSettings;

    private PowerManager.WakeLock wl;

    private Dialog mBTHSelectDialog;

    public MapView mOSMMapView;

    //FRAGMENTS & MARKERS
    public NotificationManager manager;

    /**
     * Set to true only by startFixed, and only when a start is not being blocked. mFixedPriceVal
     * stays 0.0 until something assigns it.
     */
    public boolean mFixedPrice = false;
    public double mFixedPriceVal = 0.0;

    public boolean paused;
    public boolean running;
    public Fragment mTarifFragment;  //TarifFragment
    /**
     * While true, startFixed starts nothing and only shows the save_in_progress toast.
     */
    private boolean mPreventStart;
    private boolean mOBDRun;
    private boolean mHudFragmentOpen;
    public boolean WaitingMode;

    private int mWarnsens;

    /**
     * Each flag is flipped by sendExtraFee at the same moment its "E1".."E8" event is broadcast.
     * The flags mirror the fee state only while every toggle goes through that method.
     */
    public boolean E1FeeMode=false;
    public boolean E2FeeMode=false;
    public boolean E3FeeMode=false;
    public boolean E4FeeMode=false;
    public boolean E5FeeMode=false;
    public boolean E6FeeMode=false;
    public boolean E7FeeMode=false;
    public boolean E8FeeMode=false;
    public boolean TAXIMODE;

    public TaxiSoundNotification mSound;

    public Fragment mStopReasonQuery;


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
                PendingIntent.getActivity(
                        AjokkiMainActivity.this, 10, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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
    private Fragment pointDataFragment(String jsonData, String idcode){
        Fragment  pointDataFragment=new pointDataFragment();
        Bundle args = new Bundle();
        args.putString("json",jsonData);
        args.putString("uid",idcode);
        pointDataFragment.setArguments(args);
        return pointDataFragment;
    }


    private boolean fragmentOpen;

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
     * lock stays held until it is released through wl.
     */
    private void powerSaveDisable(){
        MyLog.d("TaxiMetter","KEEP SCREEN ON!");
        PowerManager      pm       = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.syrazo.trippi.ajokki");
        wl.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Created once in reinitCarPin and reused on later calls. Only the icons change between calls.
     */
    MyLocationNewOverlay locationOverlay;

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
            fireBaselogs("NAV2",e.getMessage());
        }
    }

    private void removeRoutes(){
        //ZOOM to blue dot

        try {
            for (int i = 0; i < mOSMMapView.getOverlays().size(); i++) {
                mOSMMapView.getOverlays().remove(i);
                Log.d("NAV", "LAYERCLASS:"
                        +mOSMMapView.getOverlays().get(i).getClass().toString());
                if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("FolderOverlay"))
                {
                    FolderOverlay tst=(FolderOverlay)mOSMMapView.getOverlays().get(i);
                    Log.d("NAV", "LAYERNAME:"
                            +tst.getName());
                    mOSMMapView.getOverlays().remove(i);

                }
                if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("RadiusMarkerClusterer"))
                {
                    MyLog.d("NAV","Remove RadiusMarkerClusterer");
                }
                if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("Polyline"))
                {
                    MyLog.d("NAV","Remove Polyline");
                    mOSMMapView.getOverlays().remove(i);
                }
                if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("DirectedLocationOverlay"))
                {
                    MyLog.d("NAV2","Remove DirectLocationOverlay");
                    mOSMMapView.getOverlays().remove(i);
                }
                if(mOSMMapView.getOverlays().get(i).getClass().toString().contains("MyItemizedOverlay"))
                {
                    MyLog.d("NAV","Remove MyItemizedOverlay");
                    mOSMMapView.getOverlays().remove(i);
                }
            }
        }
        catch(Exception e){
            Log.e("NAV2","Erro close nav! "+ e.toString());
            fireBaselogs("NAV2",e.toString());
        }
        try{
           MyLog.d("TaxiMetter","Call LocateMe RemoveRoutes");
        }catch (Exception et){
            fireBaselogs("NAV2",et.toString());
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
         // The thresholds move down by 200 per sensitivity step. With sensitivity 5, cVar is 2000
         // and yVar is 4000, so 2000 or below is green and 2100 to 4000 is yellow. Everything else
         // is red, including 2001 to 2099.
         int cVar=3000-(mWarnsens*200);// min and max value of message
         int yVar=5000-(mWarnsens*200);
        if(inputEcho<=cVar)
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
        else if(inputEcho>=cVar+100 && inputEcho<=yVar){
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
            handleUncaughtException(systemExceptionHandler,thread,ex));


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
    }
