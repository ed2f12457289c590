package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.syrazo.trippilite.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import syrazo.activitys.BackupActivity;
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
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.PlaceNotification;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;

import java.io.File;
import java.math.BigDecimal;
import org.osmdroid.events.MapListener;

public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView,
        MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView,
        loginFragment.OnAboutView,
        syrazo.taximetter.fragments.NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost,
        AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView{

    public static String countryCode = "";
    /**
     * This field is static and shared by all instances. enableLoginButtons and firstTime
     * dereference it without a null check, so it must be assigned before either runs.
     */
    public static AppSettings mSettings;

    FloatingActionButton appendTraffic;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle drawerToggler;
    public View headerView;
    public boolean mCloud;
    public Boolean mTranspondermode = mCustomFeeIsEnabled = Boolean.FALSE;


    private boolean mPreventStart;
    public boolean TAXIMODE;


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
        Uri sound = Uri.parse("android.resource://com.syrazo.trippilite/2131886083");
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
            extraFee.byDistanceCustom = new BigDecimal(0.8);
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

}
