/*
 * Robolectric unit tests of the fare arithmetic in TaxiData. The meter helper builds one metered
 * instance with a 0.10 drop and fixed time and waiting rates; each test then feeds distances,
 * timer ticks, extras or corrections and compares the corrected fare. The expected values come
 * from Location.distanceTo and simple per-km, per-minute and minimum-fare arithmetic.
 */
package syrazo.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxiDataTest {

    // start fee, drop 0.10, metric, distance only, no airport, taxi mode, 20% discount off the distance fare.
    private TaxiData meter(double start, boolean fixed, double minFare, double discount, int maxWaitMin) {
        TaxiData t = new TaxiData(start, 0.1, true, false, 0, fixed, RuntimeEnvironment.getApplication(),
                0, 0, 0, 0, 0, 0, 0, 0, minFare, false, 0, false, true, false, 0, false, discount, maxWaitMin);
        // The asserts below imply a time rate of 1.2 per minute (30 s charges 0.6) and a waiting
        // rate of 0.6 per minute.
        t.timeFareInitialzie(1.2, 0.6, 0.1);
        return t;
    }

    private static Location at(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(25.0);
        return l;
    }

    @Test
    public void distanceIsChargedByTheActiveTariffAndRoundedToDrops() {
        TaxiData t = meter(5.0, false, 0, 0, 60);
        Location a = at(60.0), b = at(60.01), c = at(60.02);
        // Expected distances use the same Location.distanceTo that the meter uses, about 1.11 km
        // for each 0.01 degree of latitude.
        double km1 = b.distanceTo(a) / 1000.0, km2 = c.distanceTo(b) / 1000.0;
        t.calculateDistance(null, a, 2.0, false, false, 1);   // first fix: nothing to add
        t.calculateDistance(a, b, 2.0, false, false, 1);
        t.calculateDistance(b, c, 3.0, false, false, 2);      // tariff 2 from here
        t.calculateDistance(c, a, 3.0, true, false, 2);       // waiting: counted, not charged
        assertEquals(km1 + km2 + c.distanceTo(a) / 1000.0, t.getTotalDistance(), 1e-9);
        assertEquals(2.0 * km1 + 3.0 * km2, t.getTotalDistanceFare(), 1e-9);
        // The distance fare is cut down to whole 0.10 drops: about 2 × 1.11 + 3 × 1.11 = 5.57,
        // which floors to 5.5, giving 10.5 with the start fee.
        assertEquals(5.0 + Math.floor((2.0 * km1 + 3.0 * km2) * 10) / 10, t.getCorrectedFare(), 1e-9);

        TaxiData time = meter(5.0, false, 0, 0, 60);
        time.calculateDistance(a, b, 2.0, false, true, 1);    // time-only mode: distance is not charged
        assertEquals(0.0, time.getTotalDistanceFare(), 0.0);
        TaxiData discounted = meter(0, false, 0, 20, 60);
        discounted.calculateDistance(a, b, 2.0, false, false, 1);
        // A 20 discount takes 20% off the distance fare, so the factor is 0.8.
        assertEquals(2.0 * km1 * 0.8, discounted.getTotalDistanceFare(), 1e-9);
    }

    @Test
    public void waitingIsChargedPerMinuteUpToTheCapAndTimeOtherwise() {
        TaxiData t = meter(0, false, 0, 0, 1);
        t.setWait(true);
        // Each calcTimerFees call counts one second while waiting.
        for (int i = 0; i < 90; i++) t.calcTimerFees();
        assertEquals(90, t.getTotalWaitSeconds());
        // Ninety seconds of waiting would be 0.9, but the one-minute cap holds it at 0.6.
        assertEquals(0.6, t.getTotalWaitingFare(), 1e-9);     // capped at 1 minute
        t.setPause(true);
        t.calcTimerFees();                                    // paused: nothing counts
        t.setPause(false);
        t.setWait(false);
        for (int i = 0; i < 30; i++) t.calcTimerFees();
        assertEquals(30, t.getTotalSeconds());
        assertEquals(0.6, t.getTotalTimeFare(), 1e-9);
        assertEquals(90, t.getTotalWaitSeconds());
        // No start fee here: 0.6 waiting plus 0.6 time gives 1.2.
        assertEquals(1.2, t.getCorrectedFare(), 1e-9);
    }

    @Test
    public void startFeeAndMinimumFareButNotForAFixedPrice() {
        // With no distance the fare is just the start fee, until a minimum fare of 10 lifts it.
        assertEquals(3.9, meter(3.9, false, 0, 0, 60).getCorrectedFare(), 1e-9);
        assertEquals(10.0, meter(3.9, false, 10.0, 0, 60).getCorrectedFare(), 1e-9);
        TaxiData fixed = meter(25.0, true, 30.0, 0, 60);
        fixed.calculateDistance(at(60.0), at(60.1), 2.0, false, false, 1);
        // A fixed price ignores both the charged distance and the 30 minimum.
        assertEquals(25.0, fixed.getCorrectedFare(), 1e-9);
    }

    @Test
    public void extraFeeOnAndOffAndAirportFee() {
        TaxiData t = meter(5.0, false, 0, 0, 60);
        t.E1 = 2.5;
        t.E7 = 1.0;
        // 5 start plus the extras 2.5 and 1.0 gives 8.5.
        assertEquals(8.5, t.getCorrectedFare(), 1e-9);
        t.E1 = 0.0;
        t.airportFee(4.0);
        // With E1 cleared, 5 plus E7 1.0 plus a 4.0 airport fee gives 10.
        assertEquals(10.0, t.getCorrectedFare(), 1e-9);
        t.airportFee(0.0);
        // An airport fee of 0 removes it again: 5 plus 1.
        assertEquals(6.0, t.getCorrectedFare(), 1e-9);
    }

    @Test
    public void correctionsAndSplitPayment() {
        TaxiData t = meter(5.0, false, 8.0, 0, 60);
        t.appendToFare(3.0);
        t.removeFromFare(1.0);
        // The corrections are applied on top of the minimum: 8 plus 3 minus 1 gives 10.
        assertEquals(10.0, t.getCorrectedFare(), 1e-9);       // minimum 8 + 2
        assertEquals(10.0, t.getLastCorrected(), 1e-9);
        t.removeFromFare(20.0);
        assertEquals(0.0, t.getCorrectedFare(), 0.0);         // never below zero
        t.appendToFare(20.0);
        t.payHere();
        // After payHere the corrected fare is zero, however much was added before.
        assertEquals(0.0, t.getCorrectedFare(), 1e-9);
        t.appendToFare(1.5);
        // Corrections after payHere count from zero.
        assertEquals(1.5, t.getCorrectedFare(), 1e-9);
    }
}
