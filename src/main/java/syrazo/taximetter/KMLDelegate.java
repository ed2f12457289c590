package syrazo.taximetter;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;

/**
 * Told by AssyncKML when the speed-camera KML is loaded: the camera markers (already on the map,
 * named "speedcameras") and the parsed document.
 */
public interface KMLDelegate {
    void taskCompletionResult(RadiusMarkerClusterer mClusterer, KmlDocument mKmlDocument);
}
