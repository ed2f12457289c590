package syrazo.taximetter;

import android.content.Context;

/**
 * The settings page's data helper. The page only constructs it (with a null second argument) and
 * keeps no data in it.
 */
public class DataHelper {

    public DataHelper(Context context, Object unused) {
    }
}
