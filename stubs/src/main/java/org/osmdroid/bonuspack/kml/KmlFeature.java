/*
 * STAND-IN for osmdroid bonus pack's KmlFeature (org.osmdroid.bonuspack.kml), which is not served from
 * Maven Central. Here a feature is a KML Placemark with one Point (the library keeps the point in
 * KmlPlacemark.mGeometry); only the members the app calls.
 */
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class KmlFeature {

    public String mName;
    public String mDescription;
    /** The placemark's point. */
    public GeoPoint mPosition;

    /**
     * The placemark's marker. Style and styler are not used by this stand-in (the marker keeps the
     * default icon); they are typed Object so that callers passing null also build with the library.
     */
    public Overlay buildOverlay(MapView map, Object defaultStyle, Object styler, KmlDocument kmlDocument) {
        Marker marker = new Marker(map);
        marker.setPosition(mPosition);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(mName);
        marker.setSnippet(mDescription);
        return marker;
    }

    /** A GeoJSON Feature with a Point geometry, as the library writes it. */
    public JsonObject asGeoJSON(boolean isRoot) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "Feature");
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(mPosition.getLongitude());
        coordinates.add(mPosition.getLatitude());
        geometry.add("coordinates", coordinates);
        json.add("geometry", geometry);
        JsonObject properties = new JsonObject();
        properties.addProperty("name", mName);
        properties.addProperty("description", mDescription);
        json.add("properties", properties);
        return json;
    }
}
