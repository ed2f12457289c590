package syrazo.gps;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.assynctasks.AssyncKML;

/**
 * The location listener for map and trip updates. While not paused and the speed-camera alarm
 * ("spcalarm") is on, each fix is checked against the cached speed-camera KML: on coming within
 * CAMERA_RADIUS metres of a camera it sends "com.syrazo.taximetter.alert_camera_loc" (extras name,
 * lat, lon, distance) once, until the car has left that camera's radius.
 */
public class OSMListener implements LocationListener {

    public static final float CAMERA_RADIUS = 500f;

    private final Context mContext;
    private boolean mOnPause;
    private List<KmlFeature> mCameras = new ArrayList<>();
    private long mCamerasTime;
    private KmlFeature mNear;

    public OSMListener(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnPause(boolean pause) {
        mOnPause = pause;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mOnPause || !new AppSettings(mContext, "SyrazoAjokki").getBoolean("spcalarm"))
            return;
        KmlFeature near = null;
        float nearest = CAMERA_RADIUS;
        float[] distance = new float[1];
        for (KmlFeature camera : cameras()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    camera.mPosition.getLatitude(), camera.mPosition.getLongitude(), distance);
            if (distance[0] <= nearest) {
                nearest = distance[0];
                near = camera;
            }
        }
        if (near != null && near != mNear) {
            Intent alert = new Intent("com.syrazo.taximetter.alert_camera_loc");
            alert.putExtra("name", near.mName);
            alert.putExtra("lat", near.mPosition.getLatitude());
            alert.putExtra("lon", near.mPosition.getLongitude());
            alert.putExtra("distance", Math.round(nearest));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(alert);
        }
        mNear = near;
    }

    /** The cameras of the cached KML, read again when AssyncKML has stored a new copy. */
    private List<KmlFeature> cameras() {
        File cache = AssyncKML.cacheFile(mContext, AssyncKML.SPEEDCAMERAS);
        if (cache.lastModified() != mCamerasTime) {
            mCamerasTime = cache.lastModified();
            KmlDocument document = new KmlDocument();
            mCameras = document.parseKMLFile(cache) ? document.mKmlRoot.mItems : new ArrayList<>();
            mNear = null;
        }
        return mCameras;
    }
}
