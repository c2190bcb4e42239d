/*
 * Shows the text reviews on one post and lets the signed-in user add a review with @-mentions
 * picked from a live user search. getReviews loads the reviews from a server plugin into
 * reviewsList, and fetchUpdatedProfile later fills in each author's profile by list position.
 * Typing after the last "@" starts a user search, and picked users go into mentionedUsers. Sending
 * saves a Post_Reviews document and then runs separate callbacks: they bump comment counters,
 * append the new review locally, and create or increment Notifications documents with push
 * messages for the post owner and each mentioned user. When the view is destroyed, the position
 * and visibility arguments are passed back to the target fragment.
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
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for Text Post Review
 */
public class PostReviewFrag extends TrackedFragment implements View.OnClickListener {
    /**
     * Progress dialog shown while reviews load or a review saves; it is cancelled by the reviews
     * callback, by every profile callback and by the save callback.
     */
    CircleProgressDialog pDialog;
    ListView reviewLv;
    ImageView sendIv;
    EditText reviewEt;
    String postId, postOwner;
    /**
     * Rebuilt on each getReviews response and extended by one entry after each successful send;
     * fetchUpdatedProfile writes into it by index.
     */
    ArrayList<MediaReview> reviewsList;
    FragmentActivity act;
    FragmentTransaction tr;
    /**
     * Taken from the "count" argument; it only decides how the header row is shown.
     */
    int likeCount;
    FragmentManager fm;
    ListView suggestionLv;
    /**
     * Results of the latest user search, sorted by name; suggestion clicks index into this list by
     * row position.
     */
    ArrayList<User> suggestions;
    /**
     * Users picked from suggestions for the review being typed; entries are dropped when their
     * name no longer appears in the text, and the signed-in user is never added.
     */
    ArrayList<User> mentionedUsers;
    /**
     * Request of the user search in flight; it is aborted on each text change before a new search
     * can start.
     */
    RequestToken searchToken;
    /**
     * Email passed in the "email" argument; it is used as the post owner in comment notifications
     * and as the _author filter for User_Info and Talk_Posts.
     */
    String userEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity and fragment manager are read on every call because rootView and its
        // listeners can outlive an earlier activity instance.
        act = getActivity();
        fm = act.getSupportFragmentManager();
        // The first call inflates and wires the layout; later calls reuse rootView, and the else
        // branch detaches it from its old parent because a view can only have one parent.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.media_review_frag, container, false);
            initViews();

        } else {
            // getParent() can be null if the view was already detached; the resulting exception is
            // caught and logged.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus() returns null when nothing has focus, so the NullPointerException is
        // caught rather than ending the call.
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Adjust-resize shrinks the layout above the keyboard so the input row stays visible;
        // getReviews later switches this mode depending on whether any reviews exist.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ((MenuAct) act).setHeaderTxt(getString(R.string.header_review).toUpperCase());

        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        // Header text and top-menu state are set on every call, not just on first inflation, so
        // they are restored when the fragment returns.
        return rootView;


    }

    /**
     * Runs once per rootView: reads the arguments (getArguments() must be non-null), binds views,
     * installs the listeners and starts the first load.
     */
    void initViews() {
        mentionedUsers = new ArrayList<>();


        /*
         * To calculate if soft keyboard is on or off
         */
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // The window height minus the visible frame height approximates the keyboard
                // height; for example, a root height of 1920 and a visible frame of 1100 give 820,
                // which is above the 100-pixel threshold, so the list jumps to the last review.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) {

                    if (reviewsList != null) {
                        reviewLv.setSelection(reviewsList.size() - 1);
                    }

                }
            }
        });


        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(
                getString(R.string.please_wait));
        // Arguments read here: "count" for the header, "Post_Id" for all queries and "email" for
        // the post owner.
        likeCount = getArguments().getInt("count");
        postId = getArguments().getString("Post_Id");
        userEmail = getArguments().getString("email");
        suggestionLv=(ListView) rootView.findViewById(R.id.suggestion_lv);
        reviewLv = (ListView) rootView.findViewById(R.id.review_list);
        reviewEt = (EditText) rootView.findViewById(R.id.review_et);
        sendIv = (ImageView) rootView.findViewById(R.id.send_iv);
        sendIv.setOnClickListener(this);


        // Zero hides the header, one uses the singular text, and anything else the plural; for
        // example, 3 gives "Hey... 3 hair buddies ".
        if (likeCount == 0) {
            rootView.findViewById(R.id.header_ll).setVisibility(View.GONE);

        } else if (likeCount == 1) {
            ((TextView) rootView.findViewById(R.id.header_tv)).setText(
                    "Hey... " + likeCount + " hair buddy ");
            rootView.findViewById(R.id.header_ll).setVisibility(View.VISIBLE);
        } else {
            ((TextView) rootView.findViewById(R.id.header_tv)).setText(
                    "Hey... " + likeCount + " hair buddies ");
            rootView.findViewById(R.id.header_ll).setVisibility(View.VISIBLE);
        }

        reviewEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions are hidden on every change and only come back when a fresh search
                // result arrives.
                suggestionLv.setVisibility(View.GONE);
                if(reviewEt.getText().toString().trim().length()>0) {
                    if(searchToken!=null){
                        searchToken.abort();
                    }


                    // Removing at j and then decrementing it makes the loop re-check the element
                    // that shifts into slot j; with [A, B] and A gone from the text, A is removed,
                    // j goes back to 0 and B is checked. The check looks for the bare name, not
                    // "@name".
                    for(int j=0;j<mentionedUsers.size();j++){
                        User user=mentionedUsers.get(j);
                        if(!reviewEt.getText().toString().contains(user.getName())){
                            mentionedUsers.remove(j--);
                        }
                    }


                    // A search runs only when the text contains "@" and its last character is not
                    // a space; the query is everything after the last "@", so "hi @jo" searches
                    // "jo", and typing a space ends the search.
                    if (s.toString().contains("@")&&
                            s.toString().charAt(s.toString().length()-1)!=' ') {
                        // Searching stops once 15 users have been mentioned.
                        if(mentionedUsers.size()<15) {
                            getTop10Users(s.toString()
                                    .substring(s.toString().lastIndexOf("@")
                                            + 1));
                        }else{
                            suggestionLv.setVisibility(View.GONE);
                        }
                    }
                }else{
                    suggestionLv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A click cuts the text back to just before the last "@" and appends " @" plus the chosen
        // name and a space; for example, "hi @jo" becomes "hi  @John ". The trailing space keeps
        // the watcher from searching again on the final setText.
        suggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                reviewEt.setText(reviewEt.getText().toString()
                        .substring(0, reviewEt.getText().toString().lastIndexOf("@")));


                Spannable wordtoSpan = new SpannableString(reviewEt.getText().toString() + " @" + suggestions.get(position).getName());
                // The user is added unless their email equals the signed-in user's stored email or
                // they are already listed; the duplicate check relies on User's equality.
                if(!((UserSuggestionAdapter)suggestionLv.getAdapter())
                        .getUsers().get(position).getEmail()
                        .equals(SharedPreferenceWriter.getInstance(act)
                                .getString("email"))&&!mentionedUsers.contains(((UserSuggestionAdapter)suggestionLv.getAdapter())
                        .getUsers().get(position))) {
                    mentionedUsers.add(suggestions.get(position));
                }
                reviewEt.setText(wordtoSpan+" ");
                // Moves the cursor to the end so typing continues after the inserted mention.
                reviewEt.setSelection(reviewEt.getText().toString().length());
            }
        });


        // Loading starts last, after every view the callbacks touch has been bound.
        getReviews();
    }

    /**
     * For the send button, the keyboard is hidden first; whitespace-only text shows a toast
     * instead of sending.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_iv:
                InputMethodManager inputManager = (InputMethodManager)
                        act.getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    // Same null-focus guard as in onCreateView.
                    inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (reviewEt.getText().toString().trim().length() > 0) {
                    sendReview();
                } else {
                    Toast.makeText(act, getString(R.string.toast_add_review), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * Searches registered users whose Name starts with the query with its first letter
     * upper-cased, for example "jo" becomes "Jo%"; an empty query (text ending in "@") sends
     * nothing. The server returns up to 10 users ordered Name DESC, and the list is then re-sorted
     * ascending on the device.
     */
    void getTop10Users(String s){

        if(s.length()>0) {


            BaasQuery.Criteria filter = BaasQuery.builder()
                    .where("visibleByRegisteredUsers.Name LIKE ?")
                    .whereParams(s.substring(0, 1)
                            .toUpperCase() + s.substring(1) + "%")
                    .orderBy("Name DESC").pagination(0, 10).criteria();


            searchToken=BaasUser.fetchAll(filter, new BaasHandler<List<BaasUser>>() {
                @Override
                public void handle(BaasResult<List<BaasUser>> res) {

                    if (res.isSuccess()) {
                        // Results are dropped if the input was cleared while the search was
                        // running, so a stale list does not reappear.
                        if(reviewEt.getText().toString().trim().length()>0) {


                            // Each result builds a fresh list and adapter, replacing the
                            // suggestions from any earlier search.
                            suggestions = new ArrayList<>();
                            suggestionLv.setAdapter(new UserSuggestionAdapter(act, suggestions));
                            List<BaasUser> list = res.value();
                            for (int i = 0; i < list.size(); i++) {
                                BaasUser baasUser = list.get(i);
                                JsonObject json = baasUser.getScope(BaasUser.Scope.REGISTERED);

                                User user = new User();
                                if (json.contains("Name")) {
                                    user.setName(json.getString("Name"));
                                }
                                if (json.contains("Hair_Type")) {
                                    user.setHairType(json.getString("Hair_Type"));
                                }
                                if (json.contains("Condition1")) {
                                    user.setCond1(json.getString("Condition1"));
                                }
                                if (json.contains("Condition2")) {
                                    user.setCond2(json.getString("Condition2"));
                                }
                                // Image values containing "http" get a "?type=large&v=" suffix
                                // with the stored unique_millis value; any other non-empty value
                                // is treated as a file id and turned into a file URL with the app
                                // code. An empty value is stored unchanged.
                                if (json.contains("Image_Id")) {
                                    String imgUrl = json.getString("Image_Id");
                                    if (imgUrl != null && !imgUrl.equals("")) {
                                        if (imgUrl.contains("http")) {
                                            imgUrl += "?type=large&v=" +
                                                    SharedPreferenceWriter.getInstance(act).
                                                            getLong("unique_millis");

                                        } else {
                                            imgUrl = MyConstant.FILE_URL + imgUrl + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                                        }
                                    }
                                    user.setImageUrl(imgUrl);
                                }
                                // The user's email is taken from the account's user name, not from
                                // the profile scope.
                                user.setEmail(list.get(i).getName());

                                // Duplicates are skipped using User's equality.
                                if (!suggestions.contains(user)) {
                                    suggestions.add(user);
                                }

                            }
                            suggestionLv.setVisibility(View.VISIBLE);

                            // Ascending by name, which reverses the server's DESC order.
                            Collections.sort(suggestions, new Comparator<User>() {
                                @Override
                                public int compare(User lhs, User rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                            ((UserSuggestionAdapter)suggestionLv.getAdapter()).addUsers(suggestions);
                            ((UserSuggestionAdapter)suggestionLv.getAdapter()).notifyDataSetChanged();
                            // The list is sized for at most three rows: 2 results give 2 rows, and
                            // 7 results give 3.
                            if(suggestions.size()<3) {
                                UtilFunctiion.setListViewHeightBasedOnChildren(suggestionLv,suggestions.size());
                            }else{
                                UtilFunctiion.setListViewHeightBasedOnChildren(suggestionLv,3);
                            }
                        }
                    } else {
                        suggestionLv.setVisibility(View.GONE);
                    }
                }


            });
        }
    }

    /**
     * Calls the review.textPost server plugin with the post id and reads a "data" array of
     * reviews. Each entry becomes a MediaReview with its mentions, and a profile fetch is fired
     * per review. The dialog is shown here and closes on the first of these callbacks to answer.
     */
    void getReviews(){
        pDialog.show();
        BaasBox.getDefault().rest()
                .async(Rest.Method.GET, "plugin/review.textPost?Post_Id=" + postId, new JsonObject(), true, new BaasHandler<JsonObject>() {
                    @Override
                    public void handle(BaasResult<JsonObject> res) {
                        if (res.isSuccess()) {



                            reviewsList = new ArrayList<>();
                            JsonObject obj = res.value();
                            JsonArray list = obj.getArray("data");

                            for (int i = 0; i < list.size(); i++) {
                                JsonObject ob = list.getObject(i);
                                String id = ob.getString("id");
                                String postId = ob.getString("Post_Id");
                                String author = ob.getString("_author");
                                String text = ob.getString("Review");
                                String time = ob.getString("_creation_date");
                                MediaReview review = new MediaReview(id, postId, author, text, time);
                                review.setAuthor(author);

                                // For each distinct mention, the start of "@Name" in the text is
                                // found from a running offset, which then advances by the name's
                                // length. For example, in "@Ann @Bob hi", Ann is found at 0, the
                                // offset becomes 3, and Bob is then found at 5. indexOf gives -1
                                // when the text does not contain the tag.
                                if(ob.contains("Mentions")){
                                    JsonArray arr=ob.getArray("Mentions");
                                    int index=0;
                                    for(int j=0;j<arr.size();j++){
                                        JsonObject jtemp=arr.getObject(j);
                                        User user=new User();
                                        user.setName(jtemp.getString("Name"));
                                        user.setEmail(jtemp.getString("email"));
                                        user.setImageUrl(jtemp.getString("Image_Id"));

                                        if(!review.getMentionedUsers().contains(user)) {
                                            review.addMentionedUser(user);
                                            review.addStartIndices(text.indexOf("@" + user.getName(),index));
                                            index+=user.getName().length();

                                        }
                                    }
                                }

                                reviewsList.add(review);
                                // i equals this review's index in reviewsList because exactly one
                                // review is added per array element, in order.
                                fetchUpdatedProfile(author, i);
                            }

                            // With no reviews the layout resizes for the keyboard; with reviews
                            // the mode is left unspecified.
                            if (list.size() == 0) {
                                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                            } else {
                                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

                            }

                            reviewLv.setAdapter(new MediaReviewAdapter(act, fm, reviewsList));
                            // Scrolls to the newest review, which is last in server order.
                            reviewLv.setSelection(reviewsList.size() - 1);

                            pDialog.cancel();
                        } else {

                            // On failure the list is reset to empty so later adapter calls have a
                            // list to work on.
                            reviewsList = new ArrayList<>();
                            reviewLv.setAdapter(new MediaReviewAdapter(act, fm, reviewsList));
                            pDialog.cancel();
                            // getString needs an attached fragment, so the toast is only shown
                            // while the fragment is added.
                            if (isAdded())
                                Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    void sendReview(){
        BaasDocument doc = new BaasDocument("Post_Reviews");
        doc.put("Post_Id", postId);
        doc.put("Review", reviewEt.getText().toString().trim());

        JsonArray mentionsArr=new JsonArray();
        for(int i=0;i<mentionedUsers.size();i++){
            User user=mentionedUsers.get(i);
            if(reviewEt.getText().toString().contains("@" + user.getName())) {
                JsonObject userObj = new JsonObject();
                userObj.put("Name", user.getName());
                userObj.put("email", user.getEmail());
                userObj.put("Image_Id", user.getImageUrl());
                userObj.put("Hair_Type", user.getHairType());
                userObj.put("Condition1", user.getCond1());
                userObj.put("Condition2", user.getCond2());
                mentionsArr.add(userObj);
            }
        }
        if(mentionsArr.size()>0){
            doc.put("Mentions",mentionsArr);
        }


        pDialog.show();

        // Each step after a successful save starts its own request, and none of them waits for
        // another.
        doc.save(new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();


                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Review Page")
                            .setAction("Review")
                            .setLabel("ReviewTextPost")
                            .setValue(1)
                            .build());

                    // Finds the post owner's User_Info document by _author to raise their
                    // Comment_Count.
                    BaasQuery.Criteria userFilter = BaasQuery.builder()
                            .where("_author =?")
                            .whereParams(userEmail)
                            .criteria();

                    BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
                        @Override
                        public void handle(BaasResult<List<BaasDocument>> res) {


                            if (res.isSuccess()) {
                                if (res.value().size() > 0) {
                                    BaasDocument doc = res.value().get(0);

                                    // A missing Comment_Count counts as 0, so the first comment
                                    // stores 1; only the first matching document is updated, and
                                    // its save result is ignored.
                                    int count = doc.getInt("Comment_Count", 0);
                                    count++;
                                    doc.put("Comment_Count", count);
                                    doc.save(NOOP);

                                }
                            }
                        }
                    });


                    // Raises the post's own counter and, through it, the matching Talk_Posts
                    // count.
                    updatePostReviewCount();

                    // Opens the saved review to registered users and, once that succeeds, appends
                    // it to the visible list.
                    grantPublicAccess(doc);


                    // No comment notification is sent when the signed-in user owns the post.
                    if (!userEmail.equals(SharedPreferenceWriter.getInstance(act).
                            getString("email"))) {
                        addToNotificationHistory(" commented on your post.");
                    }
                    for(int i=0;i<mentionedUsers.size();i++){
                        User user=mentionedUsers.get(i);
                        if(reviewEt.getText().toString().contains("@" + user.getName())) {
                            // Each mentioned user whose tag is still in the text gets a Mention
                            // notification stored with post type "Product".
                            addToNotificationHistory("mentioned you.", postId, user.getEmail(), "Product");
                        }
                    }

                    // The input is cleared only after the mention loop, because that loop reads
                    // the current text; the resulting text change also hides suggestions.
                    reviewEt.setText("");





                    pDialog.cancel();
                } else {

                    pDialog.cancel();
                    if (isAdded())
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Looks for the signed-in user's newest Mention notification to this recipient about this post
     * and type. If one exists its count is incremented; otherwise a new entry is created. A failed
     * lookup does nothing.
     */
    void addToNotificationHistory(final String msg,final String productId,final String postOwner,final String postType) {

        String email = SharedPreferenceWriter.getInstance(act).getString("email");

        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
                .whereParams(email, productId, postType, postOwner, "Mention")
                .orderBy("Time desc").criteria();

        BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {

                    List<BaasDocument> list = res.value();
                    if (list.size() > 0) {

                        BaasDocument doc = list.get(0);
                        editNotificationCount(doc);
                    } else {
                        createNotificationEntry(msg,productId,postOwner,postType);
                    }
                }
            }
        });
    }

    /**
     * Count is stored as the string "1" because editNotificationCount parses it from a string.
     */
    void createNotificationEntry(String msg,final String productId,final String postOwner,String postType) {

        BaasDocument doc = new BaasDocument("Notifications");
        doc.put("To_Id", postOwner);
        doc.put("Post_Type", postType);
        doc.put("Post_Id", productId);
        doc.put("Message", msg);
        doc.put("Status", "Unread");
        doc.put("Temp_Status", "Unread");
        doc.put("Type", "Mention");
        doc.put("Count", "1");
        doc.put("Time", System.currentTimeMillis());


        doc.save(new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if(res.isSuccess()){
                    String name = SharedPreferenceWriter.getInstance(act).getString("name");
                    String email = SharedPreferenceWriter.getInstance(act).getString("email");
                    JsonObject msgObj = new JsonObject();
                    msgObj.put("push_msg", name + " mentioned you!");
                    msgObj.put("push_from_id", email);
                    msgObj.put("push_id","");
                    msgObj.put("push_from_name",name);
                    msgObj.put("Image_Id","");
                    msgObj.put("push_type",MyConstant.PUSH_TYPES_ARR[3]);
                    // Push type index 3 is the one used for mentions; editNotificationCount picks
                    // the same index for Mention entries.
                    GCMPush.sendPush(act, postOwner, msgObj);

                    // The recipient gets update permission on the notification; the result is
                    // ignored.
                    res.value().grant(Grant.UPDATE, postOwner, new BaasHandler<Void>() {
                        @Override
                        public void handle(BaasResult<Void> baasResult) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Comment_Count on the Text_Posts document is kept as a string; an empty value counts as 0, so
     * "4" becomes "5". Only after the save succeeds does it grant access and copy the new value to
     * Talk_Posts.
     */
    void updatePostReviewCount(){
        BaasDocument.fetch("Text_Posts", postId, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();
                    String reviewCount = doc.getString("Comment_Count");
                    if (reviewCount.equals("")) {
                        reviewCount = "0";
                    }
                    final String newCount = String.valueOf(Integer.parseInt(reviewCount) + 1);
                    doc.put("Comment_Count", newCount);

                    doc.save(new BaasHandler<BaasDocument>() {
                        @Override
                        public void handle(BaasResult<BaasDocument> res) {
                            if (res.isSuccess()) {

                                grantAccess(res.value());
                                updateTalkPostCount(newCount, postId);

                            }
                        }
                    });


                }
            }
        });

    }

    /**
     * Updates only the first Talk_Posts document authored by the post owner for this post, writing
     * the same count string; nothing happens if there is none.
     */
    void updateTalkPostCount(final String count, final String postId) {

        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("_author =? AND Post_Id =?")
                .whereParams(userEmail, postId).criteria();
        BaasDocument.fetchAll("Talk_Posts", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    List<BaasDocument> list = res.value();
                    if (list.size() > 0) {
                        BaasDocument doc = list.get(0);
                        doc.put("Comment_Count", count);
                        doc.save(NOOP);
                    }
                }
            }
        });
    }

    /**
     * Grants every permission to the "registered" role; the result is ignored.
     */
    void grantAccess(final BaasDocument doc) {
        doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> res) {

            }
        });
    }

    /**
     * Loads the author's registered-scope profile and copies name, image, hair type and conditions
     * into the review at pos, then redraws the list. Missing fields become empty strings. Each
     * callback cancels the dialog, and each failure shows its own toast while the fragment is
     * attached.
     */
    void fetchUpdatedProfile(String username, final int pos) {
        BaasUser.fetch(username, new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {

                    BaasUser user = res.value();
                    JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
                    String name = "", hairtype = "", cond1 = "", cond2 = "", image = "";

                    if (obj.contains("Name")) {
                        name = obj.getString("Name");
                    }
                    if (obj.contains("Hair_Type")) {
                        hairtype = obj.getString("Hair_Type");
                    }
                    if (obj.contains("Condition1")) {
                        cond1 = obj.getString("Condition1");
                    }
                    if (obj.contains("Condition2")) {
                        cond2 = obj.getString("Condition2");
                    }
                    if (obj.contains("Image_Id")) {
                        image = obj.getString("Image_Id");
                    }

                    MediaReview review = reviewsList.get(pos);
                    review.setName(name);
                    if (image != null) {
                        // Images containing "facebook" are used as full URLs; any other value is
                        // treated as a file id.
                        if (image.contains("facebook")) {
                            review.setUserImgUrl(image);
                        } else {
                            String url = MyConstant.FILE_URL + image + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                            review.setUserImgUrl(url);
                        }
                    }
                    if (hairtype != null) {
                        review.setUserHairType(hairtype);
                    }
                    if (cond1 != null) {
                        review.setUserCondition1(cond1);
                    }
                    if (cond2 != null) {
                        review.setUserCondition2(cond2);
                    }

                    // Writes the same object back at pos; pos must still index this review, which
                    // holds as long as reviewsList was not rebuilt while the request was running.
                    reviewsList.set(pos, review);
                    ((MediaReviewAdapter) reviewLv.getAdapter()).notifyDataSetChanged();
                    pDialog.cancel();
                } else {
                    pDialog.cancel();
                    if (isAdded()) {
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }
                }


            }
        });
    }

    /**
     * The new review is added to the list only if granting access to registered users succeeds. It
     * is built from the saved document and the signed-in user's stored profile values, with
     * mentions parsed the same way as in getReviews.
     */
    void grantPublicAccess(final BaasDocument doc) {

        doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> res) {
                if (res.isSuccess()) {

                    SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);


                    String id = doc.getId();
                    String postId = doc.getString("Post_Id");
                    final String author = writer.getString("email");
                    String text = doc.getString("Review");
                    String time = doc.getCreationDate();
                    MediaReview review = new MediaReview(id, postId, author, text, time);

                    String userImgUrl = writer.getString("image_id");
                    review.setUserImgUrl(userImgUrl);
                    String hairType = writer.getString("hair_type");
                    review.setUserHairType(hairType);
                    String cond1 = writer.getString("condition1");
                    review.setUserCondition1(cond1);
                    String cond2 = writer.getString("condition2");
                    review.setUserCondition2(cond2);



                    if(doc.contains("Mentions")){
                        JsonArray arr=doc.getArray("Mentions");
                        int index=0;
                        for(int j=0;j<arr.size();j++){
                            User user=new User();
                            JsonObject jtemp=arr.getObject(j);
                            user.setName(jtemp.getString("Name"));
                            user.setEmail(jtemp.getString("email"));
                            user.setImageUrl(jtemp.getString("Image_Id"));

                            if(!review.getMentionedUsers().contains(user)) {
                                review.addMentionedUser(user);
                                review.addStartIndices(text.indexOf("@" + user.getName(), index));
                                index+=user.getName().length();
                            }
                        }
                    }

                    reviewsList.add(review);
                    ((MediaReviewAdapter) reviewLv.getAdapter()).notifyDataSetChanged();
                    ((MenuAct) act).addCommentCount();
                    reviewLv.setSelection(reviewsList.size() - 1);
                    // The new review is last, so with 5 earlier reviews it sits at index 5; its
                    // profile is then refreshed there.
                    fetchUpdatedProfile(author, reviewsList.size() - 1);

                }
            }
        });
    }


    /**
     * Comment version of the mention lookup: it looks for this user's newest Comment notification
     * to the post owner about this post, stored with post type "Product", and either increments it
     * or creates one.
     */
    void addToNotificationHistory(final String msg) {

        String email = SharedPreferenceWriter.getInstance(act).getString("email");

        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
                .whereParams(email,
                        postId, "Product", userEmail, "Comment")
                .orderBy("Time desc").criteria();

        BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    List<BaasDocument> list = res.value();
                    if (list.size() > 0) {
                        BaasDocument doc = list.get(0);
                        editNotificationCount(doc);
                    } else {
                        createNotificationEntry(msg);
                    }
                }
            }
        });
    }

    /**
     * New Comment notification for the post owner with a count of "1", followed by a push of type
     * index 2 and a permission grant to the recipient.
     */
    void createNotificationEntry(String msg) {

        BaasDocument doc = new BaasDocument("Notifications");
        doc.put("To_Id", userEmail);
        doc.put("Post_Type", "Product");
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
                    msgObj.put("push_id","");
                    msgObj.put("push_from_id",email);
                    msgObj.put("push_from_name",name);

                    msgObj.put("Image_Id","");
                    msgObj.put("push_type",MyConstant.PUSH_TYPES_ARR[2]);
                    GCMPush.sendPush(act,userEmail,msgObj);

                    grantAllAccess(res.value());
                }
            }
        });
    }

    /**
     * Count is parsed from its string form and written back as a string, so "2" becomes "3". The
     * push text and type index come from the saved document's Type: Mention uses the "mentioned
     * you" text and index 3, anything else the comment text and index 2. The push goes to its
     * To_Id.
     */
    void editNotificationCount(BaasDocument doc) {
        int count = Integer.parseInt(doc.getString("Count"));
        count += 1;
        doc.put("Count", "" + count);

        doc.save(new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if(res.isSuccess()){
                    String name = SharedPreferenceWriter.getInstance(act).getString("name");
                    String email = SharedPreferenceWriter.getInstance(act).getString("email");
                    boolean mention = "Mention".equals(res.value().getString("Type"));
                    JsonObject msgObj = new JsonObject();
                    msgObj.put("push_msg", name + (mention ? " mentioned you!" : " commented on your post!"));
                    msgObj.put("push_id","");
                    msgObj.put("push_from_id",email);
                    msgObj.put("push_from_name",name);
                    msgObj.put("Image_Id","");
                    msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[mention ? 3 : 2]);
                    GCMPush.sendPush(act,res.value().getString("To_Id"),msgObj);

                    grantAllAccess(res.value());
                }
            }
        });
    }


    /**
     * Grants update permission only to the user named in To_Id; the result is ignored.
     */
    void grantAllAccess(BaasDocument doc) {

        doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> baasResult) {

            }
        });



    }

    /**
     * Kept for the fragment's lifetime so that later onCreateView calls reuse the same views and
     * listeners instead of inflating again.
     */
    private View rootView;

    @Override
    public void onDestroyView() {


        // Acts only when a target fragment was set and the arguments hold both "position" and
        // "visibility"; target types other than the four listed are ignored.
        if(getTargetFragment()!=null&&getArguments()!=null) {
            if (getArguments().containsKey("position") && getArguments().containsKey("visibility")) {
                Fragment frag = getTargetFragment();
                int pos = getArguments().getInt("position");
                boolean isVisible = getArguments().getBoolean("visibility");


                if (frag instanceof TrendingFrag) {
                    ((TrendingFrag) frag).bringPost(pos, isVisible);
                } else if (frag instanceof AlikeFrag) {
                    ((AlikeFrag) frag).bringPost(pos, isVisible);
                } else if (frag instanceof ContactsFrag) {
                    ((ContactsFrag) frag).bringPost(pos, isVisible);
                } else if (frag instanceof HistoryFrag) {
                    ((HistoryFrag) frag).bringPost(pos, isVisible);
                }
            }
        }


        // The target is notified before the view hierarchy is torn down by the superclass.
        super.onDestroyView();
    }
}
