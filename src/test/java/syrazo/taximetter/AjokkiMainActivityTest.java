package syrazo.taximetter;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AjokkiMainActivityTest {
    @Test
    public void appStarts() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.syrazo.trippilite.firebaseinitprovider");
        AjokkiMainActivity a = Robolectric.buildActivity(AjokkiMainActivity.class).setup().get();
        assertNotNull(a);
    }
}
