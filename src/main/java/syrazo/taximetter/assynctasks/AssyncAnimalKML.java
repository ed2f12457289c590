/*
 * Reuses AssyncKML's whole load, cache and map pipeline for the "animals" layer, changing only
 * where the finished clusterer and document are reported.
 */
package syrazo.taximetter.assynctasks;

import android.content.Context;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.views.MapView;

import syrazo.taximetter.KMLAnimalDelegate;

/**
 * AssyncKML's job for the animal-warning KML: layer "animals", result to animalTaskCompletionResult.
 */
public class AssyncAnimalKML extends AssyncKML {

    private final KMLAnimalDelegate mAnimalDelegate;

    /** The flags are AssyncKML's. */
    public AssyncAnimalKML(MapView map, Context context, boolean show, boolean update, KMLAnimalDelegate delegate,
                           boolean fromSettings, boolean refresh) {
        // The base receives no KMLDelegate, so results reach the caller only through the override
        // below; the cache file becomes animals.kml.
        super(map, context, show, update, null, refresh, "animals");
        mAnimalDelegate = delegate;
    }

    @Override
    protected void deliver(RadiusMarkerClusterer clusterer, KmlDocument document) {
        if (mAnimalDelegate != null)
            mAnimalDelegate.animalTaskCompletionResult(clusterer, document);
    }
}
