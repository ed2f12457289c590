package syrazo.helpper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import syrazo.taximetter.models.Driver;

/**
 * Writes and deletes this driver's entry &lt;node&gt;/&lt;driverHash&gt; in the Realtime Database
 * ("online_drivers" or "track_drivers").
 */
public class FirebaseHelper {

    private final DatabaseReference mDriverRef;

    public FirebaseHelper(String driverHash, String node) {
        mDriverRef = FirebaseDatabase.getInstance().getReference(node).child(driverHash);
    }

    public void updateDriver(Driver driver) {
        mDriverRef.setValue(driver);
    }

    public void deleteDriver() {
        mDriverRef.removeValue();
    }
}
