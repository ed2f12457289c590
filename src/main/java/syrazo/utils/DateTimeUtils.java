package syrazo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the shift records. Date-times are "yyyy-MM-dd HH:mm[:ss]", the form SQLite's
 * datetime() reads.
 */
public class DateTimeUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** "2024-03-05 14:30:00" gives "14:30"; text without a time part gives "". */
    public static String getTimeOnly(String dateTime) {
        int space = dateTime == null ? -1 : dateTime.trim().indexOf(' ');
        if (space < 0) {
            return "";
        }
        String time = dateTime.trim().substring(space + 1);
        return time.length() > 5 ? time.substring(0, 5) : time;
    }

    /** The date-time as a Calendar (only its date when dateOnly); now when it cannot be read. */
    public static Calendar parseDate(String dateTime, boolean dateOnly) {
        Calendar cal = Calendar.getInstance();
        Date date = parse(dateOnly && dateTime != null ? dateTime.trim().split(" ")[0] : dateTime);
        if (date != null) {
            cal.setTime(date);
        }
        return cal;
    }

    /** "2024-3-5" gives "2024-03-05"; text that is not a date is returned as it is. */
    public static String usDateFormat(String yyyyMMdd) {
        String[] p = yyyyMMdd.split("-");
        try {
            return String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return yyyyMMdd;
        }
    }

    /** Calendar.MONTH (0 = January) as the two-digit month number: 2 gives "03". */
    public static String getMonthNumber(int zeroBasedMonth) {
        return String.format(Locale.US, "%02d", zeroBasedMonth + 1);
    }

    /** Seconds from start to end; both must be readable date-times. */
    public static long secondsBetween(String start, String end) throws ParseException {
        Date d1 = parse(start), d2 = parse(end);
        if (d1 == null || d2 == null) {
            throw new ParseException(start + " / " + end, 0);
        }
        return (d2.getTime() - d1.getTime()) / 1000;
    }

    /** Hours with the minutes as a fraction: 8 h 30 min gives 8.5. */
    public static float SecToHourAndMin(long seconds) {
        long minutes = seconds / 60;
        return (minutes / 60) + (minutes % 60) / 60f;
    }

    private static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setLenient(false);
                return f.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
