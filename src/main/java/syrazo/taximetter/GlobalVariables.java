/*
 * Holds process-wide state for the permission wizard through a lazily created singleton. The
 * wizard's current step and its two result launchers are instance fields, while the error flag and
 * call counter are plain statics. The step starts at START and changes only through
 * setPermissionStatus.
 */
package syrazo.taximetter;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Process-wide state: the step of the permission wizard, its two launchers and the error flag.
 */
public class GlobalVariables {

    public enum PermissionCheck {
        START, BATTERY_QUERY_DONE, WAITING_LOCATION_RESULT, BGLOCATION_DONE, FILEPERMSSION_DONE,
        NOTIFICATION_PERMISSION_DONE, ALL_PERMISSIONS_DONE, READY
    }

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static GlobalVariables instance;

    /**
     * Static, so it is shared without getInstance and starts false in each new process.
     */
    public static boolean NOTERROR = false;
    public static int mCallReqCount = 0;

    public ActivityResultLauncher<Intent> openAppSettingsLauncherForLocation;
    public ActivityResultLauncher<String> requestBackgroundLocationLauncher;

    private PermissionCheck permissionStatus = PermissionCheck.START;

    /**
     * synchronized, so two threads calling at the same time still get one instance.
     */
    public static synchronized GlobalVariables getInstance() {
        if (instance == null) {
            instance = new GlobalVariables();
        }
        return instance;
    }

    public PermissionCheck getPermissionStatus() {
        return permissionStatus;
    }

    public void setPermissionStatus(PermissionCheck status) {
        permissionStatus = status;
    }
}
