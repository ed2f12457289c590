/*
 * Lets the user edit eight extra-fee slots and four fare prices, all kept in the "SyrazoAjokki"
 * AppSettings. onCreateView fills the price fields, sets up the slot spinner over FEE_KEYS and
 * loads slot 0 before it attaches the selection listener. The fee on screen lives in fee, and its
 * index lives in slot. store() copies the form back into that object and saves it as Gson JSON
 * under FEE_KEYS[slot], so load and store must agree on slot. Save stores the shown fee, then the
 * prices, then asks the host to close.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrazo.trippilite.R;

import java.math.BigDecimal;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.models.ExtraFee;

/**
 * Edits the extra fees E1..E8, each kept as ExtraFee JSON under its key, and the fare settings
 * beside them (minimum fare, airport minimum, night time price, drop value). The spinner picks the
 * fee shown; switching fees and Save store the one shown.
 */
public class ExtraTarifSettings extends Fragment implements AdapterView.OnItemSelectedListener {

    public interface OnExtraSettingsView {
        void onCloseExtraSettings();

        void setActiveFare(double rate);
    }

    /**
     * These are both the spinner labels and the storage keys, so a spinner position, the slot
     * index and an index into this array are the same number.
     */
    static final String[] FEE_KEYS = {"E1", "E2", "E3", "E4", "E5", "E6", "E7", "E8"};
    /**
     * Paired by index with PRICE_FIELDS: the value stored under PRICE_KEYS[i] is shown in and
     * saved from PRICE_FIELDS[i]. Both arrays need the same length and order.
     */
    private static final String[] PRICE_KEYS = {"minfare", "airportmin", "taxitimepricenight", "dropval"};
    private static final int[] PRICE_FIELDS = {R.id.minfare, R.id.airportmin, R.id.timepricenight, R.id.dropval};
    // Radio buttons in the order of each enum's constants.
    private static final int[] START_IDS = {R.id.start_normal, R.id.start_off, R.id.start_custom};
    private static final int[] DISTANCE_IDS = {R.id.distance_normal, R.id.distance_off, R.id.distance_custom};
    /**
     * load indexes these arrays by enum ordinal and position() maps a checked button back to an
     * ordinal. Reordering an enum or its array therefore changes which choice is saved.
     */
    private static final int[] TIME_IDS = {R.id.time_off, R.id.time_normal, R.id.time_custom};

    private OnExtraSettingsView listener;
    private AppSettings settings;
    private View root;
    /**
     * This is the index of the fee on screen; store() writes to FEE_KEYS[slot], and only load()
     * changes it.
     */
    private int slot;
    /**
     * This is the object being edited. store() overwrites only the fields the form shows, so any
     * other ExtraFee fields keep the values they were read with.
     */
    private ExtraFee fee;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnExtraSettingsView fails here with ClassCastException.
        listener = (OnExtraSettingsView) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.extra_tarif_settings, container, false);
        settings = new AppSettings(requireContext(), "SyrazoAjokki");
        for (int i = 0; i < PRICE_KEYS.length; i++) {
            // The stored double is shown as String.valueOf prints it, so 5.5 appears as "5.5".
            text(PRICE_FIELDS[i]).setText(String.valueOf(settings.getDouble(PRICE_KEYS[i])));
        }
        Spinner slots = root.findViewById(R.id.extra_slot);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, FEE_KEYS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slots.setAdapter(adapter);
        // Loading before the listener is attached means the spinner's first selection callback,
        // for position 0, matches slot and is ignored by onItemSelected.
        load(0);
        slots.setOnItemSelectedListener(this);
        root.findViewById(R.id.extra_save).setOnClickListener(v -> {
            // Only the fee currently shown is saved here; the other slots were already saved when
            // the user switched away from them.
            store();
            for (int i = 0; i < PRICE_KEYS.length; i++) {
                // decimal() turns blank or unreadable text into 0, so an emptied price field saves
                // 0.0.
                settings.setDouble(PRICE_KEYS[i], decimal(PRICE_FIELDS[i]).doubleValue());
            }
            listener.onCloseExtraSettings();
        });
        return root;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The order matters. store() must run while slot still names the old fee; loading first
        // would save the freshly loaded fee over itself and lose the edits.
        if (position != slot) {
            store();
            load(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** The fee stored under the key, or null when it is unset or unreadable. */
    static ExtraFee readFee(AppSettings settings, String key) {
        try {
            // Malformed JSON throws JsonSyntaxException, which yields null here, so load() then
            // starts a fresh fee for the slot.
            return new Gson().fromJson(settings.getDbDefStr(key, ""), ExtraFee.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private void load(int index) {
        slot = index;
        fee = readFee(settings, FEE_KEYS[index]);
        // With nothing readable stored, the slot starts as a new ExtraFee named after its key; for
        // example, slot 2 gets the name "E3".
        if (fee == null) {
            fee = new ExtraFee();
            fee.name = FEE_KEYS[index];
        }
        text(R.id.extra_name).setText(fee.name);
        // The ordinal picks the radio button: an ordinal of 2 checks START_IDS[2], which is
        // start_custom.
        group(R.id.start_fee_type).check(START_IDS[fee.start_fee_type.ordinal()]);
        // toPlainString avoids exponent notation, so a value held as 1E+1 shows as "10".
        text(R.id.custom_start_fee).setText(fee.custoStartFee.toPlainString());
        group(R.id.distance_fee_type).check(DISTANCE_IDS[fee.distance_fee_type.ordinal()]);
        text(R.id.custom_distance_fee).setText(fee.byDistanceCustom.toPlainString());
        group(R.id.time_fee_type).check(TIME_IDS[fee.time_fee_type.ordinal()]);
        text(R.id.custom_time_fee).setText(fee.customTimeFee.toPlainString());
        ((CompoundButton) root.findViewById(R.id.extra_bytime)).setChecked(fee.bytime);
        ((CompoundButton) root.findViewById(R.id.only_start_fee)).setChecked(fee.onlyStartFee);
    }

    private void store() {
        fee.name = text(R.id.extra_name).getText().toString();
        // checked() returns 0 when no button matches, so an unchecked group saves the enum's first
        // constant.
        fee.start_fee_type = ExtraFee.START_FEE_TYPE.values()[checked(R.id.start_fee_type, START_IDS)];
        // Blank or unreadable text saves as BigDecimal.ZERO.
        fee.custoStartFee = decimal(R.id.custom_start_fee);
        fee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.values()[checked(R.id.distance_fee_type, DISTANCE_IDS)];
        fee.byDistanceCustom = decimal(R.id.custom_distance_fee);
        fee.time_fee_type = ExtraFee.TIME_FEE_TYPE.values()[checked(R.id.time_fee_type, TIME_IDS)];
        fee.customTimeFee = decimal(R.id.custom_time_fee);
        fee.bytime = ((CompoundButton) root.findViewById(R.id.extra_bytime)).isChecked();
        fee.onlyStartFee = ((CompoundButton) root.findViewById(R.id.only_start_fee)).isChecked();
        // The whole fee is serialized and replaces the JSON stored under this slot's key.
        settings.setDbString(FEE_KEYS[slot], new Gson().toJson(fee));
    }

    private TextView text(int id) {
        return root.findViewById(id);
    }

    private RadioGroup group(int id) {
        return root.findViewById(id);
    }

    private int checked(int groupId, int[] ids) {
        return position(group(groupId).getCheckedRadioButtonId(), ids);
    }

    /** The position of the checked radio button among ids; the first when none is checked. */
    static int position(int checkedId, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == checkedId) {
                return i;
            }
        }
        // This fallback also covers the -1 that getCheckedRadioButtonId returns when the group has
        // no checked button.
        return 0;
    }

    /** The field's number; empty or unreadable text counts as 0. */
    private BigDecimal decimal(int id) {
        try {
            // trim lets " 2.5 " parse. BigDecimal does not accept a decimal comma, so "2,5" throws
            // and becomes 0.
            return new BigDecimal(text(id).getText().toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
