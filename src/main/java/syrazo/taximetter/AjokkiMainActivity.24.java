package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.syrazo.trippilite.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ServerValue;
import syrazo.restful.RestPost;
import syrazo.restful.TaxiLocationPost;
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
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.services.TrackerService;
import syrazo.taxiutils.TaxiModeHelppers;
import syrazo.taxiutils.TaxiUtils;
import syrazo.utils.BluetoothHeadsetUtils;
import syrazo.utils.DeviceID;
import syrazo.utils.GenUtils;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.HandleStatics;
import syrazo.worktime.WorkTime;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.osmdroid.events.MapListener;
import users.models.Users;

public class AjokkiMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView,
        MapListener, SettingsTabFragment.OnSettingsView, aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,
        loginFragment.OnAboutView,
        NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView,
        KMLDelegate,
        KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost,
        AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost,
        GetRequests.AsyncPost,
        AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView {


    private static Context context;
    public static AppSettings mSettings;
    FloatingActionButton appendTraffic;
    public TaxiSoundNotification mSound;
    private String deviceToken;
    public View headerView;
    public boolean mCloud;
    String mTaxiState = "FREE";
    public boolean WaitingMode;
    public boolean AirportMode;
    public boolean TAXIMODE;
    public boolean TAXIMSGCENTER;



    public boolean running;

    public  Location mLocation;



    public static boolean mIsSubs;
    public static int mDrive;



    public Boolean mTranspondermode = mCustomFeeIsEnabled = Boolean.FALSE;




    /**
     * Plays the note for any intent that carries extras, and the message and entering values are
     * not used. The sound object is created once per receiver and reused, and this field hides the
     * activity's mSound.
     */
    class ProximityReceiver extends BroadcastReceiver {

        TaxiSoundNotification mSound;
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getData()!= null)
            {
                String uri = intent.getData().toString();
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                String extra = extras.getString("message");
                boolean extraBool = extras.getBoolean("entering");

                if ( mSound == null )
                    mSound = new TaxiSoundNotification(context);

                if ( mSound != null )
                        mSound.playNote();
            }

        }
    }


    private FirebaseAuth mAuth;

    /**
     * Builds one JSON snapshot of this vehicle and posts it with TaxiLocationPost. Any exception
     * is logged under "LocationPOST" and swallowed, so a failed build never reaches the caller and
     * nothing is posted.
     */
    public void updateFleetLocation()
    {

        Location location = null;

          try {
              // A cached mLocation wins. Otherwise getLocationNow(false) is tried first and
              // getLocationNow(true) only if that returns null. If both return null, nothing is
              // posted.
              if (mLocation==null)
              {
                  location = this.getLocationNow(false);

                  if (location == null) {
                      location = this.getLocationNow(true);
                  }

                  if (location==null) {
                      Log.e("LocationPOST","NO LOCATION 1!");
                      return;
                  }
              }
              else
              {
                  location=mLocation;
              }

              Log.e("LocationPOST","LOCAITON OK!");
               // The returned token task is not awaited, so the post below does not wait for the
               // forced refresh.
               if (mAuth!= null)  mAuth.getAccessToken(true);

               String fleetid = mSettings.getDbDefStr("fleetid", "0");
               String vechileID = mSettings.getDbString("vechileid", false);
               String taxiuid, smsphone, onlineState, taxicoInfo, driver, shortPass, deviceid, hasid, permanentfollow, msgToken;
               Map<String, String> timeStamp;
               new DeviceID(this);
               deviceid = DeviceID.getID();
               driver = mSettings.getDbString("taxidriver", false);
               taxiuid = mSettings.getDbString("taxiuid", false);
               smsphone = mSettings.getDbDefStr("smsphone", "");
               onlineState = mSettings.getDbDefStr("onlinestate", "0");
               String shiftState = mTaxiState;

               // Either check alone forces "NOTONSHIFT": onlinestate "0" (also the default when
               // unset) or shiftrun false. Only when both pass is mTaxiState sent, which starts as
               // "FREE".
               if (mSettings.getDbDefStr("onlinestate", "0").equals("0"))
               {
                    shiftState = "NOTONSHIFT";
               }

               if (!mSettings.getBooleanDefFalse("shiftrun")) //ei ole vuoross
               {
                   shiftState = "NOTONSHIFT";
               }

               taxicoInfo = mSettings.getDbString("taxicoinfo", false);

               timeStamp = ServerValue.TIMESTAMP;
               shortPass = mSettings.getDbDefStr("temptrack", "");
               permanentfollow = mSettings.getDbDefStr("permanenfollow", "");

               msgToken = mSettings.getDbDefStr("msgtoken", "");

               // hasid and MsgID come from the same call with the same arguments.
               hasid = helpperUtils.hashDeviceUID(this, mSettings);
               String MsgID = helpperUtils.hashDeviceUID(this, mSettings);

               deviceToken = msgToken;


               Boolean showprice = mSettings.getBooleanDefTrue("showpriceonpublic");

               // A fleet id of zero or one character is replaced by the device id. For example, an
               // unset fleetid reads as "0", has length 1, and is sent as the device id instead.
               if (fleetid == null || fleetid.length() <= 1)
               {
                   fleetid = deviceid;
               }

               if (msgToken == null)
               {
                   msgToken = "-";
               }

               Boolean clous = mSettings.getBooleanDefTrue("cloudlocation");

               if (permanentfollow.length() <= 5)
               {
                   permanentfollow = helpperUtils.getRandomString(15);
               }

               Boolean justfollow = mSettings.getBooleanDefFalse("justfollowme");

               // Outside taxi mode justfollow is always true, whatever "justfollowme" holds.
               if (!TAXIMODE)
               {
                   justfollow = true;
               }

               Log.e("FIREBASE", "INITIALIZE DONE " + mSettings.getDbDefStr("onlinestate", "0"));

               String sMode = mSettings.getDbDefStr("carsize", "-");


               new helpperUtils(this);
               JSONObject locationObj;

               locationObj = new JSONObject();
               locationObj.put("deviceid", deviceid);


               // Coordinates are only shared when cloud location is enabled
               if (clous) {
                   locationObj.put("lat", location.getLatitude());
                   locationObj.put("lng", location.getLongitude());
               } else {
                   // Zeros keep the lat and lng keys present even when cloud location is off. The
                   // bearing below is still taken from the real location.
                   locationObj.put("lat", 0);
                   locationObj.put("lng", 0);
               }


               locationObj.put("angle", location.getBearing());
               locationObj.put("fleetid", fleetid);
               locationObj.put("state", shiftState);

               locationObj.put("driver", driver);
               locationObj.put("carid", vechileID);
               locationObj.put("msgid", MsgID);
               locationObj.put("phone", smsphone);

               locationObj.put("cmid", msgToken);
               locationObj.put("hasid", hasid);

               locationObj.put("pricetag", priceTag());
               locationObj.put("name", taxicoInfo);
               locationObj.put("taximode", TAXIMODE);
               locationObj.put("carmode", sMode);
               locationObj.put("justfollow", justfollow);
               // The value sent is the "showpriceonpublic" setting, which defaults to true.
               locationObj.put("hideprice", showprice);
               // Language and green flag are isolated, so a failure here does not stop the post.
               try {
                   String language = Locale.getDefault().toString();
                   locationObj.put("lang", language);
                   Boolean isgreen = mSettings.getBooleanDefFalse("green_car");
                   locationObj.put("green", isgreen);
               } catch (Exception e) {

               }

               // The shift fields have their own try. If currentShiftTime or getBreakSeconds
               // throws, the fields already put stay and the post still goes out without the rest.
               try {
                   Boolean isonshift=mSettings.getBooleanDefFalse("shiftrun");
                   locationObj.put("shifton",isonshift);
                   Long shiftTimeinMinutes;
                   shiftTimeinMinutes = TaxiUtils.currentShiftTime(mSettings,this);
                   locationObj.put("shifttime",shiftTimeinMinutes);

                    int breakSec= HandleStatics.getBreakSeconds(mSettings);
                    locationObj.put("breaksec",breakSec);

               } catch (Exception e)
               {

               }
               Log.e("LocationPOST", "PREPARE SEND FROM MAIN");

               TaxiLocationPost mLocationPost = new TaxiLocationPost(this, locationObj);
               mLocationPost.execute();

           } catch(Exception e)
           {
               Log.e("LocationPOST","MAIN:"+e.toString());
           }

    }

    /**
     * Sets the drawer header and the nav menu groups from settings and the mode flags. Header
     * errors are logged and sent to Crashlytics, and the menu is still updated after them.
     */
    public  void updateLoginButtons()
    {
        try {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            TextView username;
            TextView loginT;
            TextView vechile;

            boolean cloudbtn = false;
            mCloud=cloudbtn;

            try {
                username = (TextView) headerView.findViewById(R.id.drawerusername);
                loginT = (TextView) headerView.findViewById(R.id.drawerlogin);
                vechile = (TextView) headerView.findViewById(R.id.drawervechile);

                String name = mSettings.getDbString("guname", false);

                try {

                    PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    int versionNumber = 0;
                        // From API 28 the long version code is read and cast to int. Older
                        // releases use versionCode.
                        versionNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? (int) pinfo.getLongVersionCode() : pinfo.versionCode;

                    boolean newlogin=mSettings.getBooleanDefFalse("new_login");
                    // Clears the stored name when "new_login" is unset, a name exists and the
                    // version is 685 or higher. The local name read above keeps its value for the
                    // rest of this pass.
                    if (!newlogin) {
                        if (name.length()>0&&versionNumber>=685) {
                            mSettings.setDbString("guname", "");
                        }

                    }
                } catch (Exception e)
                {
                    e.toString();
                }

                // A name of two or more characters is shown. Otherwise the fleet name is used, but
                // only when fleetid is longer than two characters, so the default "0" skips it.
                if (name.length() > 1) {
                    username.setText(name);
                    loginT.setVisibility(View.GONE);

                } else {

                    String fleetid = mSettings.getDbDefStr("fleetid","0");

                    if (fleetid.length()>2)
                    {
                        String fleetname=mSettings.getDbDefStr("fleetname","");
                        if (fleetname.length()>2) {
                            username.setText(mSettings.getDbDefStr("fleetname", ""));
                            username.setVisibility(View.VISIBLE);
                            loginT.setVisibility(View.GONE);
                            vechile.setVisibility(View.GONE);

                        } else
                        {
                            loginT.setVisibility(View.GONE);
                            vechile.setVisibility(View.GONE);
                            username.setVisibility(View.GONE);
                        }

                        // The header is disabled whenever a fleet id is present, whether or not a
                        // fleet name was shown.
                        if (headerView!=null)
                        {
                            headerView.setEnabled(false);
                        }

                    }

                    // The traffic button is hidden only on this no-name path.
                    if (TAXIMODE == false)

                    {
                        if (appendTraffic!=null)
                        appendTraffic.hide();
                    }
                }
            } catch (Exception e)
            {
                Log.e("DRAWER","LOGINB:"+e.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("updateLoginButtons", e.toString());

            }

            Menu navMenu=null;

            // This only logs. getMenu below then throws, the exception is caught further down, and
            // the menu stays unchanged.
            if (navigationView==null)
            {
                Log.e("DRAWER","NAV VIEW NULL!");
            }


            try {
                navMenu = navigationView.getMenu();

                if (navMenu==null) {
                    Log.e("DRAWER","MENU VIEW NULL!");
                }
                Menu myMenu=navMenu;
                MenuItem mBackup=myMenu.findItem(R.id.nav_backup);
                mBackup.setVisible(true);

                MenuItem mCloudBackup=myMenu.findItem(R.id.nav_cloud);
                mCloudBackup.setVisible(false);

                MenuItem mNavigice = myMenu.findItem(R.id.nav_navigate);

                navMenu.setGroupEnabled(R.id.navigroup, true);
                navMenu.setGroupVisible(R.id.navigroup, true);


                // Taxi mode turns the taximeter and maps groups on and group6 off. Transponder
                // mode then turns off all of them, including the navigate item.
                if (TAXIMODE) {
                    navMenu.setGroupEnabled(R.id.taximetergroup, true);
                    navMenu.setGroupVisible(R.id.taximetergroup, true);

                    navMenu.setGroupEnabled(R.id.group6,false);
                    navMenu.setGroupVisible(R.id.group6,false);
                    navMenu.setGroupEnabled(R.id.mapsgroup,true);
                    navMenu.setGroupVisible(R.id.mapsgroup,true);

                    navMenu.findItem(R.id.nav_navigate).setTitle(R.string.fixedheader);
                    mNavigice.setVisible(true);

                    navMenu.setGroupVisible(R.id.navigroup, true);
                    navMenu.setGroupVisible(R.id.navigroup, true);

                    if (mTranspondermode)
                    {
                        navMenu.setGroupEnabled(R.id.group6,false);
                        navMenu.setGroupVisible(R.id.group6,false);
                        navMenu.setGroupVisible(R.id.navigroup, false);
                        navMenu.setGroupVisible(R.id.navigroup, false);

                        navMenu.setGroupEnabled(R.id.taximetergroup, false);
                        navMenu.setGroupVisible(R.id.taximetergroup, false);
                        navMenu.setGroupEnabled(R.id.navigroup,false);
                        navMenu.setGroupVisible(R.id.navigroup,false);

                        navMenu.setGroupEnabled(R.id.mapsgroup,false);
                        navMenu.setGroupVisible(R.id.mapsgroup,false);

                        mNavigice.setVisible(false);
                    }



                    ImageButton googlebutton=(ImageButton) findViewById(R.id.googlemaps);
                    googlebutton.setVisibility(View.GONE);

                } else {
                    navMenu.setGroupEnabled(R.id.taximetergroup, false);
                    navMenu.setGroupVisible(R.id.taximetergroup, false);

                    navMenu.setGroupEnabled(R.id.group6,false);
                    navMenu.setGroupVisible(R.id.group6,false);

                    // Outside taxi mode, group6 is shown only for the com.syrazo.trippilite
                    // package.
                    if (getPackageName().contentEquals("com.syrazo.trippilite")) {

                        navMenu.setGroupEnabled(R.id.group6,true);
                        navMenu.setGroupVisible(R.id.group6,true);

                        navMenu.setGroupEnabled(R.id.taximetergroup, false);
                        navMenu.setGroupVisible(R.id.taximetergroup, false);
                    }


                    navMenu.findItem(R.id.nav_navigate).setTitle(R.string.menu_navigate);
                    navMenu.setGroupVisible(R.id.navigroup, true);
                    navMenu.setGroupVisible(R.id.navigroup, true);
                }

                //MESSAGE CENTER
                if (TAXIMSGCENTER) {
                    navMenu.setGroupEnabled(R.id.messagegroup, true);
                    navMenu.setGroupVisible(R.id.messagegroup, true);
                } else {
                    navMenu.setGroupEnabled(R.id.messagegroup, false);
                    navMenu.setGroupVisible(R.id.messagegroup, false);
                }


                // This block has the final say on navigroup. It is shown only with overlay
                // permission and outside transponder mode, which overrides every earlier setting
                // of that group above. In taxi mode it also re-shows the maps button that was
                // hidden earlier.
                if (Settings.canDrawOverlays(this)&&(!mTranspondermode)) {
                    navMenu.setGroupEnabled(R.id.navigroup, true);
                    navMenu.setGroupVisible(R.id.navigroup, true);

                    if (TAXIMODE&&(!mTranspondermode)) {
                        ImageButton googlebutton=(ImageButton) findViewById(R.id.googlemaps);
                        googlebutton.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    navMenu.setGroupEnabled(R.id.navigroup, false);
                    navMenu.setGroupVisible(R.id.navigroup, false);
                }

            } catch (Exception e)
            {
                Log.e("DRAWER",e.toString());
            }

        } catch (Exception e)
        {
            Log.e("DRAWER",e.toString());
        }
    }

  public void updateRoute(String finalRoute) {
    }

    /**
     * WorkTime callback. Refreshes the user label, posts the location so the server sees the new
     * shift state, and updates the trans button.
     */
    @Override
    public void workDone()
    {
        Users mUser;
        try {
            mUser = new Users(this);
            String driver= mSettings.getDbString("taxidriver", false);
            String driverName=mUser.userFullName(driver);
            TextView user=(TextView) findViewById(R.id.current_user);

            if (mSettings.getBooleanDefFalse("shiftrun")) {
                user.setText(getString(R.string.onshift) + " " + driverName);
            }
            else {
                user.setText(driverName);
            }

        } catch (Exception e)
        {

        }

        GenUtils.showToast(getString(R.string.workdone),this);

        updateFleetLocation();

        transButtonState();
        boolean shiftLogin = mSettings.getBoolean("shiftlogin");
        // The flag is cleared before restartME, so the restarted activity does not log out again.
        if (shiftLogin) {
            mSettings.setBoolean("shiftlogin", false);
            GenUtils.showToast(getString(R.string.logged_out), this);

            restartME();

        }
    }

    /**
     * Reuses the shared custom_alert layout and hides its checkbox and icons. Cancel does nothing,
     * and the positive button starts the shift.
     */
    public  void warningNoShift()
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(AjokkiMainActivity.this,R.style.MyMaterialAlertDialog2);

        View inflater = getLayoutInflater().inflate(R.layout.custom_alert, null);

        TextView text;
        text = (TextView) inflater.findViewById(R.id.textmsg);

        TextView subheading4 = (TextView) inflater.findViewById(R.id.exemptionSubHeading4);

        subheading4.setText(getString(R.string.requreshift));
        text.setText(getString(R.string.requreshiftdesc));

        CheckBox rateCheckBox = (CheckBox) inflater.findViewById(R.id.skip);
        rateCheckBox.setVisibility(View.GONE);
        ImageView smiley = (ImageView) inflater.findViewById(R.id.imageViewSmiley);
        smiley.setVisibility(View.GONE);
        ImageView sad = (ImageView) inflater.findViewById(R.id.imageViewSad);
        sad.setVisibility(View.GONE);

        dialog.setCustomTitle(inflater)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { // define the 'Cancel' button
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getString(R.string.startshift), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        callStartShift();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Resets the meter displays only while the meter is not running. While running, a "cannotdo"
     * toast is shown unless forceRun is set.
     */
    public  void zerometter(Boolean forceRun)
    {

        TextView priceText = null;

        if (!running) {

            try {
                priceText = (TextView) findViewById(R.id.fareBtxt);
                priceText.setText("00.00");

                TextView kilometers = (TextView) findViewById(R.id.distanceBtxt);
                if (mSettings.isMetric()) {
                    kilometers.setText("0 km");
                } else {
                    // "M" is the non-metric distance label.
                    kilometers.setText("0 M");
                }

                TextView time = (TextView) findViewById(R.id.timeBtxt);
                time.setText("00:00:00");

                // These flags are reset after the view lookups in the same try, so an exception
                // from a view skips them.
                WaitingMode = false;
                AirportMode = false;

                if (TAXIMODE) {
                    TextView distancePriceText = (TextView) findViewById(R.id.distancePriceText);
                    distancePriceText.setText("0.0");

                    TextView timepricetext = (TextView) findViewById(R.id.timepricetext);
                    timepricetext.setText("00:00:00");

                    TextView waitingPriceText = (TextView) findViewById(R.id.waitingPriceText);
                    waitingPriceText.setText("00:00:00");
                }


            } catch (Exception e) {

            }

            // The bottom state is reset outside the try, so it still runs when a view lookup
            // fails.
            if (TAXIMODE) {

                setBottomState(TaxiModeHelppers.TaxiBtMode.NORMAL);

            }
        }
        else {
            Log.e("cannotdo", "cannotdo 6");

            if (!forceRun) {
                GenUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
            }
        }
    }

    /**
     * Stops FusedGPSService off the main thread. The result is always null.
     */
    private class AssyncGPSStop extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            Intent i = new Intent(getBaseContext(), FusedGPSService.class);
            getBaseContext().stopService(i);

            return null;
        }

    }

    /**
     * The connect callbacks only log, and the disconnect callbacks do nothing.
     */
    public class BluetoothHelper extends BluetoothHeadsetUtils {

        public BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {
            MyLog.d("SCO", "HEADESET CONNECTED SCO");
        }

        @Override
        public void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {
        }

        @Override
        public void onScoAudioConnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {
            MyLog.d("SCO", "CONNECTED SCO");
        }

        @Override
        public void onScoAudioDisconnected(BluetoothDevice device, BluetoothHeadset bluetoothHeadset) {
        }
    }

    /**
     * Starts a "LOGIN" post with the subscription flag and hash. The stored drivecount is read
     * right after starting it, and any exception is only logged.
     */
    public void updateToServer()
    {
        Log.e("POST","UPDATE TO SERVER!");
        try {
            RestPost mPost;

            mPost = new RestPost(this, mIsSubs, helpperUtils.getShaNew(getApplicationContext()), this, false, "", "LOGIN");
            mPost.executePostTask();

            // Reads whatever drivecount is stored at this moment.
            mDrive=mSettings.getInt("drivecount");

        } catch (Exception e) {
            Log.e("POST",e.toString());

        }
    }

}
