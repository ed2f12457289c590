package syrazo.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import syrazo.taximetter.AppSettings;

/**
 * A stable id for this device: Android's ANDROID_ID, or a UUID kept in the settings when the
 * device has none. The first instance fills the static id that getID() returns.
 */
public class DeviceID {
    private static String id = "";

    public DeviceID(Context context) {
        if (!id.isEmpty()) {
            return;
        }
        AppSettings settings = new AppSettings(context, "SyrazoAjokki");
        String stored = settings.getDbDefStr("deviceid", "");
        if (stored.isEmpty()) {
            stored = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (stored == null || stored.isEmpty()) {
                stored = UUID.randomUUID().toString();
            }
            settings.setDbString("deviceid", stored);
        }
        id = stored;
    }

    public static String getID() {
        return id;
    }

    public static String getDeviceName() {
        String maker = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(maker) ? model : maker + " " + model;
    }

    public static int getAndroidVersionNumber() {
        return Build.VERSION.SDK_INT;
    }
}
