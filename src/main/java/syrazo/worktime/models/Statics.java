package syrazo.worktime.models;

/**
 * Counters and sums of one shift. Gson stores it as JSON ("shiftstatic" while the shift runs,
 * workdata.staticjson once it is saved).
 */
public class Statics {

    private float cash;
    private float card;
    private float total;
    private int drives;
    private int cashDrives;
    private int cardDrives;
    private int breaks;
    private long breakSeconds;
    private double reservedKm;
    private String currency;

    public Statics(float cash, float card, float total, int drives, int cashDrives, int cardDrives, int breaks, long breakSeconds, double reservedKm, String currency) {
        this.cash = cash;
        this.card = card;
        this.total = total;
        this.drives = drives;
        this.cashDrives = cashDrives;
        this.cardDrives = cardDrives;
        this.breaks = breaks;
        this.breakSeconds = breakSeconds;
        this.reservedKm = reservedKm;
        this.currency = currency;
    }
}
