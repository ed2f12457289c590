package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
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
import syrazo.taximetter.models.ExtraFee;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.utils.DateTimeUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.HandleStatics;
import syrazo.worktime.WorkTime;
import syrazo.worktime.models.Statics;
import syrazo.worktime.models.Works;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Main screen of the meter. It implements the callback interfaces of its fragments, dialogs, REST
 * tasks and the tracker service, so those parts report back through this one activity.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView, MapListener,

        SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView, loginFragment.OnAboutView,
        NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate,KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {



    public NotificationManager manager;
    public MapView mOSMMapView ;
    public Location mLocation;
    public boolean paused,running,WaitingMode,SpeedWait,E1FeeMode,E2FeeMode,E3FeeMode,E4FeeMode,E5FeeMode,E6FeeMode,E7FeeMode,E8FeeMode,AirportMode,TAXIMODE;

    public ArrayList<String> mExtraFeeString ;

    private gpsLocation mloctionListener;
    private Dialog breakdialog;

    /**
     * Static, so one settings object is shared by every instance of this activity. Most methods
     * here dereference it without a null check, so it must be assigned before any of them run.
     */
    public static AppSettings mSettings;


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
            manager.cancel(1002203823);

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
        new StringBuilder().append("CHECK START:").append(ptest);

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
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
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
        new StringBuilder().append(sstart).append(" - ").append(send);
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

        new StringBuilder().append("CALL ENABLE CAMERA LAYER:").append(state);
        try {
            for (int zz = 0; mOSMMapView.getOverlays().size() > zz; ++zz) {
                // Overlays are matched by class name text, so any overlay whose class name
                // contains "RadiusMarkerClusterer" is cast and checked. Only layers whose name
                // contains "speedcameras" are toggled.
                if (mOSMMapView.getOverlays().get(zz).getClass().toString().contains("RadiusMarkerClusterer")) {
                    RadiusMarkerClusterer lc = (RadiusMarkerClusterer) mOSMMapView.getOverlays().get(zz);
                    new StringBuilder().append("LAYERNAME:").append(lc.getName());
                    if (lc.getName().contains("speedcameras")) {
                        if (state)
                            mOSMMapView.getOverlays().get(zz).setEnabled(true);
                        else mOSMMapView.getOverlays().get(zz).setEnabled(false);
                    }
                }
            }
        }catch (Exception ee){
            fireBaselogs("CAMERA",ee.toString());
            Log.e("CAMERA",ee.toString());
        }
        // A known location triggers a position update, which also redraws the map after the
        // toggle. With no location, the map is left as it is.
        if (mLocation!=null)
            updateLocation(new GeoPoint(mLocation));

    }
    public void endBreak(){
        Log.e("ShifbreakTime","END BREAK");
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
        new StringBuilder().append("timerStarted:").append(ms);
        // startForegroundService is used here, so on API 26 and later the ShiftBreakTimer service
        // must call startForeground soon after it starts. The break length goes in the "ms" extra.
        ContextCompat.startForegroundService(getBaseContext(), startIntent);
    }

}
