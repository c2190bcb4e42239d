/*
 * Shows the accounts followed by the user named in the "username" argument, as a pull-to-refresh
 * list. onCreateView inflates the layout once and reuses it, initViews wires the views and the
 * refresh gesture, and fetchFollowingList asks BaasBox for the list and fills an adapter in the
 * callback. The result is applied only while a CommunityFrag occupies frame_container, and that
 * fragment also receives the filtered count. onDestroyView aborts the pending request so the
 * callback no longer reaches views that are gone.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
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

public class FollowingFrag extends TrackedFragment {
    /**
     * Inflated once and returned again on later onCreateView calls, so the views found in
     * initViews stay valid.
     */
    private View rootView;

    ListView followingList;
    ArrayList<BaasUser> followingUserList;

    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;
    TextView emptyTitleTv, emptyInfoTv;
    LinearLayout emptyLayout;
    CircleProgressBar pBar;

    RequestToken followingToken;
    PullRefreshLayout layout;

    /**
     * False shows the circular progress bar during a fetch; true hides it because the
     * pull-to-refresh spinner is already showing. Only the refresh listener sets it, and this
     * class never resets it.
     */
    boolean hideLoader = false;
    long startMillis;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.followers_frag, container, false);

            initViews();
        } else {
            // A reused view may still be attached to its previous container, and detaching it lets
            // it be returned again. A null parent throws, which is only logged.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        manager = act.getSupportFragmentManager();

        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can return null when nothing has focus, so the keyboard-hide call may
        // throw; the exception is caught and logged.
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);
        return rootView;
    }

    void initViews() {
        layout = (PullRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(0);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hideLoader = true;
                fetchFollowingList();
            }
        });

        pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
        pBar.setVisibility(View.VISIBLE);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_ll);
        emptyLayout.setVisibility(View.GONE);
        emptyTitleTv = (TextView) rootView.findViewById(R.id.empty_title_tv);
        emptyInfoTv = (TextView) rootView.findViewById(R.id.empty_info_tv);

        followingList = (ListView) rootView.findViewById(R.id.followers_list);
    }

    public void removeListAdapter() {
        // Requires initViews to have run; otherwise followingList is null.
        followingList.setAdapter(null);
    }

    /**
     * Does nothing when the fragment has no arguments. Each call replaces followingToken, so
     * onDestroyView aborts only the latest request.
     */
    public void fetchFollowingList() {
        startMillis = System.currentTimeMillis();
        if (getArguments() != null) {
            final String userEmail = getArguments().getString("username");
            BaasUser user = BaasUser.withUserName(userEmail);

            if (!hideLoader) {
                if (pBar == null && rootView != null) {
                    pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
                }

                if (pBar != null) {
                    pBar.setVisibility(View.VISIBLE);
                }
            } else {
                // This branch needs rootView to be inflated already, because it looks up the bar
                // without a null check.
                if (pBar == null) {
                    pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
                }
                pBar.setVisibility(View.GONE);
            }

            followingToken = user.following(new BaasHandler<List<BaasUser>>() {
                @Override
                public void handle(BaasResult<List<BaasUser>> res) {
                    // The fragment may have detached before the response arrived, and act,
                    // getString and the views are unusable then, so the result is dropped.
                    if (isAdded()) {
                        if (res.isSuccess()) {
                            followingUserList = new ArrayList<BaasUser>(res.value());

                            ArrayList<JsonObject> jsonFollowingUserList = new ArrayList<JsonObject>();

                            // The list, the count and the loaders are updated only when the
                            // current fragment in frame_container is a CommunityFrag. Otherwise
                            // the progress bar and the spinner are left as they are.
                            if (manager.findFragmentById(R.id.frame_container) instanceof CommunityFrag) {
                                // Drops the account with the fixed excluded name and builds JSON
                                // rows from the rest. Decrementing i after a removal keeps both
                                // lists index-aligned. For [A, X, B] with X excluded: i=0 adds A;
                                // i=1 removes X and rechecks index 1, which is now B; B then lands
                                // at JSON index 1. The count reported is 2.
                                for (int i = 0; i < followingUserList.size(); i++) {
                                    if (followingUserList.get(i).getName().equals("Hair App")) {
                                        followingUserList.remove(i);
                                        // the next user has moved into this index
                                        i--;
                                    } else {
                                        jsonFollowingUserList.add(followingUserList.get(i).getScope(BaasUser.Scope.REGISTERED));
                                        jsonFollowingUserList.get(i).put("_author", followingUserList.get(i).getName());
                                    }
                                }

                                ((CommunityFrag) manager.findFragmentById(R.id.frame_container)).updateFollowingCount("" + followingUserList.size());
                                FollowListAdapter adapter = new FollowListAdapter(act, manager, jsonFollowingUserList, false);
                                followingList.setAdapter(adapter);
                                layout.setRefreshing(false);

                                // The cached following_count is updated only when the viewed user
                                // matches the "email" preference, that is, for the signed-in
                                // user's own list.
                                if (userEmail.equals(SharedPreferenceWriter.getInstance(act).getString("email")))
                                    SharedPreferenceWriter.getInstance(act).writeIntValue("following_count", followingUserList.size());

                                // Sends the elapsed milliseconds since startMillis. A fetch
                                // started at 1000 and finished at 1450 reports 450.
                                getTracker().send(new HitBuilders.TimingBuilder()
                                        .setCategory("Following page")
                                        .setValue(System.currentTimeMillis() - startMillis).setLabel("Load Time").build());

                                // Emptiness is judged on the server result before the excluded
                                // account is removed.
                                if (res.value().size() == 0) {
                                    emptyLayout.setVisibility(View.VISIBLE);

                                    // For someone else's list, the hint text is hidden and the
                                    // title becomes the oops message. For the user's own list, the
                                    // layout's default texts stay.
                                    if (!getArguments().getString("username").equals(SharedPreferenceWriter.getInstance(act).getString("email"))) {
                                        emptyInfoTv.setVisibility(View.INVISIBLE);
                                        emptyTitleTv.setText(getString(R.string.oops));
                                    }
                                } else {
                                    emptyLayout.setVisibility(View.GONE);
                                }
                                pBar.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Stops both loaders so the user can pull again to retry.
                            pBar.setVisibility(View.INVISIBLE);
                            layout.setRefreshing(false);
                            Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (followingToken != null) followingToken.abort();
        super.onDestroyView();
    }
}
