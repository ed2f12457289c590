package syrazo.map;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

import syrazo.taximetter.AppSettings;

/**
 * Draws a saved trip's route on the map, segment by segment coloured by speed, and clears route,
 * history and itinerary overlays.
 */
public class MapHandler {

    /** Takes the history segments and the itinerary markers off the map. */
    public static void removePolyLines(MapView map, FolderOverlay itineraryMarkers, List<Polyline> history) {
        if (map == null)
            return;
        map.getOverlays().removeAll(history);
        history.clear();
        if (itineraryMarkers != null) {
            itineraryMarkers.getItems().clear();
            map.getOverlays().remove(itineraryMarkers);
        }
        map.invalidate();
    }

    /** Takes the road off the map and, with useItineraries, the itinerary marker folders too. */
    public static void Clear(boolean useItineraries, MapView map, Polyline road, Context context) {
        if (map == null)
            return;
        if (road != null)
            map.getOverlays().remove(road);
        if (useItineraries)
            for (Overlay overlay : map.getOverlays().toArray(new Overlay[0]))
                // exact class: the camera layers are FolderOverlays too and stay
                if (overlay.getClass() == FolderOverlay.class)
                    map.getOverlays().remove(overlay);
        map.invalidate();
    }

    /**
     * Draws one segment of a route driven at the given speed and adds it to the map and to out. Slow
     * segments (at or under the meter's "lowspeedlimit", where waiting time is counted) are red, the
     * others green. A segment of fewer than two points draws nothing.
     */
    public static void addRoad(ArrayList<GeoPoint> points, double speed, Context context, List<Polyline> out,
                               AppSettings settings, MapView map) {
        if (map == null || points.size() < 2)
            return;
        Polyline segment = new Polyline(map);
        segment.setPoints(points);
        segment.getOutlinePaint().setColor(speed <= settings.getDouble("lowspeedlimit") ? Color.RED : Color.rgb(0, 160, 60));
        segment.getOutlinePaint().setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        map.getOverlays().add(segment);
        out.add(segment);
        map.invalidate();
    }
}
