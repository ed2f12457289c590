package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippilite.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import syrazo.helpper.FirebaseHelper;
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
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.Stack;
import org.osmdroid.events.MapListener;

/**
 * Main screen of the meter. It hosts the fragments and receives their callbacks along with those
 * from the REST, login, shift, work-time, billing and tracker components.
 */
public class AjokkiMainActivity    extends AppCompatActivity
                                    implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView,
        MapListener ,
        SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView ,
        StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,
        loginFragment.OnAboutView ,
        NavigationFragment.OnNaviView ,
        pointDataFragment .OnPointDataView,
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

    /**
     * Shared static settings store, replaced on every onCreate.
     */
    public  static  AppSettings mSettings; // application settings db
    private static Context context;
    public static String countryCode = "";

    //  Play / pause button for the meter
    FloatingActionButton fab;

    //  floating button for adding a stop point
    FloatingActionButton appendPoint;

    //  floating button for add traffic warning
    FloatingActionButton appendTraffic;

    //  Recipe (for simple receipe query) button
    FloatingActionButton receipeShow;

    //  floating button for switching the meter to waiting mode
    FloatingActionButton waitingMode;

    private DrawerLayout mDrawerLayout;
    public Location mLocation;
    private FirebaseHelper firebaseHelper; // Database sync settings
    private FirebaseHelper firebaseTrackHelper; // Database sync track
    private Context AjokkiMain;
    private boolean fragmentOpen;
    /**
     * \brief  Stack of opened fragments
     */
    private Stack<Fragment> stack;
    private ProximityReceiver proxReceiver;  // Proximity alert receiver
    /**
     * Taxi state string, "FREE" until the meter is resumed in taxi mode.
     */
    String mTaxiState = "FREE";
    public boolean mNightModeTheme = false; // Day / Night mode theme 
    public String temp_track_id  =  "";
    public Boolean mCustomFeeIsEnabled = false; // Drivers own check ups and prices 
    /**
     * False while the meter is running; set by the play / pause button.
     */
    public  boolean paused; // Pause meter
	public AppBillingManager mBillingManager; // Billing Manager

    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean m3DmapView;
    public boolean TAXI_LANDSCAPE;
    public  boolean TAXIMODE;
    public  Boolean mTranspondermode=false;
    public  boolean skipFlash;
    public boolean TAXIMSGCENTER;

    /**
     * \brief Receives proximity alerts and plays a notification sound
     */
    class ProximityReceiver extends BroadcastReceiver {
        TaxiSoundNotification mSound;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                Uri data = intent.getData();
                data.toString();
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                String message = extras.getString("message");

                new StringBuilder().append("Message: ").append(message);
                new StringBuilder().append("Entering? ").append(extras.getBoolean("entering"));

                // The sound player is created on the first alert and reused afterwards. An intent
                // without extras plays nothing.
                if ( mSound == null )
                   mSound = new TaxiSoundNotification(context);

                if ( mSound != null) {
                    mSound.playNote();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		 // The settings store is opened before anything else because the theme is read from it,
		 // and setTheme must run before super.onCreate so the views are built with the chosen
		 // theme.
		 mSettings = new AppSettings(getBaseContext(),"SyrazoAjokki");

			 String newPkgName = getApplicationContext().getPackageName();
			 mNightModeTheme= mSettings.getBooleanDefFalse("daynight");
				 String selTheme = mSettings.getDbDefStr("colortheme","default");

                 new StringBuilder().append("Restored theme ").append(selTheme);

				 if ( newPkgName.contentEquals("com.syrazo.trippilite") ||
					  newPkgName.contentEquals("com.syrazo.trippipro") || newPkgName.contentEquals("com.ewooks.taximeter" ) ) {
					 switch (selTheme) {
						 case "default":
							 setTheme(R.style.AppThemeYellowTaxi);
							 break;
						 case "red":
							 setTheme(R.style.AppThemeRedTaxi);
							 break;
						 case "green":
							 setTheme(R.style.AppThemeGreenTaxi);
							 break;
						 case "black":
							 setTheme(R.style.AppThemeBlackTaxi);
							 break;
						 case "orginal":
							 setTheme(R.style.AppThemeOrginalTaxiAjokki);
							 break;
						case "dark":
							 setTheme(R.style.AppThemeDefaultTaxi);
							 break;
						 default:
							 setTheme(R.style.AppThemeYellowTaxi);
							 break;
					 }
				 } else {
					 switch (selTheme) {
						 case "default":
							 setTheme(R.style.AppThemeDefaultAjokki);
							 break;
						 case "red":
							 setTheme(R.style.AppThemeRedAjokki);
							 break;
						 case "green":
							 setTheme(R.style.AppThemeGreenAjokki);
							 break;
						 case "black":
							 setTheme(R.style.AppThemeBlackAjokki);
							 break;
						 case "orginal":
							 setTheme(R.style.AppThemeOrginalAjokki);
							 break;
						 case "dark":
							 setTheme(R.style.AppThemeDarkAjokki);
							 break;
						 default:
							 setTheme(R.style.AppThemeDefaultAjokki);
							 break;
					 }
				 }

        super.onCreate(savedInstanceState);

		// The static context holds the application context, which lives as long as the process,
		// rather than this activity.
		AjokkiMain = this;
        context = getApplicationContext();

       mBillingManager = new AppBillingManager(this,mSettings.getBooleanDefFalse("holiday"));

		// Device pairing code
            String pico = helpperUtils.radomPin();
		    mSettings.setDbString("pairing",pico);
			
			String code = helpperUtils.radomPin();
			mSettings.setDbString("banicpasswd",code);
		
		 TAXI_LANDSCAPE = mSettings.getBooleanDefFalse("taxilandscape");
		 TAXIMODE = mSettings.getBooleanDefFalse("taximode");
		 TAXIMSGCENTER = mSettings.getBooleanDefFalse("taximsgcenter");
		 mCustomFeeIsEnabled=  mSettings.getBooleanDefFalse("customfeesonuse");
		 mTranspondermode = mSettings.getBooleanDefFalse("transpondermode");
         new StringBuilder().append("1:").append(mCustomFeeIsEnabled);

        //
        // Taxi packages start in taxi mode on first launch
        //

        if ( ( newPkgName.contentEquals("com.syrazo.trippilite") ||
                newPkgName.contentEquals("com.syrazo.trippipro") || newPkgName.contentEquals("com.ewooks.taximeter" ) ) && mSettings.isFirstTime()) {
            TAXIMODE = true;
            mSettings.setBoolean("taximode", true);
            TAXIMODE = mSettings.getBooleanDefFalse("taximode");
        }
		
		 // The layout is picked from the stored "taximode" value, which the first-run block above
		 // has already written. finish() does not end this method, so each later view lookup has
		 // its own try block and only logs if the view is absent.
		 try {
		      if ( mSettings.getBooleanDefFalse("taximode") ) {
                    setContentView(R.layout.activity_ajokki_main_taxi);
              }
        	  else
        			setContentView(R.layout.activity_ajokki_main);

        } catch (Exception d) {
            Log.e("ASTART",d.toString());
            GenUtils.showToast( getString(R.string.starterror), AjokkiMainActivity.this );
            finish();
        }
		
        // Set up the osmdroid base path
        osmdroidPath(this);

        // Cloud sync is switched off on every start.
        mSettings.setBoolean("cloud",false);

        try {
            String old_id = mSettings.getDbDefStr("temptrack", "");
            new StringBuilder().append("OLD ID:").append(old_id);

            // The temporary track id survives restarts: a stored id is reused, and only an empty
            // one is replaced by a new 15-character random string before being saved again.
            temp_track_id = old_id;
            if ( old_id.length() <= 0)
                temp_track_id = helpperUtils.getRandomString(15);

            mSettings.setDbString("temptrack",temp_track_id);
            new StringBuilder().append("NEW ID:").append(temp_track_id);
        } catch ( Exception d ) {}

	    initFireBaseCloudMsg();
        // firebaseHelper is created only in taxi mode and stays null otherwise; the track helper
        // always exists. Both are keyed by the hashed device UID.
        if ( TAXIMODE )
           firebaseHelper = new FirebaseHelper(helpperUtils.hashDeviceUID(this,mSettings),"online_drivers" );
        firebaseTrackHelper = new FirebaseHelper(helpperUtils.hashDeviceUID(this,mSettings),"track_drivers" );
         new StringBuilder().append("HIDE SPLASH:").append(skipFlash);

        mTranspondermode = mSettings.getBooleanDefFalse("transpondermode");
        new StringBuilder().append("HIDE MODE ").append(mTranspondermode);


		 try {
             skipFlash = mSettings.getBooleanDefFalse("hidesplash");
		 } catch ( Exception d ) {}
		 String cntry = helpperUtils.getUserCountry(AjokkiMain);

		 countryCode = cntry;

         // Any failure during this check, such as a null country string, leaves the splash hidden.
         try {
            if ( cntry.contains("FI") || countryCode.contains("fi")) { // Hide splash only for finnish users
                if (newPkgName.contentEquals("com.syrazo.trippilite") ||
                        newPkgName.contentEquals("com.syrazo.trippipro") || newPkgName.contentEquals("com.ewooks.taximeter" ) ) {
                    skipFlash = true;
                }
            }
        } catch ( Exception d ) {
             skipFlash = true;
        }

        //
		// Analytics
		//
        if ( TAXIMODE)
            m3DmapView = false;

         // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The analytics user property separates taxi-mode starts from normal starts.
        if ( !TAXIMODE ) {
            mFirebaseAnalytics.setUserProperty("startapp", "GL-AJOKKI");
        } else  {
            mFirebaseAnalytics.setUserProperty("startapp", "TAXIGL-AJOKKI");
        }

     	// The fragment stack is created before the start-view handling below can push a fragment.
     	stack = new Stack<Fragment>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
        } catch ( Exception d ) {
            Log.e("INIT",d.toString());
            fireBaselogs("INIT",d.toString());
        }

        //
        // Stop point button
        //
        try {
            appendPoint = (FloatingActionButton) findViewById(R.id.appendpoint);
            appendPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showStopReasonQuery();
                }
            });

        } catch ( Exception e ) {
            fireBaselogs("AppendPoint",e.toString());
        }

        try {
            waitingMode = (FloatingActionButton) findViewById(R.id.waitingmode);
            waitingMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

					// resumeRunning gets the same OBD flag that picks the broadcast action, then
					// the service is put into the waiting state and the label is updated.
					Intent i = new Intent();
					 if (mSettings.isODBEnalbed()) {
							 resumeRunning(true);						 
							i.setAction("com.syrazo.taximetter.obdservice.trippilite");
						}
						else  {
							 resumeRunning(false);							
							i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
						}

                    // Set state for gps service to wait state //
                    i.putExtra("state","waiting");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
					setTaxiState(getString(R.string.taxi_on_waiting));
                }
            });

        } catch ( Exception e ) {
            fireBaselogs("waiting",e.toString());
        }


        try {
            receipeShow = (FloatingActionButton) findViewById(R.id.receipe);
            receipeShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                     showReceipe(false,false);

                }
            });

        } catch ( Exception e ) {
            fireBaselogs("receipeShow",e.toString());
        }

		 if ( mSettings.getBooleanDefFalse("taximode") ) {
            if ( receipeShow != null)
               receipeShow.hide();
        } else {
            if ( receipeShow != null)
                 receipeShow.hide();
        }


        //
        // sendwarning
        //
 		 if ( !TAXIMODE) {

			try {

                // The traffic button is looked up and wired only outside taxi mode, so
                // appendTraffic stays null in taxi mode and later code checks it before use.
                appendTraffic = (FloatingActionButton) findViewById(R.id.sendwarning);
                appendTraffic.hide();

                appendTraffic
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                pushFragment( menuTrafficQuery(), true,"QTRAFFIC");

                            }
                        });
                appendTraffic.hide();
				 
			 } catch ( Exception d ) {
                fireBaselogs(d.toString(), "appendTraffic");
			 }
		 }

        //
        //  Play / pause button for the meter
        //

        try {
            fab = (FloatingActionButton) findViewById(R.id.fab);
            // The button starts with the white-tinted play icon; the drawable is wrapped so the
            // tint applies to the returned copy, which is then set back on the button.
            fab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_play_dark));

            // Tinting needs the wrapped drawable that DrawableCompat.wrap returns, so the result
            // is set back on the button.
            Drawable fabDrawable = DrawableCompat.wrap(fab.getDrawable());
            DrawableCompat.setTint(fabDrawable, Color.WHITE);        //use the returned drawable
            fab.setImageDrawable(fabDrawable);
            //  if view exists, set onclickListener and put the label on the button
            if ( fab != null) {
                fab
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // The first tap sets paused, shows the pause icon, drops to normal
                                // power mode and sends "pause"; the next tap clears it, shows the
                                // play icon, runs at full power and sends "resume".
                                if ( paused == false ) {
                                    paused = true;

                                    TextView txtview = (TextView)findViewById(R.id.taxistate);
                                    if ( mSettings.getBooleanDefFalse("taximode") )
                                    txtview.setText(R.string.taxi_on_hold);

                                    fab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_pause_dark));
                                    Drawable fabDrawable = DrawableCompat.wrap(fab.getDrawable());
                                    DrawableCompat.setTint(fabDrawable, Color.WHITE);        //use the returned drawable
                                    fab.setImageDrawable(fabDrawable);

                                    // Switch to normal power mode
                                    normalPowerMode();

                                    //  send broadcast to main service to pause running
                                    Intent i = new Intent();
                                    // The broadcast goes to the OBD service when OBD is enabled
                                    // and to the GPS service otherwise; it is local, so only
                                    // receivers in this process get it.
                                    if (mSettings.isODBEnalbed()) {
                                        i.setAction("com.syrazo.taximetter.obdservice.trippilite");
                                    }
                                    else  {
                                        i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                                    }

                                    // Set pause state
                                    i.putExtra("state","pause");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                                }
                                else {
                                    paused = false;

                                    fab = (FloatingActionButton) findViewById(R.id.fab);
                                    fab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), androidx.mediarouter.R.drawable.ic_media_play_dark));
                                    Drawable fabDrawable = DrawableCompat.wrap(fab.getDrawable());
                                    DrawableCompat.setTint(fabDrawable, Color.WHITE);        //use the returned drawable
                                    fab.setImageDrawable(fabDrawable);

                                    TextView txtview = (TextView)findViewById(R.id.taxistate);
                                    // In taxi mode a resume marks the taxi RESERVED both in
                                    // mTaxiState and in the stored "taxidstate", then pushes the
                                    // current location, which may still be null before the first
                                    // fix.
                                    if ( mSettings.getBooleanDefFalse("taximode") ) {
                                        txtview.setText(R.string.taxi_on_reserver);
                                        mTaxiState = "RESERVED";
                                        mSettings.setDbString("taxidstate", "RESERVED");
                                        //  send location info to server
                                        pushLocatio(mLocation, true);
                                    }
                                         powerSaveDisable(); // Run in max power mode

                                    //  send broadcast to main service to confrim operations
                                    Intent i = new Intent();
                                    if (mSettings.isODBEnalbed()) {
                                        i.setAction("com.syrazo.taximetter.obdservice.trippilite");
                                    }
                                    else  {
                                        i.setAction("com.syrazo.taximetter.gpsservice.trippilite");
                                    }
                                    i.putExtra("state","resume");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                                }

                            }
                        });
            }

            // Hide buton by defeault
            fab.hide();

        } catch ( Exception c) {
            fireBaselogs("FAB",c.toString());
        }

        try {
            // Hide the meter buttons by default
                if ( appendPoint != null)
                    appendPoint.hide();

                if ( waitingMode != null)
                    waitingMode.hide();

                if ( receipeShow != null)
                    receipeShow.hide();

        }catch ( Exception c) {
                fireBaselogs(c.toString(),"SETVISIBIITY");
        }

        //
        // Set mainMenu
        //

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each time the drawer opens, the current state is sent to the server.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                updateToServer();
            }

        };

        if ( mDrawerLayout != null )
           mDrawerLayout.addDrawerListener(mDrawerToggle);


        // A null drawer means the layout did not inflate, so the activity is restarted; syncState
        // below is guarded for the same case.
        if ( mDrawerLayout == null)
        	restartME();

        try {
            mDrawerToggle.syncState();
        } catch ( Exception d ){
            Log.e("TAXIMETER",d.toString());
        }

          initPermissionResults();
          initializeAll();
          initializeOSM();

          proxReceiver = new ProximityReceiver();

          IntentFilter filter = new IntentFilter("com.syrazo.taximetter.ajokki.PROXIMITY_ALERT");
          // With a data scheme on the filter, only alert intents carrying a geo: URI match; an
          // intent with this action but no data is never delivered to proxReceiver.
          filter.addDataScheme("geo");

          LocalBroadcastManager.getInstance(this).registerReceiver(proxReceiver, filter);

        // Hide the traffic warning button

		    try {
				String trafficCountry = helpperUtils.getUserCountry(AjokkiMain);
				countryCode = trafficCountry;
				if (appendTraffic != null){
				  if ( (trafficCountry.contains("FI") || countryCode.contains("fi")) ) { //
					if (mSettings.getDbString("token", false).length() > 1 && TAXIMODE == false) // login done and token ok
					if (appendTraffic != null)
						appendTraffic.hide();
				  }
                  else if ( TAXIMODE == false )
                      if (appendTraffic != null)
                          appendTraffic.hide();
				}
			  }catch ( Exception b ) {
				  new StringBuilder().append("traficB:").append(b.toString());
			  }

            try {
                Log.e("TaxiMEtter","CHECK IF VERIFIED");
             // getBooleanDefTrue treats a missing "verified" key as verified, so the dialog
             // appears only when the flag was stored as false, in taxi mode, for a Finnish country
             // code.
             if (mSettings.getBooleanDefTrue("verified") == false && TAXIMODE) {

                 String userCountry = helpperUtils.getUserCountry(AjokkiMain);
                 if (userCountry.contains("FI") || userCountry.contains("fi")) {

                     mFirebaseAnalytics.setUserProperty("verified", "NO/fi");
                     new AlertDialog.Builder(this).setTitle(getString(R.string.verificate))
                         .setMessage(getString(R.string.verificate_needed))
                         .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.taxiregister.example/register.html?d="+ helpperUtils.getDeviceUID(getApplicationContext(),mSettings)));
                                  startActivity(browserIntent);
                             }
                         }).setIcon(android.R.drawable.ic_dialog_alert).show();

                 }
             }
                if (mSettings.getBooleanDefTrue("verified") && TAXIMODE) // login done and token ok
                    mFirebaseAnalytics.setUserProperty("verified", "YES");


            } catch (Exception r) {
                Log.e("TaxiMEtter","Verified:"+r.toString());
            }
         
	    	// The dialog only informs the user; it does not stop the other OBD service or disable
	    	// OBD here.
	    	if ( mSettings.isODBEnalbed() && isTorgueServiceRunning(this)) {
                    new AlertDialog.Builder(this).setTitle( getString(R.string.another_obd_app) )
                        .setMessage(getString(R.string.clode_another_obd_app))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
			}

            // Check database size
            dataBaseSizeCheck();
      
         createChannel();
        createNotificationChannel();
         String ontime = mSettings.getDbDefStr("onlinestate","0");

        // A stored online state of "1" restores the Firebase login at startup.
        if ( ontime.equals("1") ) {
            FireBaseLogin();
        }
		 
		 try {
            // A missing START_VIEW extra is replaced by a value that matches none of the start
            // modes below.
            String startmode = getIntent().getStringExtra("START_VIEW");
            if (startmode == null)
                startmode = "emty";
			
            boolean outmsg = mSettings.getBooleanDefFalse("newridemessage");
            boolean newMsg = mSettings.getBooleanDefFalse("normalmsg");

            String latestrideid = mSettings.getDbDefStr("latestride","");
            Log.e("GCM", "LASTRIDE:"+latestrideid);
                    new StringBuilder().append("INIT:").append(startmode);


            // Open the message center on a new ride or message
            if ( "messages".equals(startmode) || outmsg || newMsg)   {

                 Log.e("GCM", "MESSAGES");
                
                     if ( TAXIMSGCENTER ) {
                                Fragment fragment = new AcceptedRequestFragment();

                                Bundle bundle = new Bundle();
                                if (newMsg)
                                  bundle.putString("status", "INBOX");
                                else
                                 bundle.putString("status", "PENDING");
                                bundle.putString("ride", latestrideid);
                                fragment.setArguments(bundle);
                                pushFragment(fragment, true,"MESSAGES");
                                fragmentOpen = false;

                     }
                    // Both flags are cleared even when the message center is off, so the same
                    // message does not trigger this again on the next start.
                    mSettings.setBoolean("newridemessage",false);
                    mSettings.setBoolean("normalmsg",false);
             }


            // A shift dialog is shown only when no shift is running; otherwise the user just gets
            // a toast.
            if ( startmode.equals("STARTSHIFT") ) {

                if ( mSettings.getBooleanDefFalse("shiftrun")) {
                    GenUtils.showToast(getString(R.string.shiftrunning), AjokkiMainActivity.this );
                } else {
                    new StringBuilder().append("CALL:").append(startmode);
                    ShiftDialog mShiftDilog = new ShiftDialog(this,this);
                    mShiftDilog.queryShiftDetails(mSettings);

                    ontime = mSettings.getDbDefStr("onlinestate","0");

                    if ( ontime.equals("1") ) {
                        FireBaseLogin();
                    }
                }
            }
		 } catch ( Exception s) {
		       Log.e("START_VIEW", s.toString());
		 }

        limitFeature();

        //
        // Trigger FireBase In App message event 
        //
        FirebaseInAppMessaging.getInstance().triggerEvent("main_screen_opened");
        FirebaseInAppMessaging.getInstance().triggerEvent(newPkgName);

    }

}
