/*
 * Shows two dialogs over the same shift_dialog layout and writes their input to AppSettings only
 * when OK is pressed; cancel closes without writing anything. Starting sets shiftrun, and endShift
 * refuses to open unless shiftrun is set, so a shift must be started before it can be ended. Each
 * OK handler writes its settings first and calls the host through ShiftDialogIO afterwards, so
 * anything the host reads from the settings is already updated.
 */
package syrazo.taximetter;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syrazo.trippilite.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import syrazo.utils.GenUtils;
import syrazo.worktime.models.Statics;

/**
 * The shift start and end dialogs. Starting stores the driver, the vehicle, the start time and
 * odometer and a fresh statistics record; ending stores the end time and odometer, closes the
 * shift and has the host build the work record.
 */
public class ShiftDialog {

    /**
     * The host's hooks; StartShiftDone gets (true, false) after a start and (false, true) after an
     * end.
     */
    public interface ShiftDialogIO {
        void StartShiftDone(boolean started, boolean ended);

        void UpdateCurrentUser();

        void createWork();

        void queryShiftBreakTime();
    }

    private final Activity mActivity;
    private final ShiftDialogIO mIO;

    public ShiftDialog(Activity activity, ShiftDialogIO io) {
        mActivity = activity;
        mIO = io;
    }

    public void queryShiftDetails(final AppSettings settings) {
        final View view = mActivity.getLayoutInflater().inflate(R.layout.shift_dialog, null);
        final EditText driver = view.findViewById(R.id.shiftdriver);
        final EditText vehicle = view.findViewById(R.id.shiftvehicle);
        final EditText odometer = view.findViewById(R.id.shiftodometer);
        driver.setText(settings.getDbDefStr("taxidriver", ""));
        vehicle.setText(settings.getDbDefStr("vechileid", ""));
        // Pre-filled from currentodometer so the driver only has to correct it.
        odometer.setText(String.valueOf(settings.getInt("currentodometer")));
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.startshift)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    settings.setDbString("taxidriver", driver.getText().toString().trim());
                    settings.setDbString("vechileid", vehicle.getText().toString().trim());
                    // An empty or non-numeric entry is stored as 0 (see readOdometer).
                    settings.setInt("shifstartodo", readOdometer(odometer));
                    settings.setDbString("shiftstart", now());
                    // The statistics JSON is replaced with an all-zero record in the configured
                    // currency (EUR if none is set), so counts from an earlier shift do not carry
                    // over.
                    settings.setDbString("shiftstatic", new Gson().toJson(new Statics(0f, 0f, 0f, 0, 0, 0, 0, 0L, 0.0,
                            settings.getDbDefStr("taxicurrency", "EUR"))));
                    settings.setBoolean("shiftbreak", false);
                    settings.setBoolean("shiftrun", true);
                    mIO.UpdateCurrentUser();
                    mIO.StartShiftDone(true, false);
                })
                .show();
    }

    /** Refused with a note when no shift runs. */
    public void endShift(final AppSettings settings) {
        if (!settings.getBooleanDefFalse("shiftrun")) {
            GenUtils.showToast(mActivity.getString(R.string.noshift), mActivity);
            return;
        }
        final View view = mActivity.getLayoutInflater().inflate(R.layout.shift_dialog, null);
        view.findViewById(R.id.shiftdriver).setVisibility(View.GONE);
        view.findViewById(R.id.shiftvehicle).setVisibility(View.GONE);
        final EditText odometer = view.findViewById(R.id.shiftodometer);
        // The proposed reading is never below the start: with currentodometer 1200 and
        // shifstartodo 1250 it shows 1250.
        odometer.setText(String.valueOf(Math.max(settings.getInt("currentodometer"), settings.getInt("shifstartodo"))));
        TextView summary = view.findViewById(R.id.shiftsummary);
        summary.setText(summary(settings));
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.endshift)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    settings.setInt("shiftendodo", readOdometer(odometer));
                    settings.setDbString("shiftend", now());
                    settings.setBoolean("shiftrun", false);
                    // shiftend is stored and shiftrun cleared before createWork, so the host
                    // builds the work record from a shift already marked as ended.
                    mIO.createWork();
                    mIO.StartShiftDone(false, true);
                })
                .show();
    }

    private String summary(AppSettings settings) {
        JSONObject s;
        try {
            // A missing or unparsable statistics string falls back to an empty object, for which
            // optInt gives 0 drives.
            s = new JSONObject(settings.getDbDefStr("shiftstatic", "{}"));
        } catch (Exception e) {
            s = new JSONObject();
        }
        return mActivity.getString(R.string.shiftsummary, settings.getDbDefStr("shiftstart", ""),
                s.optInt("drives"), s.optDouble("cash"), s.optDouble("card"));
    }

    private static int readOdometer(EditText field) {
        try {
            // Surrounding blanks are trimmed; "abc", "" or a value beyond int range such as
            // "3000000000" throw NumberFormatException and give 0.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        // Locale.US keeps the digits ASCII whatever the device language; the time is taken in the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
