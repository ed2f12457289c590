package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.syrazo.trippilite.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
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
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

/**
 * Main activity of Taxmetter App.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements  NavigationView.OnNavigationItemSelectedListener,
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
                    RestPost.AsyncPost,
                    AccountManagerCallback<Bundle>,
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
     * Set after an OBD or Bluetooth connection failure.
     */
    private boolean              connfails = false;

    //some timing vars
    public long lastTransactionDbID = -1;
    public long old_time,delta_time_alarm;

    public boolean        TAXIMODE = true;
    public boolean        paused;
    public boolean        WaitingMode;
    public boolean        running;
    /**
     * The value 20 selects the night tariffs.
     */
    public int     taxiPriceMode = 0;

    //Openstreetmap view
    public MapView             mOSMMapView;
    public ReceipeMode          ORGINAL_RECEIPE;

    private double                     current_distance;
    public  double                     mActiveRate;
    private double                     calcFare;
    private double                     distance_num;
    public double[]                    mFareRates;
    public double[]                    mNightFareRates;
    private boolean                    mShowDashboard;
    private boolean                    mHudFragmentOpen;

    //Super settings class
    public static AppSettings          mSettings;
    public TaxiSoundNotification       mSound;

    /**
     * Holds at most three OBD speed readings between averages.
     */
    private final List<Integer>        speedAr = new ArrayList<Integer>();
    private final List<Double>         mpgAr = new ArrayList<Double>();
    /**
     * Grows with every consumption reading and is never trimmed here.
     */
    private final List<Double>         wholeMPGAr = new ArrayList<Double>();
    private Location                   mLastLocation;
    FloatingActionButton fab;
    FloatingActionButton appendPoint;


    /**
     * Init settings based on Settings in Settings.xml
     */
    private void initFromSettings() {

        firstTime();

        mFareRates = mSettings.getTariffs();
        mNightFareRates = mSettings.getNightTariffs();
        taxiPriceMode = mSettings.getInt("taxipricemode");

        if (TAXIMODE) {
            new StringBuilder().append("init ").append(taxiPriceMode);
            // Price mode 20 selects the night tariffs. Either way only the first tariff is used,
            // so the tariff arrays must not be empty.
            if (taxiPriceMode == 20) {
                mActiveRate = mNightFareRates[0];
                new StringBuilder().append("init night ").append(mActiveRate);
                new StringBuilder().append("RATE2 NB:").append(mActiveRate);

            }
            else{
                mActiveRate = mFareRates[0];
                new StringBuilder().append("RATE3:").append(mActiveRate);
            }
        } else {
            mActiveRate = mFareRates[0];
            new StringBuilder().append("RATE3:").append(mActiveRate);
        }

        new StringBuilder().append("TARIF FROM SETTINGS:").append(mActiveRate);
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

        new StringBuilder().append("RESULT MAINACT ").append(String.valueOf(resultcode)).append(" TX:").append(txcode);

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

                    new StringBuilder().append("NEW DATA:").append(newData);

                    TempData temp = new TempData(getApplicationContext());
                    ReceipeMode obj = new Gson().fromJson(newData, ReceipeMode.class);
                    temp.setReceipeObj(obj);
                    // If the update, the read or the parsing throws, the exception is only logged
                    // and ORGINAL_RECEIPE keeps its previous value.
                    ORGINAL_RECEIPE = obj;
                    new StringBuilder().append("TEST NEW VALUES:").append(ORGINAL_RECEIPE.merchant_code).append(" ").append(ORGINAL_RECEIPE.payment_code);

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

                    new StringBuilder().append("Got message ALL set disp:").append(calcFare);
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
                if (mSettings.isMetric() && !intent.getString("speed").contains("0,0") || !intent.getString("speed").contains("0,00")) {
                    //from m/s to km/h. * 3.6
                    speed.setText(String.format("%.0f", Double.valueOf(intent.getString("speed")) * 3.6));
                } else {
                    if (!intent.getString("speed").contains("0,0") && !intent.getString("speed").contains("0,00")) {
                        speed.setText(String.format("%.0f", Double.valueOf(intent.getString("speed")) * 1.609));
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
                    double mygeko = finalkspeed/3.0;
                    if (mSettings.isMetric()) {
                        speed.setText(String.format("%.0f", mygeko));
                        MyLog.d("SPEED", "inKm:" + finalkspeed);
                    }else{
                        // km/h to mph: 52 × 0.621371192 ≈ 32.
                        speed.setText(String.format("%.0f", mygeko * 0.621371192));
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
                    double calclmgg = (double)finalmpg/3;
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
                    new StringBuilder().append("RECEIVED ").append(calcFare).append(" ").append(fare);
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



}
