/*
 * Wraps one SharedPreferences file and gives each value type its own default for an unset key.
 * Writes use apply(), so a later read in the process sees the new value at once while the disk
 * write happens in the background. A double is stored as the raw bits of a long. Tariff rates are
 * stored as floats and read back as their decimal doubles. Any number of instances with the same
 * name share one preferences file.
 */
package syrazo.taximetter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The app's persistent key-value settings, kept in the SharedPreferences file named by the store
 * name ("SyrazoAjokki"). The "Shared" accessors use the same file, so a flag cleared by the activity
 * is the flag the meter service reads.
 */
public class AppSettings {

    private static final String[] TARIFF_KEYS = {"tariff1", "tariff2", "tariff3", "tariff4"};
    private static final String[] NIGHT_TARIFF_KEYS = {"nighttariff1", "nighttariff2", "nighttariff3", "nighttariff4"};

    private final SharedPreferences prefs;

    public AppSettings(Context context, String storeName) {
        // The application context is used, so the instance does not keep an activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    // Booleans: an unset key reads as false unless the accessor says DefTrue.
    public boolean getBoolean(String key) {
        // Reads the same as getBooleanDefFalse.
        return prefs.getBoolean(key, false);
    }

    public boolean getBooleanDefFalse(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBooleanDefTrue(String key) {
        return prefs.getBoolean(key, true);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The Shared variants only delegate, so they use the same key in the same file.
     */
    public boolean getBooleanDefFalseShared(String key) {
        return getBooleanDefFalse(key);
    }

    public boolean getBooleanDefTrueShared(String key) {
        return getBooleanDefTrue(key);
    }

    public void setBooleanShared(String key, boolean value) {
        setBoolean(key, value);
    }

    // Strings: never null. An unset key reads as "-", or "0" when the caller parses a number.
    public String getDbString(String key, boolean numeric) {
        // With numeric true, a caller can parse the result without a null check, for example
        // Integer.parseInt("0").
        return prefs.getString(key, numeric ? "0" : "-");
    }

    public String getDbDefStr(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setDbString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // Numbers: an unset key reads as 0 unless a default is given.
    public double getDouble(String key) {
        return getDoubleDef(key, 0);
    }

    public double getDoubleDef(String key, double def) {
        // Checked first because a missing key would otherwise read as bits 0 (0.0) and override
        // def.
        if (!prefs.contains(key)) {
            return def;
        }
        // Only valid for keys written by setDouble; a value written with setLong would be read as
        // raw bits.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    public void setDouble(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public void setDouble(String key, BigDecimal value) {
        // Converts to double, so digits beyond double precision are lost.
        setDouble(key, value.doubleValue());
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getIntDef(String key, int def) {
        return prefs.getInt(key, def);
    }

    /** Reads the key; an unset key is first stored with the default. */
    public int getIntSetDefault(String key, int def) {
        if (!prefs.contains(key)) {
            // Stores the default so that later plain getInt calls return it instead of 0.
            setInt(key, def);
        }
        return prefs.getInt(key, def);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // A list of strings, stored as a JSON array.
    public void setArray(String key, ArrayList<String> values) {
        prefs.edit().putString(key, new JSONArray(values).toString()).apply();
    }

    public ArrayList<String> restoreArray(String key) {
        ArrayList<String> out = new ArrayList<>();
        try {
            // An unset key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Malformed JSON discards any elements already read and returns an empty list.
            out.clear();
        }
        return out;
    }

    // Tariffs: four rates per km (or mile); index 0 is the default tariff, tarifid-1 is tariff n.
    public double[] getTariffs() {
        return readRates(TARIFF_KEYS);
    }

    public double[] getNightTariffs() {
        return readRates(NIGHT_TARIFF_KEYS);
    }

    public void setTariff(float rate, int index) {
        // index must be 0 to 3, or the array access throws.
        prefs.edit().putFloat(TARIFF_KEYS[index], rate).apply();
    }

    public void setNightTariff(float rate, int index) {
        prefs.edit().putFloat(NIGHT_TARIFF_KEYS[index], rate).apply();
    }

    private double[] readRates(String[] keys) {
        double[] rates = new double[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Going through Float.toString gives the short decimal: 1.1f reads as 1.1, not
            // 1.100000023841858. An unset rate reads as 1.
            rates[i] = Double.parseDouble(Float.toString(prefs.getFloat(keys[i], 1f)));
        }
        return rates;
    }

    // Modes.
    public boolean isWorkDrive() {
        return prefs.getBoolean("workdrive", false);
    }

    public void setWorkDrive(boolean on) {
        setBoolean("workdrive", on);
    }

    public boolean isMetric() {
        // Metric is on unless it was turned off.
        return prefs.getBoolean("metric", true);
    }

    public void setMetric(boolean on) {
        setBoolean("metric", on);
    }

    public boolean isODBEnalbed() {
        return prefs.getBoolean("obdmode", false);
    }

    public void setODB(boolean on) {
        setBoolean("obdmode", on);
    }

    public boolean isFirstTime() {
        // Reads true until setFirstTime(false) has been stored.
        return prefs.getBoolean("firsttime", true);
    }

    public void setFirstTime(boolean first) {
        setBoolean("firsttime", first);
    }

    public boolean isGPSAlwaysOn() {
        return prefs.getBoolean("gpsalwayson", false);
    }

    public void setGPSAlwaysOn(boolean on) {
        setBoolean("gpsalwayson", on);
    }

    public void setRunning(boolean running) {
        setBoolean("running", running);
    }

    public void setGameMode(boolean on) {
        setBoolean("gamemode", on);
    }

    // OBD and fuel.
    public boolean isMPG() {
        return prefs.getBoolean("mpg", false);
    }

    public void setMPG(boolean on) {
        setBoolean("mpg", on);
    }

    public boolean isMPGLegacy() {
        return prefs.getBoolean("mpglegacy", false);
    }

    public void setLegacyMPG(boolean on) {
        setBoolean("mpglegacy", on);
    }

    public boolean isMPGWarn() {
        return prefs.getBoolean("mpgwarn", false);
    }

    public int getWarnSends() {
        // The default sensitivity is 50.
        return prefs.getInt("warnsens", 50);
    }

    public void setWarnSens(int sensitivity) {
        setInt("warnsens", sensitivity);
    }

    public float getDistanceCalibrate() {
        // The GPS distance calibration defaults to 0.1, the OBD one below to 1.
        return prefs.getFloat("distcalibrate", 0.1f);
    }

    public void setDistanceCalibrate(float value) {
        prefs.edit().putFloat("distcalibrate", value).apply();
    }

    public float getDistanceCalibrateOBD() {
        return prefs.getFloat("distcalibrateobd", 1f);
    }

    public void setDistanceCalibrateOBD(float value) {
        prefs.edit().putFloat("distcalibrateobd", value).apply();
    }

    public float getEngineLitre() {
        return prefs.getFloat("enginelitre", 2f);
    }

    public void setEngineLitre(float litres) {
        prefs.edit().putFloat("enginelitre", litres).apply();
    }

    public int getUpdateCycle() {
        // The OBD update cycle defaults to 2000 ms.
        return prefs.getInt("updatecycle", 2000);
    }

    public void setUpdateCycle(int ms) {
        setInt("updatecycle", ms);
    }

    /** A Defines.FuelType ordinal. */
    public int getFuelType() {
        return prefs.getInt("fueltype", 0);
    }

    public void setFuelType(int fuelType) {
        setInt("fueltype", fuelType);
    }

    // The Bluetooth OBD adapter.
    public String getBTHDevice() {
        return prefs.getString("bthdevice", "");
    }

    public String getBTHDevAddr() {
        return prefs.getString("bthaddr", "");
    }

    public void setODBDevice(String name, String address) {
        // Name and address are written in one edit, so they are always stored together.
        prefs.edit().putString("bthdevice", name).putString("bthaddr", address).apply();
    }

    public boolean isBTHSaved() {
        return prefs.getBoolean("bthsaved", false);
    }

    public void setBTHSaved(boolean saved) {
        setBoolean("bthsaved", saved);
    }

    // OBD display fields (ECODisp, MPGDisp, RPMDisp, TEMPDisp, INTEMPDisp).
    public boolean isObdFD(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setObdFD(String key, boolean on) {
        setBoolean(key, on);
    }
}
