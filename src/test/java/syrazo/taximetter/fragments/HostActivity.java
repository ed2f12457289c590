/*
 * Gives the tariff, extra-fee and fuel pages a FragmentActivity to attach to. It keeps their
 * callback values in package-private fields that the tests in this package read directly after a
 * click.
 */
package syrazo.taximetter.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import syrazo.taximetter.Defines;

/** A plain host for the tariff, extra fee and fuel pages: it records what they tell the activity. */
public class HostActivity extends FragmentActivity implements TarifFragment.OnTarifView,
        ExtraTarifSettings.OnExtraSettingsView, FuelSettings.OnFuelSettingsView {

    boolean closed, byTime, timeFee, legacyMAF;
    Defines.CALCBY method;
    int tarifid;

    void show(Fragment fragment) {
        // commitNow attaches the page synchronously, so its views can be found as soon as show
        // returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Override
    public void ChangeTaxiDriveMode(Defines.CALCBY method, boolean saveOnly, int tarifid, boolean onmode, boolean saveAsDefault) {
        // onmode is recorded as byTime and saveAsDefault as timeFee; saveOnly is not recorded.
        this.method = method;
        this.tarifid = tarifid;
        this.byTime = onmode;
        this.timeFee = saveAsDefault;
    }

    @Override public void onCloseExtraSettings() { closed = true; }
    @Override public void onCloseFuelSettings() { closed = true; }
    @Override public void setActiveFare(double rate) { }
    @Override public void setLegacyMAF(boolean legacy) { legacyMAF = legacy; }
}
