/*
 * Shows the search landing page with two rows of tags read from the "Searched_Items" collection:
 * up to five most-searched items by Count, then up to five most recent items by Millis, with user
 * entries left out of the recent row. The two requests are chained, since the popular handler
 * starts the recent fetch, and one progress dialog covers both. It is closed at the end of the
 * recent handler or when either request fails. Tapping a tag records it through MenuAct and opens
 * a SearchFrag. After a short delay, that fragment is told to run either a user search or a
 * product count, depending on the tag type. Both tag rows are rebuilt on every view creation.
 */
package com.torvario.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.RequestToken;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;

import java.util.List;

public class SearchLandingFrag extends Fragment {

    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;

    //Views
    CircleProgressDialog pDialog;
    /**
     * Inflated once and reused; initViews runs only on that first inflation, so pDialog and the
     * containers exist for every later creation.
     */
    private View rootView;

    //Container for recent and popular flow
    ViewGroup recentFlowContainer, popularFlowContainer;

    //requests
    RequestToken recentToken, popularToken;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // initialize the context
        act = getActivity();

        // inflate the root layout if its null
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_landing_frag, container,
                    false);
            initViews();
        } else {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // Taken from the current activity on each creation; openSearchTabPage uses it.
        manager = act.getSupportFragmentManager();

        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus can return null; the exception is caught and the keyboard is left as
            // it is.
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        ((MenuAct) act).setHeaderTxt("");
        ((MenuAct) act).setTopMenuVisibility(View.GONE);
        ((MenuAct) act).setTopSearchVisibility(View.VISIBLE);
        ((MenuAct) act).setListViewLocation();

        // Called on every creation, not only the first, so the tag rows are refreshed each time
        // the page is shown.
        getPopularTags();
        return rootView;
    }

    void initViews() {
        //progress dialog
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        recentFlowContainer = (ViewGroup) rootView.findViewById(R.id.recent_flow_container);
        popularFlowContainer = (ViewGroup) rootView.findViewById(R.id.popular_flow_container);
    }

    /**
     * Shows the dialog and requests the five highest-Count documents. On success it rebuilds the
     * popular row and then starts getRecentTags, which closes the dialog.
     */
    void getPopularTags() {
        pDialog.show();
        BaasQuery.Criteria filter = BaasQuery.builder()
                .orderBy("Count DESC")
                .pagination(0, 5)
                .criteria();

        popularToken = BaasDocument.fetchAll("Searched_Items", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    final List<BaasDocument> list = res.value();
                    int total = list.size();
                    // Caps the row at five even if more than five documents arrive; with seven it
                    // still shows five.
                    if (total >= 5)
                        total = 5;

                    // Clearing first keeps a refresh from adding a second copy of each tag.
                    popularFlowContainer.removeAllViews();
                    for (int i = 0; i < total; i++) {
                        final BaasDocument doc = list.get(i);

                        View v = createDummyTextView(doc.getString("Name"), doc.getString("type"));
                        // The name is the view's plain tag and the type is stored under the view's
                        // own id as key; openSearchTabPage reads both back with the same keys.
                        v.setTag(doc.getString("Name"));
                        v.setTag(v.getId(), doc.getString("type"));

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSearchTabPage(v, doc.getString("type"));
                            }
                        });

                        popularFlowContainer.addView(v);
                    }
                    // Started only after the popular row is built, so the dialog shown in
                    // getPopularTags stays up across both requests.
                    getRecentTags();
                } else {
                    pDialog.cancel();
                }
            }
        });
    }

    /**
     * Requests the five documents with the highest Millis and rebuilds the recent row from them.
     * It then opens the keyboard on the top search field and closes the dialog.
     */
    void getRecentTags() {


        BaasQuery.Criteria filter = BaasQuery.builder()
                .orderBy("Millis DESC")
                .pagination(0, 5)
                .criteria();
        recentToken = BaasDocument.fetchAll("Searched_Items", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    final List<BaasDocument> list = res.value();
                    recentFlowContainer.removeAllViews();
                    int total = list.size();
                    if (total >= 5)
                        total = 5;

                    for (int i = 0; i < total; i++) {
                        final BaasDocument doc = list.get(i);
                        // User entries are skipped here only, so the recent row can show fewer
                        // than five tags; five documents with two users give three.
                        if (!doc.getString("type").equals("user")) {
                            View v = createDummyTextView(doc.getString("Name"), doc.getString("type"));
                            v.setTag(doc.getString("Name"));
                            v.setTag(v.getId(), doc.getString("type"));

                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSearchTabPage(v, doc.getString("type"));
                                }
                            });

                            recentFlowContainer.addView(v);
                        }
                    }

                    //To open the keyboard programmatically
                    InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is opened only after both rows are built, aimed at the search
                    // field owned by MenuAct.
                    imm.showSoftInput(((MenuAct) act).getTopSearchEt(), 0);
                    pDialog.cancel();
                } else {
                    pDialog.cancel();
                }
            }
        });
    }

    /**
     * Builds a padded, black-text tag label: "@" plus the lowercased name for type "user" and "#"
     * for any other type, so "Curly" becomes "#curly". type must not be null.
     */
    private View createDummyTextView(String name, String type) {

        TextView tv = new TextView(act);
        tv.setPadding(5, 5, 5, 5);

        tv.setBackgroundResource(R.drawable.right_chat_bg);
        tv.setTextColor(Color.BLACK);
        if (type.equals("user"))
            tv.setText("@" + name.toLowerCase());
        else
            tv.setText("#" + name.toLowerCase());
        return tv;
    }

    /**
     * Records the tag with MenuAct, then swaps a new SearchFrag tagged "search" into
     * frame_container and puts it on the back stack.
     */
    void openSearchTabPage(final View v, String type) {
        ((MenuAct) act).addSearchedItems((String) v.getTag(), type);
        transaction = manager.beginTransaction().replace(R.id.frame_container,
                new SearchFrag(), "search");
        transaction.addToBackStack(null);
        transaction.commit();

        final Handler handler = new Handler();
        // A commit is carried out later on the main thread, so the fragment is looked up after 200
        // ms. If it is not yet found or not visible by then, no search is started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final SearchFrag myFragment = (SearchFrag) manager.findFragmentByTag("search");
                if (myFragment != null && myFragment.isVisible()) {
                    myFragment.setSearchedStr((String) v.getTag());
                    // The type stored under the view's id picks the action: "user" runs a user
                    // search and any other value asks for a product count.
                    if (((String) v.getTag(v.getId())).equals("user")) {
                        myFragment.searchUsers((String) v.getTag());
                    } else {
                        myFragment.getProductCount((String) v.getTag());
                    }
                }
            }
        }, 200);

    }

    @Override
    public void onDestroyView() {
        // pDialog is non-null here because initViews runs before any view can be destroyed.
        if (pDialog.isShowing())
            pDialog.cancel();

        // Both requests are aborted so their handlers do not rebuild rows or open the keyboard
        // after the view is gone.
        if (popularToken != null)
            popularToken.abort();
        if (recentToken != null)
            recentToken.abort();

        ((MenuAct) act).hideSearch();
        super.onDestroyView();
    }
}
