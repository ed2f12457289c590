package syrazo.taxiutils;

import androidx.appcompat.app.AlertDialog;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;

/**
 * The state of the taxi bottom bar, and the first-use choice of what the main button starts.
 */
public class TaxiModeHelppers {

    public enum TaxiBtMode { NORMAL, WAITING, RUNNING }

    /**
     * Asks once whether the main button starts the meter or a fixed (contract) price, stores the
     * answer in "start_with_contract" and marks the choice made ("defaulchoosed").
     */
    public static void chooseDefaultFunction(final AjokkiMainActivity a) {
        final AppSettings settings = new AppSettings(a, "SyrazoAjokki");
        new AlertDialog.Builder(a)
                .setTitle(R.string.meter_default_title)
                .setItems(new CharSequence[]{a.getString(R.string.meter_default_metered), a.getString(R.string.fixedheader)},
                        (dialog, which) -> {
                            settings.setBoolean("start_with_contract", which == 1);
                            settings.setBoolean("defaulchoosed", true);
                        })
                .show();
    }
}
