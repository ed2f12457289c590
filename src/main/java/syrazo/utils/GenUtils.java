/*
 * Stateless helpers the rest of the app calls directly: toasts and dialogs, turning web addresses
 * into HTML links, sizing folders, saving bitmaps to the cache, checking the network and installed
 * packages, and posting warning notifications. Notification ids and the running-service lookup
 * come from helpperUtils, so both classes share its counter and that check.
 */
package syrazo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.syrazo.trippilite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Small UI, file and system helpers.
 */
public class GenUtils {

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static int getColorCom(int colorRes, Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static void ErrorDialog(String title, String body, String button, Activity activity) {
        // A finishing or missing activity gets no dialog, since its window may already be going
        // away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(button, null)
                .show();
    }

    // Wraps every web address in the text in an <a href> link
    public static String convertURL(String text, Context context) {
        Matcher m = Patterns.WEB_URL.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String url = m.group();
            String href = url.matches("(?i)^[a-z]+://.*") ? url : "http://" + url;
            // quoteReplacement makes any $ or backslash in the address literal instead of a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
        }
        // Copies the text after the last match; text with no address comes back unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    // Bytes in a file, or in a folder and everything below it
    public static long getFolderSize(File file) {
        // A plain file ends the recursion with its own length; folders sum their children.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles gives null for an unreadable folder or a path that is neither file nor folder,
        // which counts as 0 bytes.
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    // Saves the bitmap as <name>.png in the cache "images" folder that the FileProvider
    // "com.syrazo.trippilite.provider" shares
    public static File savebitmap(Bitmap bmp, String name, Context context) {
        File dir = new File(context.getCacheDir(), "images");
        // Creates the folder on first use; an existing folder is left as it is.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        // try-with-resources closes the stream even when compress fails; an IOException is only
        // logged and the file is still returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("SAVEBITMAP", e.toString());
        }
        return file;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    // The Bluetooth OBD poll service is running
    public static boolean isPollServiceRunning(Context context) {
        // True when a running service's class name matches this name exactly.
        return helpperUtils.isServiceRunning(context, "syrazo.taximetter.services.BTPollServiceAjokki");
    }

    public static boolean checkIsSumUpInstalled(Context context) {
        return isInstalled(context, "com.kaching.merchant");
    }

    public static boolean checkIsIzettleInstalled(Context context) {
        return isInstalled(context, "com.izettle.android");
    }

    private static boolean isInstalled(Context context, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Warning on the channel of the app's alerts ("19483219292")
    public static void placeWarnNotification(Context context, String text) {
        try {
            // On Android 8 and later the notification shows only if a channel with this id exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "19483219292")
                    .setSmallIcon(R.drawable.ic_stat_taxi)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            // A fresh id on each call, so a new warning is added beside earlier ones instead of
            // replacing them.
            NotificationManagerCompat.from(context).notify(helpperUtils.getId(), builder.build());
        } catch (Exception e) {
            // Any failure building or posting the warning is logged and never reaches the caller.
            Log.e("NOTIFICATION", e.toString());
        }
    }
}
