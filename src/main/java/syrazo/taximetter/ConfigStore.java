/*
 * Gives the settings page its own method names for the AppSettings accessors. It adds no keys or
 * storage of its own, so every value written here is visible through AppSettings and the other way
 * round. Rate tables are converted between the parent's doubles and the floats the page uses.
 */
package syrazo.taximetter;

import android.content.Context;

/**
 * The settings page's names for the AppSettings store: the same SharedPreferences file and the same
 * keys, so what the page saves is what the activity and the meter read.
 */
public class ConfigStore extends AppSettings {

    public ConfigStore(Context context, String storeName) {
        super(context, storeName);
    }

    /**
     * getFlag and readBoolean behave the same: an unset key reads as false.
     */
    public boolean getFlag(String key) {
        return getBooleanDefFalse(key);
    }

    public boolean readBoolean(String key) {
        return getBooleanDefFalse(key);
    }

    public void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public String readString(String key, boolean numeric) {
        return getDbString(key, numeric);
    }

    public String getString(String key, String def) {
        return getDbDefStr(key, def);
    }

    public void putString(String key, String value) {
        setDbString(key, value);
    }

    public void putDouble(String key, double value) {
        setDouble(key, value);
    }

    public void putInt(String key, int value) {
        setInt(key, value);
    }

    // Rates: the tariff tables as floats, index 0 first.
    public float[] getDayRates() {
        // Because the parent parsed each double from a float's decimal form, casting it back
        // returns the stored float exactly, for example 1.1f to 1.1 to 1.1f.
        return toFloats(getTariffs());
    }

    public float[] getNightRates() {
        return toFloats(getNightTariffs());
    }

    /**
     * index is passed through unchanged, so it must be 0 to 3.
     */
    public void setDayRate(float rate, int index) {
        setTariff(rate, index);
    }

    public void setNightRate(float rate, int index) {
        setNightTariff(rate, index);
    }

    private static float[] toFloats(double[] rates) {
        float[] out = new float[rates.length];
        for (int i = 0; i < rates.length; i++) {
            out[i] = (float) rates[i];
        }
        return out;
    }

    // The Bluetooth OBD adapter.
    public String getBtDeviceName() {
        return getBTHDevice();
    }

    public String getBtDeviceAddr() {
        return getBTHDevAddr();
    }

    public void setBtDevice(String name, String address) {
        setODBDevice(name, address);
    }

    public void setBtDeviceSelected(boolean selected) {
        setBTHSaved(selected);
    }

    public int getBtUpdateCycle() {
        return getUpdateCycle();
    }

    public void setBtUpdateCycle(int ms) {
        setUpdateCycle(ms);
    }

    // OBD mode and displays.
    public boolean isObdMode() {
        return isODBEnalbed();
    }

    public void setObdMode(boolean on) {
        setODB(on);
    }

    public boolean isDisplayEnabled(String key) {
        return isObdFD(key);
    }

    public void setDisplayEnabled(String key, boolean on) {
        setObdFD(key, on);
    }

    // Calibration.
    public float getObdDistanceCalibration() {
        return getDistanceCalibrateOBD();
    }

    public void setObdDistanceCalibration(float value) {
        setDistanceCalibrateOBD(value);
    }

    public float getDistanceCalibration() {
        return getDistanceCalibrate();
    }

    public void setDistanceCalibration(float value) {
        setDistanceCalibrate(value);
    }

    // Modes.
    /** The OBD auto-stop time in seconds, as the text saved ("0" when unset). */
    public String getStopTimer() {
        return getDbString("stoptimer", true);
    }

    /**
     * "daynight" has no accessor in the parent; it reads as false when unset.
     */
    public boolean isDayNightMode() {
        return getBooleanDefFalse("daynight");
    }

    public boolean isGpsMode() {
        return isGPSAlwaysOn();
    }

    public void setGpsMode(boolean on) {
        setGPSAlwaysOn(on);
    }

    public int getSensitivity() {
        return getWarnSends();
    }

    public void setSensitivity(int sensitivity) {
        setWarnSens(sensitivity);
    }
}
