package syrazo.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one position off the main thread with android.location.Geocoder and hands the
 * result to the delegate on the main thread.
 *
 * execute(lat, lng, kind, flag, force):
 * kind 1 is a trip end point: flag 1 the start (GeocoderReady with isParking true), flag 0 the end;
 * kind 2 is a stage: a pause or resume marker (AwaitAddrReady) when built with ismagic, else StageReady.
 * force asks for the platform (Google) geocoder, which is the only one used here.
 */
public class GeoHelper extends AsyncTask<Double, Void, List<Address>> {

    public interface AsyncGeocoderReponse {
        void AwaitAddrReady(List<Address> addresses, boolean isParking, String addr);

        void GeocoderReady(List<Address> addresses, boolean isParking, String addr);

        void StageReady(List<Address> addresses, String addr);
    }

    public AsyncGeocoderReponse delegate;

    private final Context context;
    private final boolean ismagic;
    private final boolean isPauseOut;
    private int kind = 1;
    private boolean flag = false;

    public GeoHelper(Context context, boolean ismagic, boolean isPauseOut) {
        this.context = context.getApplicationContext();
        this.ismagic = ismagic;
        this.isPauseOut = isPauseOut;
    }

    @Override
    protected List<Address> doInBackground(Double... params) {
        kind = params[2].intValue();
        flag = params[3] > 0;
        List<Address> result = null;
        try {
            if (Geocoder.isPresent()) {
                result = new Geocoder(context, Locale.getDefault()).getFromLocation(params[0], params[1], 1);
            }
        } catch (Exception e) {
            Log.e("GeoHelper", e.toString());
        }
        return result == null ? new ArrayList<Address>() : result;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        if (delegate == null) {
            return;
        }
        if (kind == 2) {
            String street = addresses.isEmpty() ? "" : street(addresses.get(0));
            if (ismagic) {
                delegate.AwaitAddrReady(addresses, isPauseOut, street);
            } else {
                delegate.StageReady(addresses, street);
            }
        } else {
            delegate.GeocoderReady(addresses, flag, addresses.isEmpty() ? "" : fullAddress(addresses.get(0)));
        }
    }

    /** Only the street name for stages, so the same street twice in a row is told as one. */
    private static String street(Address a) {
        return a.getThoroughfare() == null ? fullAddress(a) : a.getThoroughfare();
    }

    private static String fullAddress(Address a) {
        if (a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null) {
            return a.getAddressLine(0);
        }
        return a.getLocality() == null ? "" : a.getLocality();
    }
}
