package syrazo.taximetter;

import android.widget.TextView;

/**
 * The OBD display "lamps": a display that is on is shown in full, one that is off is dimmed.
 */
public class TaxiDisp {

    private static final float OFF_ALPHA = 0.3f;

    public static void LampOnSc(TextView view) {
        if (view != null) {
            view.setAlpha(1f);
        }
    }

    public static void LampOffSc(TextView view) {
        if (view != null) {
            view.setAlpha(OFF_ALPHA);
        }
    }
}
