/*
 * Robolectric tests of the sign-in screen against a local fleet server: one account is registered,
 * the settings point the app's api host at the server, and the login button is pressed with good
 * or bad credentials. AsyncTasks run inline and the main looper is idled, so the request and its
 * result handling finish before the asserts. Success shows up in the Host callbacks and in the
 * stored settings; failure shows up as a toast, and the login state stays unset.
 */
package syrazo.taximetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.syrazo.trippilite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.FleetServer;
import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class loginFragmentTest {

    /**
     * Records the two callbacks the fragment fires after a successful login.
     */
    public static class Host extends AppCompatActivity implements loginFragment.OnAboutView {
        boolean welcomed, closed;
        public void onCloseAbout() { closed = true; }
        public void showWelcome() { welcomed = true; }
    }

    private FleetServer server;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        // Makes AsyncTask background work run directly on the calling thread, so the login request
        // has finished when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FleetServer().start(0);
        server.addFleet("1001", "Demo Taxi", "fleet-key", 3);
        server.addAccount("anna@example.com", "secret", "1001", true);
        settings = new AppSettings(RuntimeEnvironment.getApplication(), "SyrazoAjokki");
        // Points the app at this test's server; it must be set before the fragment sends any
        // request.
        settings.setDbString("apihost", server.base());
    }

    /**
     * Stops the server after each test so the next test starts a new one.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills both fields of a freshly attached login fragment, clicks sign in, then idles the main
     * looper so the task's result is delivered.
     */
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
        // Both callbacks must have fired: the welcome is shown and the login view closes.
        assertTrue(host.welcomed && host.closed);
        assertTrue(settings.getBooleanDefFalse("logedin"));
        // The user name read back with the flag false is expected to be the email exactly as
        // typed.
        assertEquals("anna@example.com", settings.getDbString("uname", false));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        Host host = signIn("anna@example.com", "wrong");
        // A wrong password produces the login_failed string as the latest toast, and the login
        // view stays open.
        assertEquals(host.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(host.closed);
        assertFalse(settings.getBooleanDefFalse("logedin"));
    }
}
