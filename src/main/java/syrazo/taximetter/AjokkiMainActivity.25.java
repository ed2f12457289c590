package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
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
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.worktime.WorkTime;
import org.osmdroid.events.MapListener;

public class AjokkiMainActivity extends AppCompatActivity
implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView, MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView, trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView,    HudFragment.OnHudView, loginFragment.OnAboutView, NavigationFragment.OnNaviView, pointDataFragment.OnPointDataView, KMLDelegate, KMLAnimalDelegate, odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost, AccountManagerCallback<Bundle>,
AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView, ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {

    public boolean E1FeeMode;
    public boolean E2FeeMode;
    public boolean E3FeeMode;
    public boolean E4FeeMode;
    public boolean E5FeeMode;
    public boolean E6FeeMode;
    public boolean E7FeeMode;
    public boolean E8FeeMode;
    public boolean AirportMode;
    public boolean mZeroRun;
    public int mActiveRateOrder;
    /**
     * Fixed pricing is off by default, with a price of 0.0.
     */
    public boolean mFixedPrice = false;
    public double mFixedPriceVal = 0.0;

    /**
     * Static and dereferenced on the background thread, so it must be assigned before this task
     * executes.
     */
    public static AppSettings mSettings;

    private class AssyncGPSStart extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Every extra is read from the fields and settings when the task runs, not when it is
            // created.
            Intent i = new Intent(getBaseContext(), FusedGPSService.class);

            //Bluetooth device settings
            i.putExtra("BTHADP", mSettings.getBTHDevice());
            i.putExtra("BTHADDR", mSettings.getBTHDevAddr());

            //Multiplier from settings
            i.putExtra("MULTI", mSettings.getDistanceCalibrateOBD());

            //MPG Calculations
            i.putExtra("MPGEN", mSettings.isMPG());
            i.putExtra("INTEMP", mSettings.isObdFD("TEMPINDisp"));

            i.putExtra("LEGACY", mSettings.isMPGLegacy());

            i.putExtra("LITRE", mSettings.getEngineLitre());

            i.putExtra("UPDATECYCLE", mSettings.getUpdateCycle());

            // FASTER and AUTOSTART are always false from this path.
            i.putExtra("FASTER", false);

            i.putExtra("FUEL", mSettings.getFuelType());
            i.putExtra("AUTORUN", mSettings.getBoolean("autoconnect"));

            i.putExtra("AIRPORTMODE", AirportMode);

            // Keys E1 to E8 carry E1FeeMode to E8FeeMode in the same order.
            i.putExtra("E1", E1FeeMode);
            i.putExtra("E2", E2FeeMode);
            i.putExtra("E3", E3FeeMode);
            i.putExtra("E4", E4FeeMode);
            i.putExtra("E5", E5FeeMode);
            i.putExtra("E6", E6FeeMode);
            i.putExtra("E7", E7FeeMode);
            i.putExtra("E8", E8FeeMode);

            i.putExtra("ACTIVERATE", mActiveRateOrder);
            i.putExtra("FIXED", mFixedPrice);
            i.putExtra("FIXEDPRICE", mFixedPriceVal);
            i.putExtra("AUTOSTART", false);

            i.putExtra("ZERORUN", mZeroRun);

            //Start the service unless it is already running
            try {
                // A service that is already running keeps the extras it was started with, so
                // changed fee modes or rates do not reach it until it is stopped and started
                // again.
                if (!isMyServiceRunning(getApplicationContext())){
                    // With the foreground variant, the service has to promote itself to the
                    // foreground soon after starting on newer Android versions.
                    ContextCompat.startForegroundService(getBaseContext(), i);
                }
            } catch (Exception ex) {
                // A start failure is only logged and shown as a toast, and the task still finishes
                // normally.
                Log.e ("TaxiMetterGPS", ex.toString());
                GenUtils.showToast(getString(R.string.temporaryerror), getApplicationContext());
            }

            // The result is always null, so a post-execute step cannot tell success from failure.
            return null;
        }

    }
}
