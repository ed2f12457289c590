package syrazo.taximetter.fragments;

/**
 * The settings screen the main activity opens under the tag "SETTINGS": the SettingsFragment page.
 * Its host calls reach the activity's methods through OnSettingsView.
 */
public class SettingsTabFragment extends SettingsFragment {

    /** What the activity does for the settings screen; SettingsHost's calls land on these. */
    public interface OnSettingsView extends SettingsHost {
        void onCloseSettings();

        void changeTHEME(String theme);

        void restartME();

        void onSetBTHdevice(String device, boolean connectAutomatically);

        void openExtraFragment();

        void openFuelFragment();

        void setOBDDisp();

        void allOBDDispOff(boolean exit);

        void enableSpeedCameras(boolean state);

        void setConsents();

        void activeGPSSearch();

        void setActiveFare(double rate);

        @Override
        default void onSettingsClosed() {
            onCloseSettings();
        }

        @Override
        default void changeTheme(String theme) {
            changeTHEME(theme);
        }

        @Override
        default void showTariff(float rate) {
            setActiveFare(Double.parseDouble(Float.toString(rate)));
        }

        @Override
        default void refreshGpsMode() {
            activeGPSSearch();
        }

        @Override
        default void setDayNightMode(boolean on) {
        }
    }
}
