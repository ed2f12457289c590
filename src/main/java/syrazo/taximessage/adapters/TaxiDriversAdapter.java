/*
 * Binds pending ride requests to list rows showing the customer, ride id and ride type, inflating
 * ride_row only when no recycled row is offered. The list passed in becomes the adapter's backing
 * list, so changing it and calling notifyDataSetChanged refreshes the rows.
 */
package syrazo.taximessage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrazo.trippilite.R;

import syrazo.taximetter.models.PendingRequest;

import java.util.List;

/**
 * Ride request rows: the customer, the ride id and the ride type.
 */
public class TaxiDriversAdapter extends ArrayAdapter<PendingRequest> {

    public TaxiDriversAdapter(Context context, List<PendingRequest> rides) {
        super(context, R.layout.ride_row, rides);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.ride_row, parent, false);
        // getItem reads the backing list at this position; all three fields are set on every bind,
        // so a recycled row shows none of an earlier ride.
        PendingRequest r = getItem(position);
        ((TextView) row.findViewById(R.id.ride_customer)).setText(r.getCustomer());
        ((TextView) row.findViewById(R.id.ride_id)).setText(r.getRide_id());
        ((TextView) row.findViewById(R.id.ride_type)).setText(r.getRide_type());
        return row;
    }
}
