/*
 * Runs the main activity through a scripted first launch under Robolectric and reports what it
 * shows. start() points the five host settings at a local FleetServer, grants every manifest
 * permission, builds the activity, then lets answer() reply to whatever the activity asks, round
 * by round, until nothing is pending. texts() then collects the visible labels, and shot() renders
 * the window before and after the drawer opens. The server is stopped once the second screenshot
 * is written.
 */
package syrazo.taximetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.syrazo.trippilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.FleetServer;

/**
 * The start command (README "Start"), not a test: the normal suite leaves it out (pom, surefire excludes).
 * Launches the main screen as a user's first start would, with the fleet server's stand-in running and the
 * host settings pointed at it, answers the terms and the permission questions (granted), prints the texts the
 * screen shows and writes target/main-screen.png and target/main-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 is passed to start(), and server.base() is stored under each host key below, so
        // requests built from these settings go to this server.
        FleetServer server = new FleetServer().start(0);
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(app, "SyrazoAjokki");
        for (String key : new String[]{"apihost", "apphost", "receipthost", "sumuphost", "fleeturl"})
            settings.setDbString(key, server.base());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Granting everything the manifest requests before the activity exists makes its
        // permission checks report granted; the requests it still makes are replied to in
        // answer().
        shadowOf(app).grantPermissions(info.requestedPermissions);

        // The Firebase provider is set up before the activity is built, as an app start would do,
        // and setup() then runs the activity's lifecycle up to resumed.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
        AjokkiMainActivity a = Robolectric.buildActivity(AjokkiMainActivity.class).setup().get();
        MapView map = a.findViewById(R.id.map);
        if (map != null) map.setUseDataConnection(false); // no tile server: the map draws its empty grid
        // This runs before any text is collected, so the report shows the screen as it is after
        // the first-start questions.
        answer(a);

        StringBuilder out = new StringBuilder("== Main screen ==\n");
        texts(a.getWindow().getDecorView(), out);
        out.append("== Drawer ==\n");
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) out.append("  ").append(menu.getItem(i).getTitle()).append('\n');
        // Only the latest dialog is checked; one that answer() left open is added to the report.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { out.append("== Dialog open ==\n"); texts(d.getWindow().getDecorView(), out); }
        System.out.print(out);

        shot(a.getWindow().getDecorView(), "target/main-screen.png");
        ((androidx.drawerlayout.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        // The drawer opens without animation, and idling the main looper lets it lay out before
        // the second screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        shot(a.getWindow().getDecorView(), "target/main-drawer.png");
        server.stop();
    }

    /** The user's answers: the terms accepted, each permission question granted, each system screen returned OK. */
    private void answer(AjokkiMainActivity a) {
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest answered = null;
        // Each round idles the looper so posted dialogs and requests show up, then handles one
        // event and continues. The limit of 20 rounds bounds a run in which the activity keeps
        // asking.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                Button ok = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                // When the positive button is missing or hidden, the negative one is pressed; only
                // the dialog's first text line is printed.
                if (ok == null || ok.getVisibility() != View.VISIBLE) ok = ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE);
                StringBuilder what = new StringBuilder();
                texts(d.getWindow().getDecorView(), what);
                System.out.println("[user] answers '" + ok.getText() + "' to: " + what.toString().trim().split("\n")[0]);
                ok.performClick();
                continue;
            }
            ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
            // Robolectric keeps returning the same last request, so answered stops one request
            // from being replied to in every round.
            if (p != null && p != answered) {
                answered = p;
                System.out.println("[user] grants: " + String.join(", ", p.requestedPermissions));
                // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so
                // each permission is reported granted.
                int[] granted = new int[p.requestedPermissions.length];
                a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
                continue;
            }
            ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
            if (r != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction()))
                continue; // the system's permission screen: answered above through onRequestPermissionsResult
            if (r != null && r.requestCode < 0) {   // a screen over the main one (the fleet login): the user goes back from it
                System.out.println("[app] opens " + r.intent.getComponent().getShortClassName() + " on top; [user] goes back to the main screen");
                continue;
            }
            if (r != null) {
                System.out.println("[user] answers OK to: " + r.intent.getAction());
                // RESULT_OK comes back under the screen's own request code, for example 10202 for
                // the battery-optimisation screen.
                sa.receiveResult(r.intent, Activity.RESULT_OK, null);
                continue;
            }
            break;
        }
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (!v.isShown()) return;
        // A TextView with text is printed by its text; a content description is printed only for
        // leaf views.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("  ").append(name(v)).append(": ").append(((TextView) v).getText()).append('\n');
        else if (v.getContentDescription() != null && !(v instanceof ViewGroup))
            out.append("  ").append(name(v)).append(" [").append(v.getContentDescription()).append("]\n");
        // The NavigationView's children are skipped because start() lists the drawer through its
        // menu instead.
        if (v instanceof ViewGroup && !(v instanceof NavigationView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static String name(View v) {
        try {
            // getResourceEntryName throws for ids that are not in the resources, such as generated
            // ones, so those views fall back to their class name.
            return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return v.getClass().getSimpleName();
        }
    }

    private static void shot(View v, String path) throws Exception {
        // The bitmap takes the view's laid-out size in pixels, and xhdpi in the qualifiers makes
        // one dp two pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screenshot: " + path + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
