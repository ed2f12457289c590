/*
 * STAND-IN for osmdroid bonus pack's RadiusMarkerClusterer (org.osmdroid.bonuspack.clustering), which is
 * not served from Maven Central. Only what the app calls: a named overlay that holds the markers it is
 * given (FolderOverlay gives add(), getItems(), setName()/getName() and the enabled switch). Markers are
 * drawn one by one; nearby ones are not merged into a cluster icon.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;

import org.osmdroid.views.overlay.FolderOverlay;

public class RadiusMarkerClusterer extends FolderOverlay {

    public RadiusMarkerClusterer(Context ctx) {
        super();
    }
}
