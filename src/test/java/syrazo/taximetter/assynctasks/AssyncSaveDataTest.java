/*
 * Checks that saving a finished trip reads its figures from the temporary trip store, writes one
 * database row and reports back exactly once. The test clears the database, turns on metric units
 * and taxi mode, and fills in the temporary values a running trip leaves behind. It then runs the
 * save task with a starting odometer and waits for both the row id and the main-looper callback.
 */
package syrazo.taximetter.assynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.TripRecord;
import syrazo.taximetter.dbHandle;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;

@RunWith(RobolectricTestRunner.class)
public class AssyncSaveDataTest {

    @Test
    public void finishedTripIsSavedFromTempDataAndReported() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Starts from an empty table so the single-row assertion below does not depend on earlier
        // tests.
        dbHandle.getInstance(ctx).deleteAll();
        AppSettings settings = new AppSettings(ctx, "SyrazoAjokki");
        settings.setMetric(true);
        settings.setBoolean("taximode", true);
        TempData temp = new TempData(ctx);
        temp.setDoubleVal("temp_distance_num", 12.345);
        temp.setDoubleVal("temp_fare", 23.4);
        temp.setIntVal("temp_totalsec", 1500);
        temp.setStringVal("temp_desc", "Main St  Park Rd");
        temp.setStringVal("temp_start_date", "2024-05-01 14:05");
        temp.setStringVal("temp_end_gps", "60.2,24.8");
        ReceipeMode receipt = new ReceipeMode();
        receipt.setReceipeNum("N42");
        temp.setReceipeObj(receipt);

        List<String> reports = new ArrayList<>();
        // The report callback adds to a list so the test can count how often it fires. The last
        // argument is the drive id that ends up in the row.
        AssyncSaveData task = new AssyncSaveData(ctx, 0.0, false, reports::add, "drive-1");
        // The first argument is the starting odometer. The trip distance is added to it, so 1000
        // plus 12.345 km is stored as an end reading of 1012.
        task.execute("1000", "0", "0");
        long rowId = task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        // The new row id is also written back to the temporary store under tempdbid, tying the
        // temporary trip to its saved row.
        assertEquals(rowId, temp.getLongVal("tempdbid"));
        List<TripRecord> trips = dbHandle.getInstance(ctx).getAllTracks("0", "0", true, "");
        assertEquals(1, trips.size());
        TripRecord t = trips.get(0);
        // With metric on, 12.345 is rounded to two places and given a km suffix, giving 12.35km.
        assertEquals("12.35km", t.getDistance());
        assertEquals("23.40", t.getFare());
        assertEquals("1000", t.getStartOdo());
        assertEquals("1012", t.getEndOdo());
        assertEquals("drive-1", t.getDuid());
        assertEquals("taxi", t.getDrivingMode());
        assertEquals("60.2,24.8", t.getEndGPS());
        assertTrue(t.getReceipe().contains("\"receipe_no\":\"N42\""));
    }
}
