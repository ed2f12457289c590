package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import syrazo.restful.RestPost;
import syrazo.taximessage.fragments.AcceptedRequestFragment;
import syrazo.taximessage.message.GetRequests;
import syrazo.taximessage.rest.AccountLogin;
import syrazo.taximessage.rest.AcountState;
import syrazo.taximetter.assynctasks.AssyncKML;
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
import syrazo.taximetter.models.ExtraFee;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.MyLog;
import syrazo.worktime.WorkTime;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;

import users.models.User;
import users.models.Users;

/**
 * This is the main activity. It receives callbacks from the listed fragments, dialogs, services
 * and REST tasks.
 */
public class AjokkiMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView,
        MapListener,
        SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment,
        FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,
        loginFragment.OnAboutView,
        NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView,
        KMLDelegate, KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost,
        AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost,
        GetRequests.AsyncPost,
        AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView {

    /**
     * This is static and shared by all instances. The fee methods and checkAcount use it without a
     * null check, so it must be assigned before they run.
     */
    public static AppSettings mSettings;
    public MapView mOSMMapView;
    /**
     * This is boxed and stays null until a fee method assigns it. Each assignment is mirrored to
     * the "customfeesonuse" setting.
     */
    public Boolean mCustomFeeIsEnabled;
    public boolean mIsFinCamSubs;


    /**
     * POIs are loaded only when mIsFinCamSubs is true. Otherwise nothing happens. refresh is
     * passed through to AssyncKML unchanged.
     */
    private void InitPOIS(boolean refresh) {


        if (mIsFinCamSubs) {
            MyLog.d("GETKLM", "CAMERAS ARE ENABLE!");
            AssyncKML assyncKML = new AssyncKML(mOSMMapView, getApplication().getApplicationContext(), true, false, this, false, refresh);
            // The string argument is only there to satisfy execute.
            assyncKML.execute("");
        }


    }

    private Fragment LoginFragment() {
        return new loginFragment();
    }


    /**
     * Branches test the bytime argument, not fee.bytime, and only the first match runs. If none
     * matches, only the three defaults below are written.
     */
    private void StartCustomStartFee(ExtraFee fee, boolean bytime, boolean bytimefee) {

        // These defaults come first so that any branch that does not set them leaves
        // customfeesonuse false and customdfeeenabed true.
        mCustomFeeIsEnabled = false;
        mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
        mSettings.setBoolean("customdfeeenabed", true);


        if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && !bytime && !fee.onlyStartFee) {
            //StartFEE is CUSTOM and DISTANCE IS NORMAL
            // NORMAL distance + CUSTOM FEE , BUT NOT TIME

            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("distancefeeenabled", true);
            mSettings.setBoolean("customstarfeeenabled",true);

            // The time fee is cleared so a value stored by an earlier fee does not stay active.
            mSettings.setBoolean("customtimefee", false);
            mSettings.setDouble("customtimefeevalue", 0);
        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && bytime && !fee.onlyStartFee) {
            //DISTANCE IS DISABLED, and BY TIME
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", true);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("distancefeeenabled", false);
            mSettings.setBoolean("customdfeeenabed", true);

            // bytimefee decides whether customtimefeevalue holds fee.customTimeFee or 0.
            if (bytimefee) {
                mSettings.setBoolean("customtimefee", true);
                mSettings.setDouble("customtimefeevalue", fee.customTimeFee);
            } else {
                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);
            }


        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && bytime && !fee.onlyStartFee) {
            //THIS TIME+DISTANCE fee + CUSTOM START FEE !!!!

            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setDouble("customstartfee", fee.custoStartFee);

            mSettings.setBoolean("distancefeeenabled", true);
            mSettings.setBoolean("customstarfeeenabled",true);//custom start fee enabled!!!!!

            if (bytimefee) {
                mSettings.setBoolean("customtimefee", true);
                mSettings.setDouble("customtimefeevalue", fee.customTimeFee);
            } else {
                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);
            }


            // The copy stored under "customextra" always gets a CUSTOM start type and bytime true,
            // whatever the incoming fee held.
            ExtraFee newfee = new ExtraFee();
            newfee.name = fee.name;
            newfee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            newfee.custoStartFee = fee.custoStartFee;

            newfee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.NORMAL;

            newfee.bytime = true;
            newfee.onlyStartFee = false;

            newfee.time_fee_type = fee.time_fee_type;
            newfee.customTimeFee = fee.customTimeFee;

            // The fee is stored as Gson JSON. Only this branch and the two that build the same
            // kind of copy below write "customextra".
            String customextra = new Gson().toJson(newfee);
            mSettings.setDbString("customextra", customextra);


        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && !bytime && !fee.onlyStartFee) {
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);

            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setBoolean("customstarfeeenabled",true);//custom start fee enabled!!!!!
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("distancefeeenabled", false);


                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);

            // In the stored copy the distance type is CUSTOM, and byDistanceCustom is taken from
            // the fee.
            ExtraFee newfee = new ExtraFee();
            newfee.name = fee.name;

            newfee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            newfee.custoStartFee = fee.custoStartFee;

            newfee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.CUSTOM;
            newfee.byDistanceCustom = fee.byDistanceCustom;//by distance FEE!!!!

            newfee.bytime = false;
            newfee.onlyStartFee = false;

            String customextra = new Gson().toJson(newfee);
            mSettings.setDbString("customextra", customextra);

        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && bytime && !fee.onlyStartFee) {
            //start fee custom, distance custom and by time

            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            // Only the CUSTOM-distance branches write customfistancefee. The NORMAL-distance
            // branches leave its earlier value in place.
            mSettings.setDouble("customfistancefee", fee.byDistanceCustom);
            mSettings.setBoolean("customdfeeenabed", true);

            mSettings.setBoolean("distancefeeenabled", true);


            mSettings.setBoolean("customstarfeeenabled",true);

            if (bytimefee) {
                mSettings.setBoolean("customtimefee", true);
                mSettings.setDouble("customtimefeevalue", fee.customTimeFee);
            } else {
                mSettings.setBoolean("customtimefee", false);
                mSettings.setDouble("customtimefeevalue", 0);
            }


        } else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && fee.start_fee_type == ExtraFee.START_FEE_TYPE.CUSTOM) {

            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", false);
            mSettings.setDouble("customstartfee", fee.custoStartFee);
            mSettings.setBoolean("customstarfeeenabled",true); //Enable start fee!
            mSettings.setDouble("customfistancefee", fee.byDistanceCustom);
            mSettings.setBoolean("customdfeeenabed", true);

            mSettings.setBoolean("distancefeeenabled", true);


            mSettings.setBoolean("customtimefee", false);
            mSettings.setDouble("customtimefeevalue", 0);

            ExtraFee newfee = new ExtraFee();
            newfee.name = fee.name;

            newfee.start_fee_type = ExtraFee.START_FEE_TYPE.CUSTOM;
            newfee.custoStartFee = fee.custoStartFee;

            newfee.distance_fee_type = ExtraFee.DISTANCE_FEE_TYPE.CUSTOM;
            newfee.byDistanceCustom = fee.byDistanceCustom;//by distance FEE!!!!

            newfee.bytime = false;
            newfee.onlyStartFee = false;

            String customextra = new Gson().toJson(newfee);
            mSettings.setDbString("customextra", customextra);

        }


    }

    /**
     * The start fee is zeroed before branching, so it is 0 even when no branch matches, for
     * example when onlyStartFee is set. Unlike StartCustomStartFee, this method reads fee.bytime
     * and never resets customfeesonuse. Branches 1 and 3 leave it and mCustomFeeIsEnabled as they
     * were.
     */
    private void StartFeeOFF(ExtraFee fee) {

        Log.e("EXRAS", "Start FEE OFF");
        mSettings.setDouble("customstartfee", 0);

        //1: start fee OFF + distance NORMAL
        if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && (!fee.bytime) && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "Start fee OFF, distance normal");
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", true);
        }
        //2 //start fee OFF , distance fee OFF and by TIME
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && fee.bytime && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "OFF distance OFF but time");
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", true);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setDouble("customfistancefee", 0);
            mSettings.setBoolean("customdfeeenabed", true);

            mSettings.setBoolean("distancefeeenabled", false);
        }
        //3 //start fee OFF , distance normal+ by TIME
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.NORMAL && fee.bytime && !fee.onlyStartFee) {
            Log.e("EXTRAS", "OFF distance NORMALL but time");
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", true);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", true);
        }
        //4: start fee OFF, distance CUSTOM
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.CUSTOM && (!fee.bytime) && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "DISABLE START FEE, CUSTOM DISTANCE");
            mCustomFeeIsEnabled = true;
            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", true);
            mSettings.setDouble("customfistancefee", fee.byDistanceCustom);
            mSettings.setBoolean("customdfeeenabed", true);
        }//disable all + time waiting
        else if (fee.distance_fee_type == ExtraFee.DISTANCE_FEE_TYPE.OFF && (!fee.bytime) && (!fee.onlyStartFee)) {
            Log.e("EXTRAS", "DISABLE ALL except waiting");

            mCustomFeeIsEnabled = true;


            mSettings.setBoolean("customfeesonuse", mCustomFeeIsEnabled);
            mSettings.setBoolean("timebased", false);
            mSettings.setBoolean("timeanddistance", false);
            mSettings.setBoolean("nostartfee", true);
            mSettings.setDouble("customstartfee", 0);
            mSettings.setBoolean("distancefeeenabled", false);
            mSettings.setDouble("customfistancefee", 0);
            mSettings.setBoolean("customdfeeenabed", true);
        }
    }




    /**
     * This is a static flag shared by every instance. It holds whatever the last activityResumed
     * or activityPaused call set.
     */
    private static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    private void checkAcount(){
        Users users = new Users(this);

        boolean admin_exist = users.isExist("admin");

        Date mDate = new Date();
        // hh is the 12-hour field and no am/pm marker is written, so 14:05 is stored as "02:05".
        SimpleDateFormat mSdf = new SimpleDateFormat("dd.MM.yyyy hh:mm");
        String mSdfDate = mSdf.format(mDate);

        // Because of the &&, createUser is only called when no "admin" user exists. The driver is
        // switched to admin only if creation succeeded and no driver was set ("-" or empty).
        if (!admin_exist && users.createUser(new User(0, "admin", mSdfDate, "", "", Users.ROLE_ADMIN, "admin", false, ""))) {

            String current_driver = mSettings.getDbString("taxidriver", false);
            if (current_driver.equals("-")||current_driver.equals("")){
                mSettings.setDbString("taxidriver", "admin");
            }
        }

        // Failures in the user count or creation are logged and swallowed, so the label update and
        // updateCloudUsers still run.
        try {
            String current_driver = mSettings.getDbString("taxidriver", false);
            int usercount = users.getUserCount();
            // Runs when at most one user exists and a driver name is set. It adds that driver as a
            // user with the admin role.
            if (usercount<=1&&!current_driver.equals("-")&&!current_driver.equals("")){

                boolean adduser = users.createUser(new User(0, current_driver, mSdfDate, "", "", Users.ROLE_ADMIN, current_driver, false, ""));
                if (adduser){
                    mSettings.setDbString("taxidriver", current_driver);
                }

            }

        }catch (Exception err){
            Log.e("USES", "LOOP:"+err.toString());
        }


        // The label shows the full name looked up for the stored taxidriver value, not the raw
        // stored value.
        String current_driver = new Users(this).userFullName(mSettings.getDbString("taxidriver", false));

        // The view is null-checked before each use, since it may not be present in the current
        // layout.
        TextView current_driver_tv = (TextView)findViewById(R.id.current_user);

        // An unset "shiftrun" counts as false. While a shift runs, the name is prefixed with the
        // onshift string.
        boolean shift_on = mSettings.getBooleanDefFalse("shiftrun");
        if (shift_on) {
            if (current_driver_tv != null) {
                current_driver_tv.setText(getString(R.string.onshift)+" "+current_driver);
            }
        }else {
            if (current_driver_tv != null) {
                current_driver_tv.setText(current_driver);
            }
        }

        updateCloudUsers();

    }

}
