package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an intermediate stop of the running trip: the reason and the address go to the meter
 * service as one point with the time of the stop ("HH:mm", as the service writes stage times).
 */
public class StopQueryFragment extends Fragment {

    private OnStopQueryFragment mListener;

    public StopQueryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stop_query, container, false);
        final EditText desc = (EditText) rootView.findViewById(R.id.stopdesc);
        final EditText addr = (EditText) rootView.findViewById(R.id.stopaddr);

        rootView.findViewById(R.id.stopsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject point = new JSONObject();
                try {
                    point.put("time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
                    point.put("desc", desc.getText().toString());
                    point.put("addr", addr.getText().toString());
                } catch (JSONException e) {
                    Log.e("StopQuery", e.toString());
                }
                mListener.sendOBJtoService(point);
                // Closed the way the back key closes it, so the activity clears its open-fragment state.
                requireActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.stopcancel).setOnClickListener(new View.OnClickListener() {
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
        if (context instanceof OnStopQueryFragment) {
            mListener = (OnStopQueryFragment) context;
        } else {
            throw new ClassCastException(context + " must implement OnStopQueryFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnStopQueryFragment {
        /** Hands the stop (JSON time, desc, addr) to the meter service. */
        void sendOBJtoService(JSONObject point);
    }
}
