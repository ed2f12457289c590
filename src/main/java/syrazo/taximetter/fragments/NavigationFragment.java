/*
 * Reads its start state from the arguments "picup", "taximode", "preset" and "location" in
 * onCreate, then wires the buttons in onCreateView. Both start buttons build a destination string
 * and call start(), which closes this view and then asks the host to StartNavigate. Search
 * geocodes on a background thread and posts back to the UI thread, where it fills the address
 * field and moves the map with jumpTo. The wait dialog is shown for the duration. Speech input is
 * launched from the activity with VOICE_REQUEST, and its text reaches onActivityResult here.
 * mListener is cleared in onDetach, and the UI-thread callback checks for that.
 */
package syrazo.taximetter.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Destination of a new trip: the address (typed, spoken or preset), a metered or a fixed-price
 * start, and whether Google Maps or Waze should navigate there. The activity starts the trip and
 * the navigation app in StartNavigate.
 */
public class NavigationFragment extends Fragment {

    /** The activity forwards this request code's result here (speech input). */
    private static final int VOICE_REQUEST = 100;

    /**
     * This is null after onDetach, which the geocoding callback checks before using it.
     */
    private OnNaviView mListener;
    private boolean mPickup;
    private boolean mTaxiMode;
    /**
     * Defaults to "" so the address field is set to empty text when no preset is passed.
     */
    private String mPreset = "";
    /**
     * This is null when no location argument is given; search() then looks the address up without
     * a bounding box.
     */
    private Location mLocation;
    private EditText mDestination;

    public NavigationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPickup = getArguments().getBoolean("picup");
            mTaxiMode = getArguments().getBoolean("taximode");
            // The default "" covers an arguments bundle without "preset".
            mPreset = getArguments().getString("preset", "");
            mLocation = getArguments().getParcelable("location");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        mDestination = (EditText) rootView.findViewById(R.id.navdest);
        mDestination.setText(mPreset);
        final CheckBox useNav = (CheckBox) rootView.findViewById(R.id.navusenav);
        // A pickup address is one to drive to.
        useNav.setChecked(mPickup);
        final EditText fixedPrice = (EditText) rootView.findViewById(R.id.navfixedprice);
        View fixedStart = rootView.findViewById(R.id.navfixed);
        // A fixed (contract) price is a taxi fare; the driving log mode has only the meter.
        if (!mTaxiMode) {
            fixedPrice.setVisibility(View.GONE);
            fixedStart.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.navmetered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = mDestination.getText().toString().trim();
                // Navigation needs both the checkbox and a non-blank address. For example, a
                // checked box with a blank address gives usenav false, dst "NONAV", a metered
                // start and a price of 0.
                start(useNav.isChecked() && address.length() > 0, destination(address), false, 0);
            }
        });
        fixedStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double price;
                try {
                    // The comma is replaced, so "12,50" parses as 12.5. Text that still fails
                    // shows an error on the field and starts nothing.
                    price = Double.parseDouble(fixedPrice.getText().toString().trim().replace(',', '.'));
                } catch (NumberFormatException e) {
                    fixedPrice.setError(getString(R.string.navi_fixed_price));
                    return;
                }
                String address = mDestination.getText().toString().trim();
                start(useNav.isChecked() && address.length() > 0, destination(address), true, price);
            }
        });
        rootView.findViewById(R.id.navsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is passed on; search() ignores blank input.
                search(mDestination.getText().toString().trim());
            }
        });
        rootView.findViewById(R.id.navvoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                try {
                    // The request is started from the activity, so the activity receives the
                    // result. If no speech recognizer is installed, the ActivityNotFoundException
                    // is only logged.
                    requireActivity().startActivityForResult(intent, VOICE_REQUEST);
                } catch (ActivityNotFoundException e) {
                    Log.e("NAVI", e.toString());
                }
            }
        });
        rootView.findViewById(R.id.navclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCloseNavigate();
            }
        });
        return rootView;
    }

    /** Closes this view first, so that what the trip start opens (the odometer query) stays. */
    private void start(boolean usenav, String dst, boolean maspoint, double fixedpriceval) {
        // If closing detaches this fragment, onDetach nulls mListener. The local copy keeps the
        // StartNavigate call working after onCloseNavigate.
        OnNaviView listener = mListener;
        listener.onCloseNavigate();
        listener.StartNavigate(usenav, dst, maspoint, fixedpriceval);
    }

    /**
     * The destination as both navigation apps take it after their prefix ("google.navigation:" and
     * "https://waze.com/ul?"); "NONAV" when there is none.
     */
    private static String destination(String address) {
        // Uri.encode percent-encodes the address; for example, "Main St 1" becomes
        // "q=Main%20St%201".
        return address.length() > 0 ? "q=" + Uri.encode(address) : "NONAV";
    }

    /** Looks the address up (near the current position when known) and shows the place found. */
    private void search(final String address) {
        // Blank input returns before the wait dialog is shown.
        if (address.length() == 0) return;
        // The application context is used because the worker thread may outlive this fragment and
        // its activity.
        final Context context = requireContext().getApplicationContext();
        // The dialog stays up until the UI-thread callback below clears it.
        mListener.setWaitDialog(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    Geocoder geocoder = new Geocoder(context);
                    if (mLocation != null) {
                        // The box spans one degree each way. At 60.17, 24.94 it covers latitude
                        // 59.17 to 61.17 and longitude 23.94 to 25.94, and at most one match is
                        // asked for.
                        found = geocoder.getFromLocationName(address, 1, mLocation.getLatitude() - 1, mLocation.getLongitude() - 1,
                                mLocation.getLatitude() + 1, mLocation.getLongitude() + 1);
                    } else {
                        found = geocoder.getFromLocationName(address, 1);
                    }
                } catch (Exception e) {
                    Log.e("NAVI", e.toString());
                }
                // The first match is used; a null or empty result gives null.
                final Address place = found != null && !found.isEmpty() ? found.get(0) : null;
                Activity activity = getActivity();
                // If the fragment is no longer attached, nothing is posted to the UI thread.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is null when the fragment detached before the lookup
                        // finished.
                        if (mListener == null) return;
                        mListener.setWaitDialog(false);
                        if (place != null) {
                            // getMaxAddressLineIndex is -1 when the address has no lines. The
                            // field is then left as typed, but the map still jumps to the
                            // coordinates.
                            if (place.getMaxAddressLineIndex() >= 0) mDestination.setText(place.getAddressLine(0));
                            mListener.jumpTo(new GeoPoint(place.getLatitude(), place.getLongitude()));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful speech result with data updates the field; a cancelled recognition
        // changes nothing.
        if (requestCode == VOICE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> spoken = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // RecognizerIntent lists its results most likely first, so the first entry is used.
            if (spoken != null && !spoken.isEmpty() && mDestination != null) mDestination.setText(spoken.get(0));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnNaviView is rejected at attach time rather than on the first button
        // press.
        if (context instanceof OnNaviView) {
            mListener = (OnNaviView) context;
        } else {
            throw new ClassCastException(context + " must implement OnNaviView");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach see null instead of a stale host.
        mListener = null;
    }

    public interface OnNaviView {
        void onCloseNavigate();

        /**
         * Starts the trip: usenav opens the navigation app to dst, maspoint is a fixed-price trip
         * of fixedpriceval.
         */
        void StartNavigate(boolean usenav, String dst, boolean maspoint, double fixedpriceval);

        void jumpTo(GeoPoint geoPoint);

        @Deprecated
        void locateMe(boolean g);

        void setWaitDialog(boolean set);
    }
}
