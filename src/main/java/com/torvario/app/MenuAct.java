/*
 * Shows each section as a fragment swapped into one container, stacking every section over the
 * current one, while Home clears the stack instead. As the header search box changes, the top
 * Searched_Items names for the typed prefix are fetched as suggestions; a chosen or submitted
 * query is counted there and opened in SearchFrag. Unread counts are read from Notifications on
 * resume and whenever the menu panel opens, then drawn on the panel and summed on the top badge.
 * The public methods change the header, record searches, refresh counts and add to counters on the
 * user's User_Info document.
 */
package com.torvario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.Grant;
import com.baasbox.android.SaveMode;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.SuggestionListAdapter;
import com.torvario.fragments.AddPhotoFrag;
import com.torvario.fragments.AddProductFrag;
import com.torvario.fragments.CarePlanFrag;
import com.torvario.fragments.CommunityFrag;
import com.torvario.fragments.EditProfileFrag;
import com.torvario.fragments.FlowFrag;
import com.torvario.fragments.HomeFrag;
import com.torvario.fragments.InboxFrag;
import com.torvario.fragments.MainProductsFrag;
import com.torvario.fragments.MemoProductsFrag;
import com.torvario.fragments.NotificationsFrag;
import com.torvario.fragments.PhotosVideosFrag;
import com.torvario.fragments.SearchFrag;
import com.torvario.fragments.SearchLandingFrag;
import com.torvario.fragments.SettingsFrag;
import com.torvario.fragments.WhatsOnFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main screen after sign-in: a header (title, top menu button, top search box with its
 * suggestion list), R.id.frame_container where each section's fragment is shown, and a menu
 * panel that opens the sections and shows the unread notification and message counts.
 */
public class MenuAct extends FragmentActivity implements View.OnClickListener {

    // Whether the header is shown. It is always shown here; the lists hand the value to the
    // screens they open and get it back in bringPost.
    public static boolean headerVisible = true;

    /**
     * Set in onCreate right after initViews and used for every section swap.
     */
    FragmentManager manager;
    /**
     * Holds the transaction last begun; each use begins, stacks and commits it at once, so nothing
     * carries over between uses.
     */
    FragmentTransaction transaction;
    TextView headerTv, topCountTv, notifCountTv, msgCountTv;
    View topMenuLayout, menuPanel;
    EditText topSearchEt;
    ListView suggestionLv;
    /**
     * Backs suggestion rows 1 to n; row 0 is the typed-text row, so the row at pos maps to index
     * pos - 1. Replaced, not cleared, on each accepted answer.
     */
    ArrayList<BaasDocument> suggestionDocs = new ArrayList<BaasDocument>();
    /**
     * msgCount is kept so updateNotifCount can redraw the total when only the notification count
     * changes.
     */
    int notifCount, msgCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the language chosen at start or in LanguageFrag, which recreates this activity
        String language = SharedPreferenceWriter.getInstance(this).getString("language");
        // When the stored value is empty the system locale is left as is.
        if (!language.equals("")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Applied before setContentView so that the layout and its strings are inflated in the
            // chosen language.
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        setContentView(R.layout.menu_act);
        initViews();

        manager = getSupportFragmentManager();
        // Only on a fresh start: after recreation the fragment manager restores the container and
        // back stack itself, and adding HomeFrag again would place a second one.
        if (savedInstanceState == null) {
            manager.beginTransaction().replace(R.id.frame_container, new HomeFrag()).commit();
            // a YouTube link shared to the app: the photos and videos screen opens adding it
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                Fragment frag = new PhotosVideosFrag();
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                frag.setArguments(bundle);
                // Stacked over home, so Back returns to HomeFrag.
                transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    void initViews() {
        headerTv = (TextView) findViewById(R.id.menu_header_tv);
        topMenuLayout = findViewById(R.id.menu_top_menu_fl);
        findViewById(R.id.menu_top_menu_iv).setOnClickListener(this);
        topCountTv = (TextView) findViewById(R.id.menu_top_count_tv);
        topSearchEt = (EditText) findViewById(R.id.menu_top_search_et);
        suggestionLv = (ListView) findViewById(R.id.menu_suggestion_lv);
        menuPanel = findViewById(R.id.menu_panel_sv);
        notifCountTv = (TextView) findViewById(R.id.menu_notif_count_tv);
        msgCountTv = (TextView) findViewById(R.id.menu_inbox_count_tv);

        // All panel rows share onClick, which tells them apart by view id.
        int[] rows = {R.id.menu_home_tv, R.id.menu_flow_tv, R.id.menu_community_tv, R.id.menu_media_tv,
                R.id.menu_products_tv, R.id.menu_careplan_tv, R.id.menu_whatson_tv, R.id.menu_inbox_tv,
                R.id.menu_notif_tv, R.id.menu_search_tv, R.id.menu_settings_tv};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }

        topSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a query; answers for text that has since changed are
                // dropped in the handler.
                fetchSuggestions(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        topSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = topSearchEt.getText().toString().trim();
                // Only the keyboard's search action with non-blank text submits; returning false
                // leaves any other action to its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !query.equals("")) {
                    searchTyped(query);
                    return true;
                }
                return false;
            }
        });
        suggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    // the first row is the typed text; SuggestionListAdapter tags it
                    searchTyped(((String) view.getTag()).trim());
                } else {
                    // The row at pos holds suggestionDocs[pos - 1], e.g. the third row (pos 2) is
                    // the second fetched item; its stored Name and type, not the shown text, drive
                    // the search.
                    BaasDocument doc = suggestionDocs.get(pos - 1);
                    search(doc.getString("Name"), doc.getString("type"));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again each time the activity returns to the front, e.g. after TakeImage finishes,
        // so the badges catch up with notifications read elsewhere.
        fetchNotifCount();
    }

    @Override
    public void onClick(View v) {
        Fragment frag;
        switch (v.getId()) {
            case R.id.menu_top_menu_iv:
                // Opening the panel refreshes its counts; closing it does not.
                if (menuPanel.getVisibility() == View.VISIBLE) {
                    menuPanel.setVisibility(View.GONE);
                } else {
                    menuPanel.setVisibility(View.VISIBLE);
                    fetchNotifCount();
                }
                return;
            case R.id.menu_home_tv:
                menuPanel.setVisibility(View.GONE);
                // home is the first screen: the sections opened over it are left
                manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // After the pop the container normally holds the first HomeFrag again; a new one
                // is added only when it does not, and off the back stack, so Back from home leaves
                // the activity.
                if (!(manager.findFragmentById(R.id.frame_container) instanceof HomeFrag)) {
                    manager.beginTransaction().replace(R.id.frame_container, new HomeFrag()).commit();
                }
                return;
            case R.id.menu_flow_tv:
                frag = new FlowFrag();
                break;
            case R.id.menu_community_tv:
                frag = new CommunityFrag();
                break;
            case R.id.menu_media_tv:
                frag = new PhotosVideosFrag();
                break;
            case R.id.menu_products_tv:
                frag = new MemoProductsFrag();
                break;
            case R.id.menu_careplan_tv:
                frag = new CarePlanFrag();
                break;
            case R.id.menu_whatson_tv:
                frag = new WhatsOnFrag();
                break;
            case R.id.menu_inbox_tv:
                frag = new InboxFrag();
                break;
            case R.id.menu_notif_tv:
                frag = new NotificationsFrag();
                break;
            case R.id.menu_search_tv:
                // Clearing the box fires onTextChanged with empty text, which hides the suggestion
                // list.
                topSearchEt.setText("");
                frag = new SearchLandingFrag();
                break;
            case R.id.menu_settings_tv:
                frag = new SettingsFrag();
                break;
            // Clicks from any other view change nothing.
            default:
                return;
        }
        // Every section other than home goes on the back stack, so Back returns to the screen it
        // replaced.
        menuPanel.setVisibility(View.GONE);
        transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu panel without leaving the screen.
        if (menuPanel.getVisibility() == View.VISIBLE) {
            menuPanel.setVisibility(View.GONE);
            return;
        }
        Fragment frag = manager.findFragmentById(R.id.frame_container);
        // CarePlanFrag acts on Back before the normal handling below pops it.
        if (frag instanceof CarePlanFrag) {
            ((CarePlanFrag) frag).onBackPressed();
        }
        // Pops the top back-stack entry, or finishes the activity when the stack is empty.
        super.onBackPressed();
    }

    /**
     * Hands TakeImage's picture (result extra "path") to the screen that asked for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a path, is ignored.
        if (resultCode != RESULT_OK || data == null || data.getStringExtra("path") == null)
            return;
        String path = data.getStringExtra("path");
        // The picture goes to the screen now in the container; if the user has moved to another
        // screen, the instanceof checks skip it.
        Fragment frag = manager.findFragmentById(R.id.frame_container);
        switch (requestCode) {
            case EditProfileFrag.REQUEST_CODE_IMAGEPIC:
                if (frag instanceof EditProfileFrag)
                    ((EditProfileFrag) frag).setProfilePic(path);
                break;
            case AddProductFrag.REQUEST_CODE_IMAGEPIC:
                // the add page is a page of the products screens
                Fragment page = null;
                // The add page lives inside either products screen, so the one currently shown is
                // asked for it.
                if (frag instanceof MemoProductsFrag)
                    page = ((MemoProductsFrag) frag).getAddProductFrag();
                else if (frag instanceof MainProductsFrag)
                    page = ((MainProductsFrag) frag).getAddProductFrag();
                // page stays null when neither products screen is shown, and instanceof on null is
                // false, so nothing happens.
                if (page instanceof AddProductFrag)
                    ((AddProductFrag) page).setProductImage(path);
                break;
            case WhatsOnFrag.REQUEST_CODE_IMAGEPIC:
                if (frag instanceof WhatsOnFrag)
                    ((WhatsOnFrag) frag).setPostImage(path);
                break;
            case PhotosVideosFrag.REQUEST_CODE_IMAGEPIC:
                // Unlike the other cases, this one does not check the current screen: AddPhotoFrag
                // opens with the picture and is stacked over whatever is shown.
                Fragment addPhotoFrag = new AddPhotoFrag();
                Bundle bundle = new Bundle();
                bundle.putString("Image_Id", path);
                bundle.putString("type", "photo");
                addPhotoFrag.setArguments(bundle);
                transaction = manager.beginTransaction().replace(R.id.frame_container, addPhotoFrag);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    // HEADER

    public void setHeaderTxt(String txt) {
        headerTv.setText(txt);
    }

    public void setTopMenuVisibility(int visibility) {
        topMenuLayout.setVisibility(visibility);
        // Hiding the menu button also closes the panel, which would otherwise stay open with no
        // button to toggle it.
        if (visibility != View.VISIBLE)
            menuPanel.setVisibility(View.GONE);
    }

    public void setTopSearchVisibility(int visibility) {
        topSearchEt.setVisibility(visibility);
        // the search box takes the title's place
        headerTv.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        // Showing the box focuses it; hiding it also hides any suggestions left under it.
        if (visibility == View.VISIBLE)
            topSearchEt.requestFocus();
        else
            suggestionLv.setVisibility(View.GONE);
    }

    public EditText getTopSearchEt() {
        return topSearchEt;
    }

    /**
     * Puts the suggestion list right under the search box, as wide as it.
     */
    public void setListViewLocation() {
        // post defers the work until the box has been laid out; before layout getLeft and getWidth
        // return 0.
        topSearchEt.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) suggestionLv.getLayoutParams();
                params.leftMargin = topSearchEt.getLeft();
                params.width = topSearchEt.getWidth();
                suggestionLv.setLayoutParams(params);
            }
        });
    }

    /**
     * Closes the suggestion list and the keyboard. The search box stays: the next screen sets it.
     */
    public void hideSearch() {
        suggestionLv.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(topSearchEt.getWindowToken(), 0);
    }

    // SEARCH

    /**
     * Lists the typed text, then the most searched items that start with it.
     */
    void fetchSuggestions(final String query) {
        // Blank text hides the list without querying.
        if (query.equals("")) {
            suggestionLv.setVisibility(View.GONE);
            return;
        }
        // A leading @ is dropped, so '@ann' matches the stored name 'ann'.
        String name = query.startsWith("@") ? query.substring(1) : query;
        // Prefix match ordered by search count, first page of five: e.g. 'ca' gives up to five
        // names starting with 'ca', most searched first.
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("Name LIKE ?").whereParams(name + "%")
                .orderBy("Count DESC")
                .pagination(0, 5)
                .criteria();
        BaasDocument.fetchAll("Searched_Items", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                // an answer for text since changed, or for a closed search box, is dropped
                if (res.isSuccess() && topSearchEt.getVisibility() == View.VISIBLE
                        && query.equals(topSearchEt.getText().toString().trim())) {
                    // Copied so the rows built below and the index mapping in the click listener
                    // refer to the same list.
                    suggestionDocs = new ArrayList<BaasDocument>(res.value());
                    ArrayList<String> suggestions = new ArrayList<String>();
                    // SuggestionListAdapter tags the first row with its text after 10 characters
                    suggestions.add(getString(R.string.menuact_search_for) + " " + query);
                    for (BaasDocument doc : suggestionDocs) {
                        // Users are shown with @ and other types with #, lower-cased; this text is
                        // display only.
                        suggestions.add((doc.getString("type").equals("user") ? "@" : "#")
                                + doc.getString("Name").toLowerCase());
                    }
                    // A new adapter each time, since the row texts change with every answer.
                    suggestionLv.setAdapter(new SuggestionListAdapter(MenuAct.this, suggestions));
                    suggestionLv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Searches typed text: "@name" for people, any other text for products and media.
     */
    void searchTyped(String query) {
        // length > 1 keeps a lone '@' or '#' as a product search for that character. '@ann'
        // searches users for 'ann'; '#gel' and 'gel' both search products for 'gel'.
        if (query.startsWith("@") && query.length() > 1)
            search(query.substring(1), "user");
        else if (query.startsWith("#") && query.length() > 1)
            search(query.substring(1), "product");
        else
            search(query, "product");
    }

    /**
     * Records the search and shows its results in SearchFrag (tag "search"), as SearchLandingFrag
     * does for its tags.
     */
    void search(String name, String type) {
        // The count is written asynchronously and not awaited; the results open regardless of
        // whether it succeeds.
        addSearchedItems(name, type);
        hideSearch();
        SearchFrag searchFrag = new SearchFrag();
        transaction = manager.beginTransaction().replace(R.id.frame_container, searchFrag, "search");
        transaction.addToBackStack(null);
        transaction.commit();
        // Runs the commit now so SearchFrag is attached before the calls below reach it.
        manager.executePendingTransactions();
        searchFrag.setSearchedStr(name);
        // The type decides the search: user lists people, every other type counts products for the
        // name.
        if (type.equals("user"))
            searchFrag.searchUsers(name);
        else
            searchFrag.getProductCount(name);
    }

    /**
     * Counts a search in Searched_Items {Name, type, Count, Millis}: the popular and recent tags
     * of SearchLandingFrag.
     */
    public void addSearchedItems(final String name, final String type) {
        // Matches Name and type together, so 'ann' as a user and 'ann' as a product are counted
        // separately.
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("Name =? AND type =?").whereParams(name, type)
                .criteria();
        BaasDocument.fetchAll("Searched_Items", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    // Only the first match is raised: e.g. Count 4 becomes 5 and Millis becomes
                    // now, which orders the recent tags.
                    if (res.value().size() > 0) {
                        BaasDocument doc = res.value().get(0);
                        // A document without Count is read as 0, so it becomes 1.
                        doc.put("Count", doc.getInt("Count", 0) + 1);
                        doc.put("Millis", System.currentTimeMillis());
                        // IGNORE_VERSION saves without a version check.
                        doc.save(SaveMode.IGNORE_VERSION, BaasHandler.NOOP);
                    } else {
                        BaasDocument doc = new BaasDocument("Searched_Items");
                        doc.put("Name", name);
                        doc.put("type", type);
                        // A first search starts the count at 1.
                        doc.put("Count", 1L);
                        doc.put("Millis", System.currentTimeMillis());
                        // Every registered user gets all rights on the new record, so other users'
                        // searches can raise its count later.
                        doc.save(SaveMode.IGNORE_VERSION, BaasACL.grantRole("registered", Grant.ALL),
                                BaasHandler.NOOP);
                    }
                }
            }
        });
    }

    // UNREAD COUNTS

    /**
     * Counts this user's unread notifications (messages apart) and unread message notifications.
     */
    public void fetchNotifCount() {
        // Notifications are addressed by email in To_Id.
        final String email = SharedPreferenceWriter.getInstance(this).getString("email");
        // Type <> Message counts general notifications; the second query below counts only Message
        // ones.
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("To_Id =? AND Status =? AND Type <>?").whereParams(email, "Unread", "Message")
                .criteria();
        BaasDocument.count("Notifications", filter, new BaasHandler<Long>() {
            @Override
            public void handle(BaasResult<Long> res) {
                if (res.isSuccess()) {
                    // Final so the nested handler can pass it on together with the message count.
                    final int notifs = res.value().intValue();
                    BaasQuery.Criteria msgFilter = BaasQuery.builder()
                            .where("To_Id =? AND Status =? AND Type =?").whereParams(email, "Unread", "Message")
                            .criteria();
                    // Chained rather than run side by side, so updateCount receives both numbers
                    // at once; if either query fails the badges keep their last counts.
                    BaasDocument.count("Notifications", msgFilter, new BaasHandler<Long>() {
                        @Override
                        public void handle(BaasResult<Long> res) {
                            if (res.isSuccess())
                                updateCount(notifs, res.value().intValue());
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets both counts; updateNotifCount alone reuses the last msgCount.
     */
    public void updateCount(int notifCount, int msgCount) {
        this.msgCount = msgCount;
        updateNotifCount(notifCount);
    }

    public void updateNotifCount(int notifCount) {
        this.notifCount = notifCount;
        showCount(notifCountTv, notifCount);
        showCount(msgCountTv, msgCount);
        // The top badge shows the sum, e.g. 3 notifications and 2 messages show 5.
        showCount(topCountTv, notifCount + msgCount);
    }

    void showCount(TextView tv, int count) {
        tv.setText("" + count);
        // A zero count hides the badge rather than showing 0.
        tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // THE USER'S ACTIVITY, counted on the user's User_Info document

    public void addPostCount() {
        addCount("Post_Count");
    }

    public void addCommentCount() {
        addCount("Posted_Comment_Count");
    }

    public void addPlannerCount() {
        addCount("Planner_Count");
    }

    void addCount(final String field) {
        // With no stored User_Info id nothing is counted.
        String userDocId = SharedPreferenceWriter.getInstance(this).getString("user_doc_id");
        if (userDocId.equals(""))
            return;
        BaasDocument.fetch("User_Info", userDocId, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();
                    // Read, add one, save: e.g. Post_Count 7 becomes 8; a missing field is read as
                    // 0 and becomes 1.
                    doc.put(field, doc.getInt(field, 0) + 1);
                    doc.save(SaveMode.IGNORE_VERSION, BaasHandler.NOOP);
                }
            }
        });
    }

    /**
     * Invites friends through Facebook's app when it is installed, else through any app that
     * shares text.
     */
    public void fbPost() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                "Hello, check out this cool app for Naturalistas - get the word out!\nhttp://market.android.com/details?id="
                        + getPackageName());
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; the
            // intent then stays open to every app that shares text.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            share.setPackage("com.facebook.katana");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The chooser is shown in both cases, and the analytics event is sent each time it opens,
        // not when a post is made.
        startActivity(Intent.createChooser(share, getString(R.string.menuact_share_with)));
        ((HairApp) getApplication()).getTracker(HairApp.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Invite Page")
                .setAction("Invite")
                .setLabel("InviteViaFacebook").setValue(1)
                .build());
    }
}
