package syrazo.taximetter;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics for the main screen.
 */
public class AjokkiMainExtension {

    /** Logs the event (for example "NavigateView") to Firebase Analytics, with no parameters. */
    public static void FBEvenSend(Context context, String eventName) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }
}
