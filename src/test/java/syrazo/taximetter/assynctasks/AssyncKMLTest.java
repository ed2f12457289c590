package syrazo.taximetter.assynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AssyncKMLTest {

    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>cams</name>"
            + "<Placemark><name>Camera A</name><description>60</description><Point><coordinates>24.94,60.17,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Camera B</name><Point><coordinates>25.01,60.20</coordinates></Point></Placemark>"
            + "</Document></kml>";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int hits;
    private RadiusMarkerClusterer delivered;

    @Before
    public void serveKml() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v3.1/drivers/speedcameras.kml", exchange -> {
            hits++;
            byte[] body = KML.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        new AppSettings(ctx, "SyrazoAjokki").setDbString("serverbase", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() { server.stop(0); }

    private void run(AssyncKML task) throws Exception {
        task.execute("");
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servedKmlBecomesCameraMarkersOnTheMapAndReachesTheDelegate() throws Exception {
        MapView map = new MapView(ctx);
        run(new AssyncKML(map, ctx, true, false, (clusterer, doc) -> delivered = clusterer, false, false));

        assertNotNull(delivered);
        assertEquals("speedcameras", delivered.getName());
        assertEquals(2, delivered.getItems().size());
        assertEquals("Camera A", ((Marker) delivered.getItems().get(0)).getTitle());
        assertEquals(60.20, ((Marker) delivered.getItems().get(1)).getPosition().getLatitude(), 1e-9);
        assertTrue(map.getOverlays().contains(delivered));
        assertTrue(AssyncKML.cacheFile(ctx, "speedcameras").exists());
    }

    @Test
    public void refreshWithoutMapOrDelegateOnlyStoresTheCopy_andACachedCopyOutlivesTheServer() throws Exception {
        // RestPost's call: no map, no delegate, a newer version to fetch
        run(new AssyncKML(null, ctx, false, true, null, false, false));
        assertEquals(1, hits);
        File cache = AssyncKML.cacheFile(ctx, "speedcameras");
        assertEquals(KML, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

        // the server gone: an update keeps the old copy and the map still gets the cameras
        server.stop(0);
        run(new AssyncKML(new MapView(ctx), ctx, true, true, (clusterer, doc) -> delivered = clusterer, false, false));
        assertEquals(2, delivered.getItems().size());
    }
}
