/*
 * Lets the driver pick one of four rates as radio buttons and a fare method from Defines.CALCBY in
 * a spinner, both preselected from settings. OK stores the 1-based tariff number in
 * "activeratenum" and reads the extra fee stored under the method's enum name. It then calls the
 * host's ChangeTaxiDriveMode with the method, the tariff and two flags taken from that fee, and
 * removes itself. Cancel only removes the fragment. The host activity is cast to OnTarifView in
 * onAttach.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import java.util.Locale;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.Defines;
import syrazo.taximetter.models.ExtraFee;

/**
 * The tariff and method picker: one of the four rates of the table in force (day, or night in
 * price mode 20) and the fare method (distance, time, both, or an extra fee E1..E8). OK makes them
 * the active rate and method through the host's ChangeTaxiDriveMode.
 */
public class TarifFragment extends Fragment {

    public interface OnTarifView {
        void ChangeTaxiDriveMode(Defines.CALCBY method, boolean saveOnly, int tarifid, boolean onmode, boolean saveAsDefault);
    }

    /**
     * The order of these ids is the tariff order: index i is tariff i+1, and both the label loop
     * and the position lookup on OK rely on it.
     */
    private static final int[] TARIFF_IDS = {R.id.tarif_t1, R.id.tarif_t2, R.id.tarif_t3, R.id.tarif_t4};

    private OnTarifView listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast without a check, so a host that does not implement OnTarifView fails with
        // ClassCastException at attach.
        listener = (OnTarifView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tarif_fragment, container, false);
        final AppSettings settings = new AppSettings(requireContext(), "SyrazoAjokki");
        // Price mode 20 selects the night table; any other value selects the day table. The loop
        // reads rates[0] to rates[3], so the chosen table needs at least four values.
        double[] rates = settings.getInt("taxipricemode") == 20 ? settings.getNightTariffs() : settings.getTariffs();
        final RadioGroup tariffs = root.findViewById(R.id.tarif_group);
        // Each button shows its number and its rate to two decimals in the default locale; a rate
        // of 1.5 at index 0 gives "T1  1.50".
        for (int i = 0; i < TARIFF_IDS.length; i++) {
            ((RadioButton) root.findViewById(TARIFF_IDS[i])).setText(String.format(Locale.getDefault(), "T%d  %.2f", i + 1, rates[i]));
        }
        // Tariff number 0 is the default, which is tariff 1.
        tariffs.check(TARIFF_IDS[Math.max(settings.getInt("activeratenum"), 1) - 1]);

        // Labels are built in values() order, so spinner positions equal enum ordinals; the
        // setSelection calls with ordinal() and the lookup methods[position] on OK both rely on
        // this.
        final Defines.CALCBY[] methods = Defines.CALCBY.values();
        String[] labels = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            labels[i] = label(settings, methods[i]);
        }
        final Spinner method = root.findViewById(R.id.tarif_method);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        method.setAdapter(adapter);
        // "timeanddistance" takes precedence over "timebased". When neither is set, the spinner
        // stays at its first item, the first CALCBY constant.
        if (settings.getBooleanDefFalse("timeanddistance"))
            method.setSelection(Defines.CALCBY.TIMEANDDISTANCE.ordinal());
        else if (settings.getBooleanDefFalse("timebased"))
            method.setSelection(Defines.CALCBY.TIME.ordinal());

        root.findViewById(R.id.tarif_ok).setOnClickListener(v -> {
            // position() turns the checked button id into its index in TARIFF_IDS; adding 1 gives
            // the stored tariff number, so the third button gives 3.
            int tarifid = ExtraTarifSettings.position(tariffs.getCheckedRadioButtonId(), TARIFF_IDS) + 1;
            Defines.CALCBY chosen = methods[method.getSelectedItemPosition()];
            settings.setInt("activeratenum", tarifid);
            // An extra fee is applied as it is set up: by time, and with its time fee when it has one.
            ExtraFee fee = ExtraTarifSettings.readFee(settings, chosen.name());
            // When readFee gives null, both flags are false.
            boolean byTime = fee != null && fee.bytime;
            boolean timeFee = fee != null && fee.time_fee_type != ExtraFee.TIME_FEE_TYPE.OFF;
            // saveOnly is always false here, and the two fee flags fill the onmode and
            // saveAsDefault parameters in that order.
            listener.ChangeTaxiDriveMode(chosen, false, tarifid, byTime, timeFee);
            close();
        });
        root.findViewById(R.id.tarif_cancel).setOnClickListener(v -> close());
        return root;
    }

    /**
     * The three built-in methods use string resources. Any other constant shows the name of the
     * extra fee stored under its enum name. It falls back to the enum name itself, such as "E3",
     * when no fee or only an empty name is stored.
     */
    private String label(AppSettings settings, Defines.CALCBY method) {
        switch (method) {
            case DISTANCE:
                return getString(R.string.method_distance);
            case TIME:
                return getString(R.string.method_time);
            case TIMEANDDISTANCE:
                return getString(R.string.method_time_distance);
            default:
                ExtraFee fee = ExtraTarifSettings.readFee(settings, method.name());
                return fee != null && fee.name != null && !fee.name.isEmpty() ? fee.name : method.name();
        }
    }

    private void close() {
        // Removing itself from the parent manager closes the picker; both OK and Cancel end here.
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
