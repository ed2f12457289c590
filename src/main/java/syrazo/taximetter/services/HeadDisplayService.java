package syrazo.taximetter.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import syrazo.taximetter.HeadLayer;

/**
 * The floating mini-meter shown over Google Maps or Waze while navigating: it holds the meter's
 * HeadLayer for as long as it runs. HeadLayer needs the overlay permission and shows nothing
 * without it.
 */
public class HeadDisplayService extends Service {
    private HeadLayer mHeadLayer;

    @Override
    public void onCreate() {
        super.onCreate();
        mHeadLayer = new HeadLayer(this);
    }

    @Override
    public void onDestroy() {
        mHeadLayer.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
