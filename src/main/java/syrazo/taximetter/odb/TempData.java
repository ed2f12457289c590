package syrazo.taximetter.odb;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import syrazo.taximetter.models.ReceipeMode;

/**
 * Persistent scratch storage for the running or last trip (distance, fare, clock, addresses, route,
 * receipt), so that a trip killed with the process can be restored on the next start.
 */
public class TempData {

    private static final String STORE = "SyrazoAjokkiTemp";
    private static final String RECEIPE_KEY = "tempreceipeobj";

    private final SharedPreferences prefs;

    public TempData(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public String getStringVal(String key) {
        return prefs.getString(key, "");
    }

    public void setStringVal(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public double getDoubleVal(String key) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(0.0)));
    }

    public void setDoubleVal(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public int getIntVal(String key) {
        return prefs.getInt(key, 0);
    }

    public void setIntVal(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLongVal(String key) {
        return prefs.getLong(key, 0L);
    }

    public void setLongVal(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setBooleanVal(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** The stored receipt, or null when none was stored. */
    public ReceipeMode getReceipeObj() {
        String json = prefs.getString(RECEIPE_KEY, null);
        return json == null ? null : new Gson().fromJson(json, ReceipeMode.class);
    }

    public void setReceipeObj(ReceipeMode receipe) {
        prefs.edit().putString(RECEIPE_KEY, new Gson().toJson(receipe)).apply();
    }
}
