package syrazo.taximetter.assynctasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AssyncSendPOITest {

    @Test
    public void warningIsPostedAtThePositionAndAFailureIsTold() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String[] posted = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v3.1/drivers/sendpoi.php", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            posted[0] = exchange.getRequestMethod() + "?" + body.toString("UTF-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        new AppSettings(ctx, "SyrazoAjokki").setDbString("serverbase", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        AssyncSendPOI task = new AssyncSendPOI(ctx);
        task.execute("driver1", "sendpoi", "60.17", "24.94", "Road works & queue", "-", "tok");
        assertEquals("OK", task.get(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        Uri form = Uri.parse(posted[0]);
        assertEquals("POST", form.getPath());
        assertEquals("Road works & queue", form.getQueryParameter("msg"));
        assertEquals("60.17", form.getQueryParameter("lat"));
        assertEquals("24.94", form.getQueryParameter("lon"));
        assertEquals("driver1", form.getQueryParameter("username"));
        assertEquals("Traffic warning sent", ShadowToast.getTextOfLatestToast());

        server.stop(0);
        task = new AssyncSendPOI(ctx);
        task.execute("driver1", "sendpoi", "60.17", "24.94", "x", "-", "tok");
        assertEquals(null, task.get(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sending the traffic warning failed", ShadowToast.getTextOfLatestToast());
    }
}
