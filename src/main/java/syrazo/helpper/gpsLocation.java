package syrazo.helpper;

import android.location.Location;
import android.location.LocationListener;

import syrazo.utils.MyLog;

/**
 * Keeps the GPS and network providers delivering while the activity wants fresh fixes: the activity
 * reads them back with getLastKnownLocation; each fix is only logged here.
 */
public class gpsLocation implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        MyLog.d("GPSLOC", location.getProvider() + " " + location.getLatitude() + "," + location.getLongitude()
                + " acc " + location.getAccuracy());
    }

    @Override
    public void onProviderEnabled(String provider) {
        MyLog.d("GPSLOC", provider + " enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        MyLog.d("GPSLOC", provider + " disabled");
    }
}
