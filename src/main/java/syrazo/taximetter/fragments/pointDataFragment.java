/*
 * Parses the "json" argument into an array of points and shows each point that has both
 * coordinates as a draggable osmdroid marker. Each marker's drag listener writes the new position
 * back into the same JSONObject held in mPoints, so the array is edited in place. Save serializes
 * the whole array and passes it with the "uid" argument to the host's restartJsonFragment. The
 * MapView is forwarded the fragment's resume and pause.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The stored points of one trip ("json": an array of {lat, lng, desc, addr, time}, "uid": the
 * trip's id) as draggable markers. Moving a marker moves its point; Save hands the edited JSON
 * back to the activity, which stores it and shows the view again.
 */
public class pointDataFragment extends Fragment {

    private OnPointDataView mListener;
    private String mUid;
    /**
     * Starts as an empty array, so a missing or unparsable argument shows no markers, and Save
     * then sends "[]".
     */
    private JSONArray mPoints = new JSONArray();
    private MapView mMapView;

    public pointDataFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUid = getArguments().getString("uid");
            try {
                // A missing "json" key defaults to "[]"; a parse error is logged and the empty
                // array stays in place.
                mPoints = new JSONArray(getArguments().getString("json", "[]"));
            } catch (JSONException e) {
                Log.e("POINTEDIT", e.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_point_data, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.pointmap);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);
        // The zoom is fixed at 15; the centre is set later, from the first point only.
        mMapView.getController().setZoom(15.0);

        for (int i = 0; i < mPoints.length(); i++) {
            final JSONObject point = mPoints.optJSONObject(i);
            // Entries that are not objects, or that lack either coordinate, get no marker but stay
            // in the array, so Save writes them back unchanged.
            if (point == null || !point.has("lat") || !point.has("lng")) continue;
            // optDouble turns a present but non-numeric coordinate into NaN rather than skipping
            // the point.
            GeoPoint pos = new GeoPoint(point.optDouble("lat"), point.optDouble("lng"));
            Marker marker = new Marker(mMapView);
            marker.setPosition(pos);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setTitle(point.optString("desc"));
            marker.setSnippet(point.optString("addr"));
            // Missing "desc", "addr" or "time" keys show as empty strings through optString.
            marker.setSubDescription(point.optString("time"));
            marker.setDraggable(true);
            marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker m) {
                }

                @Override
                public void onMarkerDragEnd(Marker m) {
                    try {
                        point.put("lat", m.getPosition().getLatitude());
                        point.put("lng", m.getPosition().getLongitude());
                    } catch (JSONException e) {
                        Log.e("POINTEDIT", e.toString());
                    }
                }

                @Override
                public void onMarkerDragStart(Marker m) {
                }
            });
            mMapView.getOverlays().add(marker);
            // The map is centred only when index 0 is a valid point; if the first entry is
            // skipped, no centre is set.
            if (i == 0) mMapView.getController().setCenter(pos);
        }

        rootView.findViewById(R.id.pointsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full array goes out, including any entries that were skipped for the map.
                mListener.restartJsonFragment(mUid, mPoints.toString());
            }
        });
        rootView.findViewById(R.id.pointclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClosePointView();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // osmdroid's MapView needs the fragment's onResume and onPause passed on to manage its
        // tile loading.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPointDataView) {
            mListener = (OnPointDataView) context;
        } else {
            // A host without OnPointDataView fails at attach.
            throw new ClassCastException(context + " must implement OnPointDataView");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnPointDataView {
        void onClosePointView();

        /** Stores the trip's edited points and shows them again. */
        void restartJsonFragment(String uniqueid, String json);

        void addVisualPoint(Location loc, String desc, String snippet, String group);
    }
}
