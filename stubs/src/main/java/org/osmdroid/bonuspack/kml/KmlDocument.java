/*
 * STAND-IN for osmdroid bonus pack's KmlDocument (org.osmdroid.bonuspack.kml), which is not served from
 * Maven Central. It reads a KML file's Placemarks that have a Point (name, description, coordinates)
 * into mKmlRoot.mItems, folders flattened; other geometries and styles are skipped.
 */
package org.osmdroid.bonuspack.kml;

import android.util.Xml;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class KmlDocument {

    public KmlFolder mKmlRoot = new KmlFolder();

    /** False when the file can't be read or isn't well-formed XML. */
    public boolean parseKMLFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            KmlFeature placemark = null;
            boolean inPoint = false;
            StringBuilder text = new StringBuilder();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("Placemark".equals(parser.getName()))
                        placemark = new KmlFeature();
                    else if ("Point".equals(parser.getName()))
                        inPoint = true;
                    text.setLength(0);
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    String value = text.toString().trim();
                    if (placemark == null) {
                        if ("name".equals(tag) && mKmlRoot.mName == null)
                            mKmlRoot.mName = value;
                    } else if ("name".equals(tag)) {
                        placemark.mName = value;
                    } else if ("description".equals(tag)) {
                        placemark.mDescription = value;
                    } else if ("Point".equals(tag)) {
                        inPoint = false;
                    } else if ("coordinates".equals(tag) && inPoint) {
                        // "lon,lat[,alt]"; a Point has one tuple
                        String[] lonLat = value.split("\\s+")[0].split(",");
                        placemark.mPosition = new GeoPoint(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]));
                    } else if ("Placemark".equals(tag)) {
                        if (placemark.mPosition != null)
                            mKmlRoot.mItems.add(placemark);
                        placemark = null;
                    }
                    text.setLength(0);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
