package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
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
import syrazo.taximetter.odb.TaxiBluetooth;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.PermissionsUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import users.models.Users;

/**
 * Main screen activity. It implements the callbacks of its fragments, the tracker service, the
 * REST tasks, the shift dialog and work-time handling, so those components report back through
 * this class.
 */
public class AjokkiMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView
        ,aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment
        , FuelSettings.OnFuelSettingsView, HudFragment.OnHudView, loginFragment.OnAboutView, NavigationFragment.OnNaviView
        , pointDataFragment.OnPointDataView,KMLDelegate,KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView,RestPost.AsyncPost
        , AccountManagerCallback<Bundle>, AccountLogin.AsyncPost , GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack
        , SplitPriceFragment.OnFragmentInteractionListener,TrackerService.TrackerListener,AcceptedRequestFragment.OnAcceptView {
    private LocationManager mLocationManager;
    private boolean mNavigate;
    public  boolean running;
    private TaxiBluetooth mBth;

    /**
     * Static and shared. Every method here dereferences it without a null check, so it must be set
     * before any of them run.
     */
    public static AppSettings mSettings;
    public static boolean mIsSubs;
    public AppBillingManager mBillingManager;
    public double mFixedPriceVal = 0.;
    public static int mDrive;
    public boolean TAXIMODE;
    /**
     * Time of the last alert shown by alertToast(), in milliseconds. It starts at 0, so the first
     * alert is always shown.
     */
    private long lastAlertTime = 0;

    // Lift obdenbled boolean
    private boolean mOBDRun;
    public MapView mOSMMapView;
    public Location mLocation;
    private FolderOverlay mItineraryMarkers;
    private gpsLocation mloctionListener;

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
        if (!success) {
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
            else  if (mSettings.isBTHSaved() && mSettings.getBTHDevice()!= "" && !mSettings.getBTHDevice().contains(getString(R.string.not_set)) && !mSettings.getBTHDevice().contains("-")) {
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
        if (mItineraryMarkers!=null){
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
        mItineraryMarkers = new FolderOverlay();
        // Inserting at index 1 requires the overlay list to already hold at least one overlay, or
        // add() throws IndexOutOfBoundsException.
        mOSMMapView.getOverlays().add(1, mItineraryMarkers);
        if (mItineraryMarkers!=null)
            mItineraryMarkers.add(startMarker);
        if (mItineraryMarkers!=null)
            mOSMMapView.getOverlays().add(1,mItineraryMarkers);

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
            if (mItineraryMarkers != null)
                 mOSMMapView.getOverlays().add(1,mItineraryMarkers);

            mOSMMapView.invalidate();
        } catch (Exception ex) { fireBaselogs("MARKER",ex.toString());}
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
}
