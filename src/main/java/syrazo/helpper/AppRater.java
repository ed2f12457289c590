/*
 * Decides on each launch whether to ask for a store rating, keeping its state in the "apprater"
 * shared preferences: a launch counter, the first-launch time and a stop flag. app_launched is
 * meant to run once per launch. It raises the counter and records the first launch, then shows the
 * dialog once there have been at least 7 launches and 3 days have passed since the first. The
 * dialog's buttons either stop all later prompts or restart the launch count.
 */
package syrazo.helpper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.syrazo.trippilite.R;

/**
 * Counts the app's launches and the days since the first one; after enough of both it offers to
 * rate the app in the store (rate / remind later / never).
 */
public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is recorded yet, so the first call stores the current time
        // and the day count starts from it.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        // apply writes in the background, so the check below uses the local values rather than
        // reading the preferences back.
        editor.apply();
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(Context context, SharedPreferences prefs) {
        // "Later" resets only the launch count, so the dialog comes back after 7 more launches;
        // the first-launch time stays, so the day condition is already met by then.
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (d, w) -> {
                    // The flag is set before the store is opened, so the prompt stops even when no
                    // app can handle the market link.
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNeutralButton(R.string.rate_later, (d, w) -> prefs.edit().putLong("launch_count", 0).apply())
                .setNegativeButton(R.string.rate_never, (d, w) -> prefs.edit().putBoolean("dontshowagain", true).apply())
                .show();
    }
}
