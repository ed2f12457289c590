package syrazo.utils;

import android.content.Context;
import android.location.Location;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.odb.TempData;

/**
 * The fare engine of one trip.
 *
 * The fare is: start fee (or the fixed price) + the metered part + airport fee + extras E1..E8,
 * raised to the minimum fare in taxi mode, less what was already paid in a split, plus the manual
 * corrections. The metered part is the distance fare (less the discount %) + the time fare + the
 * waiting fare, rounded down to whole drops of dropVal. A fixed-price trip meters nothing.
 * Distances are in km, or miles when not metric; rates are per that unit and per minute.
 * A trip resumed after its service was killed carries the fare metered before on top.
 */
public class TaxiData {

    private static final double KM_PER_MILE = 1.609344;

    // Extra fees E1..E8; the service sets them when an extra is switched on or off.
    public double E1, E2, E3, E4, E5, E6, E7, E8;

    private final double startFee;
    private double dropVal;
    private final boolean metric;
    private final boolean timeAndDistance;
    private final boolean fixedPrice;
    private final double minFare;
    private final boolean customDistanceFee;
    private final double customDistanceRate;
    private final boolean taxiMode;
    private final boolean customTimeFee;
    private final double customTimeFeeValue;
    private final double discountPercent;
    private final int maxWaitMinutes;

    private double airportFee;
    private double pricePerMinute;
    private double waitingPerMinute;

    private double totalDistance;
    private double distanceFare;
    private int timeSeconds;
    private int waitSeconds;
    private double correction;
    private double paid;
    private double carriedFare;

    private boolean paused;
    private boolean waiting;

    /**
     * The night prices (start fee, per-minute price) are already chosen by the caller, so nightRate
     * needs no further handling here.
     */
    public TaxiData(double startFee, double dropVal, boolean metric, boolean timeAndDistance, double airportFee,
                    boolean fixedPrice, Context context, double e1, double e2, double e3, double e4, double e5,
                    double e6, double e7, double e8, double minFare, boolean customDistanceFee,
                    double customDistanceRate, boolean nightRate, boolean taxiMode, boolean customTimeFee,
                    double customTimeFeeValue, boolean airportMode, double discountPercent, int maxWaitMinutes) {
        this.startFee = startFee;
        this.dropVal = dropVal;
        this.metric = metric;
        this.timeAndDistance = timeAndDistance;
        this.airportFee = airportMode ? airportFee : 0.0;
        this.fixedPrice = fixedPrice;
        this.E1 = e1; this.E2 = e2; this.E3 = e3; this.E4 = e4;
        this.E5 = e5; this.E6 = e6; this.E7 = e7; this.E8 = e8;
        this.minFare = minFare;
        this.customDistanceFee = customDistanceFee;
        this.customDistanceRate = customDistanceRate;
        this.taxiMode = taxiMode;
        this.customTimeFee = customTimeFee;
        this.customTimeFeeValue = customTimeFeeValue;
        this.discountPercent = discountPercent;
        this.maxWaitMinutes = maxWaitMinutes;
        // A trip that was never finalised (its service was killed) carries on from the distance
        // and fare its service stored.
        if (context != null && new AppSettings(context, "SyrazoAjokki").getBoolean("nokfinalize")) {
            TempData stored = new TempData(context);
            totalDistance = stored.getDoubleVal("temp_distance_num");
            carriedFare = stored.getDoubleVal("temp_fare") - getCorrectedFare();
        }
    }

    public void timeFareInitialzie(double perMinute, double waitingPerMinute, double dropVal) {
        this.pricePerMinute = customTimeFee ? customTimeFeeValue : perMinute;
        this.waitingPerMinute = waitingPerMinute;
        this.dropVal = dropVal;
    }

    /**
     * Adds the segment from last to now. It is charged at the rate (or the custom distance fee)
     * unless waiting, in a time-only mode, or at a fixed price. Nothing counts while paused.
     */
    public void calculateDistance(Location last, Location now, double rate, boolean waiting, boolean timeMode, int rateNum) {
        if (last == null || now == null || paused) {
            return;
        }
        double segment = now.distanceTo(last) / 1000.0;
        if (!metric) {
            segment = segment / KM_PER_MILE;
        }
        totalDistance += segment;
        if (!waiting && !fixedPrice && (!timeMode || timeAndDistance)) {
            distanceFare += segment * (customDistanceFee ? customDistanceRate : rate);
        }
    }

    /** One second of the clock: a waiting second while waiting, otherwise a second charged by time. */
    public void calcTimerFees() {
        if (paused) {
            return;
        }
        if (waiting) {
            waitSeconds++;
        } else {
            timeSeconds++;
        }
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    /** Seconds charged by time. */
    public int getTotalSeconds() {
        return timeSeconds;
    }

    public int getTotalWaitSeconds() {
        return waitSeconds;
    }

    public double getTotalDistanceFare() {
        return fixedPrice ? 0.0 : distanceFare * (100.0 - discountPercent) / 100.0;
    }

    public double getTotalTimeFare() {
        return fixedPrice ? 0.0 : timeSeconds * pricePerMinute / 60.0;
    }

    /** Waiting is charged up to maxWaitMinutes; the waiting time itself keeps counting. */
    public double getTotalWaitingFare() {
        int charged = Math.min(waitSeconds, maxWaitMinutes * 60);
        return fixedPrice ? 0.0 : charged * waitingPerMinute / 60.0;
    }

    /** The fare due now. */
    public double getCorrectedFare() {
        double metered = getTotalDistanceFare() + getTotalTimeFare() + getTotalWaitingFare();
        if (dropVal > 0) {
            metered = Math.floor(metered / dropVal + 1e-9) * dropVal;
        }
        double fare = startFee + metered + carriedFare + airportFee + E1 + E2 + E3 + E4 + E5 + E6 + E7 + E8;
        if (taxiMode && !fixedPrice && fare < minFare) {
            fare = minFare;
        }
        fare = fare - paid + correction;
        return Math.max(0.0, Math.round(fare * 100.0) / 100.0);
    }

    /** The fare to save when the trip ends: the corrected fare with all corrections made so far. */
    public double getLastCorrected() {
        return getCorrectedFare();
    }

    public void appendToFare(double value) {
        correction += value;
    }

    public void removeFromFare(double value) {
        correction -= value;
    }

    /** The fare due so far was paid (split payment): the meter goes on from zero. */
    public void payHere() {
        paid += getCorrectedFare();
    }

    /** Sets the airport fee; 0 removes it. */
    public void airportFee(double fee) {
        airportFee = fee;
    }

    public void setPause(boolean pause) {
        paused = pause;
    }

    public void setWait(boolean wait) {
        waiting = wait;
    }
}
