/*
 * Checks the trip and user tables through the database helper. A saved trip is read back with its
 * formatted fare, distance and driver. A user row inserted without a full name can still be
 * updated by user name, after which its full name is filled in. Metric units are set first because
 * the distance comes back with a unit suffix.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import users.models.User;

@RunWith(RobolectricTestRunner.class)
public class dbHandleTest {

    @Test
    public void savedTripComesBackWithFareAndDistance() {
        Context ctx = RuntimeEnvironment.getApplication();
        new AppSettings(ctx, "SyrazoAjokki").setMetric(true);
        dbHandle db = new dbHandle(ctx);

        // The arguments are positional; the fare string 12.50, the distance string 3.2 and the
        // driver admin are the ones checked below.
        db.saveData("14:05", 5.0, 600, 12.5, "3.2", "00:10:00", "12.50", "desc", "taxi", "100", "103", "duid",
                "Start st 1", "End st 2", "route", "2024-05-01 14:05:00", "2024-05-01 14:15:00", "600", "60.1,24.9", "60.2,24.8",
                "{}", "{}", "{}", "admin", "w1", false, "car1");

        List<TripRecord> trips = db.getAllTracks("0", "0", true, "");
        assertEquals(1, trips.size());
        TripRecord t = trips.get(0);
        assertEquals("12.50", t.getFare());
        // The distance gets a km suffix because metric was switched on at the start of the test.
        assertEquals("3.2km", t.getDistance());
        assertEquals("admin", t.getDriver());
        // the double fare is not stored as the average fuel use
        assertEquals("0.0", t.getAvgMPG());
    }

    @Test
    public void aUserStoredWithoutAFullNameIsUpdatedUnderTheUserName() {
        dbHandle db = new dbHandle(RuntimeEnvironment.getApplication());
        // The row is inserted with raw SQL so it has no full name, which is the case the update
        // has to cope with.
        db.getWritableDatabase().execSQL("INSERT INTO users (name, pin, role, cloud) VALUES (?, ?, ?, 0)",
                new Object[]{"kalle", "1234", "driver"});

        User kalle = db.GetUserByUsername("kalle");
        assertTrue(db.updateUserByName("kalle", kalle));
        assertEquals("kalle", db.GetUserByUsername("kalle").getFullname());
    }
}
