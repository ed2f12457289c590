package syrazo.taximetter.fragments;

/**
 * What the settings page tells its host (the activity hosting SettingsFragment) about changes.
 */
public interface SettingsHost {
    /** The rate now in force: the first of the day or the night table. */
    void showTariff(float rate);

    /** "RETRO" or "MAP". */
    void changeTheme(String theme);

    void refreshGpsMode();

    void setDayNightMode(boolean on);

    void onSettingsClosed();
}
