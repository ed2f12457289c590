package syrazo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import syrazo.taximetter.GlobalVariables;

/**
 * The runtime permission requests of the activity's permission wizard. Each answer comes back to
 * the activity under its request code (124, 20304, 40232, 40999, 10202) or through the
 * background-location launcher, which moves the wizard on.
 */
public class PermissionsUtils {
    private static final String BACKGROUND = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;

    public static void checkNormalLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 124);
    }

    public static void requestBackgroundLocation(Activity activity) {
        GlobalVariables.getInstance().requestBackgroundLocationLauncher.launch(BACKGROUND);
    }

    public static void queryBackgroundLocPermission(Activity activity) {
        GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.WAITING_LOCATION_RESULT);
        ActivityCompat.requestPermissions(activity, new String[]{BACKGROUND}, 20304);
    }

    /** Already exempt apps get the answer at once; either way it comes back as request 10202. */
    public static void queryDisableBatteryOptimization(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())), 10202);
        } catch (Exception e) {
            // No such screen (before Android 6): nothing to ask.
            Log.e("PERMISSION", e.toString());
            GlobalVariables.getInstance().setPermissionStatus(GlobalVariables.PermissionCheck.BATTERY_QUERY_DONE);
        }
    }

    public static void queryFilePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40232);
    }

    public static void requestNotificationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 40999);
    }
}
