/*
 * Settings screen for the meter: it loads stored values from a ConfigStore into text fields,
 * switches, check boxes and radio groups, and writes them back when the screen is left.
 * onCreateView reads the fragment arguments and calls setup, which runs refreshSettings →
 * loadSettings. That call order binds the views, fills them, attaches listeners and restores the
 * radio selections. Most switches and check boxes store their state at once through small nested
 * listener classes that share the fragment's configStore, and some of these also start or stop the
 * Bluetooth poll service. Text fields and radio groups are stored only by saveSettings, which the
 * up button and the back key run just before closeSettings removes the fragment and tells the host
 * activity.
 */
package syrazo.taximetter.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import syrazo.taximetter.ConfigStore;
import syrazo.taximetter.DataHelper;
import syrazo.taximetter.tasks.SpeedCamTask;
import syrazo.taximetter.services.BTPollServiceAjokki;
import syrazo.utils.AppLog;
import syrazo.utils.RangeInputFilter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;

/**
 * Settings screen for tariffs, taxi details, OBD and display options.
 **/
@SuppressLint("ValidFragment")
public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private boolean ready = true;

    /**
     * Taken from the "running" argument; setup uses it to enable or disable the device button, but
     * refreshSettings then sets that button again from the OBD mode.
     */
    private boolean running = false;

    private EditText coInfoEdit, taxiIdEdit, driverIdEdit;
    private EditText carIdEdit;

    /**
     * Created in setup and shared with every nested listener, which write through it directly
     * rather than through the fragment's save methods.
     */
    ConfigStore configStore;
    private DataHelper dataHelper;

    /**
     * The inflated layout, which every findViewById lookup here goes through; it is nulled in
     * onDestroyView, so the load and save methods work only between onCreateView and
     * onDestroyView.
     */
    View rootView;

    private boolean liteMode;

    private EditText baseNightPriceEdit;
    private EditText timePriceEdit;
    private EditText lowSpeedEdit;

    /**
     * Set true by a device pick, an OBD mode change or a drive mode change, and cleared after the
     * settings are saved on close.
     */
    boolean dirty = false;

    /**
     * The host activity, cast in onAttach; several listeners cast it further to
     * SettingsTabFragment.OnSettingsView, so the host must implement both.
     */
    SettingsHost listener;
    private Switch queryOdoSwitch;
    private RadioGroup measureUnitGroup;
    private RadioGroup themeGroup;
    private RadioGroup driveGroup;
    private RadioGroup obdSpeedGroup;
    private RadioGroup hudGroup;
    private Switch obdModeSwitch;
    private Switch gpsModeSwitch;
    private Switch stageSaveSwitch;
    private Switch stageSaveTimeSwitch;
    private Switch automaticWaitSwitch;
    private Switch landscapeSwitch;
    private EditText bthUpdateCycleEdit;
    private CheckBox resolveOdoCheckBox;

    /**
     * Holds the chosen device name, or the R.string.not_set text when none is stored; both save
     * methods store whatever text it shows as the device name, and enableObdSettings recognises
     * the not_set text.
     */
    TextView bluetoothDeviceText;
    private Switch autoConnectSwitch;
    /**
     * The four day rates, replaced from configStore on load and again after each save; index 0 is
     * sent to listener.showTariff when the day tariff is active.
     */
    private float[] dayRates = {1.00F, 1.00F, 1.00F, 1.00F};
    /**
     * The four night rates, kept the same way as dayRates; index 0 goes to listener.showTariff
     * when "taxipricemode" is 20.
     */
    private float[] nightRates = {1.00F, 1.00F, 1.00F, 1.00F};
    private EditText dayRateEdit1, dayRateEdit2, dayRateEdit3, dayRateEdit4;
    private EditText nightRateEdit1, nightRateEdit2, nightRateEdit3, nightRateEdit4;
    private EditText distanceCalibrateEdit, obdDistanceEdit;
    private EditText currencyEdit;

    private double defaultFactor = 1.6;
    /**
     * "MAP" or "RETRO". The "ctheme" argument sets it first, then restoreSelections overwrites it
     * from "portraittheme", and saveSettings calls changeTheme only when the chosen theme differs
     * from it.
     */
    private String themeName = "MAP";

    /**
     * True when the stored "taxipricemode" is 20 (night); saveSettings writes 10 for day and 20
     * for night.
     */
    private boolean nightTariff = false;
    private EditText obdStopTimerEdit;
    private EditText basePriceEdit;
    private EditText airportPriceEdit;
    private EditText speedCalibrationEdit;
    private EditText waitingPriceEdit;
    /**
     * Set from the stored "unlimit" flag in setup; the speed camera check boxes can be turned on
     * only while it is true.
     */
    boolean unlimited;
    private CheckBox ecoCheckBox;
    private CheckBox mpgCheckBox;
    private CheckBox tempCheckBox;
    private CheckBox intakeTempCheckBox;
    private CheckBox rpmCheckBox;
    MapView mapView;


    /**
     * Inflates the layout and installs its toolbar as the action bar before setup runs, because
     * setup and the later lifecycle calls look up views in rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.settings, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ready = true;
        // Requires an arguments bundle; "ctheme" has no default, so a missing key leaves themeName
        // null until restoreSelections sets it.
        themeName = getArguments().getString("ctheme");
        running = getArguments().getBoolean("running", false);
        liteMode = getArguments().getBoolean("litemode", false);

        // Must follow the argument reads, since setup uses running to set the device button.
        setup();
        setHasOptionsMenu(true);


        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference; the view fields still point at the old widgets until the next
        // onCreateView binds them again.
        rootView =null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar here is the toolbar installed in onCreateView or onHiddenChanged, so it
        // is styled with the primary color and shows an up arrow that onOptionsItemSelected
        // handles as android.R.id.home.
        AppCompatActivity x = (AppCompatActivity) getActivity();
        ActionBar a = ((AppCompatActivity) getActivity()).getSupportActionBar();
        a.setTitle(getString(R.string.settings));
        a.setDisplayHomeAsUpEnabled(true);
        a.setHomeButtonEnabled(true);


        // The getColor overload that takes a theme exists from API 23 (M); older devices use the
        // one-argument form.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            a.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary, getActivity().getTheme())));
        } else {
            a.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu removes every item the host added, so this screen shows only the up
        // arrow.
        menu.clear();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {


        // findItem returns null for an id that is not in the menu, for example after
        // onCreateOptionsMenu cleared it, and the NullPointerException is caught here, which stops
        // the hiding early but keeps the menu working.
        try {
            MenuItem mi = (MenuItem) menu.findItem(R.id.action_locateme);
            mi.setVisible(false);
            mi = (MenuItem) menu.findItem(R.id.action_gpsobd);
            mi.setVisible(false);
            mi = (MenuItem) menu.findItem(R.id.action_dasboard);
            mi.setVisible(false);
            mi = (MenuItem) menu.findItem(R.id.action_2d_map);
            mi.setVisible(false);


        } catch (Exception e) {

        }
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) //fragment is now shown.
        {
            // Reattach the Toolbar
            AppCompatActivity x = (AppCompatActivity) getActivity();
            Toolbar tb = (Toolbar) x.findViewById(R.id.toolbar);
            // Finds the first view with the toolbar id in the whole activity, which makes it the
            // action bar again.
            x.setSupportActionBar(tb);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        AppLog.log("SetFragment", "OptionItem click" + item.getItemId());
        switch (item.getItemId()) {


            // The up arrow saves everything and closes; saveSettings already ends by calling
            // saveObdSettings, so the OBD values are written twice with the same values.
            case android.R.id.home: {


                saveSettings();
                saveObdSettings();
                dirty = false;
                closeSettings();


                break;


            }
            // Any other item is left to the framework, which returns false for items it does not
            // handle.
            default:
                result = super.onOptionsItemSelected(item);
                break;


        }


        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so it hides the keyboard that refreshSettings toggled during
        // setup.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time when the activity does not implement SettingsHost, rather than
            // later at the first listener call.
            listener = (SettingsHost) (Activity) context;
        } catch (ClassCastException e) {
            // The hosting Activity does not implement our call-back interface
            throw new ClassCastException(getActivity().toString()
                    + " must implement SellFragmentListener");
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {


        // The spinner is the only way to change the disabled currency field; saveSettings stores
        // that field's text as "taxicurrency".
        currencyEdit.setText(parent.getSelectedItem().toString());


    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    private void setup() {

        // All keys below live in this one named store, which the nested listeners also write to.
        configStore = new ConfigStore(getActivity().getApplicationContext(), "SyrazoAjokki");
        dataHelper = new DataHelper(rootView.getContext(), null);

        // unlimited stays false unless the flag is stored, which keeps the speed camera boxes off.
        if (configStore.getBoolean("unlimit"))
            unlimited = true;


        // The root view must hold focus to receive the back key that SettingsKeyListener handles.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new SettingsKeyListener(this));
        Button bthDeviceSelectBtn = (Button) rootView.findViewById(R.id.button_change_bth_device);

        if (!running)
            bthDeviceSelectBtn.setEnabled(true);
        else
            bthDeviceSelectBtn.setEnabled(false);
        bthDeviceSelectBtn.setOnClickListener(new BtDeviceClickListener(this));
        // refreshSettings binds all the views; obdModeSwitch and the other fields are null before
        // this call.
        refreshSettings();
        // The switch stays usable in both modes so that OBD can be turned back on after
        // disableObdSettings.
        obdModeSwitch.setEnabled(true);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.obd_fuel_settings);
        // The fuel settings row and the banner open further pages through the host, so both need a
        // host that implements OnSettingsView.
        layout.setOnClickListener(new ObdSettingsClickListener(this));

        ImageView childView = (ImageView) rootView.findViewById(R.id.banner);
        childView.setOnClickListener(new BannerClickListener(this));

    }

    /**
     * Fills every control from configStore. bindEditTexts has to run first because
     * loadSettingsView and loadCheckBoxes write into the fields it binds. The three switches found
     * here must exist before setCheckBoxListeners attaches listeners to them, and the radio groups
     * must be found before restoreSelections checks them.
     */
    private void loadSettings() {


        bindEditTexts();
        loadSettingsView();
        stageSaveTimeSwitch = (Switch) rootView.findViewById(R.id.stageSaveTimeModeSW);
        automaticWaitSwitch = (Switch)rootView.findViewById(R.id.automaticWaitSW);
        landscapeSwitch = (Switch)rootView.findViewById(R.id.landscapeEnabaled);


        // These states are set before setCheckBoxListeners attaches the listeners, so setting them
        // writes nothing back.
        if (this.configStore.getFlag("stagetime"))
            stageSaveTimeSwitch.setChecked(true);
        else
            stageSaveTimeSwitch.setChecked(false);

        if  (this.configStore.readBoolean("autowaitmode"))
            automaticWaitSwitch.setChecked(true);
        else
            automaticWaitSwitch.setChecked(false);

        if (this.configStore.readBoolean("taxilandscape"))
            landscapeSwitch.setChecked(true);
        else
            landscapeSwitch.setChecked(false);

        autoConnectSwitch = (Switch) rootView.findViewById(R.id.autoconSW);


        bluetoothDeviceText = (TextView) rootView.findViewById(R.id.bth_dev_text);
        String deviceName = configStore.getBtDeviceName();

        // A stored "-" counts as no device, in the same way restoreSelections treats "-" as a
        // missing "speedmode".
        if ((deviceName == null) || deviceName.equals("") || deviceName.equals("-"))
            bluetoothDeviceText.setText(getString(R.string.not_set));
        else
            bluetoothDeviceText.setText(deviceName);


        loadCheckBoxes();
        setCheckBoxListeners();
        measureUnitGroup = (RadioGroup) rootView.findViewById(R.id.measure_unit_selection);
        themeGroup = (RadioGroup) rootView.findViewById(R.id.theme_selection);
        driveGroup = (RadioGroup) rootView.findViewById(R.id.drive_selection);
        hudGroup = (RadioGroup) rootView.findViewById(R.id.hud_selection);
        obdSpeedGroup = (RadioGroup) rootView.findViewById(R.id.obd_speed_selection);
        calcByGroup = (RadioGroup) rootView.findViewById(R.id.calc_by_selection);
        dayNightGroup = (RadioGroup) rootView.findViewById(R.id.daynightselection);

        AppLog.log("TaxiMEtter", "set floating menu for HOENYCOMB and never devices");

        // Sets the OBD controls for the stored mode; refreshSettings does the same again right
        // after loadSettings returns.
        if (configStore.isObdMode()) {
            AppLog.log("TaxiMEtter", "Enable OBD settings");

            enableObdSettings();
        } else {
            AppLog.log("TaxiMEtter", "DIS OBD settings");

            disableObdSettings();
        }
        AppLog.log("TaxiMEtter", "Start set cehckboxes");
        // Runs after setCheckBoxListeners, so any switch state this changes from the layout
        // default fires its listener; gpsModeSwitch and stageSaveSwitch then write the same stored
        // value back, and obdModeSwitch marks the screen dirty.
        restoreSelections();

        // dayRates and nightRates were filled by loadSettingsView above; for example, a stored
        // mode of 20 with night rates {1.4, 1.5, 1.6, 1.8} shows a tariff of 1.4.
        nightTariff = configStore.getInt("taxipricemode") == 20;
        if (!nightTariff)
            listener.showTariff(dayRates[0]);
        else
            listener.showTariff(nightRates[0]);


    }


    /**
     * Binds the text fields, including speedCalibrationEdit, which loadCheckBoxes fills later, and
     * then fills the four identity fields and the currency spinner.
     */
    private void bindEditTexts() {
        dayRateEdit1 = (EditText) rootView.findViewById(R.id.editText1);
        dayRateEdit2 = (EditText) rootView.findViewById(R.id.editText2);
        dayRateEdit3 = (EditText) rootView.findViewById(R.id.editText3);
        dayRateEdit4 = (EditText) rootView.findViewById(R.id.editText4);

        nightRateEdit1 = (EditText) rootView.findViewById(R.id.editnight1);
        nightRateEdit2 = (EditText) rootView.findViewById(R.id.editnight2);
        nightRateEdit3 = (EditText) rootView.findViewById(R.id.editnight3);
        nightRateEdit4 = (EditText) rootView.findViewById(R.id.editnight4);
        currencyEdit = (EditText) rootView.findViewById(R.id.editCurrency);
        // Disabled so that the currency can be changed only through the spinner, whose selection
        // onItemSelected copies into this field.
        currencyEdit.setEnabled(false);
        basePriceEdit = (EditText) rootView.findViewById(R.id.editBasePrice);
        baseNightPriceEdit = (EditText) rootView.findViewById(R.id.editBaseNightPrice);
        timePriceEdit = (EditText) rootView.findViewById(R.id.editBasePriceForTime);
        waitingPriceEdit = (EditText) rootView.findViewById(R.id.editWaitingPrice);
        airportPriceEdit = (EditText) rootView.findViewById(R.id.airportPrice);
        lowSpeedEdit = (EditText)rootView.findViewById(R.id.waitspeed);
        bthUpdateCycleEdit = (EditText) rootView.findViewById(R.id.bthupdatecycleedit);
        distanceCalibrateEdit = (EditText) rootView.findViewById(R.id.CalibrateDistance);
        obdDistanceEdit = (EditText) rootView.findViewById(R.id.CalibrateDistanceOBD);
        carIdEdit = (EditText) rootView.findViewById(R.id.carid);
        coInfoEdit = (EditText) rootView.findViewById(R.id.coinfo);
        taxiIdEdit = (EditText) rootView.findViewById(R.id.taxiid);
        driverIdEdit  = (EditText) rootView.findViewById(R.id.driverid);
        obdStopTimerEdit = (EditText) rootView.findViewById(R.id.obd_stop_timer);
        speedCalibrationEdit = (EditText) rootView.findViewById(R.id.CalibrateSpeed);

        // Each identity field is read in its own try block, so a failing read is logged and leaves
        // only that field empty, and the following reads still run.
        try {
            String aVechileId = configStore.readString("vechileid", false);
            AppLog.log("SAVE REG", "VECHILEID " + aVechileId);

            carIdEdit.setText(aVechileId);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }
        try {
            String aCinfo= configStore.readString("taxicoinfo", false);
            coInfoEdit.setText(aCinfo);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }
        try {
            String aCinfo= configStore.readString("taxiid", false);
            taxiIdEdit.setText(aCinfo);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }
        try {
            String aCinfo= configStore.readString("taxidriver", false);
            driverIdEdit.setText(aCinfo);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }

        Spinner spinner = (Spinner) rootView.findViewById(R.id.currencySpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getContext(),
                R.array.currency_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The stored currency is selected, so the spinner's first report keeps it.
        int storedCurrency = adapter.getPosition(configStore.getString("taxicurrency", "EUR"));
        // A stored code that is not in currency_array gives -1; the spinner then keeps its first
        // entry, and its first onItemSelected copies that entry into currencyEdit.
        if (storedCurrency >= 0)
            spinner.setSelection(storedCurrency);
        // Attached after the selection is made, so the first callback reports the stored currency.
        spinner.setOnItemSelectedListener(this);

    }


    /**
     * Binds the OBD check boxes and mode switches and sets the auto-connect and OBD switches from
     * the store before any listener is attached.
     */
    private void loadCheckBoxes() {
        Log.d("AUTOCONNECT", "loadCheckBoxs");
        AppLog.log("TaxiMEtter", "loadCheckBoxs OBD mode settings");
        //OBD mode checkboxes


        ecoCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxEco);
        mpgCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxMPG);
        tempCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxTemp);
        intakeTempCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxINTemp);
        rpmCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxRpm);
        autoConnectSwitch = (Switch) rootView.findViewById(R.id.autoconSW);
        queryOdoSwitch = (Switch) rootView.findViewById(R.id.queryOdoSW);
        resolveOdoCheckBox = (CheckBox) rootView.findViewById(R.id.resolve_odo);


        // getBoolean here and readBoolean elsewhere are separate reads of the store; autoconnect
        // is read with getBoolean in both places it is loaded.
        if (configStore.getBoolean("autoconnect")) {
            Log.d("AUTOCONNECT", "SET AUTO TRUE on query");

            autoConnectSwitch.setChecked(true);
        } else {
            Log.d("AUTOCONNECT", "SET AUTO FALSE on query");

            autoConnectSwitch.setChecked(false);
        }

        obdModeSwitch = (Switch) rootView.findViewById(R.id.obdModeSW);
        if (configStore.isObdMode()) {
            AppLog.log("SETTINGS", "ENABLE OBD");

            obdModeSwitch.setChecked(true);

        } else {
            AppLog.log("SETTINGS", "Disable OBD");
            obdModeSwitch.setChecked(false);
        }
        gpsModeSwitch = (Switch) rootView.findViewById(R.id.gpsModeSW);


        AppLog.log("TaxiMEtter", "loadCheckBoxs END");




        stageSaveSwitch = (Switch) rootView.findViewById(R.id.stageSaveModeSW);

        // speedCalibrationEdit has to be bound already, which bindEditTexts does before this
        // method runs.
        speedCalibrationEdit.setText(String.valueOf(configStore.getInt("speedcal")));


    }

    /**
     * Makes the OBD-only controls usable. The device button is enabled only when a stored name
     * exists and does not contain the not_set text. Of the OBD check boxes, only the eco box has
     * its checked state refreshed here; loadObdCheckBoxes sets the rest.
     */
    final void enableObdSettings() {

        AppLog.log("TaxiMEtter", "enOBDSettings");

        Button bthDeviceSelectBtn = (Button) rootView.findViewById(R.id.button_change_bth_device);

        String btDevice = configStore.getBtDeviceName();

        AppLog.log("TaxiMEtter", "OBD DEVICE: " + btDevice);
        if ((btDevice == null) || btDevice.equals("") || btDevice.contains(getString(R.string.not_set)))
            bthDeviceSelectBtn.setEnabled(false);
        else
            bthDeviceSelectBtn.setEnabled(true);

        ecoCheckBox.setEnabled(true);
        mpgCheckBox.setEnabled(true);
        tempCheckBox.setEnabled(true);
        intakeTempCheckBox.setEnabled(true);
        rpmCheckBox.setEnabled(true);
        resolveOdoCheckBox.setEnabled(true);
        obdDistanceEdit.setEnabled(true);
        obdDistanceEdit.setTextColor(Color.BLACK);
        speedCalibrationEdit.setEnabled(true);
        speedCalibrationEdit.setTextColor(Color.BLACK);


        // The else-if condition is the negation of the first, so the eco box always ends up
        // matching the stored "ECODisp" flag.
        if (configStore.isDisplayEnabled("ECODisp")) {

            ecoCheckBox.setChecked(true);
        } else if (!configStore.isDisplayEnabled("ECODisp")) {

            ecoCheckBox.setChecked(false);

        }
    }


    /**
     * Greys out the OBD-only controls and, when the poll service is running, stops it. Besides the
     * OBD switch listener, loadSettings and refreshSettings call this whenever OBD mode is stored
     * off, so opening the screen in that mode also stops a running poll service.
     */
    final void disableObdSettings() {

        AppLog.log("TaxiMEtter", "disOBDSettings");
        AppLog.log("TaxiMEtter", "disOBDSettings NULL");
        Button bthDeviceSelectBtn = (Button) rootView.findViewById(R.id.button_change_bth_device);
        bthDeviceSelectBtn.setEnabled(false);
        // Auto-connect stays usable while OBD is off.
        autoConnectSwitch.setEnabled(true);

        // The stop, the two broadcasts and the alarm cancel all happen only when the poll service
        // was found running, so a pending alarm is left alone when the service is not running.
        if (this.isPollServiceRunning(rootView.getContext())) {
            Intent istartpollserv = new Intent(rootView.getContext().getApplicationContext(), BTPollServiceAjokki.class);
            rootView.getContext().getApplicationContext().stopService(istartpollserv);
            Intent i = new Intent();
            // Sent as a global broadcast with this action, and again below on the local front
            // channel, so that receivers on either path learn that polling is off.
            i.setAction("com.syrazo.taximetter.odb.ajokki");
            i.putExtra("obdpoll", "disable");
            // broadcast the intent
            rootView.getContext().sendBroadcast(i);
            // The activity reads "obdpoll" on its local front receiver.
            LocalBroadcastManager.getInstance(rootView.getContext()).sendBroadcast(new Intent("com.syrazo.taximetter.trippilite.front").putExtra("obdpoll", "disable"));
            // Cancelling the repeating alarm keeps it from starting the service again after the
            // stopService call above.
            cancelPoll(rootView.getContext());


        }


        AppLog.log("TaxiMEtter", "disOBDSettings 2");
        if (extraCheckBox != null)
            extraCheckBox.setEnabled(false);


        AppLog.log("TaxiMEtter", "disOBDSettings 3");
        ecoCheckBox.setEnabled(false);
        mpgCheckBox.setEnabled(false);
        tempCheckBox.setEnabled(false);
        intakeTempCheckBox.setEnabled(false);
        rpmCheckBox.setEnabled(false);
        resolveOdoCheckBox.setEnabled(false);
        AppLog.log("TaxiMEtter", "disOBDSettings 4");
        obdDistanceEdit.setEnabled(false);
        obdDistanceEdit.setTextColor(Color.LTGRAY);
        speedCalibrationEdit.setEnabled(false);
        speedCalibrationEdit.setTextColor(Color.LTGRAY);
        if (extraCheckBox != null)
            extraCheckBox.setEnabled(false);


        AppLog.log("TaxiMEtter", "disOBDSettings end");
    }

    /**
     * Distance or time based metering; DriveModeCheckListener and saveSettings force it to
     * by-distance for work and private drives.
     */
    RadioGroup calcByGroup;


    private CheckBox extraCheckBox;
    private RadioGroup dayNightGroup;
    /**
     * Read from the store in loadSettingsView and passed to the host there.
     */
    private boolean dayNightMode = false;


    /**
     * Attached after loadCheckBoxes has set the OBD switch, so the initial state does not fire it;
     * the later setChecked calls in loadObdCheckBoxes can fire it.
     */
    private void setObdListeners() {
        AppLog.log("TaxiMEtter", "setCheckBoxListeresOBD");
        obdModeSwitch.setOnCheckedChangeListener(new ObdModeCheckListener(this));

        ecoCheckBox.setOnClickListener(new EcoClickListener(this));


        AppLog.log("TaxiMEtter", "setCheckBoxListeresOBD exit");
    }

    /**
     * Sets each switch or box from the store before attaching its listener, so these initial
     * setChecked calls write nothing back.
     */
    private void setCheckBoxListeners() {
        AppLog.log("TaxiMEtter", "setCheckBoxListeres");
        if (configStore.getBoolean("resolveodo"))
            resolveOdoCheckBox.setChecked(true);
        else
            resolveOdoCheckBox.setChecked(false);
        resolveOdoCheckBox.setOnClickListener(new ResolveOdoClickListener(this));

        if (configStore.getBoolean("odoenable"))
            queryOdoSwitch.setChecked(true);
        else
            queryOdoSwitch.setChecked(false);
        queryOdoSwitch.setOnCheckedChangeListener(new QueryOdoCheckListener(this));
        gpsModeSwitch.setOnCheckedChangeListener(new GpsModeCheckListener(this));

        stageSaveSwitch.setOnCheckedChangeListener(new StageSaveCheckListener(this));
        automaticWaitSwitch.setOnCheckedChangeListener(new AutoWaitCheckListener(this));
        landscapeSwitch.setOnCheckedChangeListener(new LandscapeCheckListener(this));

        stageSaveTimeSwitch.setOnCheckedChangeListener(new StageSaveTimeCheckListener(this));
        autoConnectSwitch.setOnCheckedChangeListener(new AutoConnectCheckListener(this));

        CheckBox checkBoxSpc = (CheckBox) rootView.findViewById(R.id.checkBoxSPcam);
        CheckBox checkBoxSpcAlarm = (CheckBox) rootView.findViewById(R.id.checkBoxSPcamAlarm);

        // The cameras show as on only with both the stored "spcshow" flag and unlimited; in that
        // case a SpeedCamTask is also started, and any exception it throws on start is ignored.
        if (configStore.readBoolean("spcshow") && (unlimited)) {
            checkBoxSpc.setChecked(true);
            try {
                new SpeedCamTask(mapView, rootView.getContext().getApplicationContext(), true, false, null, true, false).execute("");
            } catch (Exception e) {

            }
        } else
            checkBoxSpc.setChecked(false);


        // The alarm box likewise needs both its stored flag and unlimited.
        if (configStore.getBoolean("spcalarm") && unlimited)
            checkBoxSpcAlarm.setChecked(true);
        else
            checkBoxSpcAlarm.setChecked(false);

        // Each speed camera listener is given both boxes, so that turning the cameras off can
        // clear the alarm and the alarm can check whether the cameras are on.
        checkBoxSpc.setOnClickListener(new SpeedCamClickListener(this, checkBoxSpcAlarm, checkBoxSpc));


        checkBoxSpcAlarm.setOnClickListener(new SpeedCamAlarmClickListener(this, checkBoxSpc, checkBoxSpcAlarm));


        setObdListeners();
        AppLog.log("TaxiMEtter", "setCheckBoxListeres exit");
    }

    /**
     * Starts BTPollServiceAjokki through AlarmManager. The first trigger is the current hour with
     * minutes, seconds and milliseconds cleared, for example 14:37:22 becomes 14:00:00.000, a time
     * already past, so the first run comes at once. Request code 0 with FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent for the same service intent.
     */
    private void schedulePoll(Context context) {
        AlarmManager pollingAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pollingIntent = null;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Intent serviceIntent = new Intent(context, BTPollServiceAjokki.class);

        if (pollingIntent == null)
            pollingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (pollingAlarm != null) {
            // repeat once a minute, starting from the top of the current hour
            pollingAlarm.setRepeating(
                    0,
                    cal.getTime().getTime(),
                    60000L,
                    pollingIntent
            );
        }

    }

    /**
     * Rebuilds a pending intent for the same service with request code 0, which
     * AlarmManager.cancel matches against the scheduled alarm to remove it; the calendar values
     * are not used for this.
     */
    final void cancelPoll(Context context) {
        AlarmManager pollingAlarm;
        PendingIntent pollingIntent;
        pollingAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pollingIntent = null;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Intent serviceIntent = new Intent(context, BTPollServiceAjokki.class);

        if (pollingIntent == null)
            pollingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (pollingAlarm != null) {
            pollingAlarm.cancel(pollingIntent);
        }

    }

    /**
     * Scans the running services for BTPollServiceAjokki by class name and returns false when none
     * matches; from Android O, getRunningServices reports only the caller's own services, which
     * still covers this app's own service.
     */
    final boolean isPollServiceRunning(Context conxtext) {
        boolean running = false;
        ActivityManager manager = (ActivityManager) conxtext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BTPollServiceAjokki.class.getName().equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * Writes the OBD calibration, the display flags, the OBD mode and the shown Bluetooth device
     * name to the store.
     */
    private void saveObdSettings() {
        AppLog.log("TaxiMEtter", "SAVING OBD SETTINGS");


        // Empty input or a lone "." stores 0.1 as the OBD distance calibration.
        if (!obdDistanceEdit.getText().toString().equals("") && obdDistanceEdit.getText().length() > 0 && (!obdDistanceEdit.getText().toString().equals(".")))
            configStore.setObdDistanceCalibration(Float.valueOf(obdDistanceEdit.getText().toString()).floatValue());

        else {
            configStore.setObdDistanceCalibration(Float.valueOf("0.1").floatValue());

        }

        // The filter limits what can be typed into the field after this call; the value read just
        // below is parsed as it stands.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new RangeInputFilter(-50, 50);
        speedCalibrationEdit.setFilters(filters);
        // Text that is not a whole number, such as "" or "2.5", is logged and the stored
        // "speedcal" keeps its old value.
        try {
            configStore.putInt("speedcal", Integer.valueOf(speedCalibrationEdit.getText().toString()).intValue());
        } catch (Exception e) {
            Log.e("TaxiMetter", e.toString());
        }

        // Each display flag mirrors its box; the eco flag may already have been written by
        // EcoClickListener and is written again here.
        if (ecoCheckBox.isChecked())
            configStore.setDisplayEnabled("ECODisp", true);
        else
            configStore.setDisplayEnabled("ECODisp", false);
        if (mpgCheckBox.isChecked())
            configStore.setDisplayEnabled("MPGDisp", true);
        else
            configStore.setDisplayEnabled("MPGDisp", false);
        if (tempCheckBox.isChecked())
            configStore.setDisplayEnabled("TEMPDisp", true);
        else
            configStore.setDisplayEnabled("TEMPDisp", false);
        if (intakeTempCheckBox.isChecked())
            configStore.setDisplayEnabled("INTEMPDisp", true);
        else
            configStore.setDisplayEnabled("INTEMPDisp", false);
        if (rpmCheckBox.isChecked())
            configStore.setDisplayEnabled("RPMDisp", true);
        else
            configStore.setDisplayEnabled("RPMDisp", false);

        if (obdModeSwitch.isChecked()) {
            configStore.setObdMode(true);
        } else
            configStore.setObdMode(false);


        // The device name is saved only when loadSettings found the text view; the address is the
        // one already stored, which a device pick in BtDeviceClickListener has set.
        if (bluetoothDeviceText != null) {
            bluetoothDeviceText = (TextView) rootView.findViewById(R.id.bth_dev_text);
            configStore.setBtDevice(bluetoothDeviceText.getText().toString(), configStore.getBtDeviceAddr());
            configStore.setBtDeviceSelected(true);
        }


        AppLog.log("TaxiMEtter", "SAVING OBD SETTINGS EXIT");
    }

     /**
      * Parses with a US NumberFormat and returns 0.0 when parsing fails. Parsing stops at the
      * first character that cannot belong to a number, so "2.5km" gives 2.5, "3" gives 3.0, and
      * "abc" gives 0.0.
      */
     float parseNumber(EditText e)
    {
        float result = 0.0f;
        try {
            // The field shows its value with a dot, whatever the device's locale.
            NumberFormat f = NumberFormat.getInstance(Locale.US);
            return f.parse(e.getText().toString()).floatValue();
        }
        catch (Exception ex)
        {

        }


        return result;
    }

    /**
     * Stores the four night rates in slots 0 to 3; an empty field or a lone "." stores that slot's
     * default, 1.4, 1.5, 1.6 or 1.8 in turn. For example, an empty second field stores 1.5, which
     * saveSettings then shows again in that field.
     */
    private void saveNightTariffs() {
        Log.d("SETTINGS", "checkNB tariffs");
        if (!nightRateEdit1.getText().toString().equals("") && (nightRateEdit1.getText().length() > 0) && (!nightRateEdit1.getText().toString().equals(".")))
            configStore.setNightRate(Float.parseFloat(nightRateEdit1.getText().toString()), 0);

        else
            configStore.setNightRate(Float.valueOf("1.4").floatValue(), 0);

        if (!nightRateEdit2.getText().toString().equals("") && (nightRateEdit2.getText().length() > 0) && (!nightRateEdit2.getText().toString().equals(".")))
            configStore.setNightRate(Float.parseFloat(nightRateEdit2.getText().toString()), 1);

        else
            configStore.setNightRate(Float.valueOf("1.5").floatValue(), 1);

        if (!nightRateEdit3.getText().toString().equals("") && (nightRateEdit3.getText().length() > 0) && (!nightRateEdit3.getText().toString().equals(".")))
            configStore.setNightRate(Float.parseFloat(nightRateEdit3.getText().toString()), 2);

        else
            configStore.setNightRate(Float.valueOf("1.6").floatValue(), 2);

        if (!nightRateEdit4.getText().toString().equals("") && (nightRateEdit4.getText().length() > 0) && (!nightRateEdit4.getText().toString().equals(".")))
            configStore.setNightRate(Float.parseFloat(nightRateEdit4.getText().toString()), 3);

        else
            configStore.setNightRate(Float.valueOf("1.8").floatValue(), 3);
    }

    /**
     * Writes every field and radio group to the store and then reloads the rates, prices, update
     * cycle and identity fields from it, so the screen shows the stored values. Empty fields take
     * their defaults, for example an empty first day rate is saved as 0.43 and then displayed as
     * "0.43". Theme changes reach the host through changeTheme.
     */
    final void saveSettings() {
        AppLog.log("TaxiMEtter", "SAVING SETTINGS");
        AppLog.log("TaxiMEtter", "SAVE REG:" + carIdEdit.getText().toString());

        configStore.putString("vechileid", carIdEdit.getText().toString());

        configStore.putString("taxicoinfo", coInfoEdit.getText().toString());

        configStore.putString("taxidriver", driverIdEdit.getText().toString());
        configStore.putString("taxiid", taxiIdEdit.getText().toString());



        // Night rates are written before the day rates, in slots 0 to 3; empty day fields default
        // to 0.43, 0.5, 0.64 and 0.46.
        saveNightTariffs();
        if (!dayRateEdit1.getText().toString().equals("") && (dayRateEdit1.getText().length() > 0) && (!dayRateEdit1.getText().toString().equals(".")))
            configStore.setDayRate(Float.parseFloat(dayRateEdit1.getText().toString()), 0);

        else
            configStore.setDayRate(Float.valueOf("0.43").floatValue(), 0);

        // The stop timer is stored as text, with "120" when the field is empty or a lone ".".
        if (!obdStopTimerEdit.getText().toString().equals("") && (obdStopTimerEdit.getText().length() > 0) && (!obdStopTimerEdit.getText().toString().equals(".")))
            configStore.putString("stoptimer", String.valueOf(obdStopTimerEdit.getText()));

        else
            configStore.putString("stoptimer", "120");

        if (!dayRateEdit2.getText().toString().equals("") && (dayRateEdit2.getText().length() > 0) && (!dayRateEdit2.getText().toString().equals(".")))
            configStore.setDayRate(Float.parseFloat(dayRateEdit2.getText().toString()), 1);

        else
            configStore.setDayRate(Float.valueOf("0.5").floatValue(), 1);

        if (!dayRateEdit3.getText().toString().equals("") && (dayRateEdit3.getText().length() > 0) && (!dayRateEdit3.getText().toString().equals(".")))
            configStore.setDayRate(Float.parseFloat(dayRateEdit3.getText().toString()), 2);

        else
            configStore.setDayRate(Float.valueOf("0.64").floatValue(), 2);

        if (!dayRateEdit4.getText().toString().equals("") && (dayRateEdit4.getText().length() > 0) && (!dayRateEdit4.getText().toString().equals(".")))
            configStore.setDayRate(Float.parseFloat(dayRateEdit4.getText().toString()), 3);

        else
            configStore.setDayRate(Float.valueOf("0.46").floatValue(), 3);

        // The distance calibration goes through parseNumber, so text that cannot be parsed is
        // stored as 0.0, while an empty field stores 0.1.
        if (!distanceCalibrateEdit.getText().toString().equals("") && (distanceCalibrateEdit.getText().length() > 0))
            configStore.setDistanceCalibration(parseNumber(distanceCalibrateEdit));

        else
            configStore.setDistanceCalibration(Float.valueOf("0.1").floatValue());

        // An empty update cycle stores 2000.
        if (!bthUpdateCycleEdit.getText().toString().equals("") && (bthUpdateCycleEdit.getText().length() > 0))
            configStore.setBtUpdateCycle(Integer.parseInt(bthUpdateCycleEdit.getText().toString()));
        else
            configStore.setBtUpdateCycle(2000);

        // Base, night base, time and waiting prices default to 0.1 when empty or a lone ".". Low
        // speed limit and airport price default to 0.0.
        if (!basePriceEdit.getText().toString().equals("") && (basePriceEdit.getText().length() > 0) && (!basePriceEdit.getText().toString().equals("."))) {
            Log.d("TaxiMEtter", "SAVE BASEPRICE:" + basePriceEdit.getText().toString());
            configStore.putDouble("taxibaseprice", Double.valueOf(basePriceEdit.getText().toString()).doubleValue());
        } else
            configStore.putDouble("taxibaseprice", Double.valueOf("0.1").doubleValue());

        if (!baseNightPriceEdit.getText().toString().equals("") && (baseNightPriceEdit.getText().length() > 0) && (!baseNightPriceEdit.getText().toString().equals("."))) {
            Log.d("TaxiMEtter", "SAVE BASEPRICE:" + baseNightPriceEdit.getText().toString());
            configStore.putDouble("taxibasenightprice", Double.valueOf(baseNightPriceEdit.getText().toString()).doubleValue());
        } else
            configStore.putDouble("taxibasenightprice", Double.valueOf("0.1").doubleValue());

        if (!timePriceEdit.getText().toString().equals("") && (timePriceEdit.getText().length() > 0) && (!timePriceEdit.getText().toString().equals("."))) {
            Log.d("TaxiMEtter", "SAVE BASEPRICE:" + timePriceEdit.getText().toString());
            configStore.putDouble("taxitimeprice", Double.valueOf(timePriceEdit.getText().toString()).doubleValue());
        } else
            configStore.putDouble("taxitimeprice", Double.valueOf("0.1").doubleValue());

        if (!lowSpeedEdit.getText().toString().equals("") && (lowSpeedEdit.getText().length() > 0) && (!lowSpeedEdit.getText().toString().equals("."))) {
            Log.d("TaxiMEtter", "SAVE BASEPRICE:" + lowSpeedEdit.getText().toString());
            configStore.putDouble("lowspeedlimit", Double.valueOf(lowSpeedEdit.getText().toString()).doubleValue());
        } else
            configStore.putDouble("lowspeedlimit", Double.valueOf("0.0").doubleValue());

        if (!waitingPriceEdit.getText().toString().equals("") && (waitingPriceEdit.getText().length() > 0) && (!waitingPriceEdit.getText().toString().equals(".")))
            configStore.putDouble("taxiwaitingprice", Double.valueOf(waitingPriceEdit.getText().toString()).doubleValue());
        else
            configStore.putDouble("taxiwaitingprice", Double.valueOf("0.1").doubleValue());
        if (!airportPriceEdit.getText().toString().equals("") && (airportPriceEdit.getText().length() > 0) && (!airportPriceEdit.getText().toString().equals(".")))
            configStore.putDouble("taxiairport", Double.valueOf(airportPriceEdit.getText().toString()).doubleValue());
        else
            configStore.putDouble("taxiairport", Double.valueOf("0.0").doubleValue());


        configStore.putString("taxicurrency", currencyEdit.getText().toString());


        // Writes the OBD part before the radio groups are read.
        saveObdSettings();


        // Work and private drives turn taxi mode and time-based metering off and check the
        // by-distance button; a taxi drive turns taxi mode on and leaves time-based metering to
        // the calc-by group below.
        if (driveGroup.getCheckedRadioButtonId() == R.id.radioButtonWorkDrive) {
            configStore.setWorkDrive(true);
            configStore.putBoolean("taximode", false);
            configStore.putBoolean("timebased", false);
            calcByGroup.check(R.id.radioButtonByDistacnce);

        } else if (driveGroup.getCheckedRadioButtonId() == R.id.radioButtonPrivateDrive) {
            configStore.setWorkDrive(false);
            configStore.putBoolean("taximode", false);
            configStore.putBoolean("timebased", false);


            calcByGroup.check(R.id.radioButtonByDistacnce);


        } else  if(driveGroup.getCheckedRadioButtonId() == R.id.radioButtonTaxiDrive)
         {
            configStore.setWorkDrive(false);
            configStore.putBoolean("taximode", true);

        }

        // With neither day nor night checked, the stored price mode is left unchanged.
        if (dayNightGroup.getCheckedRadioButtonId() ==  R.id.radioday) {
            configStore.putInt("taxipricemode",10);

        } else if (dayNightGroup.getCheckedRadioButtonId() == R.id.radionight) {
            configStore.putInt("taxipricemode",20);

        }

        // Only the disable and fast buttons are tested; normal, or no selection at all, stores
        // "AT1".
        if (obdSpeedGroup.getCheckedRadioButtonId() == R.id.radioButtonADTDisable)
            configStore.putString("speedmode", "AT0");
        else if (obdSpeedGroup.getCheckedRadioButtonId() == R.id.radioButtonADTFast)
            configStore.putString("speedmode", "AT2");
        else
            configStore.putString("speedmode", "AT1");


        // Any selection other than the normal button, including none, stores the mirrored HUD
        // mode.
        if (hudGroup.getCheckedRadioButtonId() == R.id.radioButtonNormal)
            configStore.putBoolean("mirrorhud", false);
        else
            configStore.putBoolean("mirrorhud", true);

        // Runs after the drive mode block, so for work and private drives the by-distance button
        // checked there makes this store false.
        if (calcByGroup.getCheckedRadioButtonId() == R.id.radioButtonByDistacnce)
            configStore.putBoolean("timebased", false);
        else
            configStore.putBoolean("timebased", true);


        // Retro stores portraittheme false, and any other choice stores the map theme; changeTheme
        // is called only when the choice differs from themeName, for example MAP to RETRO, and not
        // when RETRO is saved while RETRO is active.
        if (themeGroup.getCheckedRadioButtonId() == R.id.radioButtonRetro) {
            configStore.putBoolean("portraittheme", false);


            if (!themeName.contentEquals("RETRO")) {
                listener.changeTheme("RETRO");
            }
            themeName = "RETRO";


        } else {
            configStore.putBoolean("portraittheme", true);


            if (!themeName.contentEquals("MAP")) {
                listener.changeTheme("MAP");
            }
            themeName = "MAP";
        }
        if (measureUnitGroup.getCheckedRadioButtonId() == R.id.metric_select) {
            configStore.setMetric(true);
            if (!ready) {
            }

        } else {
            configStore.setMetric(false);
            if (!ready) {
            }

        }

        // Reload the stored values into the fields
        dayRates = configStore.getDayRates();
        nightRates = configStore.getNightRates();

        dayRateEdit1.setText(String.valueOf(dayRates[0]));
        dayRateEdit2.setText(String.valueOf(dayRates[1]));
        dayRateEdit3.setText(String.valueOf(dayRates[2]));
        dayRateEdit4.setText(String.valueOf(dayRates[3]));
        Log.d("SETTINGS", "set NB");

        nightRateEdit1.setText(String.valueOf(nightRates[0]));
        nightRateEdit2.setText(String.valueOf(nightRates[1]));
        nightRateEdit3.setText(String.valueOf(nightRates[2]));
        nightRateEdit4.setText(String.valueOf(nightRates[3]));
        currencyEdit.setText(String.valueOf(configStore.getString("taxicurrency", "EUR")));
        basePriceEdit.setText(String.valueOf(configStore.getDouble("taxibaseprice")));
        baseNightPriceEdit.setText(String.valueOf(configStore.getDouble("taxibasenightprice")));
        waitingPriceEdit.setText(String.valueOf(configStore.getDouble("taxiwaitingprice")));
        airportPriceEdit.setText(String.valueOf(configStore.getDouble("taxiairport")));

        bthUpdateCycleEdit.setText(String.valueOf(configStore.getBtUpdateCycle()));
        try {
            String aVechileId = configStore.readString("vechileid", false);
            AppLog.log("SAVE REG", "VECHILEID " + aVechileId);

            carIdEdit.setText(aVechileId);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }
        try {
            String aCoinfo = configStore.readString("taxicoinfo", false);
            coInfoEdit.setText(aCoinfo);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }
        try {
            String aCoinfo = configStore.readString("taxiid", false);
            taxiIdEdit.setText(aCoinfo);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }
        try {
            String aCoinfo = configStore.readString("taxidriver", false);
            driverIdEdit.setText(aCoinfo);
        } catch (Exception e) {
            AppLog.log("SAVE REG", e.toString());
        }

        // The device name is saved here even when no device was picked, in which case the shown
        // text is the not_set string.
        bluetoothDeviceText = (TextView) rootView.findViewById(R.id.bth_dev_text);
        configStore.setBtDevice(bluetoothDeviceText.getText().toString(), configStore.getBtDeviceAddr());
        configStore.setBtDeviceSelected(true);


        AppLog.log("TaxiMEtter", "SAVING SETTINGS EXIT");
    }

    /**
     * Sets the OBD switch and the display boxes from the store. A box is only ever checked here,
     * never cleared, so a box whose flag is off keeps its layout state; enableObdSettings sets the
     * eco box both ways.
     */
    private void loadObdCheckBoxes() {
        AppLog.log("TaxiMEtter", "setCheckBoxesOBD");



        // The OBD listener is already attached at this point, so a change from the layout state
        // runs enable or disable and marks the screen dirty.
        obdModeSwitch = (Switch) rootView.findViewById(R.id.obdModeSW);
        if (configStore.isObdMode()) {
            AppLog.log("SETTINGS", "ENABLE OBD");

            obdModeSwitch.setChecked(true);
        } else {
            AppLog.log("SETTINGS", "DISABLE OBD");
            obdModeSwitch.setChecked(false);
        }


        if (configStore.isDisplayEnabled("ECODisp")) {

            ecoCheckBox.setChecked(true);

        }
        if (configStore.isDisplayEnabled("MPGDisp")) {

           mpgCheckBox.setChecked(true);

        }
        if (configStore.isDisplayEnabled("TEMPDisp")) {

            tempCheckBox.setChecked(true);

        }
        if (configStore.isDisplayEnabled("INTEMPDisp")) {

            intakeTempCheckBox.setChecked(true);

        }

        if (configStore.isDisplayEnabled("RPMDisp")) {

           rpmCheckBox.setChecked(true);

        }
        Log.d("AUTOCONNECT", "GET VALUE " + configStore.getBoolean("autoconnect"));

        if (configStore.getBoolean("autoconnect")) {
            autoConnectSwitch.setChecked(true);
        } else {
            autoConnectSwitch.setChecked(false);
        }

    }

    /**
     * Checks the radio groups and a few switches to match the stored values and keeps themeName in
     * line with the stored theme.
     */
    private void restoreSelections() {
        AppLog.log("TaxiMEtter", "setCheckBoxes");

        // Work drive takes precedence over the taxi mode flag; with neither set, private drive is
        // checked.
        if (configStore.isWorkDrive()) {
            driveGroup.check(R.id.radioButtonWorkDrive);
        } else if (!configStore.isWorkDrive() && configStore.readBoolean("taximode")) {
            driveGroup.check(R.id.radioButtonTaxiDrive);
        } else
            driveGroup.check(R.id.radioButtonPrivateDrive);

        // Attached after the initial check, so loading does not mark the screen dirty or change
        // the calc-by group.
        driveGroup.setOnCheckedChangeListener(new DriveModeCheckListener(this));

        // Only the values 10 and 20 select a button; any other stored value leaves the layout
        // default.
        if (configStore.getInt("taxipricemode") == 10) {
            dayNightGroup.check(R.id.radioday);
        } else if (configStore.getInt("taxipricemode") == 20) {
            dayNightGroup.check(R.id.radionight);
        }


        String speedMode = configStore.readString("speedmode", false);

        // A stored "-" is replaced by "AT1" and written back, so it selects the normal button; any
        // value other than AT1 or AT2, such as "AT0", selects disable.
        if (speedMode.equals("-")) {
            speedMode = "AT1";
            configStore.putString("speedmode", "AT1");
        }

        if (speedMode.equals("AT1"))

            obdSpeedGroup.check(R.id.radioButtonADTNormal);
        else if (speedMode.equals("AT2"))
            obdSpeedGroup.check(R.id.radioButtonADTFast);
        else
            obdSpeedGroup.check(R.id.radioButtonADTDisable);


        if (!configStore.readBoolean("mirrorhud"))
            hudGroup.check(R.id.radioButtonNormal);
        else
            hudGroup.check(R.id.radioButtonHudMode);

        if (!configStore.readBoolean("timebased"))
            calcByGroup.check(R.id.radioButtonByDistacnce);
        else
            calcByGroup.check(R.id.radioButtonByTime);


        // Setting themeName here means saveSettings compares against the stored theme rather than
        // the "ctheme" argument.
        if (configStore.getBoolean("portraittheme")) {
            themeGroup.check(R.id.radioButtonBussines);
            themeName = "MAP";
        } else {
            themeGroup.check(R.id.radioButtonRetro);
            themeName = "RETRO";
        }


        if (configStore.isMetric())
            measureUnitGroup.check(R.id.metric_select);
        else
            measureUnitGroup.check(R.id.imp_select);


        // The host refreshes its GPS mode in both branches; the switch listener is already
        // attached, so a state change also stores the value and refreshes a second time.
        if (configStore.isGpsMode()) {
            gpsModeSwitch.setChecked(true);
            listener.refreshGpsMode();
        } else {

            gpsModeSwitch.setChecked(false);
            listener.refreshGpsMode();
        }

        if (configStore.readBoolean("savestages"))
            stageSaveSwitch.setChecked(true);
        else
            stageSaveSwitch.setChecked(false);


        // Runs last, after all the switches and boxes it touches have been bound.
        loadObdCheckBoxes();

        AppLog.log("TaxiMEtter", "setCheckBoxes OUT");
    }


    /**
     * Fills the sensitivity bar, rates, calibrations, timer and prices from the store and passes
     * the day/night mode to the host.
     */
    private void loadSettingsView() {
        AppLog.log("TaxiMEtter", "initSettingsView");
        SeekBar sensitHybridRegulator = (SeekBar) rootView.findViewById(R.id.sensitive);
        // The listener is attached after setProgress, so the initial value is not written back.
        sensitHybridRegulator.setProgress(configStore.getSensitivity());
        int progress = configStore.getSensitivity();


        TextView sensityText = (TextView) rootView.findViewById(R.id.sensitybox);
        sensityText.setText(progress + "");

        sensitHybridRegulator.setOnSeekBarChangeListener(new SensitivitySeekListener(this, sensityText));


        dayRates = configStore.getDayRates();
        nightRates = configStore.getNightRates();

        dayRateEdit1.setText(String.valueOf(dayRates[0]));
        dayRateEdit2.setText(String.valueOf(dayRates[1]));
        dayRateEdit3.setText(String.valueOf(dayRates[2]));
        dayRateEdit4.setText(String.valueOf(dayRates[3]));
        Log.d("SETTINGS", "set NB2");

        nightRateEdit1.setText(String.valueOf(nightRates[0]));
        nightRateEdit2.setText(String.valueOf(nightRates[1]));
        nightRateEdit3.setText(String.valueOf(nightRates[2]));
        nightRateEdit4.setText(String.valueOf(nightRates[3]));

        distanceCalibrateEdit.setText(String.valueOf(configStore.getDistanceCalibration()));
        obdDistanceEdit.setText(String.valueOf(configStore.getObdDistanceCalibration()));

        bthUpdateCycleEdit.setText(String.valueOf(configStore.getBtUpdateCycle()));
        // A failing timer or day/night read is caught, so it leaves only that field or host call
        // undone.
        try {
            obdStopTimerEdit.setText(String.valueOf(configStore.getStopTimer()));
        } catch (Exception ex) {
            Log.e("AppSettings", ex.toString());
        }
        try {
            dayNightMode = configStore.isDayNightMode();
            listener.setDayNightMode(dayNightMode);
        } catch (Exception e) {

        }

        Log.d("TaxiMetter", "BASEPRICE:" + String.valueOf(configStore.getDouble("taxibaseprice")));
        currencyEdit.setText(String.valueOf(configStore.getString("taxicurrency", "EUR")));
        basePriceEdit.setText(String.valueOf(configStore.getDouble("taxibaseprice")));
        baseNightPriceEdit.setText(String.valueOf(configStore.getDouble("taxibasenightprice")));
        timePriceEdit.setText(String.valueOf(configStore.getDouble("taxitimeprice")));
        waitingPriceEdit.setText(String.valueOf(configStore.getDouble("taxiwaitingprice")));
        airportPriceEdit.setText(String.valueOf(configStore.getDouble("taxiairport")));
        lowSpeedEdit.setText(String.valueOf(configStore.getDouble("lowspeedlimit")));
        AppLog.log("TaxiMEtter", "initSettingsView exit");
    }


    /**
     * Loads everything, applies the OBD mode to the controls a second time and shows the keyboard;
     * onActivityCreated hides it again when the screen first appears.
     */
    private void refreshSettings() {
        loadSettings();

        if (!configStore.isObdMode()) {
            AppLog.log("TaxiMEtter", "OBD NOT ENABLED");
            disableObdSettings();
        } else
            enableObdSettings();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        measureUnitGroup.setFocusableInTouchMode(true);
    }

    /**
     * Tells the host first and then removes this fragment with slide animations; commit is
     * asynchronous, so the fragment stays attached until the transaction runs.
     */
    final void closeSettings() {




        listener.onSettingsClosed();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left);
        fragmentTransaction.remove(this).commit();

    }

    /**
     * Posts the toast to the UI thread, so it can be called from a background thread while the
     * fragment is attached.
     */
    private void showToast(String text) {
        Log.e("NAV", "Show TOAST:" + text);

        getActivity().runOnUiThread(new ShowToastRunnable(this, text));
    }


    /** Back saves the settings and closes the screen, as the toolbar's up button does. */
    static final class SettingsKeyListener implements View.OnKeyListener {
        /**
         * The fragment whose save and close methods the back key runs.
         */
        private final SettingsFragment sf;

        SettingsKeyListener(SettingsFragment sf) {
            this.sf = sf;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Other keys return false and reach the default handling.
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return false;
            // Both the down and up events of back are consumed, and only the up event saves and
            // closes, so one press saves once; saveSettings already includes the OBD settings.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sf.saveSettings();
                sf.dirty = false;
                sf.closeSettings();
            }
            return true;
        }
    }

    /**
     * Lists the paired Bluetooth devices; the one picked becomes the OBD adapter (name and address)
     * and is handed to the host, which connects it.
     */
    static final class BtDeviceClickListener implements View.OnClickListener {
        private final SettingsFragment sf;

        BtDeviceClickListener(SettingsFragment sf) {
            this.sf = sf;
        }

        @Override
        public void onClick(View v) {
            try {
                // A device with no Bluetooth adapter, Bluetooth off or a refused permission ends
                // in the catch below, which logs the failure and shows no dialog.
                BluetoothAdapter adapter = ((BluetoothManager) v.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // The bonded set is copied into a list so that dialog item n and devices.get(n)
                // are the same device.
                final List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
                final String[] names = new String[devices.size()];
                for (int n = 0; n < names.length; n++)
                    names[n] = devices.get(n).getName();
                new AlertDialog.Builder(v.getContext()).setItems(names, (dialog, which) -> {
                    // The pick is stored at once with its address and also handed to the host
                    // together with the current auto-connect state.
                    sf.bluetoothDeviceText.setText(names[which]);
                    sf.configStore.setBtDevice(names[which], devices.get(which).getAddress());
                    sf.configStore.setBtDeviceSelected(true);
                    sf.dirty = true;
                    ((SettingsTabFragment.OnSettingsView) sf.listener).onSetBTHdevice(names[which], sf.autoConnectSwitch.isChecked());
                }).show();
            } catch (Exception e) {
                AppLog.log("SETTINGS", "No Bluetooth devices: " + e);
            }
        }
    }

    /** Opens the OBD fuel settings page. */
    static final class ObdSettingsClickListener implements View.OnClickListener {
        private final SettingsFragment sf;

        ObdSettingsClickListener(SettingsFragment sf) {
            this.sf = sf;
        }

        /**
         * The cast needs a host that implements OnSettingsView, or the click throws
         * ClassCastException.
         */
        @Override
        public void onClick(View v) {
            ((SettingsTabFragment.OnSettingsView) sf.listener).openFuelFragment();
        }
    }

    /** Opens the extra fee settings page. */
    static final class BannerClickListener implements View.OnClickListener {
        private final SettingsFragment sf;

        BannerClickListener(SettingsFragment sf) {
            this.sf = sf;
        }

        /**
         * Like the fuel row, this needs a host that implements OnSettingsView.
         */
        @Override
        public void onClick(View v) {
            ((SettingsTabFragment.OnSettingsView) sf.listener).openExtraFragment();
        }
    }

    /** Shows or hides the eco display. */
    static final class EcoClickListener implements View.OnClickListener {
        private final SettingsFragment sf;

        EcoClickListener(SettingsFragment sf) {
            this.sf = sf;
        }

        /**
         * Stores the flag on each click; saveObdSettings writes it again from the box when the
         * screen is left.
         */
        @Override
        public void onClick(View v) {
            sf.configStore.setDisplayEnabled("ECODisp", ((CheckBox) v).isChecked());
        }
    }

    /** Stores a check box's state under its key when it is clicked. */
    static class StoredClickListener implements View.OnClickListener {
        private final SettingsFragment sf;
        private final String key;

        StoredClickListener(SettingsFragment sf, String key) {
            this.sf = sf;
            this.key = key;
        }

        /**
         * Called after the box has toggled, so isChecked gives the new state.
         */
        @Override
        public void onClick(View v) {
            sf.configStore.putBoolean(key, ((CheckBox) v).isChecked());
        }
    }

    /**
     * Stores "resolveodo", which setCheckBoxListeners reads to check the box.
     */
    static final class ResolveOdoClickListener extends StoredClickListener {
        ResolveOdoClickListener(SettingsFragment sf) {
            super(sf, "resolveodo");
        }
    }

    /** Speed cameras are shown only with "unlimit"; turning them off turns their alarm off too. */
    static final class SpeedCamClickListener implements View.OnClickListener {
        private final SettingsFragment sf;
        private final CheckBox alarm, spc;

        SpeedCamClickListener(SettingsFragment sf, CheckBox alarm, CheckBox spc) {
            this.sf = sf;
            this.alarm = alarm;
            this.spc = spc;
        }

        @Override
        public void onClick(View v) {
            // Without unlimited the click is undone and nothing is stored.
            if (!sf.unlimited) {
                spc.setChecked(false);
                return;
            }
            // The alarm is cleared and stored false whenever the cameras are turned off, and the
            // host is told the new camera state in both cases.
            sf.configStore.putBoolean("spcshow", spc.isChecked());
            if (!spc.isChecked()) {
                alarm.setChecked(false);
                sf.configStore.putBoolean("spcalarm", false);
            }
            ((SettingsTabFragment.OnSettingsView) sf.listener).enableSpeedCameras(spc.isChecked());
        }
    }

    /** The speed camera alarm can be on only while the cameras are shown. */
    static final class SpeedCamAlarmClickListener implements View.OnClickListener {
        private final SettingsFragment sf;
        private final CheckBox spc, alarm;

        SpeedCamAlarmClickListener(SettingsFragment sf, CheckBox spc, CheckBox alarm) {
            this.sf = sf;
            this.spc = spc;
            this.alarm = alarm;
        }

        @Override
        public void onClick(View v) {
            // For example, ticking the alarm while the cameras are off unticks it again and stores
            // false, and unticking it always stores false.
            boolean on = sf.unlimited && spc.isChecked() && alarm.isChecked();
            alarm.setChecked(on);
            sf.configStore.putBoolean("spcalarm", on);
        }
    }

    /** Turns the OBD-only controls on or off; saveObdSettings stores the mode. */
    static final class ObdModeCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final SettingsFragment sf;

        ObdModeCheckListener(SettingsFragment sf) {
            this.sf = sf;
        }

        /**
         * Marks the screen dirty and greys out or enables the OBD-only controls; turning it off
         * also stops a running poll service through disableObdSettings.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sf.dirty = true;
            if (isChecked)
                sf.enableObdSettings();
            else
                sf.disableObdSettings();
        }
    }

    /** Stores a switch's state under its key when it changes. */
    static class StoredCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Package-private so that AutoConnectCheckListener can reach the fragment through it.
         */
        final SettingsFragment sf;
        private final String key;

        StoredCheckListener(SettingsFragment sf, String key) {
            this.sf = sf;
            this.key = key;
        }

        /**
         * Called for changes made by setChecked as well as by the user, so switches set during
         * loading after their listener is attached also write to the store.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sf.configStore.putBoolean(key, isChecked);
        }
    }

    /**
     * Stores "odoenable", which setCheckBoxListeners reads to set the switch.
     */
    static final class QueryOdoCheckListener extends StoredCheckListener {
        QueryOdoCheckListener(SettingsFragment sf) {
            super(sf, "odoenable");
        }
    }

    /**
     * Stores "savestages", which restoreSelections reads to set the switch.
     */
    static final class StageSaveCheckListener extends StoredCheckListener {
        StageSaveCheckListener(SettingsFragment sf) {
            super(sf, "savestages");
        }
    }

    /**
     * Stores "autowaitmode", which loadSettings reads to set the switch.
     */
    static final class AutoWaitCheckListener extends StoredCheckListener {
        AutoWaitCheckListener(SettingsFragment sf) {
            super(sf, "autowaitmode");
        }
    }

    /**
     * Stores "taxilandscape", which loadSettings reads to set the switch.
     */
    static final class LandscapeCheckListener extends StoredCheckListener {
        LandscapeCheckListener(SettingsFragment sf) {
            super(sf, "taxilandscape");
        }
    }

    /**
     * Stores "stagetime"; loadSettings reads it back with getFlag.
     */
    static final class StageSaveTimeCheckListener extends StoredCheckListener {
        StageSaveTimeCheckListener(SettingsFragment sf) {
            super(sf, "stagetime");
        }
    }

    /** Auto-connect starts the adapter poll; turning it off stops the poll and its alarm. */
    static final class AutoConnectCheckListener extends StoredCheckListener {
        AutoConnectCheckListener(SettingsFragment sf) {
            super(sf, "autoconnect");
        }

        /**
         * Stores the flag through the base class first, then acts on the service using the
         * application context taken from the switch.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            super.onCheckedChanged(buttonView, isChecked);
            Context context = buttonView.getContext().getApplicationContext();
            Intent poll = new Intent(context, BTPollServiceAjokki.class);
            // Turning it off cancels the alarm before stopping the service, so the alarm cannot
            // start the service again; turning it on starts a foreground service only when none is
            // running.
            if (!isChecked) {
                sf.cancelPoll(context);
                context.stopService(poll);
            } else if (!sf.isPollServiceRunning(context))
                ContextCompat.startForegroundService(context, poll);
        }
    }

    /** The GPS mode is stored at once and the host told to apply it. */
    static final class GpsModeCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final SettingsFragment sf;

        GpsModeCheckListener(SettingsFragment sf) {
            this.sf = sf;
        }

        /**
         * Also runs when restoreSelections changes the switch from its layout state, storing the
         * same value again.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sf.configStore.setGpsMode(isChecked);
            sf.listener.refreshGpsMode();
        }
    }

    /** Work and private drives are metered by distance only; saveSettings stores the drive mode. */
    static final class DriveModeCheckListener implements RadioGroup.OnCheckedChangeListener {
        private final SettingsFragment sf;

        DriveModeCheckListener(SettingsFragment sf) {
            this.sf = sf;
        }

        /**
         * Any choice other than a taxi drive checks by-distance; a taxi drive leaves the calc-by
         * group as the user set it.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            sf.dirty = true;
            if (checkedId != R.id.radioButtonTaxiDrive)
                sf.calcByGroup.check(R.id.radioButtonByDistacnce);
        }
    }

    /** Shows and stores the warning sensitivity as the bar moves. */
    static final class SensitivitySeekListener implements SeekBar.OnSeekBarChangeListener {
        private final SettingsFragment sf;
        private final TextView text;

        SensitivitySeekListener(SettingsFragment sf, TextView text) {
            this.sf = sf;
            this.text = text;
        }

        /**
         * Stores each step while the bar moves, not only when it is released.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            text.setText(progress + "");
            sf.configStore.setSensitivity(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Reads the activity when the toast runs, so the fragment must still be attached at that
     * moment.
     */
    static final class ShowToastRunnable implements Runnable {
        private final SettingsFragment sf;
        private final String text;

        ShowToastRunnable(SettingsFragment sf, String text) {
            this.sf = sf;
            this.text = text;
        }

        @Override
        public void run() {
            Toast.makeText(sf.getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
