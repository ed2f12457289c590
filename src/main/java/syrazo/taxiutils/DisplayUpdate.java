package syrazo.taxiutils;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import java.util.ArrayList;
import java.util.Locale;

import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.utils.GenUtils;
import syrazo.utils.helpperUtils;

/**
 * Draws the taxi-meter panel of the main activity: the tariff header and rate, the day/night price
 * mode, the highlighted fare lines, the extras line with the minimum fare, and the taxi state.
 * Price mode 20 is night, anything else day.
 */
public class DisplayUpdate {

    private static final int[] TARIFF_NAMES = {R.string.tarif_1, R.string.tarif_2, R.string.tarif_3, R.string.tarif_4};

    private final AjokkiMainActivity a;

    public DisplayUpdate(AjokkiMainActivity activity) {
        this.a = activity;
    }

    /** Lights the fare lines in use (time, distance, waiting) and dims the others; none lit shows all. */
    public void setHighLight(boolean time, boolean distance, boolean waiting, int priceMode, double activeRate) {
        boolean any = time || distance || waiting;
        light(R.id.timline, time || !any);
        light(R.id.distanceline, distance || !any);
        light(R.id.slowline, waiting || !any);
        showPriceMode(priceMode);
    }

    /** Shows the distance rate being charged: the custom distance fee when it is on, else the active tariff. */
    public void setTarif(boolean customDistanceFee, double fee, AppSettings settings, int priceMode) {
        TextView rate = a.findViewById(R.id.tarifBtxt);
        if (rate != null) {
            rate.setText(rateText(customDistanceFee ? fee : a.mActiveRate, settings));
        }
        showPriceMode(priceMode);
    }

    /** Redraws the price mode (day/night), the tariff header and the currency. */
    public void updateTaxiPriceGUI() {
        AppSettings settings = new AppSettings(a, "SyrazoAjokki");
        showPriceMode(a.taxiPriceMode);
        showHeader(settings, a.mActiveRate);
        TextView currency = a.findViewById(R.id.currency);
        if (currency != null) {
            currency.setText(settings.getDbDefStr("taxicurrency", "EUR"));
        }
    }

    /**
     * Selects tariff tariffNum (1..4) when select is set, otherwise the next tariff after the active
     * one. The rate and number are stored for the meter service, which a running trip is told about,
     * so the distance that follows counts under the new tariff. announce shows the tariff in a toast.
     */
    public void changeTarif(boolean select, int tariffNum, boolean announce, int priceMode) {
        AppSettings settings = new AppSettings(a, "SyrazoAjokki");
        double[] rates = priceMode == 20 ? settings.getNightTariffs() : settings.getTariffs();
        int num = select ? tariffNum : a.mActiveRateOrder % rates.length + 1;
        if (num < 1 || num > rates.length) {
            num = 1;
        }
        useTariff(settings, num, rates[num - 1]);
        showPriceMode(priceMode);
        if (a.running) {
            Intent intent = new Intent(settings.isODBEnalbed() ? "com.syrazo.taximetter.obdservice.trippilite"
                    : "com.syrazo.taximetter.gpsservice.trippilite");
            intent.putExtra("state", "activefare");
            LocalBroadcastManager.getInstance(a).sendBroadcast(intent);
        }
        if (announce) {
            GenUtils.showToast(a.getString(TARIFF_NAMES[num - 1]), a);
        }
    }

    /** Adds (on false) or removes (on true) one extra on the extras line, which also shows the minimum fare. */
    public void setExtraState(String label, boolean remove, ArrayList<String> extras, AppSettings settings, double minFee) {
        if (remove) {
            extras.remove(label);
        } else if (!extras.contains(label)) {
            extras.add(label);
        }
        settings.setArray("extrafee", extras);
        TaxiUtils.showExtras(a, extras, settings, minFee);
    }

    public void setTaxiState(String state) {
        TextView view = a.findViewById(R.id.taxistate);
        if (view != null) {
            view.setText(state);
        }
    }

    /** After the tariffs or the fare method changed: finds which tariff the active rate is and redraws. */
    public void reloadTarifsGUI(AppSettings settings, boolean night, double activeRate) {
        double[] rates = night ? settings.getNightTariffs() : settings.getTariffs();
        int num = 1;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == activeRate) {
                num = i + 1;
                break;
            }
        }
        useTariff(settings, num, activeRate);
        showPriceMode(night ? 20 : 10);
        boolean custom = settings.getBooleanDefFalse("customdfeeenabed");
        setTarif(custom, settings.getDoubleDef("customfistancefee", 0.0), settings, night ? 20 : 10);
    }

    /** Redraws the panel when the meter stops or the activity is restored. */
    public void restoreTarifView(boolean fixed, double minFee, double activeRate) {
        AppSettings settings = new AppSettings(a, "SyrazoAjokki");
        TextView header = a.findViewById(R.id.tarifheadertext);
        TextView mode = a.findViewById(R.id.daynight);
        if (fixed) {
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            if (mode != null) {
                mode.setText(R.string.fixedheader);
            }
        } else {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            showHeader(settings, activeRate);
            showPriceMode(a.taxiPriceMode);
        }
        TaxiUtils.showExtras(a, a.mExtraFeeString, settings, minFee);
    }

    private void useTariff(AppSettings settings, int num, double rate) {
        a.mActiveRate = rate;
        a.mActiveRateOrder = num;
        settings.setDouble("activerate", rate);
        settings.setInt("activeratenum", num);
        TextView button = a.findViewById(R.id.tarifbutton2);
        if (button != null) {
            button.setText(TARIFF_NAMES[num - 1]);
        }
        showHeader(settings, rate);
        TextView rateView = a.findViewById(R.id.tarifBtxt);
        if (rateView != null) {
            rateView.setText(rateText(rate, settings));
        }
    }

    /** The header is the active tariff's rate, or the minute price in the time-based method. */
    private void showHeader(AppSettings settings, double rate) {
        TextView header = a.findViewById(R.id.tarifheadertext);
        if (header == null) {
            return;
        }
        if (settings.getBooleanDefFalse("timebased")) {
            double perMinute = settings.getDouble(a.taxiPriceMode == 20 ? "taxitimepricenight" : "taxitimeprice");
            header.setText(perMinute + helpperUtils.getCurrencySym(settings.getDbDefStr("taxicurrency", "EUR")) + "/min");
        } else {
            header.setText(a.getString(TARIFF_NAMES[Math.max(0, Math.min(3, a.mActiveRateOrder - 1))]) + " " + rateText(rate, settings));
        }
    }

    private void showPriceMode(int priceMode) {
        TextView mode = a.findViewById(R.id.daynight);
        if (mode != null) {
            mode.setText(priceMode == 20 ? R.string.meter_night : R.string.meter_day);
        }
        TextView button = a.findViewById(R.id.btday);
        if (button != null) {
            button.setText(priceMode == 20 ? R.string.meter_night : R.string.normalmode);
        }
    }

    private static String rateText(double rate, AppSettings settings) {
        return String.format(Locale.getDefault(), "%.2f", rate) + helpperUtils.getCurrencySym(settings.getDbDefStr("taxicurrency", "EUR"))
                + (settings.isMetric() ? "/km" : "/M");
    }

    private void light(int id, boolean on) {
        View line = a.findViewById(id);
        if (line != null) {
            line.setAlpha(on ? 1f : 0.4f);
        }
    }
}
