/*
 * Shows a paged list of the user's buddies loaded from the server plugin
 * "plugin/fragment.buddies". The fragment inflates its view once and reuses it when it is created
 * again, so the list, adapter and paging state survive a trip through the back stack.
 * Pull-to-refresh and reaching the list end both call getBuddies. getBuddies posts the current
 * page number and the stored email, appends each returned "data" object to users, and then
 * advances pageNumber. A refresh resets pageNumber to 0, so the next response builds a new list
 * and adapter instead of appending.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.FollowListAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.List;

public class BuddiesFrag extends TrackedFragment {

    private View rootView;
    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;
    PullRefreshLayout layout;
    CircleProgressBar pBar;
    ListView buddiesLv;
    FollowListAdapter adapter;
    String userEmail;
    ArrayList<JsonObject> users;
    List<BaasUser> followingList;
    RequestToken followingToken, buddiesToken;
    /**
     * Index of the next page to request; 0 means the next successful response starts a fresh list,
     * and it is only advanced after a successful response.
     */
    int pageNumber = 0;
    boolean userScrolled;
    int mLastFirstVisibleItem;
    /**
     * The lastItem value that last triggered a load, so repeated onScroll calls while the same
     * list end stays visible send only one request.
     */
    private int preLast;
    /**
     * Set by pull-to-refresh; while true, loads leave the circular bar hidden because the swipe
     * indicator already shows progress.
     */
    boolean hideLoader = false;
    /**
     * Start time for the Analytics load-time hit sent after each successful page; it is set only
     * in fetchFollowingList.
     */
    long startMillis;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        act = getActivity();

        // The view is built once; later onCreateView calls reuse it so the loaded buddies and page
        // counter are kept.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.buddies_frag, container, false);

            initViews();  // initialization of views
        }
        else {
            // The cached view can still be attached to its previous container, and adding it again
            // would throw; when it has no parent the NullPointerException is caught here.
            try {
                ViewGroup parent = (ViewGroup)rootView.getParent();
                parent.removeView(rootView);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // A refresh spinner left running when the view was detached would otherwise keep
            // spinning on return.
            if (layout != null)
                layout.setRefreshing(false);
        }

        manager = act.getSupportFragmentManager();

        // Hide keyboard if any was visible
        InputMethodManager inputManager = (InputMethodManager)act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, and the catch absorbs the resulting
        // exception.
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        ((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct)act).setTopSearchVisibility(View.GONE);

        return rootView;
    }

    /************************************************************************
     * all initialize and define function
     ***********************************************************************/
    void initViews() {

        layout = (PullRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(0);
        //refresh listener
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging at page 0, so the response replaces the list rather
                // than appending duplicates.
                hideLoader = true;
                mLastFirstVisibleItem=0;
                pageNumber=0;
                getBuddies();
            }
        });

        pBar = (CircleProgressBar)rootView.findViewById(R.id.p_bar);
        pBar.setVisibility(View.VISIBLE);

        userEmail = SharedPreferenceWriter.getInstance(act).getString("email");
        buddiesLv = (ListView)rootView.findViewById(R.id.buddies_list);
        buddiesLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                buddiesLv.getFirstVisiblePosition();
                // Only a real touch scroll arms paging, so onScroll calls caused by layout or
                // adapter updates before the user touches the list never load more.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (userScrolled) {

                    int currentFirstVisibleItem = buddiesLv.getFirstVisiblePosition();
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                    // Example: with first item 10 and 8 visible, lastItem is 18; if totalItemCount
                    // is also 18 the end is visible and page loading starts, and preLast becomes
                    // 18 so the next trigger waits until new rows raise the total, e.g. to 28.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if(lastItem == totalItemCount) {
                        if (preLast != lastItem) { //to avoid multiple calls for last item
                            getBuddies();
                            preLast = lastItem;
                        }
                    }
                }

            }
        });
    }

    void fetchFollowingList() {

        startMillis = System.currentTimeMillis();
        String userEmail = SharedPreferenceWriter.getInstance(act).getString("email");
        final BaasUser user = BaasUser.withUserName(userEmail);

        if (!hideLoader)
            pBar.setVisibility(View.VISIBLE);

        // On success the following list is stored and the buddies load starts; on failure the
        // loaders stop, an error is shown and the fragment is popped off the back stack.
        followingToken = user.following(new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                if (res.isSuccess()) {
                    followingList = res.value();

                    getBuddies();
                }
                else {
                    pBar.setVisibility(View.GONE);
                    layout.setRefreshing(false);
                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    manager.popBackStack();
                }
            }
        });
    }

    void getBuddies() {

        if (!hideLoader)
            pBar.setVisibility(View.VISIBLE);

        String email = SharedPreferenceWriter.getInstance(act).getString("email");
        BaasBox.getDefault();
        // The request body carries the page index and the stored email, and the answer is read
        // from its "data" array.
        BaasBox.rest().async(Rest.Method.POST, "plugin/fragment.buddies",
                new JsonObject().put("page", pageNumber).put("email", email), true, new BaasHandler<JsonObject>() {
                    @Override
                    public void handle(final BaasResult<JsonObject> res) {
                        if (res.isSuccess()) {

                            // Page 0 gets a new list and adapter, which drops any rows from before
                            // a refresh; later pages append to the existing users list, which the
                            // adapter holds.
                            if (pageNumber == 0) {
                                users = new ArrayList<JsonObject>();
                                adapter = new FollowListAdapter(act, manager, users, true);
                                buddiesLv.setAdapter(adapter);
                            }

                            JsonArray pluginDataList = res.value().getArray("data");
                            // Each returned object is appended in server order, with the adapter
                            // notified after every addition.
                            for (int i=0; i<pluginDataList.size(); i++) {
                                users.add(pluginDataList.getObject(i));
                                adapter.notifyDataSetChanged();
                            }

                            // The swipe indicator is cleared on the first page; for later pages
                            // the adapter is notified once more after the loop.
                            if (pageNumber == 0)
                                layout.setRefreshing(false);
                            else
                                adapter.notifyDataSetChanged();

                            // Sending Google Analytics TimingHit
                            getTracker().send(new HitBuilders.TimingBuilder()
                                    .setCategory("My Buddies page")
                                    .setValue(System.currentTimeMillis() - startMillis)
                                    .setLabel("Load Time")
                                    .build());

                            // A failed request leaves pageNumber unchanged, so the same page is
                            // asked for again by the next load.
                            pageNumber++;
                            pBar.setVisibility(View.GONE);
                            layout.setRefreshing(false);
                        }
                        else {
                            pBar.setVisibility(View.GONE);
                            layout.setRefreshing(false);
                            // The answer can come after the screen is left, when getString throws.
                            if (isAdded()) {
                                Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                                manager.popBackStack();
                            }
                        }
                    }
                });
    }
}
