package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import syrazo.restful.RestPost;
import syrazo.taximessage.fragments.AcceptedRequestFragment;
import syrazo.taximessage.message.GetRequests;
import syrazo.taximessage.rest.AccountLogin;
import syrazo.taximessage.rest.AcountState;
import syrazo.taximetter.fragments.ExtraTarifSettings;
import syrazo.taximetter.fragments.FuelSettings;
import syrazo.taximetter.fragments.HistoryFragment;
import syrazo.taximetter.fragments.HudFragment;
import syrazo.taximetter.fragments.NavigationFragment;
import syrazo.taximetter.fragments.SettingsTabFragment;
import syrazo.taximetter.fragments.SplitPriceFragment;
import syrazo.taximetter.fragments.StopQueryFragment;
import syrazo.taximetter.fragments.aboutFragment;
import syrazo.taximetter.fragments.loginFragment;
import syrazo.taximetter.fragments.odoQueryFragment;
import syrazo.taximetter.fragments.pointDataFragment;
import syrazo.taximetter.fragments.trafficFragment;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import org.osmdroid.events.MapListener;

/**
 * Main activity; it implements the callback interfaces of the fragments, REST tasks, shift dialog,
 * work time and tracker service it hosts, so each of them reports back here.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView ,
        MapListener ,SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView, StopQueryFragment.OnStopQueryFragment
        ,FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,  loginFragment.OnAboutView, NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView,KMLDelegate,KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,RestPost.AsyncPost ,AccountManagerCallback<Bundle>
        ,AccountLogin.AsyncPost, GetRequests.AsyncPost, AcountState.AsyncPost
        , ExtraTarifSettings.OnExtraSettingsView , ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener, TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView {

    private boolean fragmentOpen ;
    /**
     * Static, so every instance shares one settings object; the methods below use it without a
     * null check.
     */
    public static AppSettings mSettings ;

    public  Boolean    mTranspondermode = mCustomFeeIsEnabled = Boolean.FALSE ;
    public  Fragment   mAfOdoQuery ;
    /**
     * TAXIMODE together with transponder mode suppresses the odometer query; TAXIMSGCENTER gates
     * the ride request button in pop-up messages.
     */
    public  boolean    TAXIMODE ,TAXIMSGCENTER;



    /**
     * Shows the odometer query only when the "odoenable" setting is on, reusing one fragment
     * instance across calls.
     */
    protected void showOdometerQuery() {
        MyLog.d("TaxiMetter","SHOW ODO");

        // Both flags must be set to skip the query; either one alone still lets it show.
        // mTranspondermode unboxes here, so it must not be set to null.
        if (mTranspondermode && TAXIMODE) return;

        try {
            if (mSettings.getBoolean("odoenable")) {
                MyLog.d("TaxiMetter","SHOW ODO 2");
                // Created lazily once and kept, so repeated calls push the same fragment object.
                if (mAfOdoQuery == null)
                    mAfOdoQuery = new odoQueryFragment();

                pushFragmentNoAnim(mAfOdoQuery, true, "ODO");
                fragmentOpen = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a received message; the buttons depend on CanDraw and on whether overlay permission is
     * held. Close is always present, Allow overlay only without the permission, and Ride request
     * only when CanDraw is true.
     */
    public void showPopUpMessage(String title ,String message , boolean CanDraw) {

        new StringBuilder().append("ShowPopUpMessage").append(message) ;
        // The new-message flag is cleared as soon as the dialog is built, not only when Close is
        // pressed.
        mSettings.setBoolean("newmessage" , false);

        AlertDialog.Builder b1 = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);

         if (!CanDraw) {

                // Without overlay permission the user is offered a shortcut to the system
                // permission screen.
                if (!Settings.canDrawOverlays(this)) {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    // The message goes through GenUtils.convertURL and is rendered as HTML;
                    // LinkMovementMethod makes the resulting links tappable. The text is forced to
                    // black.
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "<font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setNeutralButton(getString(R.string.allowoverlay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again on click because the permission may have been granted
                            // while the dialog was open.
                            if (!Settings.canDrawOverlays(getApplicationContext())) {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                // Result comes back through onActivityResult under request code
                                // 8000.
                                startActivityForResult(i, 8000);
                            }
                        }
                    }).setIcon(android.R.drawable.ic_dialog_email).show();
                } else {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "<font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_email).show();
                }
        } else {

                // With CanDraw set, the ride request button is added next to the overlay shortcut.
                if (!Settings.canDrawOverlays(this)) {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "<font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setNeutralButton(getString(R.string.allowoverlay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!Settings.canDrawOverlays(getApplicationContext())) {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(i, 8000);
                            }
                        }
                    }).setNegativeButton(getString(R.string.ride_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                             // Opening ride requests is allowed only in message-centre mode;
                             // otherwise a toast is shown and nothing is pushed.
                             if (TAXIMSGCENTER) {

                            Fragment fragment = new AcceptedRequestFragment();
                            Bundle args = new Bundle();
                            // The fragment is told to list requests with status "PENDING".
                            args.putString("status", "PENDING");
                            fragment.setArguments(args);
                            pushFragment(fragment, true, "MESSAGES");
                            fragmentOpen = false;

                             } else GenUtils.showToast("Toiminto ei ole salittu, tässä tilassa", getApplicationContext());
                        }
                    }).
                            setIcon(android.R.drawable.ic_dialog_email).show();
                } else {
                    TextView textView = new TextView(this);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(HtmlCompat.fromHtml("<font color='#000000'>" + GenUtils.convertURL(message, this) + "<font>", HtmlCompat.FROM_HTML_MODE_COMPACT));

                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setPadding(20, 20, 20, 20);
                    b1.setTitle(title).setView(textView)
                            .setPositiveButton(getString(R.string.close_dialog), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mSettings.setBoolean("newmessage" , false);
                                }
                            }).setNeutralButton(getString(R.string.ride_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (TAXIMSGCENTER) {

                                Fragment fragment = new AcceptedRequestFragment();
                                Bundle args = new Bundle();
                                args.putString("status", "PENDING");
                                fragment.setArguments(args);
                                pushFragment(fragment, true, "MESSAGES");
                                fragmentOpen = false;

                            } else GenUtils.showToast("Toiminto ei ole salittu, tässä tilassa", getApplicationContext());
                         }
                    }).
                            setIcon(android.R.drawable.ic_dialog_email).show();
                }

        }
    }

    /**
     * Informational note with two actions: install a payment app from the store, or open a web
     * page about it.
     */
    public void showPopUpNote(String title ,String message ) {

        AlertDialog.Builder b1 = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert);
        b1.setTitle(title).setMessage(message)
                    .setNeutralButton(R.string.installsumup, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             try {
                                                 // The market: scheme opens the store app directly;
                                                 // if no app handles it, ActivityNotFoundException
                                                 // falls back to the store's web page.
                                                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kaching.merchant")));
                                             } catch (ActivityNotFoundException anfe) {
                                                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.kaching.merchant")));
                                             }

                                         }
                                     }
                    )
                .setPositiveButton(R.string.readmore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sumup.com/?a_aid=ajokki-sumup"));
                        startActivity(intent);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
}
