package syrazo.taximetter;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;

/**
 * Told by AssyncAnimalKML when the animal-warning KML is loaded: its markers and the parsed document.
 */
public interface KMLAnimalDelegate {
    void animalTaskCompletionResult(RadiusMarkerClusterer list, KmlDocument mKmlRoot);
}
