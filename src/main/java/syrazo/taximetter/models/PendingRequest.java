package syrazo.taximetter.models;

import java.io.Serializable;

/**
 * One ride request of the taxi-message server: an item of the "data" array that
 * /rest/rides_for_user returns, read with Gson.
 */
public class PendingRequest implements Serializable {

    private String ride_id;
    private String ride_type;
    private String status;
    private String customer;
    private String customer_phone;
    private String pickup_address;
    private String drop_address;
    private String pickup_time;

    public PendingRequest() {
    }

    public String getRide_id() { return ride_id; }

    public String getRide_type() { return ride_type; }

    public String getStatus() { return status; }

    public String getCustomer() { return customer; }

    public String getCustomer_phone() { return customer_phone; }

    public String getPickup_address() { return pickup_address; }

    public String getDrop_address() { return drop_address; }

    public String getPickup_time() { return pickup_time; }
}
