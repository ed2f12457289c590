/*
 * Loads the OBD fuel options from the "SyrazoAjokki" AppSettings into the form, and on Save writes
 * them back and asks the host to close. The fuel type is stored as a spinner position among
 * Defines.FuelType.values(), so that enum's order defines what each stored number means. Numeric
 * fields that fail to parse keep their stored values. The legacy switch is both saved and passed
 * straight to the host through setLegacyMAF.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.Defines;

/**
 * The OBD fuel settings: fuel type, engine size, MPG and legacy MAF calculation, and the adapter's
 * update cycle. Save stores them and closes the page.
 */
public class FuelSettings extends Fragment {

    public interface OnFuelSettingsView {
        void onCloseFuelSettings();

        void setLegacyMAF(boolean legacy);
    }

    private OnFuelSettingsView listener;
    private AppSettings settings;
    private Spinner fuelType;
    private EditText litre, updateCycle;
    private CompoundButton mpg, legacy;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFuelSettingsView fails here with ClassCastException.
        listener = (OnFuelSettingsView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fuel_settings, container, false);
        settings = new AppSettings(requireContext(), "SyrazoAjokki");
        fuelType = root.findViewById(R.id.fuel_type);
        litre = root.findViewById(R.id.engine_litre);
        updateCycle = root.findViewById(R.id.update_cycle);
        mpg = root.findViewById(R.id.mpg_switch);
        legacy = root.findViewById(R.id.legacy_switch);

        ArrayAdapter<Defines.FuelType> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, Defines.FuelType.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fuelType.setAdapter(adapter);
        // The stored int is taken as an index into FuelType.values(), matching the adapter's
        // order.
        fuelType.setSelection(settings.getFuelType());
        litre.setText(String.valueOf(settings.getEngineLitre()));
        updateCycle.setText(String.valueOf(settings.getUpdateCycle()));
        mpg.setChecked(settings.isMPG());
        legacy.setChecked(settings.isMPGLegacy());

        root.findViewById(R.id.fuel_save).setOnClickListener(v -> {
            save();
            listener.onCloseFuelSettings();
        });
        return root;
    }

    private void save() {
        // The position is saved, not the enum name, so reordering FuelType changes the meaning of
        // values already stored.
        settings.setFuelType(fuelType.getSelectedItemPosition());
        // A number that does not parse leaves the stored value as it was.
        try {
            // For example, "1,6" throws NumberFormatException and leaves the stored engine size
            // unchanged.
            settings.setEngineLitre(Float.parseFloat(litre.getText().toString()));
        } catch (NumberFormatException e) {
            // kept as stored
        }
        try {
            // parseInt accepts only a whole number, so "1.5" or a blank field keeps the old update
            // cycle.
            settings.setUpdateCycle(Integer.parseInt(updateCycle.getText().toString()));
        } catch (NumberFormatException e) {
            // kept as stored
        }
        settings.setMPG(mpg.isChecked());
        settings.setLegacyMPG(legacy.isChecked());
        // The host receives the same value that was just stored, before onCloseFuelSettings runs.
        listener.setLegacyMAF(legacy.isChecked());
    }
}
