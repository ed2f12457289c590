package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import syrazo.activitys.AjokkiHudActivity;
import syrazo.activitys.TaxiHudActivity;
import syrazo.gps.OSMListener;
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
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.TaxiUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Main screen that hosts the map, the drawer and the fragment stack, and receives callbacks from
 * fragments, REST tasks, shift dialogs and the tracker service through the interfaces listed here.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,
        loginFragment.OnAboutView, NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost,
        AccountManagerCallback<Bundle>, AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {

    public static AppSettings mSettings;
    public AppBillingManager mBillingManager;
    public boolean running;
    public Fragment mAfOdoQuery;
    public MapView mOSMMapView;
    public Location mLocation;
    public boolean TAXIMODE;
    public boolean TAXIMSGCENTER;
    public int taxiPriceMode;
    MyLocationNewOverlay locationOverlay;
    private OSMListener mUpdateHandler;
    ProximityBroadcast bb;
    private PowerManager.WakeLock wl;
    private ActionBarDrawerToggle drawerToggler;
    private DrawerLayout mDrawerLayout;
    private LocationManager mLocationManager;
    private boolean mDisableTiltedMap;
    private Fragment mSettingFragment;
    private boolean fragmentOpen;
    private boolean apppaused;
    private boolean mShowDashboard, mFollow;
    private Location mLastLocation;
    private ProximityReceiver proxReceiver;
    private final BroadcastReceiver shiftBreakBroadcastReceiver;
    private final BroadcastReceiver mReceiver;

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
            fireBaselogs("DESTROY", e.toString());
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
                new StringBuilder().append("OPEN MSG CENTER!").append(key).append(" ").append(uid);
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
                    if (mLocation != null) {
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
}
