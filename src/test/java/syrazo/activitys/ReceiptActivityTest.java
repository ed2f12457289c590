package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syrazo.trippilite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the provider's receipts: one transaction of merchant M1
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v0.1/receipts/", ex -> {
            boolean known = ex.getRequestURI().toString().equals("/v0.1/receipts/TX1?mid=M1");
            byte[] body = "{\"transaction_data\":{\"status\":\"SUCCESSFUL\",\"amount\":\"12.50\",\"receipt_no\":\"77\"}}".getBytes();
            ex.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                if (known) os.write(body);
            }
        });
        server.start();
        new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki")
                .setDbString("sumuphost", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String receipt(String code) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("receiptCode", code).putExtra("merchantId", "M1");
        ReceiptActivity a = Robolectric.buildActivity(ReceiptActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.receipt_text)).getText().toString();
    }

    @Test
    public void showsTheProvidersReceipt() {
        String text = receipt("TX1");
        assertTrue(text.contains("amount: 12.50"));
        assertTrue(text.contains("receipt_no: 77"));
    }

    @Test
    public void anUnknownTransactionSaysSo() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.receipt_failed), receipt("TX2"));
    }
}
