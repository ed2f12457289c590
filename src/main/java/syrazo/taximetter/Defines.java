package syrazo.taximetter;

/**
 * Shared enums: the fare method and extra-fee ids, the HUD eco colour and the fuel type.
 */
public class Defines {

    public enum CALCBY { DISTANCE, TIME, TIMEANDDISTANCE, E1, E2, E3, E4, E5, E6, E7, E8 }

    public enum TextColor { GREEN, YELLOW, RED }

    /** Ordinals are what AppSettings.getFuelType() and the FUEL extra carry. */
    public enum FuelType { BENSINE, DIESEL }
}
