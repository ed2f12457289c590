/*
 * Runs receipt uploads against an in-process fleet server on a free port, with the app's receipt
 * host and fleet id pointed at it before each test. Each test fires a ReceipePost and then polls
 * with waitFor until the server has recorded the post or the local transactions table shows the
 * receipt queued. The tests check the posted fields, that a refused receipt keeps its queue row,
 * and that later posts of several kinds start no new Volley network dispatcher threads.
 */
package syrazo.restful;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.FleetServer;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;

@RunWith(RobolectricTestRunner.class)
public class ReceipePostTest {

    private FleetServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new FleetServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(ctx, "SyrazoAjokki");
        settings.setDbString("receipthost", server.base());
        settings.setDbString("fleetid", "1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 400 times, 25 ms apart, so it gives up after about ten seconds without failing
     * and leaves the verdict to the caller's assertions. Idling the main looper each round lets
     * callbacks posted to the main thread run.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Counts the transactions rows that carry this receipt id, which is where a receipt not yet
     * taken by the server stays. After an IllegalStateException it retries, and it rethrows on the
     * sixth failure (attempt 5).
     */
    private int queued(String receipt) {
        // The app's tasks close the shared database when they are done (dbHandle's readers do so), which
        // can land in the middle of this read: read again then.
        for (int attempt = 0; ; attempt++) {
            try (Cursor c = dbHandle.getInstance(ctx).getReadableDatabase()
                    .rawQuery("SELECT COUNT(*) FROM transactions WHERE receiptid=?", new String[]{receipt})) {
                c.moveToFirst();
                return c.getInt(0);
            } catch (IllegalStateException closedMeanwhile) {
                if (attempt == 5) throw closedMeanwhile;
            }
        }
    }

    @Test
    public void receiptReachesServerWithItsStatusAndLeavesTheQueue() throws Exception {
        new ReceipePost(ctx, "{\"receipe_no\":\"R-7\",\"driverId\":\"admin\",\"TotalPrice\":12.5}",
                "R-7", "success", "", false, "CASH").execute();
        // Waiting for both conditions keeps the final queue assertion from racing the removal of
        // the row.
        waitFor(() -> server.receipts().size() == 1 && queued("R-7") == 0);

        JsonObject posted = server.receipts().get(0);
        assertEquals("R-7", posted.get("receipe_no").getAsString());
        assertEquals("1001", posted.get("fleetid").getAsString());
        assertEquals("CASH", posted.get("type").getAsString());
        assertEquals("success", posted.get("payment_status").getAsString());
        assertEquals(0, queued("R-7"));
    }

    @Test
    public void receiptTheServerRefusesStaysQueued() throws Exception {
        // Unlike the first test, this body has no receipe_no, and the test expects the server to
        // refuse it.
        new ReceipePost(ctx, "{\"driverId\":\"admin\",\"TotalPrice\":3.0}", "R-8", "success", "", false, "CASH").execute();
        waitFor(() -> queued("R-8") == 1);
        // The wait ends as soon as the row is queued, so the extra half second and idle give a
        // late post or a late row removal time to show up before the assertions.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, server.receipts().size());
        assertEquals(1, queued("R-8"));
    }

    /**
     * Counts live threads that are Volley NetworkDispatcher instances. A second request queue
     * would start its own dispatchers and raise this count.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void everyPostGoesThroughTheAppsOneRequestQueue() throws Exception {
        new ReceipePost(ctx, "{\"receipe_no\":\"R-9\",\"TotalPrice\":1.0}", "R-9", "success", "", false, "CASH").execute();
        waitFor(() -> server.receipts().size() == 1);
        // The first post has created the request queue by now, so its dispatcher threads form the
        // baseline.
        long threads = networkThreads();

        String url = server.base() + "/api/v3.1/drivers/adddata.php";
        new ReceipePost(ctx, "{\"receipe_no\":\"R-10\",\"TotalPrice\":1.0}", "R-10", "success", "", false, "CASH").execute();
        new RestPost(ctx, false, "sha", null, false, "", "LOGIN").postData(url, new JSONObject());
        new TransactionPost(ctx, new JSONObject(), 0L).postData(url, new JSONObject());
        new WorkPost(ctx, new JSONObject(), 0L).postData(url, new JSONObject());
        // The wait is on the second receipt. The other three posts target adddata.php and are
        // checked only through the thread total.
        waitFor(() -> server.receipts().size() == 2);
        assertEquals(threads, networkThreads());
    }
}
