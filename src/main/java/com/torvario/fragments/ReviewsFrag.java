/*
 * Shows the review thread of one media post, lets the user write a review with @-mentions picked
 * from a live user search, and posts it. onCreateView inflates the layout only once, and initViews
 * reads the "count", "Post_Id" and "email" arguments, wires the keyboard listener, the mention
 * autocomplete and the send button, then calls getReviews to load the thread from a server plugin.
 * Reviews whose author email is not yet in the users map trigger fetchUpdatedProfile, which caches
 * the profile and passes it to the list adapter. After a successful send, the review is appended
 * locally and notification documents are either created or have their Count bumped, followed by a
 * push and a permission grant. onDestroyView reports position and visibility back to the target
 * fragment and aborts pending requests.
 */
package com.torvario.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.MediaReviewAdapter;
import com.torvario.adapters.UserSuggestionAdapter;
import com.torvario.app.GCMPush;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.MediaReview;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ReviewsFrag extends TrackedFragment implements View.OnClickListener{

    /**
     * Kept across onCreateView calls, so the second and later calls reuse the same view tree
     * instead of inflating again.
     */
    private View rootView;
    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;
    CircleProgressDialog pDialog;
    CircleProgressBar pBar;
    EditText reviewEt;
    ListView reviewLv;
    ImageView sendIv;
    /**
     * Filled by getReviews, which sets it in both its success and failure branches, and then
     * extended by addToList; the keyboard listener reads it to jump to the last row.
     */
    ArrayList<MediaReview> reviewsList;
    String postId, userEmail;
    /**
     * Profile cache keyed by author email; getReviews checks it so that a cached author is not
     * fetched again.
     */
    HashMap<String,User> users;
    /**
     * Rebuilt on every search response; item clicks index into it by list position.
     */
    ArrayList<User> suggestions;
    ListView suggestionLv;
    ArrayList<User> mentionedUsers;
    /**
     * searchToken holds the pending user search so that the next keystroke or onDestroyView can
     * abort it.
     */
    RequestToken reviewsToken, searchToken;
    private int preLast;
    /**
     * wasOpen makes the jump to the newest review happen once per keyboard opening instead of on
     * every layout pass.
     */
    boolean wasOpen, userScrolled;
    /**
     * Set to 0 before the first load and incremented after each successful load; 0 selects a fresh
     * adapter and any later value only notifies the existing one.
     */
    int pageNumber;
    /**
     * Taken from the "count" argument and used only to hide the header or choose its singular or
     * plural wording.
     */
    int likeCount;

    /**
     * Returns the cached rootView, hides the keyboard and sets the host activity's header to the
     * review title with the top menu shown and the top search hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        act = getActivity();
        manager = act.getSupportFragmentManager();

        // Inflates and initialises only the first time; a reused view is detached from its old
        // parent, because a view with a parent cannot be added to a new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.media_review_frag, container, false);
            initViews();
        } else {
            // getParent returns null when the view is already detached, so the resulting exception
            // is caught and only logged.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // getCurrentFocus can return null when nothing has focus; the try block absorbs that case.
        InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }

        // getReviews later switches this to ADJUST_RESIZE when the thread is empty and back to
        // unspecified otherwise.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        ((MenuAct)act).setHeaderTxt(getString(R.string.header_review).toUpperCase());
        ((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct)act).setTopSearchVisibility(View.GONE);


        return rootView;
    }

    /**
     * Runs once per inflation, and needs getArguments to be non-null. It sets up the listeners and
     * shared lists and ends by starting the first load.
     */
    void initViews()
    {
        users = new HashMap<String, User>();
        mentionedUsers = new ArrayList<User>();

        // Treats a large gap between the root height and the visible window frame as an open soft
        // keyboard.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Example: a root height of 1920 with a visible frame from top 75 to bottom 1100
                // gives 1920 - 1025 = 895, which counts as open; with no keyboard the gap is only
                // the status bar height.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...

                    if(!wasOpen && reviewsList != null && reviewsList.size()>0) {
                        reviewLv.setSelection(reviewsList.size() - 1);
                        wasOpen = true;
                    }
                }
                // Resets the flag once the keyboard closes, so the next opening scrolls to the end
                // again.
                if(heightDiff <= 100)
                    wasOpen = false;
            }
        });

        pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
        pBar.setVisibility(View.VISIBLE);

        // A missing "count" gives 0 and hides the header; missing strings give null, so postId
        // would then be sent as "null" in the load URL.
        likeCount = getArguments().getInt("count");
        postId = getArguments().getString("Post_Id");
        userEmail = getArguments().getString("email");

        suggestionLv = (ListView) rootView.findViewById(R.id.suggestion_lv);
        reviewLv = (ListView) rootView.findViewById(R.id.review_list);
        reviewEt = (EditText) rootView.findViewById(R.id.review_et);
        //allow scrolling inside the review field
        reviewEt.setMovementMethod(new ScrollingMovementMethod());

        sendIv = (ImageView) rootView.findViewById(R.id.send_iv);
        sendIv.setOnClickListener(this);

        // Example: 1 gives "Hey... 1 hair buddy " and 3 gives "Hey... 3 hair buddies ".
        if(likeCount==0)
        {
            rootView.findViewById(R.id.header_ll).setVisibility(View.GONE);
        }
        else if(likeCount ==1)
        {
            ((TextView)rootView.findViewById(R.id.header_tv)).setText("Hey... "+likeCount+" hair buddy ");
            rootView.findViewById(R.id.header_ll).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) rootView.findViewById(R.id.header_tv)).setText("Hey... " + likeCount + " hair buddies ");
            rootView.findViewById(R.id.header_ll).setVisibility(View.VISIBLE);
        }

        // Drives the mention autocomplete: each change hides the list and only reopens it through
        // a new search result.
        reviewEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                suggestionLv.setVisibility(View.GONE);

                // Blank or whitespace-only text skips both the pruning and the search.
                if(reviewEt.getText().toString().trim().length()>0)
                {
                    // Aborts the previous search so that a slower, older response cannot replace
                    // the newer suggestions.
                    if(searchToken != null)
                        searchToken.abort();

                    // j-- undoes the loop step after a removal so the element that shifts into
                    // slot j is still checked; for example, removing A from [A, B] at j=0 sets j
                    // to -1, and the loop then checks B at 0.
                    for(int j=0; j<mentionedUsers.size();j++){

                        User user = mentionedUsers.get(j);
                        if(!reviewEt.getText().toString().contains(user.getName()))
                            mentionedUsers.remove(j--);
                    }

                    // Searches only while the last typed character is not a space, using the text
                    // after the last "@"; for example, "hi @jo" searches "jo" and "hi @jo "
                    // searches nothing.
                    if(s.toString().contains("@") && s.toString().charAt(s.toString().length()-1) != ' '){

                        // Once 15 users are mentioned, no further searches are made.
                        if(mentionedUsers.size()<15)
                            getTop10Users(s.toString().substring(s.toString().lastIndexOf("@") + 1));
                        else
                            suggestionLv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    suggestionLv.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Replaces the partial "@query" with the chosen name and records the user as mentioned.
        suggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Cuts the text back to just before the last "@"; for example, "hi @jo" becomes
                // "hi ".
                reviewEt.setText(reviewEt.getText().toString().substring(0, reviewEt.getText().toString().lastIndexOf("@")));

                //Create a SpannableString containing the word
                Spannable wordtoSpan = new SpannableString(reviewEt.getText().toString()+" @"+suggestions.get(position).getName());

                // Skips the signed-in user, matched by the "email" preference, and users already
                // in mentionedUsers.
                if (!((UserSuggestionAdapter) suggestionLv.getAdapter()).getUsers().get(position).getEmail().equals(SharedPreferenceWriter.getInstance(act).getString("email"))
                        && !mentionedUsers.contains(((UserSuggestionAdapter) suggestionLv.getAdapter()).getUsers().get(position))) {
                    mentionedUsers.add(suggestions.get(position));
                }
                // Example: "hi " plus " @John" plus a trailing space gives "hi  @John ", and the
                // cursor is then moved to the end.
                reviewEt.setText(wordtoSpan+" ");
                reviewEt.setSelection(reviewEt.getText().toString().length());
            }
        });

        // Starts the first load with pageNumber at 0 so that getReviews installs a new adapter.
        pageNumber = 0;
        getReviews();
    }

    /**
     * Only send_iv is handled: it hides the keyboard and sends non-blank text, or shows a toast
     * asking for a review.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.send_iv:

                InputMethodManager inputManager = (InputMethodManager)
                        act.getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The trimmed check means a review made only of spaces shows the toast instead of
                // being sent.
                if(reviewEt.getText().toString().trim().length() > 0)
                    sendReview();
                else
                    Toast.makeText(act, getString(R.string.toast_add_review), Toast.LENGTH_LONG).show();

                break;

            default:
                break;
        }
    }

    /**
     * Fetches up to 10 users whose Name starts with the query and shows them in suggestionLv at a
     * height of at most 3 rows.
     */
    void getTop10Users(String string) {

        // An empty query, as right after typing "@", makes no request.
        if (string.length() > 0) {

            // Capitalises the first letter and adds a trailing % for a prefix LIKE match; for
            // example, "jo" becomes "Jo%". The result is limited to page 0 with size 10.
            BaasQuery.Criteria filterCriteria = BaasQuery.builder()

                    .where("visibleByRegisteredUsers.Name LIKE ?")
                    .whereParams(string.substring(0, 1).toUpperCase() + string.substring(1) + "%")
                    .orderBy("Name DESC")
                    .pagination(0, 10)
                    .criteria();

            // Keeps the token so a later keystroke or onDestroyView can abort this request.
            searchToken = BaasUser.fetchAll(filterCriteria, new BaasHandler<List<BaasUser>>() {

                @Override
                public void handle(BaasResult<List<BaasUser>> res) {

                    if (res.isSuccess()) {
                        // Ignores the result if the field was cleared while the request was
                        // pending.
                        if (reviewEt.getText().toString().trim().length() > 0) {

                            // A new list and adapter for each response, so earlier suggestions
                            // never remain.
                            suggestions = new ArrayList<User>();
                            suggestionLv.setAdapter(new UserSuggestionAdapter(act,suggestions));

                            List<BaasUser> list = res.value();

                            for (int i = 0; i < list.size(); i++) {

                                JsonObject json = list.get(i).getScope(BaasUser.Scope.REGISTERED);

                                User user = new User();

                                if (json.contains("Name"))
                                    user.setName(json.getString("Name"));

                                if (json.contains("Hair_Type"))
                                    user.setHairType(json.getString("Hair_Type"));

                                if (json.contains("Condition1"))
                                    user.setCond1(json.getString("Condition1"));

                                if (json.contains("Condition2"))
                                    user.setCond2(json.getString("Condition2"));

                                if (json.contains("Image_Id")) {

                                    String imageUrl = json.getString("Image_Id");

                                    if (imageUrl != null && !imageUrl.equals("")) {

                                        // Values containing "http" get "?type=large&v=" plus the
                                        // stored "unique_millis" long; any other value is treated
                                        // as a file id and prefixed with FILE_URL, with the app
                                        // code added as a query parameter.
                                        if (imageUrl.contains("http"))
                                            imageUrl += "?type=large&v=" + SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
                                        else
                                            imageUrl = MyConstant.FILE_URL + imageUrl + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                                    }
                                    user.setImageUrl(imageUrl);
                                }
                                // The BaasBox user name is stored as the email; the item-click
                                // check compares it with the signed-in "email" preference.
                                user.setEmail(list.get(i).getName());

                                // Skips any user equal to one already collected, using
                                // User.equals.
                                if (!suggestions.contains(user))
                                    suggestions.add(user);
                            }

                            suggestionLv.setVisibility(View.VISIBLE);

                            // Sorts by name ascending on the client, which replaces the descending
                            // order requested from the server.
                            Collections.sort(suggestions, new Comparator<User>() {

                                @Override
                                public int compare(User entry1, User entry2) {

                                    return entry1.getName().compareTo((entry2.getName()));
                                }
                            });

                            ((UserSuggestionAdapter) suggestionLv
                                    .getAdapter()).addUsers(suggestions);
                            ((UserSuggestionAdapter) suggestionLv
                                    .getAdapter()).notifyDataSetChanged();

                            // Example: 2 results give a 2-row list, while 7 results are capped at
                            // 3 rows and scroll.
                            if (suggestions.size() < 3)
                                UtilFunctiion.setListViewHeightBasedOnChildren(suggestionLv, suggestions.size());
                            else
                                UtilFunctiion.setListViewHeightBasedOnChildren(suggestionLv, 3);
                        }
                    }
                    else
                        suggestionLv.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Loads every review of postId through the review.media plugin and rebuilds reviewsList from
     * the "data" array.
     */
    void getReviews() {


        BaasQuery.Criteria filterCriteria = BaasQuery.builder()

                .where("Post_Id =?")
                .whereParams(postId)
                .criteria();

        pBar.setVisibility(View.VISIBLE);

        // The post id travels in the query string of a GET request; the JsonObject passed with it
        // is empty.
        BaasBox.getDefault().rest().async(
                Rest.Method.GET,
                "plugin/review.media?Post_Id=" + postId,
                new JsonObject(), true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> res) {
                        if (res.isSuccess()) {

                            JsonObject object = res.value();
                            JsonArray pluginDataList = object.getArray("data");

                            // Replaced on each response, so a reload never duplicates rows.
                            reviewsList = new ArrayList<MediaReview>();

                            for (int i = 0; i < pluginDataList.size(); i++) {

                                JsonObject doc = pluginDataList
                                        .getObject(i);

                                String id = doc.getString("id");
                                String postId = doc.getString("Post_Id");
                                String email = doc.getString("_author");
                                String review = doc.getString("Review");
                                String time = doc.getString("_creation_date");

                                MediaReview reviewObj = new MediaReview(id,
                                        postId, email, review, time);

                                reviewObj.setAuthor(doc.getString("_author"));

                                // Records each distinct mention together with the position of its
                                // "@Name" in the review text, for the adapter to use.
                                if (doc.contains("Mentions")) {

                                    JsonArray arr = doc.getArray("Mentions");
                                    int index = 0;

                                    for (int j = 0; j < arr.size(); j++) {

                                        JsonObject obj = arr.getObject(j);

                                        User user = new User();
                                        user.setName(obj.getString("Name"));
                                        user.setEmail(obj.getString("email"));
                                        user.setImageUrl(obj.getString("Image_Id"));

                                        if (!reviewObj.getMentionedUsers().contains(user)) {

                                            reviewObj.addMentionedUser(user);
                                            // The search resumes from index, which advances by the
                                            // name length; for example, in "@Ann hi @Bob" Ann is
                                            // found at 0, index becomes 3, and Bob is found at 8.
                                            // A name that is not found is stored as -1.
                                            reviewObj.addStartIndices(review.indexOf(
                                                    "@" + user.getName(), index));
                                            index += user.getName().length();
                                        }
                                    }
                                }

                                reviewsList.add(reviewObj);

                                // Fetches only authors who are not cached yet; several reviews by
                                // one uncached author can each start a fetch, because the cache
                                // fills only when a response arrives.
                                if (!users.containsKey(email)) {
                                    try {
                                        fetchUpdatedProfile(email, i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // An empty thread uses ADJUST_RESIZE so the input moves up with the
                            // keyboard; a non-empty one goes back to unspecified.
                            if (pluginDataList.size() == 0)
                                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            else
                                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

                            reviewLv.setAdapter(new MediaReviewAdapter(act, manager, reviewsList));

                            reviewLv.smoothScrollToPosition(reviewsList.size() - 1);

                            pBar.setVisibility(View.GONE);

                            // On the first load (pageNumber 0) a new adapter is installed; later
                            // loads reuse the adapter through notifyDataSetChanged.
                            if (pageNumber == 0)
                                reviewLv.setAdapter(new MediaReviewAdapter(act, manager, reviewsList));
                            else
                                ((MediaReviewAdapter) reviewLv.getAdapter()).notifyDataSetChanged();

                            // Incremented only on success, so a failed load leaves the next call
                            // still treated as the first page.
                            pageNumber++;

                            // Selects the newest review, which is the last row.
                            reviewLv.setSelection(reviewsList.size() - 1);
                            userScrolled = false;
                        }
                        else {

                            // On failure the list is emptied but still set, so addToList and the
                            // layout listener still find a list and an adapter.
                            reviewsList = new ArrayList<MediaReview>();
                            reviewLv.setAdapter(new MediaReviewAdapter(act, manager, reviewsList));
                            pBar.setVisibility(View.GONE);

                            // getString needs the fragment to be attached, so the toast is skipped
                            // after it has been detached.
                            if (isAdded())
                                Toast.makeText(
                                        act,
                                        getString(R.string.network_error),
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Posts the trimmed text and its mentions; on success it sends notifications, appends the
     * review locally and clears the field.
     */
    void sendReview() {

        JsonObject doc = new JsonObject();
        doc.put("Post_Id", postId);
        doc.put("Review", reviewEt.getText().toString().trim());

        JsonArray mentionsArr = new JsonArray();

        for (int i = 0; i < mentionedUsers.size(); i++) {

            User user = mentionedUsers.get(i);

            // Only users whose "@Name" is still present are sent; for each, name, email, image,
            // hair type and both conditions are copied.
            if (reviewEt.getText().toString().contains("@" + user.getName())) {

                JsonObject userObj = new JsonObject();
                userObj.put("Name",user.getName());
                userObj.put("email",user.getEmail());
                userObj.put("Image_Id", user.getImageUrl());
                userObj.put("Hair_Type", user.getHairType());
                userObj.put("Condition1", user.getCond1());
                userObj.put("Condition2", user.getCond2());

                mentionsArr.add(userObj);
            }
        }

        // The Mentions key is left out entirely when no mention remains.
        if (mentionsArr.size() > 0)
            doc.put("Mentions", mentionsArr);

        pBar.setVisibility(View.VISIBLE);

        // The POST response's "data" object is later passed to addToList as the new review.
        BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/review.media", doc, true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> res) {
                        if (res.isSuccess()) {

                            // Send the event to Google Analytics
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Review Page")
                                    .setAction("Review")
                                    .setLabel("ReviewMediaPost")
                                    .setValue(1)
                                    .build());

                            JsonObject doc = res.value();

                            BaasQuery.Criteria filterCriteria = BaasQuery.builder()
                                    .where("_author =?")
                                    .whereParams(userEmail)
                                    .criteria();

                            // Notifies the post owner only when userEmail is set and differs from
                            // the signed-in user, so reviewing your own post sends nothing.
                            if (userEmail != null && !userEmail.equals(SharedPreferenceWriter.getInstance(act).getString("email")))
                                addToNotificationHistory("commented on your post.");

                            // Reads reviewEt, which still holds the sent text, so this loop must
                            // run before the field is cleared below.
                            for (int i = 0; i < mentionedUsers.size(); i++) {

                                User user = mentionedUsers.get(i);
                                if (reviewEt.getText().toString().contains("@" + user.getName()))
                                    addToNotificationHistory("mentioned you.", postId, user.getEmail(), "Product");
                            }

                            // Appends the server's copy instead of reloading the whole thread.
                            addToList(doc.getObject("data"));

                            // Clearing fires the text watcher, which hides the suggestions;
                            // mentionedUsers is pruned only on the next non-blank change.
                            reviewEt.setText("");

                            pBar.setVisibility(View.GONE);
                        }
                        else {

                            pBar.setVisibility(View.GONE);

                            if (isAdded())
                                Toast.makeText(
                                        act,
                                        getString(R.string.network_error),
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Looks for an existing Mention notification from the signed-in user for this post and
     * recipient, newest first. If one exists, editNotificationCount bumps it; otherwise a new
     * entry is created.
     */
    void addToNotificationHistory(final String msg, final String productId, final String postOwner, final String postType)
    {
        String email = SharedPreferenceWriter.getInstance(act).getString("email");

        BaasQuery.Criteria filterCriteria = BaasQuery.builder()
                .where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
                .whereParams(email,productId,postType,postOwner,"Mention")
                .orderBy("Time desc")
                .criteria();

        BaasDocument.fetchAll(
                "Notifications",
                filterCriteria,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(BaasResult<List<BaasDocument>> res) {

                        if (res.isSuccess()) {

                            List<BaasDocument> docs = res.value();

                            // Only the newest match is updated; any older duplicates are left
                            // alone.
                            if (docs.size() > 0)
                                editNotificationCount(docs.get(0));
                            else
                                createNotificationEntry(msg,productId,postOwner,postType);
                        }
                    }
                });
    }

    /**
     * Saves a new Mention notification for postOwner. On success it pushes "<name> mentioned you!"
     * to that user and grants them UPDATE on the document.
     */
    void createNotificationEntry(String msg, final String productId, final String postOwner, final String postType)
    {
        BaasDocument doc = new BaasDocument("Notifications");
        doc.put("To_Id", postOwner);
        doc.put("Post_Type", postType);
        doc.put("Post_Id", productId);
        doc.put("Message", msg);
        doc.put("Status", "Unread");
        doc.put("Temp_Status", "Unread");
        doc.put("Type", "Mention");
        // Count is stored as a string because editNotificationCount reads it back with
        // Integer.parseInt.
        doc.put("Count", "1");
        doc.put("Time", System.currentTimeMillis());

        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {

                if (res.isSuccess()) {

                    String name = SharedPreferenceWriter.getInstance(act).getString("name");
                    String email = SharedPreferenceWriter.getInstance(act).getString("email");
                    JsonObject msg = new JsonObject();
                    msg.put("push_msg", name + " mentioned you!");
                    msg.put("push_from_id", email);
                    msg.put("push_id", "");
                    msg.put("push_from_name", name);
                    msg.put("Image_Id", "");
                    // Index 3 of PUSH_TYPES_ARR is the push type editNotificationCount also uses
                    // for mentions; comments use index 2.
                    msg.put("push_type", MyConstant.PUSH_TYPES_ARR[3]);

                    GCMPush.sendPush(act, postOwner, msg);

                    // The grant result is ignored; a failure leaves the document without the
                    // recipient's update permission.
                    res.value().grant(Grant.UPDATE, postOwner,
                            new BaasHandler<Void>() {
                                @Override
                                public void handle(
                                        BaasResult<Void> res) {

                                }
                            });
                }
            }
        });
    }

    /**
     * Reads Media_Review_Count of postId, adds one, saves the document, and also copies the new
     * value to the matching Talk_Posts entry.
     */
    void updateMediaReviewCount() {

        BaasDocument.fetch("Media", postId,
                new BaasHandler<BaasDocument>() {

                    @Override
                    public void handle(BaasResult<BaasDocument> res) {

                        if (res.isSuccess()) {

                            BaasDocument doc = res.value();

                            String reviewCount = doc.getString("Media_Review_Count");

                            // An empty value is treated as "0" so that parseInt does not fail on
                            // it.
                            if (reviewCount.equals("") || reviewCount.equals("0"))
                                reviewCount = "0";

                            // Example: "4" becomes "5"; a non-numeric value would make parseInt
                            // throw inside the handler.
                            reviewCount = String.valueOf(Integer.parseInt(reviewCount) + 1);
                            doc.put("Media_Review_Count", reviewCount);

                            doc.save(new BaasHandler<BaasDocument>() {

                                @Override
                                public void handle(
                                        BaasResult<BaasDocument> res) {

                                    if (res.isSuccess())
                                        grantAccess(res.value());
                                }
                            });

                            // Starts as soon as the save is issued, without waiting for the save's
                            // result.
                            updateTalkPostCommentCount(reviewCount);
                        }
                    }
                });
    }

    /**
     * Stores count as Comment_Count on the first Talk_Posts document with this Post_Id; if there
     * is no match, nothing changes.
     */
    void updateTalkPostCommentCount(final String count) {

        BaasQuery.Criteria filterCriteria = BaasQuery.builder()
                .where("Post_Id =?")
                .whereParams(postId)
                .criteria();

        BaasDocument.fetchAll("Talk_Posts", filterCriteria, new BaasHandler<List<BaasDocument>>() {

            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {

                if (res.isSuccess()) {

                    if (res.value().size() > 0) {

                        // Only the first match is updated, and the save result is discarded
                        // through NOOP.
                        BaasDocument doc = res.value().get(0);
                        doc.put("Comment_Count", count);
                        doc.save(BaasHandler.NOOP);
                    }
                }
            }
        });
    }

    /**
     * Grants every permission on doc to the "registered" role; the result is ignored.
     */
    void grantAccess(BaasDocument doc) {

        doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {

            @Override
            public void handle(BaasResult<Void> res) {
            }
        });
    }

    /**
     * Fetches one user's profile, caches it in users, and passes it to the current
     * MediaReviewAdapter. position is not read.
     */
    void fetchUpdatedProfile(final String id, final int position) throws Exception {

        BaasUser.fetch(id, new BaasHandler<BaasUser>() {

            @Override
            public void handle(BaasResult<BaasUser> res) {

                if (res.isSuccess()) {

                    BaasUser user = res.value();
                    JsonObject json = user.getScope(BaasUser.Scope.REGISTERED);

                    String email = user.getName();
                    // Fields missing from the registered scope stay as empty strings instead of
                    // null.
                    String name = "", country = "",hairType = "",cond1 = "",
                            cond2 = "",imageUrl = "";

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

                    // imageUrl starts as "", so a profile without Image_Id still gets FILE_URL
                    // plus the app-code query. Only values containing "facebook" get the size and
                    // "unique_millis" suffix.
                    if(imageUrl!=null) {

                        if(imageUrl.contains("facebook"))
                            imageUrl += "?type=large&v="+SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
                        else
                            imageUrl = MyConstant.FILE_URL + imageUrl
                                    + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                    }

                    // Casts reviewLv's adapter, so the response must arrive after getReviews has
                    // set a MediaReviewAdapter.
                    users.put(email,new User(email,name,country,hairType,cond1,cond2,imageUrl));
                    ((MediaReviewAdapter) reviewLv.getAdapter()).addUser(email, users.get(email));

                    pBar.setVisibility(View.GONE);
                }
                else {

                    pBar.setVisibility(View.GONE);

                    // Checks act as well as isAdded, because getString fails when the fragment is
                    // detached.
                    if (act != null && isAdded())
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the just-posted review from the server response, taking author details from local
     * preferences because the signed-in user wrote it.
     */
    void addToList(JsonObject doc)
    {
        SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);

        String id = doc.getString("id");
        String postId = doc.getString("Post_Id");
        // The author email comes from preferences, not from the response's _author field.
        String email = writer.getString("email");
        String review = doc.getString("Review");
        String time = doc.getString("_creation_date");

        MediaReview reviewObj = new MediaReview(id, postId, email, review, time);

        // Same URL rule as fetchUpdatedProfile: "facebook" values get the size suffix and others
        // get FILE_URL; a null preference is left as null.
        String userImgUrl = writer.getString("image_id");

        if(userImgUrl!=null) {
            if(userImgUrl.contains("facebook"))
                userImgUrl += "?type=large&v=" + SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
            else
                userImgUrl = MyConstant.FILE_URL + userImgUrl + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
        }
        reviewObj.setUserImgUrl(userImgUrl);

        String hairType = writer.getString("hair_type");
        reviewObj.setUserHairType(hairType);

        String cond1 = writer.getString("condition1");
        reviewObj.setUserCondition1(cond1);

        String cond2 = writer.getString("condition2");
        reviewObj.setUserCondition2(cond2);
        reviewObj.setAuthor(writer.getString("email"));
        reviewObj.setName(writer.getString("name"));

        // Same mention indexing as getReviews, applied to the stored review text.
        if (doc.contains("Mentions")) {

            JsonArray arr = doc.getArray("Mentions");
            int index = 0;

            for (int j = 0; j < arr.size(); j++) {

                JsonObject obj = arr.getObject(j);

                User user = new User();
                user.setName(obj.getString("Name"));
                user.setEmail(obj.getString("email"));
                user.setImageUrl(obj.getString("Image_Id"));

                if (!reviewObj.getMentionedUsers().contains(user)) {

                    reviewObj.addMentionedUser(user);
                    reviewObj.addStartIndices(review.indexOf("@" + user.getName(), index));
                    index += user.getName().length();
                }
            }
        }

        // Needs reviewsList and the adapter from getReviews; both of its branches set them.
        reviewsList.add(reviewObj);

        ((MediaReviewAdapter) reviewLv.getAdapter()).notifyDataSetChanged();

        ((MenuAct)act).addCommentCount();

        // Scrolls to the new last row after MenuAct's comment count has been increased.
        reviewLv.smoothScrollToPosition(reviewsList.size() - 1);
    }

    /**
     * Looks for an existing Comment notification from the signed-in user to the post owner on this
     * Media post. If one exists its count is bumped; otherwise the one-argument
     * createNotificationEntry makes a new entry.
     */
    void addToNotificationHistory(final String msg)
    {
        String email = SharedPreferenceWriter.getInstance(act).getString("email");

        BaasQuery.Criteria filterCriteria = BaasQuery.builder()
                .where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
                .whereParams(email,postId,"Media",userEmail,"Comment")
                .orderBy("Time desc")
                .criteria();

        BaasDocument.fetchAll(
                "Notifications",
                filterCriteria,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(BaasResult<List<BaasDocument>> res) {

                        if(res.isSuccess()) {

                            List<BaasDocument> docs = res.value();

                            if (docs.size() > 0)
                                editNotificationCount(docs.get(0));
                            else
                                createNotificationEntry(msg);
                        }
                    }
                });
    }

    /**
     * Increments the string Count of an existing notification, saves it, then pushes to To_Id and
     * grants that user UPDATE on the document.
     */
    void editNotificationCount(BaasDocument doc)
    {
        // Example: "3" becomes 4 and is stored back as "4"; a missing or non-numeric Count makes
        // parseInt throw.
        int count = Integer.parseInt(doc.getString("Count"))+1;
        doc.put("Count", count + "");

        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {

                if (res.isSuccess()) {

                    String name = SharedPreferenceWriter.getInstance(act).getString("name");
                    String email = SharedPreferenceWriter.getInstance(act).getString("email");
                    // The push text and type come from the saved document's Type: "Mention" uses
                    // index 3 and "mentioned you!", and anything else uses index 2 and "commented
                    // on your post!".
                    boolean mention = "Mention".equals(res.value().getString("Type"));
                    JsonObject msg = new JsonObject();
                    msg.put("push_msg", name + (mention ? " mentioned you!" : " commented on your post!"));
                    msg.put("push_id", "");
                    msg.put("push_from_id", email);
                    msg.put("push_from_name", name);
                    msg.put("Image_Id", "");
                    msg.put("push_type", MyConstant.PUSH_TYPES_ARR[mention ? 3 : 2]);

                    // The recipient is read from the document itself, so this method serves both
                    // mentions and comments.
                    GCMPush.sendPush(act, res.value().getString("To_Id"), msg);

                    grantAllAccess(res.value());
                }
            }
        });
    }

    /**
     * Saves a new Comment notification addressed to the post owner, userEmail, then pushes to them
     * and grants them update access.
     */
    void createNotificationEntry(final String msg)
    {
        BaasDocument doc = new BaasDocument("Notifications");
        // userEmail is non-null here because addToNotificationHistory is only called after
        // sendReview's null check.
        doc.put("To_Id", userEmail);
        doc.put("Post_Type", "Media");
        doc.put("Post_Id", postId);
        doc.put("Message", msg);
        doc.put("Status", "Unread");
        doc.put("Temp_Status", "Unread");
        doc.put("Type", "Comment");
        doc.put("Count", "1");
        doc.put("Time", System.currentTimeMillis());

        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {

                if (res.isSuccess()) {

                    String name = SharedPreferenceWriter.getInstance(act).getString("name");
                    String email = SharedPreferenceWriter.getInstance(act).getString("email");
                    JsonObject msgObj = new JsonObject();
                    msgObj.put("push_msg", name + " commented on your post!");
                    msgObj.put("push_from_id", email);
                    msgObj.put("push_from_name", name);
                    msgObj.put("Image_Id", "");
                    msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[2]);

                    GCMPush.sendPush(act, userEmail, msgObj);

                    grantAllAccess(res.value());
                }
            }
        });
    }

    /**
     * Grants only UPDATE, and only to the user in To_Id; the result is ignored.
     */
    void grantAllAccess(BaasDocument doc) {

        doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {

            @Override
            public void handle(BaasResult<Void> res) {
            }
        });
    }

    /**
     * Passes position and visibility to the target fragment's bringPost and aborts pending
     * requests before the view is torn down.
     */
    @Override
    public void onDestroyView() {

        // All four conditions must hold; otherwise nothing is reported and no request is aborted.
        if (getTargetFragment() != null && getArguments() != null && getArguments().containsKey("position") && getArguments().containsKey("visibility")) {

            Fragment frag = getTargetFragment();
            int pos = getArguments().getInt("position");
            boolean isVisible = getArguments().getBoolean("visibility");

            if (frag instanceof TrendingFrag)
                ((TrendingFrag) frag).bringPost(pos, isVisible);

            else if (frag instanceof AlikeFrag)
                ((AlikeFrag) frag).bringPost(pos, isVisible);

            else if (frag instanceof ContactsFrag)
                ((ContactsFrag) frag).bringPost(pos, isVisible);

            else if (frag instanceof HistoryFrag)
                ((HistoryFrag) frag).bringPost(pos, isVisible);

            else if (frag instanceof SearchFrag)
                ((SearchFrag) frag).bringPost(pos, isVisible);

            // Aborting here stops pending callbacks from reaching views that are being destroyed.
            if (reviewsToken != null)
                reviewsToken.abort();

            if(searchToken != null)
                searchToken.abort();
        }

        super.onDestroyView();
    }
}
