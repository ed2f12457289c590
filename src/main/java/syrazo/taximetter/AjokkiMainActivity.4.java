package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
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
import syrazo.taximetter.models.ExtraFee;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.DisplayUpdate;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.osmdroid.events.MapListener;

public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView, HudFragment.OnHudView, loginFragment.OnAboutView,
        NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {
    public static AppSettings mSettings;
    public double mActiveRate;

    public DisplayUpdate dpUpdate;
    public boolean TAXIMODE;
    public int taxiPriceMode;
    public boolean running;
    public Boolean mCustomFeeIsEnabled;
    String mTaxiState = "FREE";
    FloatingActionButton receipeShow;
    public boolean mNightModeTheme = false;

    // Applies the extra fee stored under the given key (E1..E8) to the meter settings.
    private void checkExtras(Defines.CALCBY calcby, boolean byTime, boolean timeFare) {
        // Resets the custom-fee flag to false in both the field and the stored setting before any
        // fee is read. A branch that does not set it back to true leaves custom fees off.
        Boolean disabled = mCustomFeeIsEnabled = Boolean.FALSE;
        mSettings.setBoolean("customfeesonuse", disabled);
        String feeJson;
        if (calcby == Defines.CALCBY.E1) {
            feeJson = mSettings.getDbDefStr("E1", "");
        } else if (calcby == Defines.CALCBY.E2) {
            feeJson = mSettings.getDbDefStr("E2", "");
        } else if (calcby == Defines.CALCBY.E3) {
            feeJson = mSettings.getDbDefStr("E3", "");
        } else if (calcby == Defines.CALCBY.E4) {
            feeJson = mSettings.getDbDefStr("E4", "");
        } else if (calcby == Defines.CALCBY.E5) {
            feeJson = mSettings.getDbDefStr("E5", "");
        } else if (calcby == Defines.CALCBY.E6) {
            feeJson = mSettings.getDbDefStr("E6", "");
        } else if (calcby == Defines.CALCBY.E7) {
            feeJson = mSettings.getDbDefStr("E7", "");
        } else if (calcby == Defines.CALCBY.E8) {
            feeJson = mSettings.getDbDefStr("E8", "");
        } else {
            feeJson = null;
        }
        // Only values of 10 or more characters are parsed as an ExtraFee. Shorter values,
        // including the empty default, change nothing except the reset of "customfeesonuse" above.
        if (feeJson.length() >= 10) {
            ExtraFee fee = new Gson().fromJson(feeJson, ExtraFee.class);
            // A start-fee-only fee is handed to sendExtraFee, and none of the time or distance
            // keys below are touched.
            if (fee.onlyStartFee) {
                sendExtraFee(calcby);
            } else {
                ExtraFee.START_FEE_TYPE startFeeType = fee.start_fee_type;
                ExtraFee.START_FEE_TYPE normalStart = ExtraFee.START_FEE_TYPE.NORMAL;
                // Normal start with normal distance and no time fare means plain distance
                // metering. The time-based and custom time values are cleared, and
                // "customfeesonuse" stays false.
                if (startFeeType == normalStart && fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && !timeFare
                        && !fee.onlyStartFee) {
                    mSettings.setBoolean("timebased", false);
                    mSettings.setBoolean("timeanddistance", false);
                    mSettings.setBoolean("nostartfee", false);
                    mSettings.setDouble("customstartfee", 0.0);
                    mSettings.setBoolean("customtimefee", false);
                    mSettings.setDouble("customtimefeevalue", 0.0);
                    GenUtils.showToast(fee.name, this);
                } else if (startFeeType == normalStart
                        && (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && timeFare && !fee.onlyStartFee)) {
                    Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                    mSettings.setBoolean("customfeesonuse", enabled);
                    mSettings.setBoolean("timebased", true);
                    mSettings.setBoolean("timeanddistance", false);
                    mSettings.setBoolean("nostartfee", false);
                    mSettings.setDouble("customstartfee", 0.0);
                    if (byTime) {
                        mSettings.setBoolean("customtimefee", true);
                        mSettings.setDouble("customtimefeevalue", fee.customTimeFee.doubleValue());
                    } else {
                        mSettings.setBoolean("customtimefee", false);
                        mSettings.setDouble("customtimefeevalue", 0.0);
                    }
                    GenUtils.showToast(fee.name, this);
                } else if (startFeeType == normalStart && fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && timeFare
                        && !fee.onlyStartFee) {
                    mSettings.setBoolean("timebased", false);
                    mSettings.setBoolean("timeanddistance", true);
                    mSettings.setBoolean("nostartfee", false);
                    mSettings.setDouble("customstartfee", 0.0);
                    if (byTime) {
                        mSettings.setBoolean("customtimefee", true);
                        mSettings.setDouble("customtimefeevalue", fee.customTimeFee.doubleValue());
                    } else {
                        mSettings.setBoolean("customtimefee", false);
                        mSettings.setDouble("customtimefeevalue", 0.0);
                    }
                    GenUtils.showToast(fee.name, this);
                } else if (startFeeType == normalStart && fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM) {
                    Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                    mSettings.setBoolean("customfeesonuse", enabled);
                    normalStartFeeCustomDistanceFee(fee);
                } else {
                    ExtraFee.START_FEE_TYPE offStart = ExtraFee.START_FEE_TYPE.OFF;
                    // An off start with distance off and a time fare gets the same settings as the
                    // normal-start time-only case above.
                    if (startFeeType == offStart
                            && (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && timeFare && !fee.onlyStartFee)) {
                        Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                        mSettings.setBoolean("customfeesonuse", enabled);
                        mSettings.setBoolean("timebased", true);
                        mSettings.setBoolean("timeanddistance", false);
                        mSettings.setBoolean("nostartfee", false);
                        mSettings.setDouble("customstartfee", 0.0);
                        if (byTime) {
                            mSettings.setBoolean("customtimefee", true);
                            mSettings.setDouble("customtimefeevalue", fee.customTimeFee.doubleValue());
                        } else {
                            mSettings.setBoolean("customtimefee", false);
                            mSettings.setDouble("customtimefeevalue", 0.0);
                        }
                        GenUtils.showToast(fee.name, this);
                    } else if (startFeeType == offStart) {
                        StartFeeOFF(fee);
                        GenUtils.showToast(fee.name, this);
                    } else if (startFeeType == ExtraFee.START_FEE_TYPE.CUSTOM) {
                        mSettings.setBoolean("customdfeeenabed", true);
                        StartCustomStartFee(fee, byTime, timeFare);
                        GenUtils.showToast(fee.name, this);
                    } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && startFeeType == normalStart) {
                        Boolean enabled = mCustomFeeIsEnabled = Boolean.TRUE;
                        mSettings.setBoolean("customfeesonuse", enabled);
                        mSettings.setBoolean("timebased", false);
                        mSettings.setBoolean("timeanddistance", false);
                        mSettings.setBoolean("nostartfee", false);
                        mSettings.setDouble("customfistancefee", 0.0);
                        mSettings.setBoolean("customdfeeenabed", true);
                        mSettings.setBoolean("distancefeeenabled", true);
                        GenUtils.showToast(fee.name, this);
                    }
                }
            }
        }
        // Writes the final flag once more, so the stored value always matches mCustomFeeIsEnabled,
        // whichever branch ran.
        mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
    }

    // Asks the user to enable GPS when the provider is off.
    private void checkGPS() {
        if (!((LocationManager) getSystemService("location")).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_not_found_title);
            builder.setMessage(R.string.gps_not_found_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyLog.d("checkGPS", "Enable GPS request");
                    // A trip that is running is stopped before leaving for the settings screen. In
                    // taxi mode the bottom bar is first returned to NORMAL.
                    if (running) {
                        if (TAXIMODE) {
                            setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);
                        }
                        callStop();
                    }
                    // The settings activity may fail to start. The failure only shows a toast, and
                    // location initialisation still follows.
                    try {
                        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 3033);
                    } catch (Exception e) {
                        GenUtils.showToast("Unable to open location settings!", getApplicationContext());
                    }
                    // This runs right after the settings screen is launched, not when the user
                    // returns. It passes true only when the tracking service is not running.
                    initializeCurrentLocation(!isMyServiceRunning(getApplication()));
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyLog.d("checkGPS", "cancel");
                    // Choosing No ends the whole process.
                    running = false;
                    System.exit(0);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Sets up the main screen from the "taximode" setting. Button listeners are attached only when
     * that setting and the TAXIMODE field are both true.
     */
    private void checkIfTaxi() {
        final AppCompatButton startPrivateDrive = (AppCompatButton) findViewById(R.id.startPrivateDrive);
        final AppCompatButton startWorkDrive = (AppCompatButton) findViewById(R.id.startWorkDrive);
        mNightModeTheme = mSettings.getBooleanDefFalse("daynight");
        AppCompatButton stopButton = (AppCompatButton) findViewById(R.id.bigStopButton);
        TextView tarhead = (TextView) findViewById(R.id.tarifheadertext);
        TextView farebtn = (TextView) findViewById(R.id.fareBtxt);
        TextView taxidStateText = (TextView) findViewById(R.id.taxistate);
        // The price mode must be loaded before updateTaxiPriceGUI and setTarif read it.
        taxiPriceMode = mSettings.getInt("taxipricemode");
        dpUpdate.updateTaxiPriceGUI();
        if (mSettings.getBooleanDefFalse("taximode")) {
            // The float literal widens to a double of 0.0, so the tariff is set with no waiting
            // price.
            double taxiwaitprice = 0.0F;
            dpUpdate.setTarif(false, taxiwaitprice, mSettings, taxiPriceMode);
            double taxiprice = mSettings.getDouble("taxitimeprice");
            // Any mode other than 20 keeps the day per-minute price.
            if (taxiPriceMode == 20) {
                // night rate
                taxiprice = mSettings.getDouble("taxitimepricenight");
            }
            boolean taxiTimeMode = mSettings.getBooleanDefFalse("timebased");
            if (taxiTimeMode) {
                String currency = mSettings.getDbDefStr("taxicurrency", "EUR");
                String cursign = helpperUtils.getCurrencySym(currency);
                if (tarhead != null) {
                    // The double is concatenated as Java prints it. A price of 1 shows as "1.0",
                    // then the currency symbol, then "/min".
                    tarhead.setText(taxiprice + cursign + "/min");
                }
                if (tarhead != null) {
                    tarhead.setVisibility(View.VISIBLE);
                }
                if (TAXIMODE) {
                    ImageView clockImg = (ImageView) findViewById(R.id.clock);
                    if (clockImg != null) {
                        clockImg.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!taxiTimeMode) {
                if (TAXIMODE) {
                    ImageView clockImg = (ImageView) findViewById(R.id.clock);
                    if (clockImg != null) {
                        clockImg.setVisibility(View.GONE);
                    }
                    if (tarhead != null) {
                        tarhead.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (startPrivateDrive != null) {
                startPrivateDrive.setVisibility(View.GONE);
            }
            if (startWorkDrive != null) {
                startWorkDrive.setVisibility(View.GONE);
            }
            if (receipeShow != null) {
                if (TAXIMODE) {
                    receipeShow.hide();
                } else {
                    receipeShow.hide();
                }
            }
            if (taxidStateText != null) {
                taxidStateText.setVisibility(View.VISIBLE);
            }
            if (TAXIMODE) {
                // All listener wiring shares one try block. If the currency view is absent, the
                // cast or setText throws, and none of the buttons below get listeners. The
                // exception is only logged.
                try {
                    TextView cur = (TextView) findViewById(R.id.currency);
                    cur.setText(mSettings.getDbDefStr("taxicurrency", ""));

                    Button rateButton = (Button) findViewById(R.id.tarifbutton2);
                    if (rateButton != null) {
                        rateButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTarifFragment();
                            }
                        });
                    }
                    Button breakbutton = (Button) findViewById(R.id.breakbutton);
                    if (breakbutton != null) {
                        breakbutton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                // Breaks can only be recorded while a shift is running.
                                if (mSettings.getBooleanDefFalse("shiftrun")) {
                                    Date now = new Date();
                                    // SimpleDateFormat uses the device's default time zone and
                                    // locale. New formatters are made on each click.
                                    SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    String clock = formatterTime.format(now);
                                    String dateLong = formatter.format(now);

                                    // Only the first press starts a break and records its start.
                                    // Presses made while already on a break go straight to
                                    // queryShiftBreakTime.
                                    if (!mSettings.getBooleanDefFalse("shiftbreak")) {
                                        mSettings.setBoolean("shiftbreak", true);
                                        // If breaks were already recorded (length over 1), the new
                                        // entry starts with ", " so it reads as the next item in a
                                        // list. For example ", <pause text> 12:30 - ", with the
                                        // end time left open after the dash.
                                        if (mSettings.getDbDefStr("shift_breaks", "").length() > 1) {
                                            String brk = ", " + getString(R.string.shiftpause) + " " + clock + " - ";
                                            mSettings.setDbString("shift_break_start", brk);
                                            mSettings.setDbString("shiftbreak_startdate", dateLong);
                                        } else {
                                            String brk = getString(R.string.shiftpause) + " " + clock + " - ";
                                            mSettings.setDbString("shift_break_start", brk);
                                            mSettings.setDbString("shiftbreak_startdate", dateLong);
                                        }
                                    }
                                    queryShiftBreakTime();
                                } else {
                                    GenUtils.showToast(getString(R.string.noshift), getApplicationContext());
                                }

                            }
                        });
                    }
                    final Button tranbutton = (Button) findViewById(R.id.tranbutton);

                    if (tranbutton != null) {
                        tranbutton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                // Without a running shift, the button starts one. With a shift, it
                                // toggles the vehicle state.
                                boolean driving = mSettings.getBooleanDefFalse("shiftrun");
                                if (!driving) {
                                    tranbutton.setBackgroundResource(2131230854);
                                    tranbutton.setText(R.string.startshift);
                                    callStartShift();
                                } else {
                                    // A missing "onlinestate" defaults to "0", so an unset state
                                    // is treated as offline and blocks the toggle.
                                    if (mSettings.getDbDefStr("onlinestate", "0").equals("0")) {
                                        showErrorDialog(getString(R.string.goenable), getString(R.string.warning));
                                        return;
                                    }
                                    mTaxiState = mSettings.getDbDefStr("taxidstate", "FREE");
                                    // RESERVED is tested before FREE. A state containing neither
                                    // leaves everything unchanged.
                                    if (mTaxiState.contains("RESERVED")) {
                                        // reserved -> free
                                        mTaxiState = "FREE";
                                        // The new state is stored first. Then the button and fleet
                                        // location are refreshed, and finally the meter is
                                        // stopped.
                                        mSettings.setDbString("taxidstate", mTaxiState);
                                        transButtonState();
                                        updateFleetLocation();
                                        stopProcedure(false);
                                    } else if (mTaxiState.contains("FREE")) {
                                        // free -> reserved
                                        mTaxiState = "RESERVED";
                                        // Going from FREE to RESERVED stores the state, refreshes
                                        // the button and fleet location, and then calls RunZero
                                        // instead of stopping.
                                        mSettings.setDbString("taxidstate", mTaxiState);
                                        transButtonState();
                                        updateFleetLocation();
                                        RunZero();
                                    }
                                }
                            }
                        });
                    }

                    Button zeroMeter = (Button) findViewById(R.id.btzerometter);

                    if (zeroMeter != null) {
                        zeroMeter.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                // The meter can be zeroed only while no trip is running.
                                if (!running) {
                                    zerometter(false);
                                } else {
                                    Log.e("cannotdo", "cannotdo 9");
                                    GenUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
                                }
                            }
                        });
                    }

                    final Button dayButton = (Button) findViewById(R.id.btday);
                    Log.e("TAXI", "day loalod");
                    if (dayButton != null) {
                        dayButton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                ChangeNB();
                            }
                        });
                    }
                    final Button dayBigWaitButton = (Button) findViewById(R.id.bigwait);
                    Log.e("TAXI", "big wait loaded");
                    if (dayBigWaitButton != null) {
                        dayBigWaitButton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                BigWait();
                            }
                        });
                    }
                    final Button dayBigPauseButton = (Button) findViewById(R.id.bigpause);
                    Log.e("TAXI", "NB loaded");
                    if (dayBigPauseButton != null) {
                        dayBigPauseButton.setOnClickListener(new Button.OnClickListener() {
                            public void onClick(View v) {
                                BigPause();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("TAXI", e.toString());
                    Log.e("TAXI", "NOT IN LANDSCAPE MODE YET!");
                }
            }

        } else {
            // The drive buttons are first made visible and then hidden again if a trip is running.
            // This order leaves them visible only when idle.
            if (startPrivateDrive != null) {
                startPrivateDrive.setVisibility(View.VISIBLE);
            }
            if (startWorkDrive != null) {
                startWorkDrive.setVisibility(View.VISIBLE);
            }
            if (running) {
                if (startPrivateDrive != null) {
                    startPrivateDrive.setVisibility(View.GONE);
                }
                if (startWorkDrive != null) {
                    startWorkDrive.setVisibility(View.GONE);
                }
            }
            if (receipeShow != null) {
                receipeShow.hide();
            }
            if (taxidStateText != null) {
                taxidStateText.setVisibility(View.GONE);
            }
        }
    }
}
