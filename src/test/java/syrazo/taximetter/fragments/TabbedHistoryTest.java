package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrazo.trippilite.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;

@RunWith(RobolectricTestRunner.class)
public class TabbedHistoryTest {

    public static class Host extends AppCompatActivity implements HistoryFragment.OnHistoryView {
        JSONArray route;
        boolean closed;
        public void onCloseHistoryView() { closed = true; }
        public void showRoute(JSONArray points, boolean finishView) { route = points; }
        public void showReceipe(boolean idonothing, boolean resetUI) { }
        public void showJsonFragment(String uniqueid, String json) { }
    }

    @Before
    public void freshDatabase() throws Exception {
        Field f = dbHandle.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void saveTrip(Context ctx, String driver, String fare, String route) {
        dbHandle.getInstance(ctx).saveData("14:05", 5.0, 600, 12.5, "3.2", "00:10:00", fare, "", "taxi", "0", "0", "d",
                "Start st 1", "End st 2", route, "2024-05-01 14:05:00", "2024-05-01 14:15:00", "600", "", "",
                "{}", "{}", "{}", driver, "", false, "car1");
    }

    @Test
    public void savedTripOfTheDriverIsListedAndShowsItsRoute() {
        Context ctx = RuntimeEnvironment.getApplication();
        new AppSettings(ctx, "SyrazoAjokki").setDbString("taxidriver", "anna");
        saveTrip(ctx, "anna", "12.50", "[{\"lat\":60.1,\"lng\":24.9,\"sp\":10}]");
        saveTrip(ctx, "bob", "99.00", "[]");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabbedHistory()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = host.findViewById(R.id.history_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertTrue(row.getText().toString().contains("12.50"));

        list.performItemClick(null, 0, 0);
        assertEquals(1, host.route.length());

        host.findViewById(R.id.history_close).performClick();
        assertTrue(host.closed);
    }
}
