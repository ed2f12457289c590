package syrazo.utils;

/** Debug log used by the settings page. */
public class AppLog {
    public static void log(String tag, String msg) {
        MyLog.d(tag, msg);
    }
}
