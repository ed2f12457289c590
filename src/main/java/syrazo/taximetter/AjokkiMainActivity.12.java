package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import syrazo.helpper.FirebaseHelper;
import syrazo.restful.RestPost;
import syrazo.taximessage.fragments.AcceptedRequestFragment;
import syrazo.taximessage.message.GetRequests;
import syrazo.taximessage.rest.AccountLogin;
import syrazo.taximessage.rest.AcountState;
import syrazo.taximetter.assynctasks.AssyncSendPOI;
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
import syrazo.taxiutils.TaxiUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.EnumMap;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Main screen of the meter. It receives callbacks from its fragments, the REST tasks, the
 * work-time tracker and the tracker service, and it holds the fare state that DisplayUpdate draws.
 */
public class AjokkiMainActivity extends AppCompatActivity  implements
        NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView,
        MapListener,
        SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,
        loginFragment.OnAboutView,
        NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView,
        KMLDelegate,
        KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost,AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost,
        GetRequests.AsyncPost,
        AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView {
    /**
     * Together with the "unlimit" setting, this flag gates the fleet sign-in in FireBaseLogin.
     */
    public static boolean mIsSubs;
    public static AppSettings mSettings;
    private FirebaseAuth auth;
    private Dialog breakdialog;
    public DisplayUpdate dpUpdate;
    private FirebaseHelper firebaseHelper;
    private FirebaseHelper firebaseTrackHelper;
    private FirebaseAuth mAuth;
    private FirebaseAnalytics mFirebaseAnalytics;
    public Location mLocation;
    public MapView mOSMMapView;
    public Boolean mCustomFeeIsEnabled;
    public boolean mFixedPrice = false;
    public double mFixedPriceVal = 0.0;
    private boolean mDisableTiltedMap;
    public boolean paused;
    private boolean mFollow;
    public boolean running;
    private boolean mPreventStart;
    public boolean E1FeeMode;
    public boolean E2FeeMode;
    public boolean E3FeeMode;
    public boolean E4FeeMode;
    public boolean AirportMode;
    public boolean mZeroRun;
    public boolean TAXIMODE;
    /**
     * A value of 20 selects the night tariff table and 10 the day table. ChangeNB turns any other
     * value into 10, and ChangeTaxiDriveMode treats it as day.
     */
    public int taxiPriceMode;
    public ArrayList<String> mExtraFeeString;
    /**
     * Indexed by tariff id minus one, so element 0 is the default tariff used for tariff ids 0 and
     * 1.
     */
    public double[] mFareRates;
    public double[] mNightFareRates;
    public double mActiveRate;

    /**
     * The map only moves while following is on. Errors from the map are logged to Firebase and not
     * rethrown.
     */
    private void updateLocation(GeoPoint point) {
        new StringBuilder().append("JUMP TO:").append(point.toString());
        if(mFollow) {
            try {
                mOSMMapView.getController().animateTo(new GeoPoint(point));
                mOSMMapView.invalidate();
                if(mDisableTiltedMap) {
                    setBottomized(point);
                }
            } catch (Exception e) {
                fireBaselogs("UPDATELOCATEION", e.toString());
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
        new StringBuilder().append("NB PRESS:").append(taxiPriceMode);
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
        dpUpdate.updateTaxiPriceGUI();
        new StringBuilder().append("ACTIVERATE ").append(mActiveRate);
    }

    /**
     * The custom-fee flag is cleared on every call, even during a trip. A full reset happens only
     * when idle and saveOnly is false. saveOnly only runs checkExtras. A running trip without
     * saveOnly only redraws the tariffs.
     */
    public void ChangeTaxiDriveMode(Defines.CALCBY method,boolean saveOnly,int tarifid,boolean onmode,boolean saveAsDefault){
        new StringBuilder().append("ChangeTaxiDriveMode called").append(method).append("ActiveRate:").append(mActiveRate);
        mCustomFeeIsEnabled =false;
        mSettings.setBoolean("customfeesonuse",false);
        new StringBuilder().append("2:").append(mCustomFeeIsEnabled);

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
            new StringBuilder().append("save FARE to settings ").append(mActiveRate);
            new StringBuilder().append("SET ACTIVERATE:").append(mActiveRate);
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

        new StringBuilder().append("reload from ACTIVITY 1 ").append(mActiveRate);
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
                            mSettings.setBoolean("eu_consents_allow_analytics",false);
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
                getApplicationContext().getPackageName();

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
        new StringBuilder().append("ACTIVE MINFEE:").append(minFee);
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

        new StringBuilder().append("SET FIXED:").append(mFixedPriceVal);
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
}
