package syrazo.taximetter;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import syrazo.fleet.MapManager;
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
import syrazo.taximetter.fragments.TabbedHistory;
import syrazo.taximetter.fragments.aboutFragment;
import syrazo.taximetter.fragments.loginFragment;
import syrazo.taximetter.fragments.odoQueryFragment;
import syrazo.taximetter.fragments.pointDataFragment;
import syrazo.taximetter.fragments.trafficFragment;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.models.ExtraFee;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.PermissionsUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileAreaBorderComputer;
import org.osmdroid.util.MapTileAreaZoomComputer;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView,HudFragment.OnHudView, loginFragment.OnAboutView, NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost,
        AccountManagerCallback<Bundle>, AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {

    /**
     * These are static, so they are shared by every instance and outlive a recreated activity
     * within the same process.
     */
    static public AppSettings mSettings;
    static public boolean mIsSubs;
    static public Dialog skuDialog;
    static public int mDrive;

    private MapManager mMapManager;
    public MapView mOSMMapView;
    private boolean fragmentOpen;
    private Dialog receipeDialog;

    private boolean mHudFragmentOpen;
    public boolean running;
    public boolean mIsFinCamSubs;
    private PowerManager.WakeLock wl;
    public boolean TAXIMODE;
    MyLocationNewOverlay locationOverlay;
    private Fragment mSettingFragment;
    public Boolean mCustomFeeIsEnabled;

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

            Configuration configuration = Configuration.getInstance();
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
            fireBaselogs("SHOW", o.toString());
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
                } else if (FusedGPSService.class.getClasses().equals(service.service.getClassName())) {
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
        // The receipt dialog exists only in taxi mode, so receipeDialog stays null otherwise. It
        // cannot be cancelled or dismissed by touch, so it must be closed from code.
        if (TAXIMODE) {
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

}
