/*
 * Shows a list of posts, either a paged feed loaded from a server plugin or, when the arguments
 * carry a post id, one single post. onCreateView inflates and caches the root view, then picks a
 * single-post loader from the arguments. Pull-to-refresh resets paging and reaching the list
 * bottom asks for the next page; both go through fetchPosts. Every loader turns BaasBox JSON
 * documents into Post objects in the shared posts list behind a PostAdapter, and author profiles
 * are cached in users and passed to the adapter. The per-item reloads (getProduct, getMedia,
 * getPost) patch one list entry after an async fetch, and onDestroyView reports a position back to
 * a target notifications fragment.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonException;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.PostAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Post;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlikeFrag extends TrackedFragment {
    /**
     * Hosting activity, set in onCreateView and read by every later method and callback; it is
     * cast to MenuAct there, so the host must be a MenuAct.
     */
    FragmentActivity act;

    /**
     * Kept across view recreation so the same inflated hierarchy, with its list, adapter and
     * listeners, is reused instead of being built again.
     */
    private View rootView;

    PullRefreshLayout layout;
    ListView postLv;

    /**
     * Backing list of the adapter. It is replaced by a new list when page 0 arrives or a single
     * post loads, and appended to for later pages.
     */
    ArrayList<Post> posts;
    FragmentManager manager;

    SharedPreferenceWriter writer;

    TextView emptyTv;
    ImageView emptyIv;
    TextView clickTv;
    CircleProgressBar pBar;

    int mLastFirstVisibleItem;
    /**
     * Arms load-more. It is set only when a touch scroll starts and cleared in onCreateView and
     * bringPost, so scroll callbacks caused by layout or setSelection do not request pages.
     */
    boolean userScrolled;
    /**
     * True for pull-to-refresh, where the refresh layout shows its own spinner, so the centre
     * progress bar stays hidden; false for load-more.
     */
    boolean hideLoader;
    /**
     * Position restored with setSelection after a page arrives while resumed is set.
     */
    int lastVisiblePosition;
    /**
     * Total item count at the last load-more trigger, used so the same list end does not fire a
     * second request.
     */
    int preLast;
    /**
     * Page index sent to the plugin. Page 0 rebuilds the list; the index goes up by one after each
     * successful page.
     */
    int pageNumber;
    boolean lastHeaderState;
    /**
     * Set by bringPost and consumed once by fetchPosts to jump back to lastVisiblePosition.
     */
    boolean resumed;

    ArrayList<BaasUser> usersList;
    ArrayList<BaasUser> alikeUsersList;

    /**
     * Author profiles keyed by email, filled from the plugin's owner records and from fetchUser;
     * cleared on pull-to-refresh so authors are read again.
     */
    HashMap<String, User> users;
    PostAdapter postAdapter;
    FragmentTransaction transaction;

    RequestToken postsToken;
    /**
     * Start time of the latest fetchPosts call. A later call overwrites it, so overlapping loads
     * are timed from the newest start.
     */
    long startMillis;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Only the first creation inflates and wires the views; later calls reuse rootView.
            rootView = inflater.inflate(R.layout.alike_frag, container, false);
            initViews();
        } else {
            // A reused root view may still be attached to its old container, and Android throws if
            // a view that already has a parent is added again, so it is detached first. When it
            // has no parent, removeView on null throws and the catch below absorbs it.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        manager = act.getSupportFragmentManager();

        writer = SharedPreferenceWriter.getInstance(act);

        // Hides the soft keyboard only when some view in the activity holds focus, since the
        // window token comes from that view.
        InputMethodManager inputManager = (InputMethodManager) this.act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if(act.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Leaves the keyboard state as it is when this window gets focus.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct)act).setTopSearchVisibility(View.GONE);

        // Single-post mode. Post_Type "Post" loads the talk document directly; any other type goes
        // through the link lookup. Post_Type must be present whenever Post_Id is. Without Post_Id
        // nothing loads here; the feed fills only through pull-to-refresh or scrolling to the
        // bottom.
        if (getArguments() != null && getArguments().containsKey("Post_Id")) {
            if (getArguments().getString("Post_Type").equals("Post")) {
                fetchTextPost();
            } else {
                fetchCommentedPost();
            }
        }
        // Cleared so scroll callbacks from the first layout pass do not count as a user scroll.
        userScrolled = false;
        return rootView;
    }

    /**
     * Runs once per inflated view and wires the progress bar, empty-state views, refresh layout
     * and list listeners.
     */
    void initViews() {
        pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
        pBar.setVisibility(View.VISIBLE);

        emptyTv = (TextView) rootView.findViewById(R.id.empty_tv);
        emptyIv = (ImageView) rootView.findViewById(R.id.empty_iv);
        clickTv = (TextView) rootView.findViewById(R.id.click_tv);
        // Opens EditProfileFrag in frame_container on the back stack, so Back returns here.
        clickTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                transaction = manager.beginTransaction().replace(R.id.frame_container,
                        new EditProfileFrag());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        users = new HashMap<>();

        layout = (PullRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(0);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging for a full reload. Page 0 makes fetchPosts build a new list and
                // adapter, preLast 0 re-arms load-more, the user cache is emptied and any pending
                // scroll restore is dropped.
                hideLoader = true;
                pageNumber = 0;
                preLast = 0;
                users.clear();
                resumed = false;
                lastVisiblePosition = 0;

                try {
                    fetchPosts();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        postLv = (ListView) rootView.findViewById(R.id.post_list);

        postLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll arms load-more; fling and idle states leave the flag
                // unchanged.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (userScrolled) {
                    final int currentFirstVisibleItem = postLv.getFirstVisiblePosition();

                    mLastFirstVisibleItem = currentFirstVisibleItem;

                    // Bottom detection. For example, firstVisibleItem 15 and visibleItemCount 5
                    // give lastItem 20; with totalItemCount 20 the end is reached, and if preLast
                    // is not 20 a page is requested and preLast becomes 20. Later callbacks at
                    // total 20 are ignored until a new page makes the list longer.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (preLast != lastItem) {
                            //to avoid multiple calls for last item
                            lastVisiblePosition = lastItem - 1;

                            // Load-more shows the centre progress bar, unlike pull-to-refresh.
                            hideLoader = false;

                            try {
                                fetchPosts();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Set right after the request is sent, not when it completes, so
                            // further scroll callbacks during the request do not send it again.
                            preLast = lastItem;
                        }
                    }
                }
            }
        });

        // Single-post mode turns off pull-to-refresh because it would replace the one post with
        // the paged feed.
        if (getArguments() != null && getArguments().containsKey("Post_Id")) {
            layout.setEnabled(false);
        }
    }

    /**
     * Loads one post through the talk_posts links whose out document has Post_Id equal to the
     * argument. Only the first matching link is used; its in document supplies the post metadata
     * and its out document the content.
     */
    void fetchCommentedPost() {
        pBar.setVisibility(View.VISIBLE);

        String postId = getArguments().getString("Post_Id");

        BaasQuery.Criteria filter = BaasQuery.builder().where("out.Post_Id = ?").whereParams(postId).criteria();
        BaasLink.fetchAll("talk_posts", filter, 0, new BaasHandler<List<BaasLink>>() {
            @Override
            public void handle(BaasResult<List<BaasLink>> res) {
                if (res.isSuccess()) {
                    // A new list and adapter are set on every success, so when no link matches the
                    // list shows empty.
                    posts = new ArrayList<Post>();
                    postAdapter = new PostAdapter(act, AlikeFrag.this.manager, AlikeFrag.this, posts);
                    postLv.setAdapter(postAdapter);

                    if (res.value().size() > 0) {
                        BaasLink link = res.value().get(0);
                        BaasDocument inDoc = (BaasDocument) link.in();
                        BaasDocument outDoc = (BaasDocument) link.out();

                        try {
                            // The author profile arrives later through fetchUser's callback, which
                            // adds it to the adapter.
                            fetchUser(link.getAuthor());
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        String id = inDoc.getId();
                        String date = inDoc.getCreationDate();
                        String type = inDoc.getString("Post_Type");
                        String postId = inDoc.getString("Post_Id");
                        String likeCount = inDoc.getString("Like_Count");
                        String reviewsCount = inDoc.getString("Comment_Count");

                        Post post = new Post(id, link.getAuthor(), date, postId, type, likeCount, reviewsCount);

                        // The content is chosen by the out document's collection: Products, Media,
                        // or anything else, which is read as a text post with message and
                        // mentions.
                        if (outDoc.getCollection().equals("Products")) {
                            String p_brandName = outDoc.getString("Brand_Name");
                            String p_productName = outDoc.getString("Product_Name");
                            String p_productType = outDoc.getString("Product_Type");
                            // parseDouble throws NumberFormatException if Product_Avg_Rating is
                            // missing or not numeric.
                            double p_productRating = Double.parseDouble(outDoc.getString("Product_Avg_Rating"));
                            String p_originalRating = outDoc.getString("Product_Rating");
                            String p_productImage = outDoc.getString("Product_Image");
                            String p_productLikeCount = outDoc.getString("Product_Like_Count");
                            String p_productReviewCount = outDoc.getString("Product_Review_Count");
                            boolean p_isChemFree = outDoc.getBoolean("Product_Chem_Free", false);

                            post.setImageId(p_productImage);
                            post.setBrandName(p_brandName);
                            post.setProductName(p_productName);
                            post.setRating(p_productRating);
                            post.setProductType(p_productType);
                            post.setLikeCount(p_productLikeCount);
                            post.setReviewsCount(p_productReviewCount);
                            post.setChemFree(p_isChemFree);
                            post.setOriginalRating(p_originalRating);

                        } else if (outDoc.getCollection().equals("Media")) {
                            String name = outDoc.getString("Media_Name");
                            // The like count is made non-negative with Math.abs (for example -3
                            // shows as 3); the review count is used as parsed.
                            int m_likeCount = Math.abs(Integer.parseInt(outDoc.getString("Media_Like_Count")));
                            int m_reviewCount = Integer.parseInt(outDoc.getString("Media_Review_Count"));
                            String m_mediaFile = outDoc.getString("Media_File_Id");

                            post.setImageId(m_mediaFile);
                            post.setLikeCount(""+m_likeCount);
                            post.setReviewsCount("" + m_reviewCount);
                            post.setMediaName(name);
                        } else {
                            int t_likeCount = Math.abs(Integer.parseInt(outDoc.getString("Like_Count")));
                            int t_reviewCount = Integer.parseInt(outDoc.getString("Comment_Count"));
                            String message = outDoc.getString("Message");

                            // Mention offsets. Each new mentioned user is added, and the start of
                            // "@Name" is searched from index, which grows by the length of each
                            // name and not by the found position. For "hi @Ann and @Bo", Ann is
                            // found at 3 and index becomes 3; Bo is then searched from 3, found at
                            // 12, and index becomes 5. A name that does not appear gives -1. A
                            // user already in getMentionedUsers is skipped and does not move
                            // index.
                            if (outDoc.contains("Mentions")) {
                                JsonArray arr = outDoc.getArray("Mentions");
                                int index = 0;

                                for(int j = 0; j < arr.size(); j++) {
                                    JsonObject obj = arr.getObject(j);
                                    User user = new User();
                                    user.setName(obj.getString("Name"));
                                    user.setEmail(obj.getString("email"));
                                    user.setImageUrl(obj.getString("Image_Id"));

                                    if (!post.getMentionedUsers().contains(user)) {
                                        post.addMentionedUser(user);
                                        post.addStartingIndices(message.indexOf("@"+user.getName(), index));
                                        index += user.getName().length();
                                    }
                                }
                            }

                            post.setLikeCount("" + t_likeCount);
                            post.setReviewsCount("" + t_reviewCount);
                            post.setDesc(message);
                        }

                        // Posts by this fixed author name are not added to the list.
                        if (!link.getAuthor().equals("Hair App")) {
                            posts.add(post);
                            postAdapter.notifyDataSetChanged();
                        }

                    }

                    // Both the success and failure paths hide the progress bar and stop the
                    // refresh spinner; only failure also shows a toast.
                    if (pBar != null) {
                        pBar.setVisibility(View.GONE);
                    }

                    layout.setRefreshing(false);

                } else {
                    if (pBar != null) {
                        pBar.setVisibility(View.GONE);
                    }

                    layout.setRefreshing(false);

                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Loads one Talk_Posts document by the argument id and shows it as the only list entry.
     */
    void fetchTextPost() {
        String postId = getArguments().getString("Post_Id");

        // Shows the bar only when it is hidden and the load was not started by pull-to-refresh.
        if (pBar != null && pBar.getVisibility() != View.VISIBLE && !hideLoader) {
            pBar.setVisibility(View.VISIBLE);
        }

        BaasDocument.fetch("Talk_Posts", postId, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();

                    posts = new ArrayList<>();

                    String id = doc.getId();
                    String date = doc.getCreationDate();
                    String desc = doc.getString("Message");
                    String type = doc.getString("Post_Type");
                    String postId = doc.getString("Post_Id");
                    String likeCount = doc.getString("Like_Count");
                    String reviewsCount = doc.getString("Comment_Count");

                    // For a plain "Post", the post id is the document's own id. For other types
                    // Post_Id is kept, and getProduct and getMedia use it as the id to fetch from
                    // Products or Media.
                    if (type.equals("Post")) {
                        postId = id;
                    }

                    Post post = new Post(id, doc.getAuthor(), date, postId, type, likeCount, reviewsCount);
                    post.setDesc(desc);

                    if (doc.contains("Mentions")) {
                        JsonArray arr = doc.getArray("Mentions");
                        int index = 0;

                        for(int j = 0; j < arr.size(); j++) {
                            JsonObject obj = arr.getObject(j);
                            User user = new User();
                            user.setName(obj.getString("Name"));
                            user.setEmail(obj.getString("email"));
                            user.setImageUrl(obj.getString("Image_Id"));

                            if (!post.getMentionedUsers().contains(user)) {
                                post.addMentionedUser(user);
                                post.addStartingIndices(desc.indexOf("@" + user.getName(), index));
                                index += user.getName().length();
                            }
                        }
                    }

                    posts.add(post);

                    // Fetches the author only if no profile is cached yet.
                    if (!users.containsKey(doc.getAuthor())) {
                        try {
                            fetchUser(doc.getAuthor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Product and Media posts get their content from a second fetch that patches
                    // entry 0, which is this post because the list was just created holding only
                    // it. That fetch completes asynchronously, after the adapter below is set.
                    if (type.equals("Product")) {
                        getProduct(0);
                    } else if (type.equals("Media")) {
                        getMedia(0);
                    }

                    postAdapter = new PostAdapter(act, manager, AlikeFrag.this, posts);
                    postLv.setAdapter(postAdapter);

                    layout.setRefreshing(false);

                    // Hide progress bar
                    if (pBar != null) {
                        pBar.setVisibility(View.GONE);
                    }

                    layout.setRefreshing(false);
                } else {
                    // Hide progress bar
                    if (pBar != null) {
                        pBar.setVisibility(View.GONE);
                    }

                    layout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Requests one page of the feed by POSTing {"page": pageNumber} to the fragment.alike server
     * plugin. On success it rebuilds or extends posts, caches authors, records load time, and
     * advances pageNumber.
     */
    void fetchPosts() throws Exception {
        startMillis = System.currentTimeMillis();
        if (!hideLoader && pBar != null) {
            pBar.setVisibility(View.VISIBLE);
        }

        BaasBox.getDefault();

        BaasBox.rest().async(
                Rest.Method.POST,
                "plugin/fragment.alike",
                new JsonObject().put("page", pageNumber),
                true,
                new BaasHandler<JsonObject>() {
                    @Override
                    public void handle(BaasResult<JsonObject> res) {
                        if (res.isSuccess()) {
                            // Page 0 starts a new list and adapter, which drops the old rows;
                            // later pages append to the current list.
                            if (pageNumber == 0) {
                                posts = new ArrayList<>();
                                postAdapter = new PostAdapter(act, manager, AlikeFrag.this, posts);
                                postLv.setAdapter(postAdapter);
                            }

                            JsonObject object = res.value();
                            // Each element of the response's data array holds a "post" array and
                            // an "owner" array, and the first element of each is used.
                            JsonArray pluginDataList = object.getArray("data");

                            for (int i = 0; i < pluginDataList.size(); i++) {
                                JsonObject talkpost;
                                JsonObject userPost;
                                JsonObject owner;
                                try {

                                    talkpost = pluginDataList.getObject(i);

                                    // Elements whose post or owner array cannot be read are
                                    // skipped, either by continue or by the JsonException catch.
                                    if (talkpost.getArray("post").isArray()) {
                                        userPost = talkpost.getArray("post").getObject(0);
                                    } else {
                                        continue;
                                    }

                                    if (talkpost.getArray("owner").isArray()) {
                                        owner = talkpost.getArray("owner").getObject(0);
                                    } else {
                                        continue;
                                    }
                                } catch (JsonException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                //Creating user object from owner's fields and storing into HashMap
                                if (!users.containsKey(talkpost.getString("_author"))) {
                                    // Profile fields missing from the owner record default to
                                    // empty strings.
                                    String name = "";
                                    String country = "";
                                    String hairType = "";
                                    String cond1 = "";
                                    String cond2 = "";
                                    String imageUrl = "";
                                    String email = owner.getString("_author");

                                    if (owner.contains("Name")) {
                                        name = owner.getString("Name");
                                    }

                                    if (owner.contains("Country")) {
                                        country = owner.getString("Country");
                                    }

                                    if (owner.contains("Hair_Type")) {
                                        hairType = owner.getString("Hair_Type");
                                    }

                                    if (owner.contains("Condition1")) {
                                        cond1 = owner.getString("Condition1");
                                    }

                                    if (owner.contains("Condition2")) {
                                        cond2 = owner.getString("Condition2");
                                    }

                                    if (owner.contains("Image_Id")) {
                                        imageUrl = owner.getString("Image_Id");
                                    }

                                    users.put(email, new User(email, name, country, hairType, cond1, cond2, imageUrl));

                                    // Adding user obj to adapter
                                    postAdapter.addUser(email, users.get(email));
                                    postAdapter.notifyDataSetChanged();
                                }

                                String id = talkpost.getString("id");
                                String date = talkpost.getString("_date");
                                String type = talkpost.getString("Post_Type");
                                String postId = talkpost.getString("Post_Id");
                                String likeCount = talkpost.getString("Like_Count");
                                String reviewsCount = talkpost.getString("Comment_Count");

                                // The Post takes metadata from the feed element, then its post id
                                // is replaced by the id of the linked document, so later refreshes
                                // fetch that document.
                                Post post = new Post(id, talkpost.getString("_author"), date, postId, type, likeCount, reviewsCount);
                                post.setPostId(userPost.getString("id"));

                                //Creating post object from userPost and storing in post obj.
                                if (userPost.getString("@class").equals("Products")) {
                                    String p_brandName = userPost.getString("Brand_Name");
                                    String p_productName = userPost.getString("Product_Name");
                                    String p_productType = userPost.getString("Product_Type");
                                    double p_productRating = Double.parseDouble(userPost.getString("Product_Avg_Rating"));
                                    String p_originalRating = userPost.getString("Product_Rating");
                                    String p_productImage = userPost.getString("Product_Image");
                                    String p_productLikeCount = userPost.getString("Product_Like_Count");
                                    String p_productReviewCount = userPost.getString("Product_Review_Count");
                                    boolean p_isChemFree = userPost.getBoolean("Product_Chem_Free", false);

                                    post.setImageId(p_productImage);
                                    post.setBrandName(p_brandName);
                                    post.setProductName(p_productName);
                                    post.setRating(p_productRating);
                                    post.setProductType(p_productType);
                                    post.setLikeCount(p_productLikeCount);
                                    post.setReviewsCount(p_productReviewCount);
                                    post.setChemFree(p_isChemFree);
                                    post.setOriginalRating(p_originalRating);

                                } else if (userPost.getString("@class").equals("Media")) {
                                    String name = userPost.getString("Media_Name");
                                    int m_likeCount = Math.abs(Integer.parseInt(userPost.getString("Media_Like_Count")));
                                    int m_reviewCount = Integer.parseInt(userPost.getString("Media_Review_Count"));
                                    String m_mediaFile = userPost.getString("Media_File_Id");

                                    post.setImageId(m_mediaFile);
                                    post.setLikeCount("" + m_likeCount);
                                    post.setReviewsCount("" + m_reviewCount);
                                    post.setMediaName(name);
                                } else {
                                    // As for media, the like count is made non-negative while the
                                    // comment count is used as parsed.
                                    int t_likeCount = Math.abs(Integer.parseInt(userPost.getString("Like_Count")));
                                    int t_reviewCount = Integer.parseInt(userPost.getString("Comment_Count"));
                                    String message = userPost.getString("Message");

                                    post.setLikeCount("" + t_likeCount);
                                    post.setReviewsCount("" + t_reviewCount);
                                    post.setDesc(message);

                                    // Mention offsets follow the same running-index scheme as in
                                    // fetchCommentedPost.
                                    if (userPost.contains("Mentions")) {
                                        JsonArray arr = userPost.getArray("Mentions");
                                        int index = 0;

                                        for(int j = 0; j < arr.size(); j++) {
                                            JsonObject obj = arr.getObject(j);
                                            User user = new User();
                                            user.setName(obj.getString("Name"));
                                            user.setEmail(obj.getString("email"));
                                            user.setImageUrl(obj.getString("Image_Id"));

                                            if (!post.getMentionedUsers().contains(user)) {
                                                post.addMentionedUser(user);
                                                post.addStartingIndices(message.indexOf("@" + user.getName(), index));
                                                index += user.getName().length();
                                            }
                                        }
                                    }
                                }

                                // Excluded-author posts are dropped even though their owner
                                // profile may already be cached above.
                                if (!talkpost.getString("_author").equals("Hair App")) {
                                    posts.add(post);
                                    postAdapter.notifyDataSetChanged();
                                }
                            }

                            // After bringPost, the first page that arrives jumps back to the saved
                            // position once.
                            if (resumed) {
                                postLv.setSelection(lastVisiblePosition);
                                resumed = false;
                            }

                            // Sends a timing hit covering the time from the request start to the
                            // end of parsing.
                            getTracker().send(new HitBuilders.TimingBuilder()
                                    .setCategory("Trending page")
                                    .setValue(System.currentTimeMillis() - startMillis)
                                    .setLabel("Load Time").build());

                            // Advanced only on success, so after a failure the next request asks
                            // for the same page.
                            pageNumber++;

                            pBar.setVisibility(View.GONE);
                            layout.setRefreshing(false);
                        } else {
                            pBar.setVisibility(View.GONE);
                            layout.setRefreshing(false);
                        }
                    }
                });
    }



    /**
     * Re-reads product fields for entry pos from Products by its post id and updates that Post in
     * place.
     */
    void getProduct(final int pos) {
        final String postid = posts.get(pos).getPostId();
        // Holds the Post object so the callback can find it with indexOf even if the list has
        // shifted. If the list was replaced meanwhile, indexOf gives -1 and the result is dropped.
        final Post shown = posts.get(pos);
        BaasDocument.fetch("Products", postid, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    if (posts.indexOf(shown) >= 0) {
                        BaasDocument doc = res.value();

                        String brandName = doc.getString("Brand_Name");
                        String productName = doc.getString("Product_Name");
                        String productType = doc.getString("Product_Type");
                        double productRating = Double.parseDouble(doc.getString("Product_Avg_Rating"));
                        String originalRating = doc.getString("Product_Rating");
                        String productImage = doc.getString("Product_Image");
                        String productLikeCount = doc.getString("Product_Like_Count");
                        String productReviewCount = doc.getString("Product_Review_Count");
                        boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);

                        // The held object itself is changed, so the set below writes the same
                        // reference back into its slot.
                        Post post = shown;
                        post.setImageId(productImage);
                        post.setBrandName(brandName);
                        post.setProductName(productName);
                        post.setRating(productRating);
                        post.setProductType(productType);
                        post.setLikeCount(productLikeCount);
                        post.setReviewsCount(productReviewCount);
                        post.setChemFree(isChemFree);
                        post.setOriginalRating(originalRating);

                        posts.set(posts.indexOf(shown), post);

                        if (postAdapter != null) {
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // A "not found" error in the message removes the first entry with that post
                    // id; any exception there is swallowed.
                    if (res.error().getMessage().contains("not found")) {
                        try {
                            for (int i = 0; i < posts.size(); i++) {
                                if (posts.get(i).getPostId().equals(postid)) {
                                    posts.remove(i);
                                    postAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
    }

    /**
     * Re-reads media fields for entry pos from Media. Unlike getProduct, the callback finds the
     * target by scanning for the first entry with the same post id and returns if none is left.
     */
    void getMedia(final int pos) {
        final String postId = posts.get(pos).getPostId();
        BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    if (posts.size() > 0) {
                        BaasDocument doc = res.value();

                        // Get fields from document
                        String name = doc.getString("Media_Name");
                        // Counts are used as parsed here, with no Math.abs, unlike the feed
                        // parsing.
                        int likeCount = Integer.parseInt(doc.getString("Media_Like_Count"));
                        int reviewCount = Integer.parseInt(doc.getString("Media_Review_Count"));
                        String mediaFile = doc.getString("Media_File_Id");

                        int position = 0;
                        Post post = null;

                        for(int i = 0; i < posts.size(); i++) {
                            if (posts.get(i).getPostId().equals(postId)) {
                                post = posts.get(i);
                                position = i;
                                break;
                            }
                        }
                        if (post == null)
                            return;

                        post.setImageId(mediaFile);
                        post.setLikeCount("" + likeCount);
                        post.setReviewsCount("" + reviewCount);
                        post.setMediaName(name);

                        posts.set(position, post);

                        if (postAdapter != null) {
                            postAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // A "not found" error removes the first entry with that post id; the adapter
                    // is notified even when no entry matched.
                    if (res.error().getMessage().contains("not found")) {
                        for (int i = 0; i < posts.size(); i++) {
                            if (posts.get(i).getPostId().equals(postId)) {
                                posts.remove(i);
                                break;
                            }
                        }
                        postAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    /**
     * Re-fetches the Talk_Posts document of entry pos and replaces the held Post object with a
     * newly built one, including mentions.
     */
    void getPost(final int pos) {
        final String postId = posts.get(pos).getPostId();
        final Post shown = posts.get(pos);

        BaasDocument.fetch("Talk_Posts", postId, new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();

                    String id = doc.getId();
                    String date = doc.getCreationDate();
                    String desc = doc.getString("Message");
                    String type = doc.getString("Post_Type");
                    String postId = doc.getString("Post_Id");
                    String likeCount = doc.getString("Like_Count");
                    String reviewsCount = doc.getString("Comment_Count");

                    // Same id rule as in fetchTextPost: a plain "Post" uses its own document id.
                    if (type.equals("Post")) {
                        postId = id;
                    }

                    Post post = new Post(id, doc.getAuthor(), date, postId, type, likeCount, reviewsCount);
                    post.setDesc(desc);

                    if (doc.contains("Mentions")) {
                        JsonArray arr = doc.getArray("Mentions");
                        int index = 0;

                        for(int j = 0; j < arr.size(); j++) {
                            JsonObject obj = arr.getObject(j);
                            User user = new User();
                            user.setName(obj.getString("Name"));
                            user.setEmail(obj.getString("email"));
                            user.setImageUrl(obj.getString("Image_Id"));

                            if (!post.getMentionedUsers().contains(user)) {
                                post.addMentionedUser(user);
                                post.addStartingIndices(desc.indexOf("@" + user.getName(), index));
                                index += user.getName().length();
                            }
                        }
                    }

                    // The replacement happens only for authors that are not excluded and while the
                    // old object is still in the list.
                    if (!doc.getAuthor().equals("Hair App") && posts.indexOf(shown) >= 0) {
                        posts.set(posts.indexOf(shown), post);
                    }

                    postAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Called when returning to an item: refreshes its data, saves scroll state for the next page
     * load, and moves the list to pos.
     */
    public void bringPost(final int pos, boolean visibility) {
        refreshPost(pos);
        // If a page arrives while resumed is set, fetchPosts selects one row above pos; for pos 10
        // that is 9.
        lastVisiblePosition = pos - 1;
        lastHeaderState = visibility;

        // Cleared so the onScroll callbacks from setSelection below do not start a load-more.
        userScrolled = false;
        resumed = true;

        resumeHeaderState();
        postLv.setSelection(pos);
    }

    /**
     * Chooses the refresh fetch by post type; any type other than Product or Media is re-read as a
     * talk post. pos must be a valid index into posts.
     */
    public void refreshPost(int pos) {
        if (posts.get(pos).getPostType().equals("Product")) {
            getProduct(pos);
        } else if (posts.get(pos).getPostType().equals("Media")) {
            getMedia(pos);
        } else {
            getPost(pos);
        }
    }

    public void resumeHeaderState() {
        if (resumed) {
        }
    }

    /**
     * Fetches a user by name and builds a profile from its REGISTERED-scope fields, with missing
     * fields left empty. The profile is stored under the returned user's name and passed to the
     * adapter. The callback dereferences postAdapter, so an adapter must be set by the time it
     * runs.
     */
    void fetchUser(final String email) throws Exception {
        BaasUser.fetch(email, new BaasHandler<BaasUser>() {
            @Override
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

                    if (json.contains("Name")) {
                        name = json.getString("Name");
                    }

                    if (json.contains("Country")) {
                        country = json.getString("Country");
                    }

                    if (json.contains("Hair_Type")) {
                        hairType = json.getString("Hair_Type");
                    }

                    if (json.contains("Condition1")) {
                        cond1 = json.getString("Condition1");
                    }

                    if (json.contains("Condition2")) {
                        cond2 = json.getString("Condition2");
                    }

                    if (json.contains("Image_Id")) {
                        imageUrl = json.getString("Image_Id");
                    }

                    users.put(email, new User(email, name, country, hairType, cond1, cond2, imageUrl));

                    // Adding user obj to adapter
                    postAdapter.addUser(email, users.get(email));
                    postAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onPause() {
        if (postsToken != null) {
            postsToken.suspend();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // When the fragment was opened with a target and a "position" argument, and the target is
        // a NotificationsFrag, it is told to bring that position back before this view is torn
        // down; other target types are ignored.
        if (getTargetFragment() != null && getArguments() != null && getArguments().containsKey("position")) {
            Fragment frag = getTargetFragment();
            int pos = getArguments().getInt("position");

            if (frag instanceof NotificationsFrag) {
                ((NotificationsFrag) frag).bringPost(pos);
            }
        }

        super.onDestroyView();
    }
}
