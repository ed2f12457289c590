/*
 * Reads an integer odometer reading from a text field. Send passes it to the host's
 * onSendOdoBroadcast and then closes through onCloseOdoQuery; Cancel only closes. The host is
 * checked in onAttach and released in onDetach.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

/**
 * Asks the odometer reading at the start of a trip and hands it to the activity, which sends it
 * to the meter service.
 */
public class odoQueryFragment extends Fragment {

    private OnOdoQueryView mListener;

    public odoQueryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_odo_query, container, false);
        final EditText odo = (EditText) rootView.findViewById(R.id.odovalue);

        rootView.findViewById(R.id.odosend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int odometer;
                try {
                    // Only whole numbers parse: "12345" or " 12345 " pass. "123.4", empty text or
                    // a value beyond int range throw, which leaves the form open with an error on
                    // the field and nothing sent.
                    odometer = Integer.parseInt(odo.getText().toString().trim());
                } catch (NumberFormatException e) {
                    odo.setError(getString(R.string.odo_query_hint));
                    return;
                }
                // The reading is handed over before the close call, so the host has the value
                // before it removes this view.
                mListener.onSendOdoBroadcast(odometer);
                mListener.onCloseOdoQuery();
            }
        });
        rootView.findViewById(R.id.odocancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCloseOdoQuery();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnOdoQueryView) {
            mListener = (OnOdoQueryView) context;
        } else {
            // A host without OnOdoQueryView fails at attach rather than on the first tap.
            throw new ClassCastException(context + " must implement OnOdoQueryView");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

    public interface OnOdoQueryView {
        void onCloseOdoQuery();

        void onSendOdoBroadcast(int odometer);
    }
}
