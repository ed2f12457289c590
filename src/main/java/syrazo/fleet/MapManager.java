package syrazo.fleet;

import org.osmdroid.views.MapView;

/** Holds the map the fleet's overlays go on. */
public class MapManager {

    private final MapView mMapView;

    public MapManager(MapView mapView) {
        mMapView = mapView;
    }
}
