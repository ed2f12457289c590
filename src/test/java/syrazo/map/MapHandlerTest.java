/*
 * Checks MapHandler's route drawing on a real osmdroid MapView. It adds three segments: two points
 * at speed 5, two points at speed 50 and a single point at 50. Only the two-point segments become
 * polylines, kept both in the history list and in the map's overlays. The segment below the saved
 * low speed limit is drawn red and the faster one is not. removePolyLines must then empty the
 * history and take the polylines and the marker folder off the map.
 */
package syrazo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import syrazo.taximetter.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MapHandlerTest {

    @Test
    public void routeSegmentsAreDrawnColouredBySpeedAndRemovedAgain() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(ctx, "SyrazoAjokki");
        // A limit of 10 puts speed 5 below it and speed 50 above it.
        settings.setDouble("lowspeedlimit", 10);
        MapView map = new MapView(ctx);
        List<Polyline> history = new ArrayList<>();
        GeoPoint a = new GeoPoint(60.17, 24.94), b = new GeoPoint(60.18, 24.95), c = new GeoPoint(60.19, 24.97);

        MapHandler.addRoad(new ArrayList<>(Arrays.asList(a, b)), 5, ctx, history, settings, map);
        MapHandler.addRoad(new ArrayList<>(Arrays.asList(b, c)), 50, ctx, history, settings, map);
        // A single point makes no line, which is why history holds only 2 entries afterwards.
        MapHandler.addRoad(new ArrayList<>(Arrays.asList(c)), 50, ctx, history, settings, map);

        assertEquals(2, history.size());
        assertTrue(map.getOverlays().containsAll(history));
        assertEquals(Arrays.asList(a, b), history.get(0).getActualPoints());
        assertEquals(Color.RED, history.get(0).getOutlinePaint().getColor());
        assertFalse(Color.RED == history.get(1).getOutlinePaint().getColor());

        FolderOverlay markers = new FolderOverlay();
        map.getOverlays().add(markers);
        // A copy is kept because removePolyLines empties history, and the removed lines must still
        // be checked against the overlays.
        List<Polyline> drawn = new ArrayList<>(history);
        MapHandler.removePolyLines(map, markers, history);
        assertTrue(history.isEmpty());
        assertFalse(map.getOverlays().contains(markers));
        assertFalse(map.getOverlays().contains(drawn.get(0)) || map.getOverlays().contains(drawn.get(1)));
    }
}
