package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;
import com.syrazo.trippilite.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class loginFragmentTest {

    public static class Host extends AppCompatActivity implements loginFragment.OnAboutView {
        boolean welcomed, closed;
        public void onCloseAbout() { closed = true; }
        public void showWelcome() { welcomed = true; }
    }

    private HttpServer server;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the login service: one account, anna@example.com / secret
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api_ci/login_api_ci", ex -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(in);
            String reply;
            try {
                JSONObject req = new JSONObject(in.toString("UTF-8"));
                boolean ok = req.getString("email").equals("anna@example.com") && req.getString("password").equals("secret");
                reply = ok ? "{\"field_errors\":0,\"success\":1}" : "{\"field_errors\":1,\"fieldErrors\":\"{\\\"error\\\":\\\"error_29\\\"}\"}";
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            ex.sendResponseHeaders(200, reply.length());
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.getBytes());
            }
        });
        server.start();
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        settings.setDbString("apihost", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Host signIn(String email, String password) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new loginFragment()).commitNow();
        ((EditText) host.findViewById(R.id.login_email)).setText(email);
        ((EditText) host.findViewById(R.id.login_password)).setText(password);
        host.findViewById(R.id.login_signin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void theRightPasswordLogsIn() {
        Host host = signIn("anna@example.com", "secret");
        assertTrue(host.welcomed && host.closed);
        assertTrue(settings.getBooleanDefFalse("logedin"));
        assertEquals("anna@example.com", settings.getDbString("uname", false));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        Host host = signIn("anna@example.com", "wrong");
        assertEquals(host.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(host.closed);
        assertFalse(settings.getBooleanDefFalse("logedin"));
    }
}
