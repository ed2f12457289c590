/*
 * Shows the customer and route of one ride request in the "Passenger Information" screen. The
 * fragment inflates its layout, takes the PendingRequest from its arguments and copies six of its
 * text fields into matching TextViews. It holds no state, so every recreation reads the arguments
 * again.
 */
package syrazo.taximessage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import syrazo.taximetter.models.PendingRequest;

/**
 * "Passenger Information": the customer and the route of one ride request, passed as the
 * Serializable argument "data".
 */
public class AcceptedDetailFragment extends Fragment {

    public AcceptedDetailFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.accepted_detail_fragment, container, false);
        // The arguments must carry a PendingRequest under the key "data"; the cast takes it as
        // that type before any field is read.
        PendingRequest ride = (PendingRequest) getArguments().getSerializable("data");
        ((TextView) view.findViewById(R.id.detail_customer)).setText(ride.getCustomer());
        ((TextView) view.findViewById(R.id.detail_phone)).setText(ride.getCustomer_phone());
        ((TextView) view.findViewById(R.id.detail_pickup)).setText(ride.getPickup_address());
        ((TextView) view.findViewById(R.id.detail_drop)).setText(ride.getDrop_address());
        ((TextView) view.findViewById(R.id.detail_time)).setText(ride.getPickup_time());
        ((TextView) view.findViewById(R.id.detail_status)).setText(ride.getStatus());
        return view;
    }
}
