package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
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
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.HeadDisplayService;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.taxiutils.TaxiUtils;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.osmdroid.events.MapListener;
import users.models.Users;

public class AjokkiMainActivity extends AppCompatActivity implements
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
     * The settings object is static, so every instance of this activity shares one settings
     * object.
     */
    public static AppSettings mSettings;
    public DisplayUpdate dpUpdate;

    /**
     * saveReceipe reads this receipt. If it is unset there, the resulting exception is only
     * logged.
     */
    public ReceipeMode ORGINAL_RECEIPE;
    private FirebaseAnalytics mFirebaseAnalytics;
    private DrawerLayout mDrawerLayout;
    private boolean fragmentOpen;
    public boolean AirportMode;
    public ArrayList<String> mExtraFeeString;
    public double mActiveRate;
    public boolean skipFlash;

    public boolean paused;
    public boolean running;
    public boolean WaitingMode;
    /**
     * This start value is replaced with 30 each time the break dialog opens.
     */
    int shiftBreakMinutes = 15;
    public boolean TAXIMODE;

    public void queryPassword(int navID)
    {
        final Users users = new Users(this);
        final String currentUser = mSettings.getDbDefStr("taxidriver","admin");
        final String pin = users.userPinCode(currentUser);

        // Any non-empty PIN forces the prompt. A wrong entry closes the dialog with a no-access
        // message, and there is no retry inside the same dialog.
        if (pin.length() >= 1) {
            final Dialog pwd = new Dialog(this);
            pwd.setContentView(R.layout.password_query);
            pwd.setTitle("PIN");

            final EditText password1 = (EditText) pwd.findViewById(R.id.EditText_Pwd1);
            final EditText password2 = (EditText) pwd.findViewById(R.id.EditText_Pwd2);
            final TextView txterror = (TextView) pwd.findViewById(R.id.txterror);
            TextView Txt2 = (TextView) pwd.findViewById(R.id.TextView_Pwd2);

            // This layout also has a second password field and an error line. They are hidden
            // because only one entry is compared here.
            txterror.setVisibility(View.GONE);
            Txt2.setVisibility(View.GONE);
            password2.setVisibility(View.GONE);

            final Button save = (Button) pwd.findViewById(R.id.okbutton);

            save.setEnabled(true);
            save.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String pwdl1 = password1.getText().toString();
                    // The PIN is compared exactly, with no trimming, against the PIN of the
                    // current "taxidriver" user, which defaults to "admin".
                    if (pwdl1.equals(pin)) {
                        if (navID == R.id.nav_history) {
                            pushFragment(getFragment("HISTORY"), true, "HISTORY");
                        } else if (navID == R.id.nav_backup) {
                            Intent restoreintent = new Intent(getApplicationContext(),
                                    BackupActivity.class);

                            try {
                                // Request code 9999 identifies this result when the backup screen
                                // returns.
                                startActivityForResult(restoreintent, 9999);
                            } catch (Exception e) {
                                GenUtils.showToast("Unable to access Google Backups!", getApplicationContext());
                            }
                        }
                        pwd.dismiss();
                    } else {
                        GenUtils.showToast(getString(R.string.noAccess), getApplicationContext());
                        pwd.dismiss();
                    }
                }
            });

            pwd.show();
        }

        else {
            if (navID == R.id.nav_history) {
                pushFragment(getFragment("HISTORY"), true, "HISTORY");
            } else if (navID == R.id.nav_backup) {
                Intent restoreintent = new Intent(getApplicationContext(),
                        BackupActivity.class);

                try {
                    startActivityForResult(restoreintent, 9999);
                } catch (Exception e) {
                    GenUtils.showToast("Unable to access Google Backups!", this);
                }

            }
        }
        // Dialog.show() does not block, so this event is sent when the screen is requested, before
        // the PIN is checked. Counts include rejected attempts.
        if (navID == R.id.nav_history) {
            AjokkiMainExtension.FBEvenSend(this,"HistoryView");
        }
        else if (navID == R.id.nav_backup) {
            AjokkiMainExtension.FBEvenSend(this,"BackupView");
        }
    }

    @Override
    public void queryShiftBreakTime()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyMaterialAlertDialog2);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        TextView textV = (TextView) view.findViewById(R.id.textmsg);
        TextView textV2 = (TextView) view.findViewById(R.id.exemptionSubHeading4);
        textV2.setText(getString(R.string.requreshiftbreak));
        textV.setText(getString(R.string.chooseminutes));

        builder.setView(view);


        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.dialog_number_picker);
        // The range is 1 to 999 minutes, and wrapping makes a scroll past 999 land on 1.
        numberPicker.setMaxValue(999);
        numberPicker.setMinValue(1);
        numberPicker.setValue(30);
        // NumberPicker.setTextColor exists only from API 29 (Q), so older devices keep the theme
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor((GenUtils.getColorCom(R.color.electric_blue, getApplicationContext())));
        }
        numberPicker.setWrapSelectorWheel(true);
        // The change listener fires only when the wheel moves, so this reset keeps the stored
        // minutes equal to the picker's shown default of 30. Without it, accepting at once would
        // use the field's start value of 15 or the last dialog's choice.
        shiftBreakMinutes = 30;
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                shiftBreakMinutes = newVal;
            }
        });

        // Add the buttons
        builder.setPositiveButton(getString(R.string.shiftpause), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // For example, 30 minutes becomes 1,800,000 ms.
                long mTimeShiftMills = TimeUnit.MINUTES.toMillis(shiftBreakMinutes);
                mSettings.setBoolean("shiftbreak", true);
                ShiftBreak(mTimeShiftMills);
            }
        });


        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling stores false explicitly, so an earlier accepted break does not stay
                // flagged.
                mSettings.setBoolean("shiftbreak", false);
            }
        });


        // Create the AlertDialog
        AlertDialog dialog = builder.create();


        dialog.show();
    }

    public void querySplitPrice() {
        Log.e("TAXI","SPLITPAYMENT");

        // BigPause runs unless the meter is both waiting and paused, so the split dialog always
        // opens with the meter stopped.
        if (!WaitingMode||!paused) {
            BigPause();
        }

        SplitPriceFragment spf = new SplitPriceFragment();
        spf.show(getSupportFragmentManager(), "split_price_dialog");
    }

    public void reInitDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A failed setSupportActionBar is logged and the drawer is still built around the same
        // toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Log.e("DRAWERELOAD", e.toString());
            fireBaselogs("DRAWERELOAD", e.toString());

        }

        // Setup Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle =
                new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                    // Every drawer opening triggers updateToServer, not only the first.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        updateToServer();
                    }
                };

        // The toggle is attached only when the layout has a drawer.
        if (mDrawerLayout != null) {
            mDrawerLayout.addDrawerListener(mDrawerToggle);
        }
        try {
            mDrawerToggle.syncState();
        } catch (Exception e) {
            fireBaselogs("TOGLE7775", e.toString());
        }
        // Login buttons and the options menu are refreshed after the drawer is rebuilt so they
        // match the current account state.
        updateLoginButtons();
        invalidateOptionsMenu();



    }

    public void resetMinFee() {
        double minFare = mSettings.getDoubleDef("minfare", 0.0);
        // The airport extra is reapplied with the "minfare" setting, defaulting to 0.0, and then
        // airport mode is cleared.
        dpUpdate.setExtraState(getString(R.string.airport), true, mExtraFeeString, mSettings, minFare);
        AirportMode = false;
    }

    @Override
    public void restartJsonFragment(String uniqueid, String json)
    {
        // This is the same fragment and "POINTEDIT" tag as showJsonFragment but without the
        // animation. Both mark a fragment as open.
        pushFragmentNoAnim(pointDataFragment(uniqueid, json), true, "POINTEDIT");
        fragmentOpen = true;
    }

    @Override
    public void restartME()
    {

        // The hidesplash flag and skipFlash are set before finish(), so the relaunched activity
        // skips the splash. CLEAR_TOP drops activities above the launcher entry.
        mSettings.setBoolean("hidesplash", true);
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mSettings.setBoolean("hidesplash", true);
        skipFlash = true;
        finish();
        try {
            startActivity(mStartActivity);
        } catch (Exception e) {
            GenUtils.showToast("Unalbe to restart! Restart app manually!", this);
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> arg0) {


    }
    public void saveReceipe(long hdbId) {


        try {
            Gson gson = new Gson();
            // The receipt goes through Gson twice, so the stored JSON holds only what the
            // ReceipeMode fields can carry back. Fields that Gson cannot read into ReceipeMode are
            // dropped.
            String receipeJson = gson.toJson(ORGINAL_RECEIPE);
            ReceipeMode receipeMode = gson.fromJson(receipeJson, ReceipeMode.class);
            String json = gson.toJson(receipeMode);
            dbHandle db = dbHandle.getInstance(this);

            // The database row keyed by hdbId is written before the TempData cache. If caching
            // throws, the row is already updated and the failure is only logged.
            db.updateReceipt(hdbId, json, String.valueOf(ORGINAL_RECEIPE.totalPriceIncludeAll));
            TempData tmpdata = new TempData(getApplicationContext());
            tmpdata.setReceipeObj(ORGINAL_RECEIPE);
        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
        }
    }

    public void saveSates() {
        TaxiUtils.saveSates(mSettings, this);
    }

    @Override
    public void sendOBJtoService(JSONObject point) {

        Intent broadcastIntent = new Intent();
        // The action follows the OBD setting, so only the active tracking service, OBD or GPS,
        // gets the point. It is sent as a JSON string under "appendpoint".
        if (mSettings.isODBEnalbed()) {
            broadcastIntent.setAction("com.syrazo.taximetter.obdservice.trippilite");
        } else {
            broadcastIntent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }

        broadcastIntent.putExtra("appendpoint", point.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        MyLog.d("StopQuery", "SEND BROADCAST DONE");

    }

    @Override
    public void setActiveFare(double rate) {
        mActiveRate = rate;
    }

    //When is set Bottom navigation
    public void setBottomState(TaxiModeHelppers.TaxiBtMode ID)
    {
        // Outside taxi mode the bottom bar is left untouched. Only NORMAL also retitles the
        // payment item.
        if (!TAXIMODE){
            return;
        }

        BottomNavigationView navView;
        if (ID == TaxiModeHelppers.TaxiBtMode.NORMAL) {
            navView = findViewById(R.id.BottomnavigationView);
            if (navView!=null) {
                Menu navView2 = navView.getMenu();
                navView2.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_start));
                navView2.findItem(R.id.navigation_start).setIcon(getDrawable(2131231400));
                tintMenuIcon(this, navView2.findItem(R.id.navigation_start), R.color.White);
                navView2.findItem(R.id.navigation_payment).setTitle(getString(R.string.payment));
            }


        } else if (ID == TaxiModeHelppers.TaxiBtMode.WAITING) {
            navView = findViewById(R.id.BottomnavigationView);
            if (navView!=null) {
                Menu navView2 = navView.getMenu();
                navView2.findItem(R.id.navigation_start).setTitle(getString(R.string.cont));

                navView2.findItem(R.id.navigation_start).setIcon(getDrawable(2131231400));
                tintMenuIcon(this, navView2.findItem(R.id.navigation_start), R.color.Yellow);
            }
            // WaitingMode is set even when the bottom bar is missing. No branch of this method
            // clears it, and NORMAL and RUNNING leave it as it is.
            WaitingMode = true;
        } else if (ID == TaxiModeHelppers.TaxiBtMode.RUNNING) {
            navView = findViewById(R.id.BottomnavigationView);
            if (navView!=null) {
                Menu navView2 = navView.getMenu();
                navView2.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_stop));
                navView2.findItem(R.id.navigation_start).setIcon(getDrawable(2131231411));

                tintMenuIcon(this, navView2.findItem(R.id.navigation_start), R.color.LRed);
            }
        }
    }

    @Override
    public void setConsents() {
        // Only analytics storage consent is set. It is granted only when the stored flag is true,
        // and a missing flag counts as false, so the default is denied.
        if (mSettings.getBooleanDefFalse("eu_consents_allow_analytics")) {

            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            mFirebaseAnalytics.setConsent(consent);
        } else {
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
            mFirebaseAnalytics.setConsent(consent);
        }
    }

    @Override
    public void setLegacyMAF(boolean legacy) {

    }

    @Override
    public void setOBDDisp() {
        MyLog.d("TaxiMEtter", "setOBDDisp SET DISPLAYS");
        // One try covers every display, so the first missing view silently stops the remaining
        // ones. Only the intemp and rpm views are null-checked before their text is set.
        try {
            TextView ecodisp = (TextView) findViewById(R.id.ecodisp);
            TextView mpgdisp = (TextView) findViewById(R.id.mpgdisp);
            TextView tempdisp = (TextView) findViewById(R.id.tempdisp);
            TextView rpmdisp = (TextView) findViewById(R.id.rpmdisp);
            TextView intempdisp = (TextView) findViewById(R.id.intempdisp);
            // The text is reset to its default whether the lamp is switched on or off. Only the
            // lamp state depends on the flag.
            if (mSettings.isObdFD("MPGDisp")) {
                TaxiDisp.LampOnSc(mpgdisp);
                mpgdisp.setText(getString(R.string.mpg_disp_default));
            } else {
                TaxiDisp.LampOffSc(mpgdisp);
                mpgdisp.setText(getString(R.string.mpg_disp_default));
            }
            if (mSettings.isObdFD("TEMPDisp")) {
                MyLog.d("TaxiMEtter", "SET TEMP DISPLAYS ON");

                TaxiDisp.LampOnSc(tempdisp);
                tempdisp.setText(getString(R.string.temp_disp_default));

            } else {
                TaxiDisp.LampOffSc(tempdisp);
                tempdisp.setText(getString(R.string.temp_disp_default));
            }
            if (mSettings.isObdFD("INTEMPDisp")) {
                TaxiDisp.LampOnSc(intempdisp);
                if (intempdisp != null) {
                    intempdisp.setText(getString(R.string.temp_disp_default));
                }
            } else {
                TaxiDisp.LampOffSc(intempdisp);
                if (intempdisp != null) {
                    intempdisp.setText(getString(R.string.temp_disp_default));
                }
            }

            if (mSettings.isObdFD("RPMDisp")) {
                TaxiDisp.LampOnSc(rpmdisp);
                if (rpmdisp != null) {
                    rpmdisp.setText(getString(R.string.four_zero));
                }
            } else {
                TaxiDisp.LampOffSc(rpmdisp);
                if (rpmdisp != null) {
                    rpmdisp.setText(getString(R.string.four_zero));
                }
            }

            mSettings.isObdFD("ECODisp");
        } catch (Exception e) {

        }
    }

    public void setTaxiState(String str) {
        // A missing state view is logged, not thrown.
        try {
            ((TextView) findViewById(R.id.taxistate)).setText(str);
        } catch (Exception e) {
            Log.e("TaxiMeter", e.toString());
        }
    }

    @Override
    public void setWaitDialog(final boolean set) {
        // Callers may be on any thread. The wait screen is changed only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (set) {
                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.VISIBLE);
                } else {

                    ((FrameLayout) findViewById(R.id.waitscreen)).setVisibility(View.GONE);

                }
            }
        });
    }

    public void showCorrectionDialog() {
        // Corrections are offered only while the meter is running.
        if (!running) {
            return;
        } else {
            final Dialog correction = new Dialog(this, R.style.TaxiDialog);
            correction.requestWindowFeature(Window.FEATURE_NO_TITLE);

            correction.setContentView(R.layout.correction);
            correction.setCancelable(true);
            Button addvalue = (Button) correction.findViewById(R.id.addvalue);
            addvalue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    if (mSettings.isODBEnalbed()) {
                        broadcastIntent.setAction("com.syrazo.taximetter.obdservice.trippilite");
                    } else {
                        broadcastIntent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                    }

                    EditText val = (EditText) correction.findViewById(R.id.value);
                    // "addvalue" and "removevalue" go to the same action that sendOBJtoService
                    // picks, so the active tracking service applies the change.
                    broadcastIntent.putExtra("state", "addvalue");

                    // Empty input or a lone "." is sent as the String "0.0", while a parsed number
                    // is sent as a Double, so the receiver of "value" gets either type.
                    if (val.getText().toString().equals("") || (val.getText().length()) <= 0 || val.getText().toString().equals(".")) {
                        broadcastIntent.putExtra("value", Double.valueOf("0.0").toString());
                    } else {
                        broadcastIntent.putExtra("value", Double.valueOf(val.getText().toString()));
                    }


                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    correction.cancel();
                }
            });

            Button rmdlt = (Button) correction.findViewById(R.id.decreasevalue);
            rmdlt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent broadcastIntent = new Intent();
                    if (mSettings.isODBEnalbed()) {
                        broadcastIntent.setAction("com.syrazo.taximetter.obdservice.trippilite");
                    } else {
                        broadcastIntent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                    }

                    broadcastIntent.putExtra("state", "removevalue");

                    EditText val = (EditText) correction.findViewById(R.id.value);

                    if (val.getText().toString().equals("") || (val.getText().length()) <= 0 || val.getText().toString().equals(".")) {
                        broadcastIntent.putExtra("value", Double.valueOf("0.0").toString());
                    } else {
                        broadcastIntent.putExtra("value", Double.valueOf(val.getText().toString()));
                    }

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    correction.cancel();
                }
            });

            Button abtn = (Button) correction.findViewById(R.id.close);
            abtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    correction.cancel();
                }
            });
            correction.show();
        }
    }

    public void showErrorDialog(String erroID, String printStack) {
        GenUtils.ErrorDialog(erroID, printStack, getString(R.string.back), this);
    }

    //Just show a simple information dialog
    public void showGeneralPopUp(String head, String body) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(head)
                .setMessage(body)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    public void showGoogleView() {

        // When the head display is off, it is started and a navigation app is opened. When it is
        // on, it is only stopped. So each call toggles the display.
        if (!AjokkiMainActivity.this.headDisplayRunning(getApplicationContext())) {
            Intent in = new Intent(getBaseContext(), HeadDisplayService.class);
            startService(in);
            if (!mSettings.getBooleanDefFalse("usewaze")) {
                try {
                    // Only the package is set, with no data URI, so Maps opens at its own start
                    // screen. Failure to launch shows the exception text.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.google.android.apps.maps");
                    startActivity(i);
                } catch (Exception e) {
                    GenUtils.showToast(e.toString(), this);
                }
            } else {
                startWaze();
            }
        } else {
            Intent in = new Intent(getBaseContext(), HeadDisplayService.class);
            stopService(in);
        }
    }

    @Override
    public void showJsonFragment(String uniqueid, String json)
    {
        MyLog.d("JSON", "DBID " + json);
        pushFragment(pointDataFragment(uniqueid, json), true, "POINTEDIT");
        fragmentOpen = true;
    }

    public void showOBDErrorDialog(String errorCode) {
        GenUtils.ErrorDialog(errorCode, getString(R.string.obd_connection_error), getString(R.string.back), this);
    }

}
