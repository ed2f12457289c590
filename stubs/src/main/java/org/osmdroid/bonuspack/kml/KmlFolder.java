/*
 * STAND-IN for osmdroid bonus pack's KmlFolder (org.osmdroid.bonuspack.kml), which is not served from
 * Maven Central. The document's root: the list of its placemarks; only the members the app calls.
 */
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class KmlFolder extends KmlFeature {

    public ArrayList<KmlFeature> mItems = new ArrayList<>();

    /** A GeoJSON FeatureCollection of the items. */
    @Override
    public JsonObject asGeoJSON(boolean isRoot) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "FeatureCollection");
        JsonArray features = new JsonArray();
        for (KmlFeature item : mItems)
            features.add(item.asGeoJSON(false));
        json.add("features", features);
        return json;
    }
}
