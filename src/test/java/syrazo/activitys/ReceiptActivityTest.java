/*
 * Opens ReceiptActivity with a receiptCode and merchantId and reads the text it shows. It fetches
 * from a stub server whose address is saved as "sumuphost". A known transaction must show its
 * amount and receipt number. An unknown one must show the receipt_failed text and nothing else.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syrazo.trippilite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.FleetServer;
import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs directly on the calling thread. Together with the looper idle in
        // receipt(), this makes the fetch finish before the text is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FleetServer().start(0);
        // Only TX1 is known to the stub; its receipt is expected to contain amount 12.50 and
        // receipt number R-TX1.
        server.addSumUpPayment("TX1", "12.50", "CARD");
        new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki").setDbString("sumuphost", server.base());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String receipt(String code) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("receiptCode", code).putExtra("merchantId", "M1");
        ReceiptActivity a = Robolectric.buildActivity(ReceiptActivity.class, i).setup().get();
        // Runs any main-thread work queued by the load so receipt_text is filled in.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.receipt_text)).getText().toString();
    }

    @Test
    public void showsTheProvidersReceipt() {
        String text = receipt("TX1");
        assertTrue(text.contains("amount: 12.50"));
        assertTrue(text.contains("receipt_no: R-TX1"));
    }

    @Test
    public void anUnknownTransactionSaysSo() {
        // TX2 was never registered, so the whole view text must equal the failure string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.receipt_failed), receipt("TX2"));
    }
}
