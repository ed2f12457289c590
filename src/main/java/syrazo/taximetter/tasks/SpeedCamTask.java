package syrazo.taximetter.tasks;

import android.content.Context;

import org.osmdroid.views.MapView;

import syrazo.taximetter.KMLDelegate;
import syrazo.taximetter.assynctasks.AssyncKML;

/** The settings screen's name for AssyncKML: loads the speed-camera KML the same way. */
public class SpeedCamTask extends AssyncKML {

    public SpeedCamTask(MapView map, Context context, boolean show, boolean update, KMLDelegate delegate,
                        boolean fromSettings, boolean refresh) {
        super(map, context, show, update, delegate, fromSettings, refresh);
    }
}
