/*
 * Searches the backend for people, products and hashtagged media matching a typed query, and shows
 * the results of one category at a time in a single shared ListView. A tab click or a caller
 * triggers a search method, which fetches asynchronously, rebuilds a bean list plus a parallel
 * list of raw documents, updates the tab's count label and swaps the list adapter. The selected
 * tab is shown by a bottom padding of 10 on its layout, and refreshPost reads that padding back to
 * decide what to reload. In the product tab a tap on a like count toggles a like through a chain
 * of backend calls. A single progress dialog is shown before each request and cancelled in the
 * callbacks.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.MediaPostAdapter;
import com.torvario.adapters.SearchUserAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Media;
import com.torvario.beans.Product;
import com.torvario.beans.SearchedUser;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.imageloader.ImageLoader;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that drives the search screen; it relies on its host activity being a MenuAct, because
 * onCreateView and onDestroyView cast to it without checking.
 */
public class SearchFrag extends TrackedFragment implements OnClickListener {

    /**
     * Host activity, taken again on every onCreateView; used as the Context for dialogs, toasts
     * and adapters.
     */
    FragmentActivity act;
    /**
     * Despite its name, this one ListView shows people, products or media, depending on which
     * adapter was set last.
     */
    ListView peopleList;
    /**
     * Tab containers; a bottom padding of 10 marks the selected tab, and refreshPost tests exactly
     * that value.
     */
    LinearLayout peopleLayout, productLayout, mediaLayout;
    TextView peopleTv, productTv, mediaTv;
    FragmentManager manager;
    FragmentTransaction transaction;
    /**
     * People results built by searchUsers; searchProducts and searchMedia also read its size when
     * comparing result counts.
     */
    ArrayList<SearchedUser> users;
    /**
     * Shared progress dialog; every request path shows it and expects some callback to cancel it.
     */
    CircleProgressDialog pDialog;
    String searchedStr;
    /**
     * Author email to User profile, filled by fetchUser's callback so that searchMedia requests
     * each author's profile only once.
     */
    HashMap<String, User> usersMap;
    ArrayList<Product> products;
    ArrayList<Media> albums;
    /**
     * Raw documents kept alongside products and albums; like handling and refreshes look rows up
     * by the same list position in both.
     */
    ArrayList<BaasDocument> productDocs, mediaDocs;
    ArrayList<BaasUser> followingList;
    /**
     * Result counts from getProductCount and getMediaCount; null until their callbacks succeed, so
     * getMediaCount maps null to 0 before comparing.
     */
    Long productCount, mediaCount;
    /**
     * When true, each search runs the next category's search instead of setting its own adapter,
     * and searchMedia picks the tab with the most results at the end.
     */
    boolean mainSearch;
    /**
     * Tab chosen after a chained search: 0 people, 1 products, 2 media; only raised, never reset,
     * in the code here.
     */
    int whichTab;
    /**
     * Start time of the current search, read by the analytics timing event sent when its results
     * arrive.
     */
    long startMillis;
    /**
     * Inflated once and reused, so tab state and results survive when the fragment's view is
     * recreated.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        act = getActivity();
        // Inflates and wires the views only on the first call; later calls reuse the same view
        // tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_frag, container, false);
            initViews();
        } else {
            // A reused view may still be attached to its old container, and Android refuses to add
            // a view that already has a parent, so it is detached first; a null parent throws here
            // and is only logged.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        manager = act.getSupportFragmentManager();
        // Hides the soft keyboard; getCurrentFocus() can return null, in which case the call
        // throws and the exception is logged, leaving the keyboard as it was.
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        ((MenuAct) act).setHeaderTxt("");
        ((MenuAct) act).setTopMenuVisibility(View.GONE);
        ((MenuAct) act).setTopSearchVisibility(View.VISIBLE);
        ((MenuAct) act).setListViewLocation();

        // Loads the followed users in the background so a later people search can mark who is
        // already followed.
        fetchFollowingList();
        return rootView;
    }

    /**
     * Stores the query for the next tab click and empties the current people list; it starts no
     * search by itself.
     */
    public void setSearchedStr(String query) {
        if (users != null)
            users.clear();
        this.searchedStr = query;
    }

    /**
     * Runs only once, right after the first inflate, so usersMap and the progress dialog live as
     * long as rootView does.
     */
    void initViews() {
        usersMap = new HashMap<String, User>();
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));
        peopleList = (ListView) rootView.findViewById(R.id.search_lv);
        peopleLayout = (LinearLayout) rootView.findViewById(R.id.people_ll);
        peopleLayout.setOnClickListener(this);
        productLayout = (LinearLayout) rootView.findViewById(R.id.product_ll);
        productLayout.setOnClickListener(this);
        mediaLayout = (LinearLayout) rootView.findViewById(R.id.media_ll);
        mediaLayout.setOnClickListener(this);
        peopleTv = (TextView) rootView.findViewById(R.id.people_tab);
        productTv = (TextView) rootView.findViewById(R.id.product_tab);
        mediaTv = (TextView) rootView.findViewById(R.id.media_tab);
        // The people tab starts selected: padding 10 and bold text.
        peopleLayout.setPadding(0, 0, 0, 10);
        peopleTv.setTextAppearance(act, R.style.boldText);
    }

    @Override
    public void onClick(View v) {
        // The three cases follow one pattern: leave chained mode, clear the author cache, restyle
        // the tabs so only the tapped one is bold and padded, search if a query exists, and log an
        // analytics event.
        switch (v.getId()) {

            case R.id.people_ll:
                // Turning chained mode off makes the search set its own adapter and close the
                // dialog once its results arrive.
                mainSearch = false;
                usersMap.clear();
                peopleLayout.setPadding(0, 0, 0, 10);
                productLayout.setPadding(0, 0, 0, 0);
                mediaLayout.setPadding(0, 0, 0, 0);
                peopleTv.setTextAppearance(act, R.style.boldText);
                productTv.setTextAppearance(act, R.style.normalText);
                mediaTv.setTextAppearance(act, R.style.normalText);
                // With no stored query only the tab styling changes; the list keeps whatever
                // adapter it had.
                if (searchedStr != null && !searchedStr.equals(""))
                    searchUsers(searchedStr);
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Search Page").setAction("Selection").setLabel("SearchPeople").setValue(1).build());
                break;

            // Same flow as the people case, for products; searchProducts shows the progress dialog
            // itself.
            case R.id.product_ll:
                mainSearch = false;
                usersMap.clear();
                peopleLayout.setPadding(0, 0, 0, 0);
                productLayout.setPadding(0, 0, 0, 10);
                mediaLayout.setPadding(0, 0, 0, 0);
                peopleTv.setTextAppearance(act, R.style.normalText);
                productTv.setTextAppearance(act, R.style.boldText);
                mediaTv.setTextAppearance(act, R.style.normalText);
                if (searchedStr != null && !searchedStr.equals(""))
                    searchProducts(searchedStr);
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Search Page").setAction("Selection").setLabel("SearchProduct").setValue(1).build());
                break;

            // Same flow, for media; clearing usersMap first means every author in the new results
            // has their profile fetched again.
            case R.id.media_ll:
                mainSearch = false;
                usersMap.clear();
                peopleLayout.setPadding(0, 0, 0, 0);
                productLayout.setPadding(0, 0, 0, 0);
                mediaLayout.setPadding(0, 0, 0, 10);
                peopleTv.setTextAppearance(act, R.style.normalText);
                productTv.setTextAppearance(act, R.style.normalText);
                mediaTv.setTextAppearance(act, R.style.boldText);
                if (searchedStr != null && !searchedStr.equals(""))
                    searchMedia(searchedStr);
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Search Page").setAction("Selection").setLabel("SearchMedia").setValue(1).build());
                break;
            default:
                break;
        }
    }

    /**
     * The tab layouts are exposed so other classes can read or change their state, such as the
     * padding that marks the selected tab.
     */
    public LinearLayout getPeopleLayout() {
        return peopleLayout;
    }

    public LinearLayout getProductLayout() {
        return productLayout;
    }

    public LinearLayout getMediaLayout() {
        return mediaLayout;
    }

    /*
     * Get the users the current user is following.
     */
    void fetchFollowingList() {
        // The asynchronous call returns at once; on failure followingList keeps its previous
        // value, which is null if no fetch has succeeded yet.
        BaasUser.current().following(new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                if (res.isSuccess()) {
                    followingList = new ArrayList<BaasUser>(res.value());
                }
            }
        });
    }

    /**
     * Counts matching products, then chains to getMediaCount, which chooses a tab and loads its
     * results. All three labels are reset to "(0)" first so stale counts never show. The media
     * count is requested only after the product count succeeds.
     */
    public void getProductCount(final String query) {
        peopleTv.setText(getString(R.string.tab_search_people) + " (0)");
        mediaTv.setText(getString(R.string.tab_search_media) + " (0)");
        productTv.setText(getString(R.string.tab_search_product) + " (0)");
        pDialog.show();
        // AND binds tighter than OR, so the author exclusion is repeated in each branch; the
        // filter matches a lowercase product name or brand name starting with the query, for
        // example "Argan" becomes "argan%".
        BaasQuery.Criteria filter = BaasQuery
                .builder()
                .where("_author <> 'Hair App' AND Product_Lowercase_Name LIKE ? OR _author <> 'Hair App' AND Brand_Lowercase_Name LIKE ?")
                .whereParams(query.toLowerCase() + "%", query.toLowerCase() + "%")
                .criteria();

        // The people label is set to "(0)" again in the callback because this count flow never
        // searches people.
        BaasDocument.count("Products", filter, new BaasHandler<Long>() {
            public void handle(BaasResult<Long> res) {
                if (res.isSuccess()) {
                    productCount = res.value();
                    productTv.setText(getString(R.string.tab_search_product) + " (" + productCount + ")");
                    peopleTv.setText(getString(R.string.tab_search_people) + " (0)");
                    getMediaCount(query);
                }
            }
        });
    }

    /**
     * The pattern puts a wildcard on both sides of "#" plus the query, so "Curl" becomes "%#curl%"
     * and matches any media name containing the hashtag "#curl", including longer tags such as
     * "#curly".
     */
    public void getMediaCount(final String query) {
        BaasQuery.Criteria filter = BaasQuery
                .builder()
                .where("_author <> 'Hair App' AND Media_Lowercase_Name LIKE ?")
                .whereParams("%#" + query.toLowerCase() + "%")
                .criteria();

        BaasDocument.count("Media", filter, new BaasHandler<Long>() {
            public void handle(BaasResult<Long> res) {
                if (res.isSuccess()) {
                    mediaCount = res.value();
                    mediaTv.setText(getString(R.string.tab_search_media) + " (" + mediaCount + ")");
                    peopleTv.setText(getString(R.string.tab_search_people) + " (0)");

                    // Either count can still be null if its request never succeeded, and Math.max
                    // would throw when unboxing null.
                    if (productCount == null)
                        productCount = 0L;
                    if (mediaCount == null)
                        mediaCount = 0L;
                    // Picks the category with more results; ties go to products because that
                    // branch is tested first. For example, products 3 and media 7 give largest 7,
                    // which fails the product comparison and matches media, so the media search
                    // runs.
                    Long largestCount = Math.max(productCount, mediaCount);
                    // A largest count of 0 means neither category matched: the dialog closes, the
                    // list is emptied and a no-results toast is shown.
                    if (largestCount > 0)
                        if (String.valueOf(largestCount).equalsIgnoreCase(String.valueOf(productCount))) {
                            peopleLayout.setPadding(0, 0, 0, 0);
                            productLayout.setPadding(0, 0, 0, 10);
                            mediaLayout.setPadding(0, 0, 0, 0);
                            peopleTv.setTextAppearance(act, R.style.normalText);
                            productTv.setTextAppearance(act, R.style.boldText);
                            mediaTv.setTextAppearance(act, R.style.normalText);
                            // The adapter is cleared before the fetch so rows from the previous
                            // search do not stay visible while the new ones load.
                            peopleList.setAdapter(null);
                            searchProducts(query);
                        } else if (String.valueOf(largestCount).equalsIgnoreCase(String.valueOf(mediaCount))) {
                            peopleLayout.setPadding(0, 0, 0, 0);
                            productLayout.setPadding(0, 0, 0, 0);
                            mediaLayout.setPadding(0, 0, 0, 10);
                            peopleTv.setTextAppearance(act, R.style.normalText);
                            productTv.setTextAppearance(act, R.style.normalText);
                            mediaTv.setTextAppearance(act, R.style.boldText);
                            peopleList.setAdapter(null);
                            searchMedia(query);
                        } else
                            pDialog.cancel();
                    else {
                        pDialog.cancel();
                        peopleList.setAdapter(null);
                        Toast.makeText(act, getString(R.string.toast_no_search_result), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Searches users by display name. The following list is fetched again first, so the followed
     * flags reflect the server's current data. A query that is blank after trimming changes only
     * the tab styling.
     */
    public void searchUsers(final String query) {
        peopleLayout.setPadding(0, 0, 0, 10);
        productLayout.setPadding(0, 0, 0, 0);
        mediaLayout.setPadding(0, 0, 0, 0);
        peopleTv.setTextAppearance(act, R.style.boldText);
        productTv.setTextAppearance(act, R.style.normalText);
        mediaTv.setTextAppearance(act, R.style.normalText);
        // The trim is used only for this check; the prefix below is built from the untrimmed
        // query, so a leading space stays in it.
        if (query.trim().length() > 0) {
            startMillis = System.currentTimeMillis();
            pDialog.show();

            BaasUser.current().following(new BaasHandler<List<BaasUser>>() {
                @Override
                public void handle(BaasResult<List<BaasUser>> res) {
                    if (res.isSuccess()) {
                        followingList = new ArrayList<BaasUser>(res.value());

                        // Names are matched by prefix with the first character upper-cased, so
                        // "maya" becomes "Maya%"; the match runs on the Name field of each user's
                        // registered-users scope.
                        BaasQuery.Criteria filter = BaasQuery
                                .builder()
                                .where("visibleByRegisteredUsers.Name LIKE ?")
                                .whereParams(query.substring(0, 1).toUpperCase() + query.substring(1) + "%")
                                .criteria();

                        BaasUser.fetchAll(filter, new BaasHandler<List<BaasUser>>() {
                            public void handle(BaasResult<List<BaasUser>> res) {
                                if (res.isSuccess()) {
                                    List<BaasUser> searchedUsers = res.value();
                                    users = new ArrayList<SearchedUser>();
                                    for (int i = 0; i < searchedUsers.size(); i++) {
                                        // Accounts whose name equals the fixed author name
                                        // excluded in the other searches are left out of people
                                        // results as well.
                                        if (!searchedUsers.get(i).getName().equals("Hair App")) {
                                            BaasUser user = searchedUsers.get(i);
                                            boolean isFollowing = false;
                                            // Each result is compared by name against every
                                            // followed user, so the work grows with results times
                                            // followed users; the flag only decides how the
                                            // SearchedUser is built.
                                            for (int j = 0; j < followingList.size(); j++) {
                                                BaasUser followUser = followingList.get(j);
                                                if (user.getName().equals(followUser.getName())) {
                                                    isFollowing = true;
                                                }
                                            }
                                            if (!isFollowing) {
                                                users.add(new SearchedUser(user, false));
                                            } else {
                                                users.add(new SearchedUser(user, true));
                                            }
                                        }
                                    }
                                    SearchUserAdapter adapter = new SearchUserAdapter(act, manager, users);
                                    // The label counts users after the exclusion, so it can be
                                    // lower than the number of accounts the server returned.
                                    peopleTv.setText(getString(R.string.tab_search_people) + " (" + users.size() + ")");
                                    // In chained mode the adapter is set later by searchMedia,
                                    // which decides which tab to show.
                                    if (!mainSearch)
                                        peopleList.setAdapter(adapter);
                                    getTracker().send(new HitBuilders.TimingBuilder().setCategory("Search page").setValue(
                                            (System.currentTimeMillis() - startMillis)).setVariable("Search User").setLabel("Load Time").build());

                                    // In chained mode the dialog stays open; searchMedia, at the
                                    // end of the chain, cancels it.
                                    if (mainSearch)
                                        searchProducts(query);
                                    if (!mainSearch)
                                        pDialog.cancel();
                                } else {
                                    pDialog.cancel();
                                }
                            }
                        });

                    }
                }
            });

        }
    }

    /**
     * Uses the same filter as getProductCount, ordered newest first, so the fetched list normally
     * matches the count shown on the tab.
     */
    private void searchProducts(String query) {
        startMillis = System.currentTimeMillis();
        BaasQuery.Criteria filter = BaasQuery
                .builder()
                .where("_author <> 'Hair App' AND Product_Lowercase_Name LIKE ? OR _author <> 'Hair App' AND Brand_Lowercase_Name LIKE ?")
                .whereParams(query.toLowerCase() + "%", query.toLowerCase() + "%")
                .orderBy("_creation_date DESC")
                .criteria();

        pDialog.show();

        BaasDocument.fetchAll("Products", filter, new BaasHandler<List<BaasDocument>>() {
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    List<BaasDocument> list = res.value();

                    productDocs = new ArrayList<BaasDocument>(list);
                    products = new ArrayList<Product>();
                    for (BaasDocument doc : list) {

                        // The document id is used both as the record id and as the product id of
                        // the Product bean.
                        String id = doc.getId();
                        String author = doc.getAuthor();
                        String productId = doc.getId();
                        String brandName = doc.getString("Brand_Name");
                        String productName = doc.getString("Product_Name");
                        String productType = doc.getString("Product_Type");
                        // Product_Avg_Rating must hold a numeric string; Double.parseDouble throws
                        // on null or non-numeric text, which would end this callback.
                        double productRating = Double.parseDouble(doc.getString("Product_Avg_Rating"));
                        String originalRating = doc.getString("Product_Rating");
                        String productImage = doc.getString("Product_Image");
                        String productLikeCount = doc.getString("Product_Like_Count");
                        String productReviewCount = doc.getString("Product_Review_Count");
                        String time = doc.getCreationDate();
                        boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);
                        products.add(new Product(id, author, productId, time, productName, brandName, productType, originalRating, productRating, productImage,
                                productLikeCount, productReviewCount, isChemFree));
                        productDocs.add(doc);
                    }
                    // The adapter reads the outer products list directly, so this list must be
                    // filled before the adapter is set.
                    if (!mainSearch)
                        peopleList.setAdapter(new ProductsListAdapter(act));
                    productTv.setText(getString(R.string.tab_search_product) + " (" + products.size() + ")");
                    getTracker().send(new HitBuilders.TimingBuilder().setCategory("Search page").setValue(
                            (System.currentTimeMillis() - startMillis)).setVariable("Search Products").setLabel("Load Time").build());

                    // In chained mode products win only with strictly more results than people;
                    // users must already be set by searchUsers, which runs first in the chain.
                    if (mainSearch) {
                        if (products.size() > users.size())
                            whichTab = 1;
                        searchMedia(query);
                    }
                    if (!mainSearch)
                        pDialog.cancel();

                } else {
                    pDialog.cancel();
                }
            }
        });
    }

    /**
     * Fetches media whose lowercase name contains the query as a hashtag, newest first, and loads
     * each author's profile for display.
     */
    private void searchMedia(String query) {
        startMillis = System.currentTimeMillis();
        BaasQuery.Criteria filter = BaasQuery
                .builder()
                .where("_author <> 'Hair App' AND Media_Lowercase_Name LIKE ?")
                .whereParams("%#" + query.toLowerCase() + "%")
                .orderBy("_creation_date DESC")
                .criteria();

        pDialog.show();

        BaasDocument.fetchAll("Media", filter, new BaasHandler<List<BaasDocument>>() {
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    List<BaasDocument> list = res.value();
                    mediaDocs = new ArrayList<BaasDocument>(list);
                    albums = new ArrayList<Media>();
                    for (BaasDocument doc : list) {
                        String id = doc.getId();
                        String email = doc.getAuthor();
                        String name = doc.getString("Media_Name");
                        // Media_Like_Count and Media_Review_Count must be integer strings;
                        // Integer.parseInt throws on null or other text.
                        int likeCount = Integer.parseInt(doc.getString("Media_Like_Count"));
                        int reviewCount = Integer.parseInt(doc.getString("Media_Review_Count"));
                        String mediaFile = doc.getString("Media_File_Id");
                        // The first and fifth constructor arguments are passed as empty strings
                        // here, while getMedia passes the author as the fifth.
                        Media media = new Media("", id, email, name, "", likeCount,
                                reviewCount, mediaFile);

                        albums.add(media);
                        mediaDocs.add(doc);
                        // The cache is filled only when a profile fetch returns, so the check
                        // skips only authors already loaded before this result arrived.
                        if (!usersMap.containsKey(email))
                            fetchUser(email);
                    }

                    // MediaPostAdapter gets this fragment as well as the lists, which lets it call
                    // back into public methods such as bringPost and refreshPost.
                    if (!mainSearch)
                        peopleList.setAdapter(new MediaPostAdapter(act, manager,
                                SearchFrag.this, albums, mediaDocs));

                    mediaTv.setText(getString(R.string.tab_search_media) + " (" + albums.size() + ")");
                    getTracker().send(new HitBuilders.TimingBuilder().setCategory("Search page").setValue(
                            (System.currentTimeMillis() - startMillis)).setVariable("Search Media").setLabel("Load Time").build());

                    // Final step of the chained search: media wins over the current leader only
                    // with strictly more results. For example, with 3 users, 5 products and 4
                    // media, whichTab became 1 in searchProducts and 4 is not above 5, so the
                    // product tab is shown.
                    if (mainSearch) {
                        if (whichTab == 0) {
                            if (albums.size() > users.size())
                                whichTab = 2;
                        } else if (albums.size() > products.size()) {
                            whichTab = 2;
                        }
                        if (whichTab == 0) {
                            peopleLayout.setPadding(0, 0, 0, 10);
                            productLayout.setPadding(0, 0, 0, 0);
                            mediaLayout.setPadding(0, 0, 0, 0);
                            peopleTv.setTextAppearance(act, R.style.boldText);
                            productTv.setTextAppearance(act, R.style.normalText);
                            mediaTv.setTextAppearance(act, R.style.normalText);
                            SearchUserAdapter adapter = new SearchUserAdapter(act, manager, users);
                            peopleList.setAdapter(adapter);
                        } else if (whichTab == 1) {
                            peopleLayout.setPadding(0, 0, 0, 0);
                            productLayout.setPadding(0, 0, 0, 10);
                            mediaLayout.setPadding(0, 0, 0, 0);
                            peopleTv.setTextAppearance(act, R.style.normalText);
                            productTv.setTextAppearance(act, R.style.boldText);
                            mediaTv.setTextAppearance(act, R.style.normalText);
                            peopleList.setAdapter(new ProductsListAdapter(act));
                        } else if (whichTab == 2) {
                            peopleLayout.setPadding(0, 0, 0, 0);
                            productLayout.setPadding(0, 0, 0, 0);
                            mediaLayout.setPadding(0, 0, 0, 10);
                            peopleTv.setTextAppearance(act, R.style.normalText);
                            productTv.setTextAppearance(act, R.style.normalText);
                            mediaTv.setTextAppearance(act, R.style.boldText);
                            peopleList.setAdapter(new MediaPostAdapter(act, manager,
                                    SearchFrag.this, albums, mediaDocs));
                        }
                    }
                    // Cancelled on every successful path, which closes the dialog left open by the
                    // chained searches.
                    pDialog.cancel();

                } else {
                    pDialog.cancel();
                }
            }
        });
    }

    /*
    * Display image preview method.
    */
    void showImagePreview(String url) {
        Dialog fullImgDialog;
        fullImgDialog = new Dialog(
                act);
        fullImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullImgDialog
                .setContentView(R.layout.dialog_home_image_user);
        WindowManager.LayoutParams params = fullImgDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        fullImgDialog.getWindow().setAttributes(params);
        fullImgDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        ImageView img = (ImageView) fullImgDialog
                .findViewById(R.id.iv_userImage);
        AQuery aQuery = new AQuery(img);
        // AQuery loads the image with memory and file caching enabled, no target width and no
        // fallback image; the callback comes from UtilFunctiion.
        aQuery.id(img).image(url, true, true, 0, 0, UtilFunctiion.imageCallback(url));
        ((ImageView) fullImgDialog.findViewById(R.id.close_iv)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fullImgDialog.cancel();
            }
        });
        fullImgDialog.show();
    }

    /*
    * A method to check if a user has already liked the product post or not.
    */
    void checkIfAlreadyLiked(final int pos) {
        BaasDocument doc = productDocs.get(pos);
        String postId = doc.getId();
        String userId = SharedPreferenceWriter.getInstance(act).getString(
                "email");
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("Post_Id=? AND _author =?").whereParams(postId, userId)
                .criteria();
        pDialog.show();
        BaasDocument.fetchAll("Products_Likes", filter,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(final BaasResult<List<BaasDocument>> res) {
                        if (res.isSuccess()) {
                            List<BaasDocument> docs = res.value();
                            if (docs.size() == 0) {
                                createProductLikeEntry(pos);
                                // Liking also adds the product to the user's favourites if it is
                                // not there yet; unliking leaves favourites unchanged.
                                findInFavorite(productDocs.get(pos).getId(), productDocs.get(pos).getAuthor());
                            } else {
                                removeProductLikeEntry(pos);
                            }

                        } else {
                            pDialog.cancel();
                            Toast.makeText(act, getString(R.string.network_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /*
    * Create an entry of like for a user in the Products_Likes table with product id.
    */
    void createProductLikeEntry(final int pos) {
        // Saves a like record and, once it succeeds, makes it readable by registered users and
        // bumps the product's like count. In parallel, and whatever the save's outcome, the
        // product author's User_Info Like_Count is incremented.
        String postId = productDocs.get(pos).getId();
        String userId = SharedPreferenceWriter.getInstance(act).getString(
                "email");

        BaasDocument doc = new BaasDocument("Products_Likes");
        doc.put("Post_Id", postId);
        doc.put("User_id", userId);
        // IGNORE_VERSION saves without comparing document versions on the server.
        doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    grantPublicAccessToDoc(res.value());
                    updateProductLikeCount(pos, true);
                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        BaasQuery.Criteria userFilter = BaasQuery.builder()
                .where("_author =?").whereParams(productDocs.get(pos).getAuthor())
                .criteria();
        BaasDocument.fetchAll("User_Info", userFilter,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(final BaasResult<List<BaasDocument>> res) {
                        // Only the first User_Info document of the author is updated, and only
                        // when one exists.
                        if (res.isSuccess() && res.value().size() > 0) {
                            BaasDocument doc = res.value().get(0);
                            // A missing Like_Count is read as 0, so the first like stores 1; the
                            // save result is discarded through NOOP.
                            doc.put("Like_Count", doc.getInt("Like_Count", 0) + 1);
                            doc.save(BaasHandler.NOOP);
                        }
                    }
                });
    }

    /*
    * Remove an already liked entry of a product post.
    */

    void removeProductLikeEntry(final int pos) {
        // Finds the like record by Post_Id and the User_id field written in
        // createProductLikeEntry, deletes it, and decrements the author's User_Info Like_Count in
        // parallel.
        String postId = productDocs.get(pos).getId();
        String userId = SharedPreferenceWriter.getInstance(act).getString(
                "email");
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("Post_Id=? AND User_id=?").whereParams(postId, userId)
                .criteria();
        BaasDocument.fetchAll("Products_Likes", filter,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(BaasResult<List<BaasDocument>> res) {
                        if (res.isSuccess()) {
                            List<BaasDocument> docs = res.value();
                            // At least one match is assumed; an empty result makes get(0) throw
                            // IndexOutOfBoundsException.
                            BaasDocument doc = docs.get(0);

                            deleteLikeEntry(pos, doc);
                        } else {
                            Toast.makeText(act, getString(R.string.network_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        BaasQuery.Criteria userFilter = BaasQuery.builder()
                .where("_author =?").whereParams(productDocs.get(pos).getAuthor())
                .criteria();

        BaasDocument.fetchAll("User_Info", userFilter,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(final BaasResult<List<BaasDocument>> res) {
                        if (res.isSuccess() && res.value().size() > 0) {
                            BaasDocument doc = res.value().get(0);
                            // Mirrors the increment in createProductLikeEntry; nothing stops the
                            // stored count from going below zero.
                            doc.put("Like_Count", doc.getInt("Like_Count", 0) - 1);
                            doc.save(BaasHandler.NOOP);
                        }
                    }

                });
    }

    /**
     * Deletes the like record and, once the delete succeeds, lowers the product's like count.
     */
    void deleteLikeEntry(final int pos, BaasDocument doc) {
        doc.delete(new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> res) {
                if (res.isSuccess()) {
                    updateProductLikeCount(pos, false);
                } else {
                    Toast.makeText(act, getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Adjusts Product_Like_Count on the product document at pos by one, saves it, then updates the
     * matching Product bean and refreshes the list. The analytics label on a like depends on the
     * chem-free flag. The count is stored as a string: "4" becomes "5" on a like, and an empty
     * value counts as "0".
     */
    void updateProductLikeCount(final int pos, final boolean increase) {
        final BaasDocument doc = productDocs.get(pos);

        if (increase) {
            if (doc.getBoolean("Product_Chem_Free", false)) {
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Product Page").setAction("Post").setLabel("LikeProductPostNatural").setValue(1).build());
            } else {
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Product Page").setAction("Post").setLabel("LikeProductPost").setValue(1).build());
            }
        }

        String likeCount = doc.getString("Product_Like_Count");
        // An empty string counts as zero, but a null value makes equals throw.
        if (likeCount.equals(""))
            likeCount = "0";
        String newCount;
        if (increase) {
            newCount = String.valueOf(Integer.parseInt(likeCount) + 1);
        } else {
            newCount = String.valueOf(Integer.parseInt(likeCount) - 1);
        }
        // The new count is written to the cached document before the save, so it stays in
        // productDocs even if the save fails.
        doc.put("Product_Like_Count", newCount);
        doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(final BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    // The bean in products is changed only after the save succeeds, keeping the
                    // displayed count equal to what the server stored.
                    if (increase) {
                        products.get(pos).increaseLikeCount();
                    } else {
                        products.get(pos).decreaseLikeCount();
                    }
                    // The cast needs ProductsListAdapter to still be the list's adapter; if the
                    // user switched tabs meanwhile it throws ClassCastException.
                    grantPublicAccessToDoc(res.value());
                    ((ProductsListAdapter) peopleList.getAdapter()).notifyDataSetChanged();
                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Grants every permission on doc to the "registered" role; its callback ends the like and
     * favourite chains by cancelling the dialog, with a toast if the grant failed.
     */
    void grantPublicAccessToDoc(BaasDocument doc) {
        doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {

            @Override
            public void handle(BaasResult<Void> res) {
                if (res.isSuccess()) {
                    pDialog.cancel();
                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds the product to the current user's favourites only if no Favorite_Products document by
     * that user already points at it; a failed lookup ends the flow silently.
     */
    void findInFavorite(final String productPostId, final String productPostAuthor) {
        final String email = SharedPreferenceWriter.getInstance(act).getString("email");
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("_author =? AND Post_Id =?").whereParams(email, productPostId)
                .criteria();
        BaasDocument.fetchAll("Favorite_Products", filter, new BaasHandler<List<BaasDocument>>() {

            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    List<BaasDocument> list = res.value();
                    if (list.size() == 0) {
                        addToFavorites(productPostId, productPostAuthor);
                    }
                }
            }
        });
    }

    /*
     * Add a post to favorites
     */
    void addToFavorites(final String productPostId, String productPostAuthor) {
        BaasDocument doc = new BaasDocument("Favorite_Products");
        doc.put("Post_Id", productPostId);
        doc.put("Post_Author", productPostAuthor);
        doc.save(new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasLink.create("favourites", res.value().getId(), productPostId, 0, new BaasHandler<BaasLink>() {
                        @Override
                        public void handle(BaasResult<BaasLink> res) {
                            if (res.isSuccess()) {
                            }
                        }
                    });
                    grantPublicAccessToDoc(res.value());
                }
            }
        });
    }

    /*
     * Reloads the post at the given position and scrolls the list to it.
     */
    public void bringPost(int pos, boolean visibility) {
        // Reloads the row first, then scrolls the list to it, for example after returning from a
        // detail screen.
        refreshPost(pos);
        peopleList.setSelection(pos);
    }

    /*
     * Reloads the post at the given position in the currently selected tab.
     */

    public void refreshPost(final int pos) {
        // The selected tab is read from the padding set during tab switches; with the people tab
        // selected nothing is reloaded.
        if (productLayout.getPaddingBottom() == 10) {
            getProduct(pos);
        } else if (mediaLayout.getPaddingBottom() == 10) {
            getMedia(pos);
        }

    }

    /**
     * Fetches the product again by id and replaces the bean and document at the same position, so
     * pos must still match the current list.
     */
    void getProduct(final int pos) {
        String postid = products.get(pos).getId();
        pDialog.show();
        BaasDocument.fetch("Products", postid, new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();
                    String id = doc.getId();
                    String author = doc.getAuthor();
                    String productId = doc.getId();
                    String brandName = doc.getString("Brand_Name");
                    String productName = doc.getString("Product_Name");
                    String productType = doc.getString("Product_Type");
                    double productRating = Double.parseDouble(doc.getString("Product_Avg_Rating"));
                    String originalRating = doc.getString("Product_Rating");
                    String productImage = doc.getString("Product_Image");
                    String productLikeCount = doc.getString("Product_Like_Count");
                    String productReviewCount = doc.getString("Product_Review_Count");
                    String time = doc.getCreationDate();
                    boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);
                    products.set(pos, new Product(id, author, productId,
                            time, productName, brandName, productType,
                            originalRating, productRating, productImage, productLikeCount, productReviewCount, isChemFree));
                    // productDocs is updated too, so later like toggles on this row start from the
                    // fresh document.
                    productDocs.set(pos, doc);
                    ((ProductsListAdapter) peopleList.getAdapter()).notifyDataSetChanged();
                    pDialog.cancel();
                } else {
                    pDialog.cancel();
                }
            }
        });
    }

    /**
     * Fetches the media post again by id and replaces it at the same position in both albums and
     * mediaDocs.
     */
    void getMedia(final int pos) {

        String postId = albums.get(pos).getId();
        pDialog.show();

        BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();
                    String id = doc.getId();
                    String userName = doc.getAuthor();
                    String name = doc.getString("Media_Name");
                    int likeCount = Integer.parseInt(doc.getString("Media_Like_Count"));
                    int reviewCount = Integer.parseInt(doc.getString("Media_Review_Count"));
                    String mediaFile = doc.getString("Media_File_Id");
                    Media media = new Media("", id, userName, name, userName, likeCount,
                            reviewCount, mediaFile);

                    albums.set(pos, media);
                    mediaDocs.set(pos, doc);
                    ((MediaPostAdapter) peopleList.getAdapter()).notifyDataSetChanged();
                    pDialog.cancel();

                } else {
                    pDialog.cancel();
                }
            }
        });
    }


    /**
     * Fetches one user's public profile and caches it in usersMap under the user's name. Fields
     * missing from the registered scope become empty strings. The profile is then passed to the
     * list adapter.
     */
    void fetchUser(final String email) {
        BaasUser.fetch(email, new BaasHandler<BaasUser>() {
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    BaasUser user = res.value();
                    JsonObject json = user.getScope(BaasUser.Scope.REGISTERED);

                    String email = user.getName();
                    String name = "";
                    String country = "";
                    String hairType = "";
                    String cond1 = "";
                    String cond2 = "";
                    String imageUrl = "";
                    if (json.contains("Name"))
                        name = json.getString("Name");
                    if (json.contains("Country"))
                        country = json.getString("Country");
                    if (json.contains("Hair_Type"))
                        hairType = json.getString("Hair_Type");
                    if (json.contains("Condition1"))
                        cond1 = json.getString("Condition1");
                    if (json.contains("Condition2"))
                        cond2 = json.getString("Condition2");
                    if (json.contains("Image_Id"))
                        imageUrl = json.getString("Image_Id");
                    usersMap.put(email, new User(email, name, country, hairType, cond1, cond2, imageUrl));
                    // The casts succeed only while MediaPostAdapter is the list's adapter; with
                    // another adapter or none, the exception is caught and logged and the profile
                    // stays only in usersMap.
                    try {
                        ((MediaPostAdapter) peopleList.getAdapter()).addUser(email, usersMap.get(email));
                        ((MediaPostAdapter) peopleList.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Hides the activity's search box, and cancels a still-visible dialog so it is not left
     * attached to the window after the view goes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MenuAct) act).hideSearch();
        if (pDialog != null && pDialog.isShowing())
            pDialog.cancel();
    }

    /*
     * View holder for a product list item
     */

    class ViewHolder {
        LinearLayout
                productMenuLayout,
                menuLayout;
        ImageView menuImg,
                productImg,
                deleteImg,
                reportImg,
                chemFreeIv;
        TextView
                productNameTv,
                productTypeTv,
                ratingCountTv,
                commentCountTv,
                likeCountTv;

        public ViewHolder(View view) {
            productMenuLayout = (LinearLayout) view.findViewById(R.id.product_menu_ll);
            menuLayout = (LinearLayout) view.findViewById(R.id.menu_layout);
            menuImg = (ImageView) view.findViewById(R.id.menu_iv);
            productImg = (ImageView) view.findViewById(R.id.product_iv);
            productNameTv = (TextView) view.findViewById(R.id.product_name_tv);
            productTypeTv = (TextView) view.findViewById(R.id.type_tv);
            ratingCountTv = (TextView) view.findViewById(R.id.rating_count_tv);
            commentCountTv = (TextView) view.findViewById(R.id.comment_tv);
            likeCountTv = (TextView) view.findViewById(R.id.like_tv);
            deleteImg = (ImageView) view.findViewById(R.id.delete_iv);
            reportImg = (ImageView) view.findViewById(R.id.report_iv);
            chemFreeIv = (ImageView) view.findViewById(R.id.chem_free_iv);
        }
    }

    // ProductListAdapter
    class ProductsListAdapter extends BaseAdapter {

        Context mContext;
        boolean isFavorite;

        public ProductsListAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public void setFavorite() {
            isFavorite = true;
        }

        /**
         * Rows are addressed only by position; getItem and getItemId return placeholder values.
         */
        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView and its ViewHolder tag when possible, so every field must be reset
         * for each row, or values from a recycled row stay visible.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.product_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Resets the placeholder first, because a recycled view may still show the previous
            // row's image.
            holder.productImg.setImageResource(R.drawable.menu_products);

            final Product product = products.get(pos);
            final double avgRating = product.getProductRating();
            final String originalRating = product.getOriginalRating();
            holder.productNameTv.setText(product.getBrandName() + " / " + product.getProductName());
            holder.productTypeTv.setText(product.getProductType());
            // Formats the rating to one decimal in the default locale, for example 4.0 becomes
            // "4.0".
            holder.ratingCountTv.setText("" + String.format("%.1f", avgRating));
            holder.commentCountTv.setText(product.getReviewCount());

            // hide the review count when there are no reviews
            if (product.getReviewCount() != null && product.getReviewCount().equals("0")) {
                holder.commentCountTv.setText("");
            }
            // A null like count leaves the text as it was, which on a recycled row is the previous
            // row's value.
            if (product.getLikeCount() != null) {
                if (product.getLikeCount().equals(""))
                    holder.likeCountTv.setText("");
                else
                    holder.likeCountTv.setText(product.getLikeCount());
            }

            if (product.getImageId() == null || product.getImageId().equals("")) {
                holder.productImg.setImageResource(R.drawable.menu_products);
                holder.productImg.setOnClickListener(null);
            } else {
                // The image URL is the file endpoint plus the image id, with the app code added as
                // a query parameter.
                String url = MyConstant.FILE_URL + product.getImageId() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                new ImageLoader(act).DisplayImage(url,
                        R.drawable.menu_products, holder.productImg);
                holder.productImg.setScaleType(ScaleType.CENTER);
            }
            // The listener is set even for rows without an image, replacing the null set above;
            // the check inside makes a tap do nothing in that case.
            holder.productImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (product.getImageId() != null && !product.getImageId().equals("")) {
                        String url = MyConstant.FILE_URL + product.getImageId()
                                + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                        showImagePreview(url);
                    }

                }
            });
            // The current user's own products show the menu and delete icons; others' products
            // show the report icon instead.
            if (product.getAuthor().equals(BaasUser.current().getName())) {
                holder.menuImg.setVisibility(View.VISIBLE);
                holder.reportImg.setVisibility(View.GONE);
                holder.deleteImg.setVisibility(View.VISIBLE);

            } else {
                holder.menuLayout.setVisibility(View.VISIBLE);
                holder.menuImg.setVisibility(View.GONE);
                holder.deleteImg.setVisibility(View.GONE);
                holder.reportImg.setVisibility(View.VISIBLE);
            }
            if (product.isChemFree()) {
                holder.chemFreeIv.setVisibility(View.VISIBLE);
            } else {
                holder.chemFreeIv.setVisibility(View.GONE);
            }

            // Opens ReviewFrag for this product, with this fragment as target and request code
            // 101, passing the row position, header visibility, counts, ratings and author. The
            // transaction goes on the back stack so Back returns to the search.
            holder.commentCountTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment frag = new ReviewFrag();
                    frag.setTargetFragment(SearchFrag.this, 101);
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", pos);
                    bundle.putBoolean("visibility", MenuAct.headerVisible);
                    bundle.putString("count", product.getLikeCount());
                    bundle.putDouble("avgRating", avgRating);
                    bundle.putString("originalRating", originalRating);

                    bundle.putString("Product_Id", product.getId());
                    bundle.putString("Product_Review_Count", product.getReviewCount());
                    bundle.putString("email", product.getAuthor());
                    bundle.putString("product_email", product.getAuthor());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(
                            R.id.frame_container, frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // A tap on the like count toggles the current user's like on this row's product
            // through checkIfAlreadyLiked.
            holder.likeCountTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkIfAlreadyLiked(pos);
                }
            });

            return convertView;

        }

    }

}
