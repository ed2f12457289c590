/*
 * Builds the history screen as one TabHost with two tabs. The trips tab hosts a HistoryFragment as
 * a child fragment. The works tab is a plain list of work shifts that the database returns for the
 * stored driver. The close button casts the host activity to HistoryFragment.OnHistoryView, so the
 * host has to implement that interface.
 */
package syrazo.taximetter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;
import syrazo.worktime.models.Works;
import users.models.Users;

import java.util.ArrayList;

/**
 * The history screen: a tab of saved trips (HistoryFragment) and a tab of work shifts. The close
 * button goes to the host's onCloseHistoryView.
 */
public class TabbedHistory extends Fragment {

    public TabbedHistory() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_history, container, false);
        // The host is cast on each tap rather than at attach, so the interface is only needed once
        // the button is pressed.
        view.findViewById(R.id.history_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryFragment.OnHistoryView) getActivity()).onCloseHistoryView();
            }
        });

        TabHost tabs = view.findViewById(R.id.history_tabs);
        // setup() has to run before addTab when the TabHost comes from a layout; each tab's
        // content is a view id inside that same layout.
        tabs.setup();
        tabs.addTab(tabs.newTabSpec("trips").setIndicator(getString(R.string.trips)).setContent(R.id.history_trips));
        tabs.addTab(tabs.newTabSpec("works").setIndicator(getString(R.string.works)).setContent(R.id.history_works));

        // Only on first creation: after a configuration change the child fragment manager restores
        // the HistoryFragment itself, and replacing it again would drop the restored one and its
        // state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.history_trips, new HistoryFragment()).commit();
        }

        AppSettings settings = new AppSettings(getContext(), "SyrazoAjokki");
        String driver = settings.getDbString("taxidriver", false);
        // Both the admin flag and the stored driver name go to getAllWorks, which picks the rows
        // shown.
        boolean admin = new Users(getContext()).isUserAdmin(driver);
        ArrayList<String> rows = new ArrayList<String>();
        for (Works w : dbHandle.getInstance(getContext()).getAllWorks(admin, driver)) {
            // Each row is date, start - end, hours to two decimals with "h", then the driver; 7.5
            // hours prints "7.50h", or "7,50h" where the default locale uses a decimal comma.
            rows.add(w.getDate() + "  " + w.getStartTime() + " - " + w.getEndTime() + "  "
                    + String.format("%.2f", w.getHours()) + "h  " + w.getDriver());
        }
        ListView works = view.findViewById(R.id.history_works);
        works.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
        return view;
    }
}
