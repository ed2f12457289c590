/*
 * Robolectric tests of BackupActivity's backup and restore buttons against the real dbHandle
 * database. Before each test the dbHandle singleton is cleared, so each test works on a handle
 * built for its own application. One test saves a trip, backs up, deletes everything and restores,
 * then checks the trip, its fare and result code 9999. The other presses restore with no backup
 * taken and checks that the trip stays and the status shows the backup_none text.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.syrazo.trippilite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import syrazo.taximetter.dbHandle;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    @Before
    public void freshDatabase() throws Exception {
        // Setting the private static mInstance to null through reflection makes getInstance build
        // a new handle instead of reusing one left by an earlier test.
        Field f = dbHandle.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private int tripCount(Context ctx) {
        // Both tests count trips with these same getAllTracks arguments.
        return dbHandle.getInstance(ctx).getAllTracks("0", "0", true, "").size();
    }

    @Test
    public void restoreBringsBackADeletedTrip() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stores one trip. The seventh argument, "12.50", is the value that getFare is expected to
        // return after the restore.
        dbHandle.getInstance(ctx).saveData("14:05", 5.0, 600, 12.5, "3.2", "00:10:00", "12.50", "", "taxi", "0", "0", "d",
                "A", "B", "[]", "2024-05-01 14:05:00", "2024-05-01 14:15:00", "600", "", "", "{}", "{}", "{}", "anna", "", false, "car1");
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();

        // The backup must be taken before deleteAll, or restore would have nothing to bring back.
        backup.findViewById(R.id.backup_button).performClick();
        dbHandle.getInstance(ctx).deleteAll();
        assertEquals(0, tripCount(ctx));

        backup.findViewById(R.id.restore_button).performClick();
        assertEquals(1, tripCount(ctx));
        assertEquals("12.50", dbHandle.getInstance(ctx).getAllTracks("0", "0", true, "").get(0).getFare());
        // Besides the data check, a successful restore is expected to set result code 9999 on the
        // activity.
        assertEquals(9999, shadowOf(backup).getResultCode());
    }

    @Test
    public void restoreWithoutABackupKeepsTheDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        dbHandle.getInstance(ctx).saveData("14:05", 5.0, 600, 12.5, "3.2", "00:10:00", "12.50", "", "taxi", "0", "0", "d",
                "A", "B", "[]", "2024-05-01 14:05:00", "2024-05-01 14:15:00", "600", "", "", "{}", "{}", "{}", "anna", "", false, "car1");
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();

        // No backup was made in this test, so restore must leave the one saved trip in place.
        backup.findViewById(R.id.restore_button).performClick();
        assertEquals(1, tripCount(ctx));
        assertEquals(backup.getString(R.string.backup_none), ((TextView) backup.findViewById(R.id.backup_status)).getText().toString());
    }
}
