package syrazo.taximetter.models;

import java.util.Map;

/**
 * The driver position written to the Realtime Database node track_drivers/&lt;hash&gt;.
 * Public fields, so the database serializer writes each one as a child.
 */
public class Driver {

    public double lat;
    public double lng;
    public String hashId;
    public float bearing;
    public String token;
    public String smsPhone;
    public String taxiState;
    public Map<String, String> timestamp;
    public String tempTrackId;
    public String s1;
    public String followId;
    public String s2;

    public Driver(double lat, double lng, String hashId, float bearing, String token, String smsPhone,
                  String taxiState, Map<String, String> timestamp, String tempTrackId, String s1,
                  String followId, String s2) {
        this.lat = lat;
        this.lng = lng;
        this.hashId = hashId;
        this.bearing = bearing;
        this.token = token;
        this.smsPhone = smsPhone;
        this.taxiState = taxiState;
        this.timestamp = timestamp;
        this.tempTrackId = tempTrackId;
        this.s1 = s1;
        this.followId = followId;
        this.s2 = s2;
    }
}
