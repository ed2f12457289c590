/*
 * Collects a free-text traffic message. Send reads the stored "token" setting and passes it with
 * the text to the host's LaunchPOISend. Both Send and Cancel then leave through the activity's
 * back handling. The host is checked in onAttach and released in onDetach.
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

import syrazo.taximetter.AppSettings;

/**
 * The traffic-warning form: the message goes out through the activity, which posts it with the
 * current position, signed with the login token.
 */
public class trafficFragment extends Fragment {

    private OnTrafficView mListener;

    public trafficFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_traffic, container, false);
        final EditText msg = (EditText) rootView.findViewById(R.id.trafficmsg);

        rootView.findViewById(R.id.trafficsend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is read at tap time, so whatever value is stored at that moment is
                // sent.
                String token = new AppSettings(requireContext(), "SyrazoAjokki").getDbString("token", false);
                // The text goes out as typed, with no trimming or empty check.
                mListener.LaunchPOISend(token, msg.getText().toString());
                // The form is left by a back press instead of a fragment removal, so the
                // activity's back handling decides what shows next.
                requireActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.trafficcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTrafficView) {
            mListener = (OnTrafficView) context;
        } else {
            // A host without OnTrafficView fails at attach.
            throw new ClassCastException(context + " must implement OnTrafficView");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnTrafficView {
        void LaunchPOISend(String token, String msg);
    }
}
