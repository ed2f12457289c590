package syrazo.taximetter.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.KMLDelegate;
import syrazo.utils.MyLog;

/**
 * Loads the speed-camera KML: from the server when an update is asked for or no copy is cached yet,
 * otherwise from the cached copy (a failed download keeps the old copy). With a map it builds one
 * marker per camera into a RadiusMarkerClusterer named "speedcameras", puts it on the map and hands it
 * to the delegate. With no map (RestPost's version refresh, the settings screen) it only refreshes the
 * cached copy.
 */
public class AssyncKML extends AsyncTask<String, Void, KmlDocument> {

    public static final String SPEEDCAMERAS = "speedcameras";

    protected final MapView mMap;
    protected final Context mContext;
    private final boolean mShow;
    private final boolean mUpdate;
    private final KMLDelegate mDelegate;
    private final boolean mRefresh;
    private final String mLayer;

    /**
     * @param show    put the markers on the map
     * @param update  fetch a fresh copy from the server (a newer version is out)
     * @param fromSettings true when started from the settings screen; it changes nothing here
     * @param refresh take the layer of the same name already on the map off first
     */
    public AssyncKML(MapView map, Context context, boolean show, boolean update, KMLDelegate delegate,
                     boolean fromSettings, boolean refresh) {
        this(map, context, show, update, delegate, refresh, SPEEDCAMERAS);
    }

    protected AssyncKML(MapView map, Context context, boolean show, boolean update, KMLDelegate delegate,
                        boolean refresh, String layer) {
        mMap = map;
        mContext = context.getApplicationContext();
        mShow = show;
        mUpdate = update;
        mDelegate = delegate;
        mRefresh = refresh;
        mLayer = layer;
    }

    /** The cached copy of the layer's KML. */
    public static File cacheFile(Context context, String layer) {
        return new File(context.getFilesDir(), layer + ".kml");
    }

    @Override
    protected KmlDocument doInBackground(String... params) {
        File cache = cacheFile(mContext, mLayer);
        if (mUpdate || !cache.exists())
            download(cache);
        if (!cache.exists())
            return null;
        KmlDocument document = new KmlDocument();
        if (!document.parseKMLFile(cache)) {
            Log.e("GETKLM", "Cannot parse " + cache);
            return null;
        }
        MyLog.d("GETKLM", mLayer + ": " + document.mKmlRoot.mItems.size() + " placemarks");
        return document;
    }

    private void download(File cache) {
        String base = new AppSettings(mContext, "SyrazoAjokki").getDbDefStr("serverbase", "https://app.taxiservice.example/");
        File part = new File(cache.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "api/v3.1/drivers/" + mLayer + ".kml").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("GETKLM", "Download failed: HTTP " + connection.getResponseCode());
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            if (!part.renameTo(cache))
                Log.e("GETKLM", "Cannot store " + cache);
        } catch (Exception e) {
            Log.e("GETKLM", "Download failed: " + e);
        } finally {
            part.delete();
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(KmlDocument document) {
        if (document == null || mMap == null)
            return;
        RadiusMarkerClusterer clusterer = new RadiusMarkerClusterer(mContext);
        clusterer.setName(mLayer);
        for (KmlFeature feature : document.mKmlRoot.mItems)
            clusterer.add(feature.buildOverlay(mMap, null, null, document));
        if (mShow) {
            if (mRefresh)
                for (Overlay overlay : mMap.getOverlays().toArray(new Overlay[0]))
                    if (overlay instanceof RadiusMarkerClusterer && mLayer.equals(((RadiusMarkerClusterer) overlay).getName()))
                        mMap.getOverlays().remove(overlay);
            mMap.getOverlays().add(clusterer);
            mMap.invalidate();
        }
        deliver(clusterer, document);
    }

    protected void deliver(RadiusMarkerClusterer clusterer, KmlDocument document) {
        if (mDelegate != null)
            mDelegate.taskCompletionResult(clusterer, document);
    }
}
