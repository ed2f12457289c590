/*
 * Keeps the running shift's totals in a single JSON string setting and updates it by read, change
 * and write back. Each update parses the stored JSON, or starts from an empty object when the
 * setting is missing or cannot be parsed, adds to one or more fields, and saves the whole string
 * again. A payment moves its own sum and drive count (card or cash) and also the overall total and
 * drive count. Taking a payment back applies the negated amount and one drive less, so an append
 * followed by a remove of the same amount restores the counters. Break time is not stored; it is
 * worked out from the saved start time.
 */
package syrazo.worktime;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import syrazo.taximetter.AppSettings;
import syrazo.utils.DateTimeUtils;
import syrazo.utils.MyLog;

/**
 * The running shift's statistics, kept as the Statics JSON in the setting "shiftstatic": cash and
 * card totals with their drive counts, and the reserved kilometres.
 */
public class HandleStatics {

    private static final String KEY = "shiftstatic";

    public static void appendPayment(float amount, AppSettings settings, boolean nonCash) {
        addPayment(amount, 1, settings, nonCash);
    }

    /** Takes back a payment that was deleted. */
    public static void removePayment(float amount, AppSettings settings, boolean nonCash) {
        addPayment(-amount, -1, settings, nonCash);
    }

    public static void addReservedDistance(double km, AppSettings settings) {
        JSONObject s = read(settings);
        try {
            // optDouble falls back to 0, so the first call starts the counter: adding 2.5 and then
            // 1.0 leaves reservedKm at 3.5.
            s.put("reservedKm", s.optDouble("reservedKm", 0) + km);
        } catch (JSONException e) {
            MyLog.e("STATICS", e.toString());
        }
        // The write happens even when put failed, and then it stores the object as it was read.
        settings.setDbString(KEY, s.toString());
    }

    /** Seconds of the break now running, counted from "shiftbreak_startdate"; 0 when none runs. */
    public static int getBreakSeconds(AppSettings settings) {
        // When the "shiftbreak" flag is off, the start date is never read.
        if (!settings.getBooleanDefFalse("shiftbreak")) {
            return 0;
        }
        try {
            String start = settings.getDbDefStr("shiftbreak_startdate", "");
            // The current time is formatted in the same yyyy-MM-dd HH:mm:ss shape, so
            // secondsBetween receives two strings of one format; Locale.US keeps the digits
            // Western.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // The long result is narrowed to int. An empty or malformed start date raises
            // ParseException, which gives 0 below.
            return (int) DateTimeUtils.secondsBetween(start, now);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static void addPayment(float amount, int drives, AppSettings settings, boolean nonCash) {
        JSONObject s = read(settings);
        // The flag picks the pair of keys to change: "card"/"cardDrives" for non-cash payments,
        // "cash"/"cashDrives" otherwise.
        String sum = nonCash ? "card" : "cash";
        String count = nonCash ? "cardDrives" : "cashDrives";
        try {
            // The sum goes through double and is stored as float. For example, cash 10.0 plus 5.5
            // becomes 15.5, and "total" gets the same 5.5 added in the next steps.
            s.put(sum, (float) (s.optDouble(sum, 0) + amount));
            s.put(count, s.optInt(count, 0) + drives);
            s.put("total", (float) (s.optDouble("total", 0) + amount));
            s.put("drives", s.optInt("drives", 0) + drives);
        } catch (JSONException e) {
            MyLog.e("STATICS", e.toString());
        }
        settings.setDbString(KEY, s.toString());
    }

    private static JSONObject read(AppSettings settings) {
        try {
            // The "{}" default means a missing setting yields an empty object, so every counter
            // then starts from its opt default.
            return new JSONObject(settings.getDbDefStr(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
