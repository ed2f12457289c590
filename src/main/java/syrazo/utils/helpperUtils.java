/*
 * Pairs an instance that reads the login flag from the "SyrazoAjokki" settings with static helpers
 * for rounding, units, time texts, ids, hashes, device identity, installed-app and system checks,
 * and connectivity. Device ids chain together: getDeviceUID prefers the server-given id and falls
 * back to DeviceID, and hashDeviceUID passes that through sha256. The static counter and random
 * generator are shared by every caller in the process, and GenUtils also uses isServiceRunning.
 */
package syrazo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import syrazo.taximetter.AppSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers for numbers, time texts, ids, hashes, device identity and system state.
 */
public class helpperUtils {

    /**
     * Seeded from the last five decimal digits of the clock in milliseconds; a start at ...12345
     * gives 12346 as the first id.
     */
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
    /**
     * One SecureRandom serves both getRandomString and radomPin.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 62 characters, each picked with equal chance.
     */
    private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final AppSettings mSettings;

    public helpperUtils(Context context) {
        mSettings = new AppSettings(context, "SyrazoAjokki");
    }

    // Logged in to the fleet
    public boolean logedIn() {
        // Reads the "logedin" flag from the settings store opened in the constructor.
        return mSettings.getBooleanDefFalse("logedin");
    }

    // Symbol of an ISO 4217 code ("EUR" -> "€"); an unknown code is shown as it is
    public static String getCurrencySym(String code) {
        try {
            // An unknown or null code makes Currency.getInstance throw, and the code comes back
            // unchanged; the symbol depends on the default locale.
            return Currency.getInstance(code).getSymbol();
        } catch (Exception e) {
            return code;
        }
    }

    // Seconds as "HH:MM:SS"
    public static String getTimeStr(long seconds) {
        // 3725 gives "01:02:05"; hours do not wrap at a day, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static double roundTwoDecimals(double d) {
        // BigDecimal.valueOf reads the double's shortest decimal text, so 1.005 rounds half up to
        // 1.01.
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    // Rounds a fare to whole cents
    public static double roundOff(double d) {
        // Works on the binary value: 1.005 * 100 is 100.49999999999999, so 1.005 gives 1.0 here
        // but 1.01 from roundTwoDecimals.
        return Math.round(d * 100.0) / 100.0;
    }

    // 0.57f -> 0.57, not 0.5699999928474426
    public static double getFloatAsDouble(float f) {
        return Double.parseDouble(Float.toString(f));
    }

    // m/s -> km/h
    public static double mpSecTokmh(double mps) {
        // 1 m/s is 3.6 km/h, so 10 m/s gives 36.
        return mps * 3.6;
    }

    // km -> miles
    public static double kmToM(double km) {
        // 10 km gives 6.21371 miles.
        return km * 0.621371;
    }

    // ISO country code (e.g. "FI") from the SIM, then the network, then the locale
    public static String getUserCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simCountry = tm.getSimCountryIso();
                // Only a two-letter SIM code is taken; an empty or other value falls through to
                // the network check.
                if (simCountry != null && simCountry.length() == 2) {
                    return simCountry.toUpperCase(Locale.US);
                }
                // CDMA phones skip the network country and go straight to the locale.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) {
                        return networkCountry.toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("COUNTRY", e.toString());
        }
        // Last resort; a locale without a country gives "".
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    // The id the server gave this device ("deviceuid"), or the local device id before it has one
    public static String getDeviceUID(Context context, AppSettings settings) {
        String uid = settings.getDbString("deviceuid", false);
        // An empty or one-character stored value counts as no server id.
        if (uid.length() <= 1) {
            // The constructor fills DeviceID's static id first, so getID returns the stored,
            // platform or newly generated id.
            uid = new DeviceID(context).getID();
        }
        return uid;
    }

    public static String hashDeviceUID(Context context, AppSettings settings) {
        // Gives 64 lowercase hex characters.
        return sha256(getDeviceUID(context, settings));
    }

    // An id made from the build fields only, so it stays the same after a reinstall
    public static String getUniquePsuedoID() {
        // "35" then six digits, each the length of one build field mod 10: a 12-letter model adds
        // 2.
        String devShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        // Devices with the same build fields and fingerprint get the same id; each int hash is
        // widened to a long for one UUID half.
        return new UUID(devShort.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    // Base64 SHA-1 of the app's signing certificate
    public static String getShaNew(Context context) {
        // Stays empty when the lookup fails or no signature is found.
        String sig = "";
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // Android 9 (API 28) and later read the signers from signingInfo; older versions use
            // the signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null) {
                // Each signer overwrites sig, so with several signers the last one's digest is
                // returned.
                for (Signature signature : signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(signature.toByteArray());
                    // Flag 0 is Base64.DEFAULT, which ends the text with a newline.
                    sig = new String(Base64.encode(md.digest(), 0));
                }
            }
        } catch (Exception e) {
            Log.e("SHA", e.toString());
        }
        return sig;
    }

    public static boolean isCabidi(Context context) {
        // True only for that exact package name.
        return context.getPackageName().contentEquals("com.syrazo.trippilite");
    }

    // A fresh notification id
    public static int getId() {
        // incrementAndGet keeps ids distinct across threads.
        return NOTIFICATION_ID.incrementAndGet();
    }

    public static String createUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Length 0 gives ""; a negative length makes the StringBuilder constructor throw.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    // Hex SHA-256 of the text
    public static String sha256(String text) {
        try {
            // A null text throws inside the try and is caught, so it yields "" just as a missing
            // algorithm would.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking to 0..255 makes every byte exactly two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("SHA", e.toString());
            return "";
        }
    }

    // A random four-digit PIN
    public static String radomPin() {
        // Any value from 0 to 9999, zero-padded: 42 gives "0042".
        return String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }

    // True when another installed app asks for the mock-location permission
    public static boolean abuseDetect(Context context) {
        PackageManager pm = context.getPackageManager();
        // On Android 11 and later this lists only the packages this app may see.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            try {
                PackageInfo info = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
                // Apps that request no permissions, and this app itself, are skipped.
                if (info.requestedPermissions == null || app.packageName.equals(context.getPackageName())) {
                    continue;
                }
                for (String permission : info.requestedPermissions) {
                    if ("android.permission.ACCESS_MOCK_LOCATION".equals(permission)) {
                        return true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package removed between the two lookups is logged and skipped.
                Log.e("ABUSE", e.toString());
            }
        }
        return false;
    }

    // Automatic (network) date and time is on
    public static boolean isNetworkTimeEnabled(Context context) {
        // A missing setting reads as 0, that is, off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean isTrackingRunning(Context context) {
        return isServiceRunning(context, "syrazo.taximetter.services.TrackerService");
    }

    public static boolean isBTHPollOn(Context context) {
        return GenUtils.isPollServiceRunning(context);
    }

    static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8, getRunningServices returns only the caller's own services, so only this
        // app's services can match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkInternetConnection(Context context) {
        NetworkInfo ni = activeNetwork(context);
        // Needs the active network to be both available and connected; no connectivity service or
        // no active network gives false.
        return ni != null && ni.isAvailable() && ni.isConnected();
    }

    // Connected through Wi-Fi or mobile data
    public static boolean haveNetworkConnection(Context context) {
        NetworkInfo ni = activeNetwork(context);
        // Other transports such as Ethernet give false even when connected.
        return ni != null && ni.isConnected()
                && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The bitmap takes the drawable's intrinsic size, which a vector drawable takes from its
        // declared width and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable is drawn scaled to fill the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
