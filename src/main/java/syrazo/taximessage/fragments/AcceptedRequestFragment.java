/*
 * Shows a driver's rides sorted into five tabs: an inbox of locally stored messages, then pending,
 * accepted, completed and cancelled rides fetched from the server. onCreateView inflates the
 * layout, reads the "status" and "ride" arguments and calls bindView, which wires the tabs, arrow
 * buttons and pull-to-refresh lists and sends the first request. Each ride request in this class
 * goes through getAcceptedRequest, and the reply lands in AsyncGetResponse, which uses the shared
 * status field to pick the list that gets a new adapter. That means the list filled is the one
 * matching status when the reply arrives. A local broadcast receiver, registered in onCreateView
 * and onResume and removed in onPause and closeThis, jumps to the pending tab and reloads it when
 * a broadcast with extras comes in.
 */
package syrazo.taximessage.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrazo.trippilite.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import syrazo.taximessage.adapters.MessageAdapter;
import syrazo.taximessage.adapters.TaxiDriversAdapter;
import syrazo.taximessage.message.AssyncGet;
import syrazo.taximessage.message.Message;
import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;
import syrazo.taximetter.models.PendingRequest;
import syrazo.utils.helpperUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptedRequestFragment extends Fragment implements AssyncGet.AsyncPost{

    /**
     * Lists one to four hold ride results, and the fifth holds inbox messages read from the local
     * database.
     */
    ListView recyclerView5Inbox,recyclerView,recyclerView2,recyclerView3,recyclerView4;
    SwipeRefreshLayout swipeRefreshLayout,swipeRefreshLayout2,swipeRefreshLayout3,swipeRefreshLayout4,swipeRefreshLayout5Inbox;
    MessageAdapter inboxAdapter5;
    /**
     * One adapter per ride list, rebuilt from scratch on every successful non-empty reply.
     */
    TaxiDriversAdapter acceptedRequestAdapter,acceptedRequestAdapter2,acceptedRequestAdapter3,acceptedRequestAdapter4;
    /**
     * status is the ride status of the tab being loaded and decides where a reply goes. mStatus
     * and mRide come from the fragment arguments and only steer the first screen shown. userid and
     * key are read from settings in bindView.
     */
    String userid="",key="",status,mStatus,mRide,user_id = "";
    AppSettings settings;
    TextView txt_error;
    private View view;
    private OnAcceptView mCallback;
    /**
     * Index of the selected tab used by the arrow buttons: 0 is the inbox, and 1 to 4 are pending,
     * accepted, completed and cancelled, in the order bindView adds them.
     */
    int mCurrentTab = 0;
    public ProgressBar progressBar,progressBar2,progressBar3,progressBar4;


    /**
     * The host activity must implement this; onCreateView throws otherwise. closeThis calls
     * onCloseAbout after removing the fragment.
     */
    public interface OnAcceptView {
        public void onCloseAbout();
    }

    /**
     * Moves one tab right or left, clamped to the range 0 to 4, then scrolls the tab strip so the
     * new tab sits in the middle.
     */
    private void changeTab(boolean next){
        TabHost tabs = (TabHost) view.findViewById(R.id.tabshost);
        HorizontalScrollView hz =  (HorizontalScrollView) view.findViewById(R.id.hzscroll);
        Log.i("ZOOM", "CHANGE INDEX:" + mCurrentTab + " NEXT:" + next);
        if(next){
            if(mCurrentTab < 4) {
                Log.i("ZOOM", "CURRENT:" + mCurrentTab);
                // The pre-increment moves the index first, so a call at index 1 selects tab 2. At
                // 4 nothing happens.
                tabs.setCurrentTab(++mCurrentTab);
                Log.i("ZOOM", "NEXT:" + mCurrentTab);
                tabs.getTabWidget().setCurrentTab(mCurrentTab);
                int pos = tabs.getVerticalScrollbarPosition();
                Log.i("ZOOM", "Pos:" + pos);
                View theTab = tabs.getCurrentTabView();
                // Centring offset: the tab's left edge minus half the spare width. With the tab at
                // left 300, width 100, and a 400-wide strip, this gives 300 - (400 - 100) / 2 =
                // 150.
                int scrollPos = theTab.getLeft() - (hz.getWidth() - theTab.getWidth()) / 2;
                hz.smoothScrollTo(scrollPos, 0);
            }
        }else{
            // At index 0, the inbox, going left does nothing.
            if(mCurrentTab > 0){
                tabs.setCurrentTab(--mCurrentTab);
                tabs.getTabWidget().setCurrentTab(mCurrentTab);
                View theTab = tabs.getCurrentTabView();
                int scrollPos = theTab.getLeft() - (hz.getWidth() - theTab.getWidth()) / 2;
                hz.smoothScrollTo(scrollPos, 0);
            }
        }
    }

    /**
     * Removes this fragment, drops the broadcast receiver, then tells the host so it can restore
     * its own screen.
     */
    private void closeThis() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this).commit();
        //Unregistering receiver
        try {
            // The receiver may already be unregistered by onPause, so a failure here is only
            // logged.
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(mUpdate);
        }catch (Exception e){
            Log.e("RIDED",e.toString());
        }
        if (mCallback != null)
            mCallback.onCloseAbout();

    }

    /**
     * Turns a tab tag, which is the localised tab title, back into the status code the server
     * expects. A null tag gives "CANCELLED", and a non-null tag that matches no ride tab gives
     * null.
     */
    private String getStatus(String part){
        String status="CANCELLED";
        if(part != null) {
            if (part.equals(getString(R.string.accepted_request)))
                status = "ACCEPTED";
            else if(part.equals(getString(R.string.cancelled_request)))
                status = "CANCELLED";
            else if(part.equals(getString(R.string.completed_request)))
                status = "COMPLETED";
            else if(part.equals(getString(R.string.pending_request)))
                status = "PENDING";
            else
                status = null;
        }
        return status;
    }

    /**
     * Inverse of getStatus: maps a status code to its localised title for the action bar. A null
     * or unrecognised code gives an empty title.
     */
    private String setTitle(String part){
        String title = "";
        if(part==null)
            return title;
        switch (part){

            case "ACCEPTED":
                title = getString(R.string.accepted_request);
                break;
            case "PENDING":
                title = getString(R.string.pending_request);

                break;
            case "CANCELLED":
                title = getString(R.string.cancelled_request);
                break;
            case "COMPLETED":
                title = getString(R.string.completed_request);
                break;
        }

        return title;
    }

    /**
     * Callback from AssyncGet with the server reply. A reply of {"status":"success","data":[...]}
     * fills the list picked by status, and any other reply, or malformed JSON, shows a generic
     * error toast.
     */
    @Override
    public void AsyncGetResponse(JSONObject ret) {
        // A reply that comes after the screen is closed has nothing left to show.
        if (!isAdded()) return;
        // All four spinners and refresh indicators are cleared, whichever tab asked, since only
        // one reply is handled per call.
        progressBar.setVisibility(View.GONE);
        progressBar2.setVisibility(View.GONE);
        progressBar3.setVisibility(View.GONE);
        progressBar4.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout2.setRefreshing(false);
        swipeRefreshLayout3.setRefreshing(false);
        swipeRefreshLayout4.setRefreshing(false);
        try {

            Gson gson = new GsonBuilder().create();
            if(ret.has("status") && ret.getString("status").equalsIgnoreCase("success")){
                Log.i("RIDE","DATA:"+ret.getJSONArray("data").toString());
                Type type_array= new TypeToken<List<PendingRequest>>(){}.getType();
                JSONArray mAry = ret.getJSONArray("data");
                // Each entry is parsed here only to be logged. The list that is used is parsed in
                // one go from the same array below.
                for (int i=0;i<mAry.length();i++){
                    JSONObject j = mAry.getJSONObject(i);
                    Log.i("ADAPTER","ADD this:"+j.getString("customer"));
                    // A missing "customer" key makes getString throw a JSONException, which ends
                    // in the error toast before any list is updated.
                    PendingRequest r = gson.fromJson(j.toString(),PendingRequest.class);
                    Log.i("ADAPTER","ADD this2:"+r.getRide_id());
                    Log.i("ADAPTER","ADD this2:"+r.getRide_type());
                }
                List<PendingRequest> read_rides = gson.fromJson(ret.getJSONArray("data").toString(),type_array);
                Log.i("ADAPTER","LIST SIZE:"+read_rides.size());
                // An empty array shows the error text and only redraws the current list. Its
                // previous adapter stays in place.
                if (read_rides.size() == 0) {
                    txt_error.setVisibility(View.VISIBLE);
                    List<PendingRequest> empty_rides = new ArrayList<>();
                    if("PENDING".equals(status)){
                        recyclerView.invalidate();
                    }else if("ACCEPTED".equals(status)){
                        recyclerView2.invalidate();
                    }else if("CANCELLED".equals(status)){
                        recyclerView3.invalidate();
                    }else if("COMPLETED".equals(status)){
                        recyclerView4.invalidate();
                    }

                } else {
                    Log.i("ADAPTER","ELSE RESPONSE FOR:"+status);
                    txt_error.setVisibility(View.GONE);
                    if("PENDING".equals(status)){
                        acceptedRequestAdapter =  new TaxiDriversAdapter(getActivity(),read_rides);
                        recyclerView.setAdapter(acceptedRequestAdapter);
                        acceptedRequestAdapter.notifyDataSetChanged();
                        // When the fragment was opened for a pending ride, loading the pending
                        // list clears both new-message flags in settings and scrolls to the first
                        // row.
                        if("PENDING".equals(mStatus)){
                            settings.setBoolean("newmessage", false);
                            settings.setBoolean("newridemessage", false);
                            recyclerView.setSelection(0);
                        }
                    }else if("ACCEPTED".equals(status)){
                        acceptedRequestAdapter2 =  new TaxiDriversAdapter(getActivity(),read_rides);
                        recyclerView2.setAdapter(acceptedRequestAdapter2);
                        acceptedRequestAdapter2.notifyDataSetChanged();
                    }else if("COMPLETED".equals(status)){
                        acceptedRequestAdapter3 =  new TaxiDriversAdapter(getActivity(),read_rides);
                        recyclerView3.setAdapter(acceptedRequestAdapter3);
                        acceptedRequestAdapter3.notifyDataSetChanged();
                    }else if("CANCELLED".equals(status)){
                        acceptedRequestAdapter4 =  new TaxiDriversAdapter(getActivity(),read_rides);
                        recyclerView4.setAdapter(acceptedRequestAdapter4);
                        acceptedRequestAdapter4.notifyDataSetChanged();
                    }
                }

            }else{
                Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the whole screen once the view exists: action bar, arrow buttons, lists, spinners,
     * the first ride request, refresh listeners and the five tabs. It then jumps to the inbox or
     * pending tab if mStatus asks for it.
     */
    public void bindView(){
        Log.e("RIDED","Bind status:"+mStatus);
        // Assumes the host is an AppCompatActivity with a support action bar. onCreateView
        // installs the toolbar just before this is called.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.message));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setHasOptionsMenu(true);

        ImageButton right_arrow = (ImageButton)  view.findViewById(R.id.imageButton7);
        right_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(true);
            }
        });
        ImageButton left_arrow = (ImageButton)  view.findViewById(R.id.imageButton6);
        left_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(false);
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout2 = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh2);
        swipeRefreshLayout3 = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh3);
        swipeRefreshLayout4 = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh4);
        swipeRefreshLayout5Inbox = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh5);

        recyclerView = (ListView) view.findViewById(R.id.recyclerview);

        recyclerView2 = (ListView) view.findViewById(R.id.recyclerview2);

        recyclerView3 = (ListView) view.findViewById(R.id.recyclerview3);

        recyclerView4 = (ListView) view.findViewById(R.id.recyclerview4);

        recyclerView5Inbox = (ListView) view.findViewById(R.id.recyclerview5);

        txt_error = (TextView)view.findViewById(R.id.txt_error);
        settings = new AppSettings(getContext(),"SyrazoAjokki");

        // Credentials stored under these keys are sent with every ride request. Only userid goes
        // into the request body built here.
        userid = settings.getDbString("taxiuid",false);
        key = settings.getDbString("taxikey",false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarTab1);
        progressBar2 = (ProgressBar) view.findViewById(R.id.progressBarTab2);
        progressBar3 = (ProgressBar) view.findViewById(R.id.progressBarTab3);
        progressBar4 = (ProgressBar) view.findViewById(R.id.progressBarTab4);

        // The "status" argument both sets the title and chooses which rides the first request asks
        // for. Without arguments status stays null and the request is sent with a null status.
        Bundle bundle = getArguments();
        if (bundle != null) {
            status= bundle.getString("status");
            actionBar.setTitle(setTitle(status));
            Log.i("RIDE","Bundle not null "+status);
        }

        if(helpperUtils.haveNetworkConnection(getActivity())){
            getAcceptedRequest(userid,status,key);
        }else{
            Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
        }

        // Each of the four ride lists refetches for the current status field, not for a status
        // tied to that list. The refresh listeners turn off their own spinner first, and
        // getAcceptedRequest turns the one for the requested status back on.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(false);
                        if(helpperUtils.haveNetworkConnection(getActivity())){
                            getAcceptedRequest(userid,status,key);
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        swipeRefreshLayout2.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout2.setRefreshing(false);
                        if(helpperUtils.haveNetworkConnection(getActivity())){
                            getAcceptedRequest(userid,status,key);
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                        }

                    }
                }
        );
        swipeRefreshLayout3.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout3.setRefreshing(false);

                        if(helpperUtils.haveNetworkConnection(getActivity())){
                            getAcceptedRequest(userid,status,key);
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        swipeRefreshLayout4.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout4.setRefreshing(false);
                        if(helpperUtils.haveNetworkConnection(getActivity())){
                            getAcceptedRequest(userid,status,key);
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                        }

                    }
                }
        );

        // The inbox refresh only rereads the local database, so no network check is made.
        swipeRefreshLayout5Inbox.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout5Inbox.setRefreshing(false);
                        getMessages();
                    }
                }
        );

        // setup must be called before tabs are added to a TabHost found in a layout.
        TabHost tabs = (TabHost) view.findViewById(R.id.tabshost);
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec(getString(R.string.pending_request));
        spec = tabs.newTabSpec(getString(R.string.inbox));
        spec.setContent(R.id.tabinbox);
        spec.setIndicator(getString(R.string.inbox));
        tabs.addTab(spec);

        // Tab tags are the same localised strings that getStatus compares against, which is how a
        // tab change is mapped back to a status.
        spec = tabs.newTabSpec(getString(R.string.pending_request));
        spec.setContent(R.id.tabpending);
        spec.setIndicator(getString(R.string.pending_request));
        tabs.addTab(spec);

        spec = tabs.newTabSpec(getString(R.string.accepted_request));
        spec.setContent(R.id.tabaccepted);
        spec.setIndicator(getString(R.string.accepted_request));
        tabs.addTab(spec);

        spec = tabs.newTabSpec(getString(R.string.completed_request));
        spec.setContent(R.id.tabread);
        spec.setIndicator(getString(R.string.completed_request));
        tabs.addTab(spec);

        spec = tabs.newTabSpec(getString(R.string.cancelled_request));
        spec.setContent(R.id.tabcancelled);
        spec.setIndicator(getString(R.string.cancelled_request));
        tabs.addTab(spec);

        // Selecting a ride tab resets status, retitles the action bar, hides the error text and
        // fetches that status from the server.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Log.i("TXT", "TABID:" + tabId);
                // The inbox is recognised by its tag, and every other tag goes through getStatus.
                if (tabId.equals(getString(R.string.inbox))) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

                    actionBar.setTitle(getString(R.string.messages));
                    getMessages();
                } else {

                    status = getStatus(tabId);
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    actionBar.setTitle(setTitle(status));
                    txt_error.setVisibility(View.GONE);

                    if (helpperUtils.haveNetworkConnection(getActivity())) {
                        getAcceptedRequest(userid, status, key);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                    }
                }

            }

        });
        // Opened for the inbox: selects tab 0, centres it in the strip with the same offset
        // formula as changeTab, and loads messages.
        if("INBOX".equals(mStatus)){
            Log.e("RIDED","INBOX");
            actionBar.setTitle(getString(R.string.messages));
            HorizontalScrollView hz =  (HorizontalScrollView) view.findViewById(R.id.hzscroll);
            tabs.setCurrentTab(0);
            tabs.getTabWidget().setCurrentTab(0);
            View theTab = tabs.getCurrentTabView();
            int scrollPos = theTab.getLeft() - (hz.getWidth() - theTab.getWidth()) / 2;
            hz.smoothScrollTo(scrollPos, 0);
            getMessages();
        }
        /*
        * Select the pending tab and open the details of the given ride
        * */
        if("PENDING".equals(mStatus)){
            Log.e("RIDED","WE HAVE PENDING DATA");
            // Selecting tab 1 fires the tab listener, which sets status to PENDING and requests
            // the pending list.
            tabs.setCurrentTab(1);
            tabs.getTabWidget().setCurrentTab(1);
            PendingRequest p = null;
            JSONObject jsObj = null;
            try {
                // mRide is the ride as a JSON string passed in the "ride" argument. A null or
                // unparsable string leaves jsObj null.
                if(mRide != null)
                    jsObj = new JSONObject(mRide);
            } catch (JSONException e) {
                Log.e("RIDED",e.toString());
                e.printStackTrace();
            }
            Log.e("RIDED","WE HAVE PENDING DATA 2");
            p = new PendingRequest();
            if(jsObj != null && mRide != null){
                Log.e("RIDED","RIDE TO PendingRequest");
                p = new Gson().fromJson(jsObj.toString(),PendingRequest.class);
            }
            // The detail screen opens only when the ride's JSON parsed.
            if(p != null && jsObj != null){
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("data", p);
                Fragment fragment2 = new AcceptedDetailFragment();
                fragment2.setArguments(bundle2);
                // The detail screen is shown through the host's changeFragment, so the host must
                // be an AjokkiMainActivity here.
                AjokkiMainActivity a = (AjokkiMainActivity)getContext();
                a.changeFragment(fragment2,"Passenger Information");
            }
        }

    }

    /**
     * Builds the request body with the user id, the status and utype "1", shows the spinner for
     * the tab matching e_status, and posts to /rest/rides_for_user. A null or unknown status shows
     * no spinner but still sends the request.
     */
    public void getAcceptedRequest(String uid, String e_status, String key) {
        Log.i("RIDE","GET:"+e_status);
        JSONObject postVars = new JSONObject();
        try {
            // JSONObject.put only throws for non-finite numbers, so with these string values the
            // catch is not reached.
            postVars.put("id", uid);
            postVars.put("status",e_status);
            postVars.put("utype","1");
        }catch (Exception e){

        }
        txt_error.setVisibility(View.GONE);
        if("PENDING".equals(e_status)){
            swipeRefreshLayout.setRefreshing(true);
        }
        if("ACCEPTED".equals(e_status)){
            swipeRefreshLayout2.setRefreshing(true);
        }
        if("COMPLETED".equals(e_status)){
            swipeRefreshLayout3.setRefreshing(true);

        }
        if("CANCELLED".equals(e_status)){
            swipeRefreshLayout4.setRefreshing(true);
        }

        // This fragment is passed as the AsyncPost listener, so the reply comes back through
        // AsyncGetResponse.
        AssyncGet asyncGet = new AssyncGet(getContext(),this,postVars,"/rest/rides_for_user");
        asyncGet.execute();
    }

    /**
     * Fills the inbox from all messages in the local database, building a new adapter on each call
     * so earlier rows are not duplicated.
     */
    public void getMessages() {
        ArrayList<Message> mList = dbHandle.getInstance(getContext()).getMessages();
        List<Message> read_rides = new ArrayList<Message>();
        inboxAdapter5 =  new MessageAdapter(getContext());

        for (Message m: mList){
            Log.i("DBHANDLE","msg:"+m.getDate());
            inboxAdapter5.add(m);

        }
        recyclerView5Inbox.setAdapter(inboxAdapter5);
        inboxAdapter5.notifyDataSetChanged();
    }
    /**
     * Receiver for new-ride broadcasts. It is replaced with a fresh instance in onResume and
     * unregistered in onPause and closeThis.
     */
    UpdateReceiver mUpdate;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the host's menu items while this screen is open, leaving only the home-as-up
        // button handled in onOptionsItemSelected.
        menu.clear();
    }

    public AcceptedRequestFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view is kept in a field because bindView, changeTab, the receiver and the lifecycle
        // methods all look up widgets through it.
        view = inflater.inflate(R.layout.accepted_request_fragment, container, false);
        Toolbar subMenuToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        final AppCompatActivity host = (AppCompatActivity) getActivity();
        host.setSupportActionBar(subMenuToolbar);


        try {
            // The host must implement OnAcceptView. Any other activity gets a ClassCastException
            // at creation.
            mCallback = (OnAcceptView) host;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement SellFragmentListener");
        }


        // getArguments must not be null here. Both values are read before bindView, which branches
        // on mStatus.
        mStatus = getArguments().getString("status");
        mRide = getArguments().getString("ride");
        Log.e("RIDES","status:"+mStatus);
        Log.e("RIDES","status:"+mRide);
        bindView();
        mUpdate = new UpdateReceiver();
        // Registered right after bindView so a new-ride broadcast can reload the pending tab while
        // the screen is open.
        IntentFilter mIntentFilter = new IntentFilter("com.syrazo.taximetter.message.trippilite");
        try {
            Log.e("RIDES", "FRAGMENT START");
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(mUpdate, mIntentFilter);
        }catch (Exception e){
            Log.e("RIDES",e.toString());
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("FRAG", "OptionItem click" + item.getItemId());
        switch (item.getItemId()) {
            // The home-as-up arrow closes this screen instead of navigating up.
            case android.R.id.home:
                closeThis();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides these host items if the menu still has them. The try block lets a menu without
        // them pass silently.
        try {
            menu.findItem(R.id.action_locateme).setVisible(false);
            menu.findItem(R.id.action_gpsobd).setVisible(false);
            menu.findItem(R.id.action_dasboard).setVisible(false);
            menu.findItem(R.id.action_2d_map).setVisible(false);
        }catch (Exception e){

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // No new-ride messages while paused; onResume registers again
        try {
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(mUpdate);
        }catch (Exception e){
            Log.e("RIDES",e.toString());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops the receiver registered by onCreateView or by an earlier onResume before
        // registering a new one, so only one instance is active at a time.
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(mUpdate);
        mUpdate = new UpdateReceiver();
        IntentFilter mIntentFilter = new IntentFilter("com.syrazo.taximetter.message.trippilite");
        try {
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(mUpdate, mIntentFilter);
        }catch (Exception e){
            Log.e("RIDES",e.toString());
        }
    }


    /*
    * Class to receive new ride pending request
    * */
    class UpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri mData  = null;
            // We are selecting pending ride tab and making a call to
            // server to get pending rides and display them to user.
            if(intent.getData() != null){
                mData = intent.getData();
                String str = mData.toString();
            }

            if(intent.getExtras() != null){
                // status is set before the request so that the reply lands in the pending list.
                status="PENDING";
                final TabHost  tabs = (TabHost) view.findViewById(R.id.tabshost);

                if("PENDING".equals(status)){
                    swipeRefreshLayout.setRefreshing(true);
                    // Selecting tab 1 also triggers the tab listener's own pending request when
                    // another tab was selected before.
                    tabs.setCurrentTab(1);
                    getAcceptedRequest(userid,status,key);
                }
            }
        }
    }

}
