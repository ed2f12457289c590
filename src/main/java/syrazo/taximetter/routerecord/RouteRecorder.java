package syrazo.taximetter.routerecord;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.odb.TempData;

/**
 * Records the trip's route into TempData "temp_route" (a JSON array of points {lat, lng, sp, t},
 * sp in whole km/h, plus the stage address "st" and its time "stt" where one was found), and the
 * manual stop points into "temp_stopjson", so both survive a restart of the meter service.
 */
public class RouteRecorder {

    /** A new route point needs this many metres from the previous one. */
    private static final float MIN_POINT_DISTANCE = 20f;

    private final TempData tempData;
    private final boolean stageTimeSave;
    private final boolean saveStage;

    private JSONArray route = new JSONArray();
    private JSONArray manualPoints = new JSONArray();
    private Location lastFix;
    private Location lastPoint;

    private boolean stageFound = false;
    private String stageAddress = "";
    private String stageTime = "";

    /** taxiMode and fixedPrice do not change what is recorded. */
    public RouteRecorder(Context context, boolean stageTimeSave, boolean taxiMode, boolean fixedPrice) {
        this.tempData = new TempData(context);
        this.stageTimeSave = stageTimeSave;
        this.saveStage = new AppSettings(context, "SyrazoAjokki").getBooleanDefFalse("savestages");
    }

    /** Keeps the latest fix, where a manual point is placed. */
    public void locDataHandle(Location location) {
        lastFix = location;
    }

    /** Adds the fix to the route unless paused or too close to the previous point. */
    public void updateRoute(Location location, boolean paused, TempData temp) {
        if (paused || location == null) {
            return;
        }
        if (lastPoint != null && location.distanceTo(lastPoint) < MIN_POINT_DISTANCE && !stageFound) {
            return;
        }
        try {
            JSONObject point = new JSONObject();
            point.put("lat", location.getLatitude());
            point.put("lng", location.getLongitude());
            point.put("sp", Math.round(location.getSpeed() * 3.6f));
            point.put("t", location.getTime());
            if (stageFound) {
                point.put("st", stageAddress);
                point.put("stt", stageTime);
                stageFound = false;
            }
            route.put(point);
            lastPoint = location;
            temp.setStringVal("temp_route", route.toString());
        } catch (JSONException e) {
            Log.e("RouteRecorder", e.toString());
        }
    }

    /** Restores the route and the manual points of an unfinished trip. */
    public void ResetTempData(TempData temp) {
        route = parse(temp.getStringVal("temp_route"));
        manualPoints = parse(temp.getStringVal("temp_stopjson"));
    }

    private static JSONArray parse(String json) {
        try {
            return json.length() > 0 ? new JSONArray(json) : new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Whether stage addresses are queried ("savestages"). */
    public boolean GetSaveStage() {
        return saveStage;
    }

    /** Whether stage addresses are saved with their time. */
    public boolean GetStageTimeSave() {
        return stageTimeSave;
    }

    /** true: the stage address found is put on the next route point; false: none was found. */
    public void StageSetter(boolean found) {
        stageFound = found;
    }

    public void SetStageAddress(String address) {
        stageAddress = address;
    }

    public void setStateTime(String time) {
        stageTime = time;
    }

    /** Adds a stop point (time, desc, addr) at the latest fix; it gets an "id" for RemoveManualPoint. */
    public void AppendManualPoint(JSONObject point) {
        try {
            if (!point.has("id")) {
                point.put("id", String.valueOf(System.currentTimeMillis()));
            }
            if (lastFix != null && !point.has("lat")) {
                point.put("lat", lastFix.getLatitude());
                point.put("lng", lastFix.getLongitude());
            }
        } catch (JSONException e) {
            Log.e("RouteRecorder", e.toString());
        }
        manualPoints.put(point);
        tempData.setStringVal("temp_stopjson", manualPoints.toString());
    }

    public void RemoveManualPoint(String id) {
        for (int i = manualPoints.length() - 1; i >= 0; i--) {
            JSONObject point = manualPoints.optJSONObject(i);
            if (point != null && id.equals(point.optString("id"))) {
                manualPoints.remove(i);
            }
        }
        tempData.setStringVal("temp_stopjson", manualPoints.toString());
    }

    public String getManualAppendPointString() {
        return manualPoints.toString();
    }
}
