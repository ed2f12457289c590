/*
 * Reads the saved trips once from dbHandle.getAllTracks, using the current driver's name and the
 * admin check from Users. It shows them in a two-line ListView. Each row's first line holds the
 * date and fare with the currency symbol, and its second line holds the distance and the start and
 * end addresses. A tap parses the trip's route into a JSONArray and hands it to the host's
 * showRoute. A long press passes the trip's ID and JSON record to showJsonFragment. Both listeners
 * index the same final list the adapter shows, so a list position is always an index into trips.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.TripRecord;
import syrazo.taximetter.dbHandle;
import syrazo.utils.GenUtils;
import syrazo.utils.helpperUtils;
import users.models.Users;

import java.util.List;

import org.json.JSONArray;

/**
 * The saved trips, newest first: all drivers' for an admin, else the current driver's. A picked
 * trip's route is drawn on the map through the host; a long press opens its points editor.
 */
public class HistoryFragment extends Fragment {

    /**
     * Set in onAttach; a host that does not implement OnHistoryView fails there with
     * ClassCastException.
     */
    private OnHistoryView mCallback;

    /**
     * The hosting activity must implement this.
     */
    public interface OnHistoryView {
        void onCloseHistoryView();
        void showRoute(JSONArray points, boolean finishView);
        void showReceipe(boolean idonothing, boolean resetUI);
        void showJsonFragment(String uniqueid, String json);
    }

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCallback = (OnHistoryView) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        AppSettings settings = new AppSettings(getContext(), "SyrazoAjokki");
        // The one driver name decides both the admin check and, for a non-admin, which trips are
        // loaded.
        String driver = settings.getDbString("taxidriver", false);
        // The stored currency code, "EUR" when unset, becomes the symbol appended to each fare.
        final String currency = helpperUtils.getCurrencySym(settings.getDbDefStr("taxicurrency", "EUR"));
        boolean admin = new Users(getContext()).isUserAdmin(driver);
        // The list is read once, when the view is created; it does not change while the view
        // exists.
        final List<TripRecord> trips = dbHandle.getInstance(getContext()).getAllTracks("0", "0", admin, driver);

        ListView list = view.findViewById(R.id.history_list);
        // When trips is empty, the list hides and the history_empty view shows instead.
        list.setEmptyView(view.findViewById(R.id.history_empty));
        // The base adapter fills text1 from each item's toString(); getView then overwrites both
        // lines.
        list.setAdapter(new ArrayAdapter<TripRecord>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, trips) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // For a fare of 12.5 with symbol "€", the first line reads the date, two spaces,
                // then "12.5€", with no space before the symbol.
                TripRecord t = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(t.getDate() + "  " + t.getFare() + currency);
                ((TextView) row.findViewById(android.R.id.text2)).setText(t.getDistance() + "  " + t.getStartAddr() + " - " + t.getEndAddr());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Any exception, such as a route that is not a JSON array, shows the noroute
                    // toast instead of drawing. true is passed as finishView.
                    mCallback.showRoute(new JSONArray(trips.get(position).getRoute()), true);
                } catch (Exception e) {
                    GenUtils.showToast(getString(R.string.noroute), getContext());
                }
            }
        });
        // A long press opens the trip's points editor.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The numeric ID is passed as a string. Returning true consumes the long press, so
                // the normal click handler does not also run.
                mCallback.showJsonFragment(String.valueOf(trips.get(position).getID()), trips.get(position).getJSONDataRecord());
                return true;
            }
        });
        return view;
    }
}
