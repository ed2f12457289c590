package syrazo.taxiutils;

import android.content.Context;
import android.widget.TextView;

import com.syrazo.trippilite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.utils.DateTimeUtils;
import syrazo.utils.helpperUtils;

/**
 * Keeps the activity's meter states (waiting, extras E1..E8, airport, the extras list) in the
 * settings, where onResume reads them back, and draws the extras line.
 */
public class TaxiUtils {

    public static void saveSates(AppSettings settings, AjokkiMainActivity a) {
        settings.setBoolean("WaitingMode", a.WaitingMode);
        settings.setBoolean("E1FeeMode", a.E1FeeMode);
        settings.setBoolean("E2FeeMode", a.E2FeeMode);
        settings.setBoolean("E3FeeMode", a.E3FeeMode);
        settings.setBoolean("E4FeeMode", a.E4FeeMode);
        settings.setBoolean("E5FeeMode", a.E5FeeMode);
        settings.setBoolean("E6FeeMode", a.E6FeeMode);
        settings.setBoolean("E7FeeMode", a.E7FeeMode);
        settings.setBoolean("E8FeeMode", a.E8FeeMode);
        settings.setBoolean("AirportMode", a.AirportMode);
        settings.setArray("extrafee", a.mExtraFeeString);
    }

    /** Blanks the extras line. */
    public static void resetExras(AppSettings settings, AjokkiMainActivity a) {
        TextView line = a.findViewById(R.id.exrainfo);
        if (line != null) {
            line.setText("");
        }
    }

    /** Draws the extras line again from the activity's extras and the given minimum fare. */
    public static void restoreExtras(AppSettings settings, AjokkiMainActivity a, double minFare) {
        showExtras(a, a.mExtraFeeString, settings, minFare);
    }

    /** Minutes since the running shift started; 0 without a shift. */
    public static long currentShiftTime(AppSettings settings, Context context) {
        if (!settings.getBooleanDefFalse("shiftrun")) {
            return 0L;
        }
        Calendar start = DateTimeUtils.parseDate(settings.getDbString("shiftstart", false), false);
        return Math.max(0L, (System.currentTimeMillis() - start.getTimeInMillis()) / 60000L);
    }

    /** The extras joined by spaces, then the minimum fare when there is one. */
    static void showExtras(AjokkiMainActivity a, ArrayList<String> extras, AppSettings settings, double minFee) {
        TextView line = a.findViewById(R.id.exrainfo);
        if (line == null) {
            return;
        }
        String text = extras == null ? "" : String.join(" ", extras);
        if (minFee > 0) {
            text = (text + "  " + a.getString(R.string.minfeeheader) + " " + String.format(Locale.getDefault(), "%.2f", minFee)
                    + helpperUtils.getCurrencySym(settings.getDbDefStr("taxicurrency", "EUR"))).trim();
        }
        line.setText(text);
    }
}
