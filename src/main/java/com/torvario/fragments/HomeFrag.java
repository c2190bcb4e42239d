/*
 * Shows the signed-in user's profile screen: a header with picture, background, name, country,
 * hair type and conditions, four stat counters, four shortcut tiles, and a sliding panel whose
 * expanded state relabels the activity header. Views are bound once per onCreateView through
 * initViews, and profile values cached in the shared preference store are drawn by
 * updateUIDetails. On each resume the fragment asks a BaasBox server plugin for counts and
 * refetches the user's registered profile; both callbacks write results back to preferences before
 * touching the views, so the next display starts from the last known values. Taps replace the
 * activity's frame_container with another fragment and push that change onto the back stack. The
 * host activity must be MenuAct, since header text and top bar visibility are set through casts to
 * it.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.imageloader.ImageLoader;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyAnim;
import com.torvario.utils.MyConstant;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Extends TrackedFragment, whose getTracker() supplies the analytics tracker used when the panel
 * expands, and serves as click listener for every tappable view bound in initViews.
 */
public class HomeFrag extends TrackedFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls; if a previous view is still attached to a parent it is
     * detached before a new one is inflated.
     */
    private View rootView;
    /**
     * Set in onCreateView from the activity and used by onClick, the server failure path and the
     * pause and destroy hooks.
     */
    FragmentManager manager;
    /**
     * Holds only the most recent transaction built in onClick; each case builds and commits a
     * fresh one.
     */
    FragmentTransaction transaction;
    FragmentActivity act;
    SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * Underline bars under each stat: onResume hides all four and onClick shows the one tapped, so
     * a bar marks the stat just opened until the user comes back.
     */
    ImageView profilePicBgIv, followersBarIv,followingBarIv,postsBarIv,viewsBarIv;
    CircleImageView profilePicIv;
    LinearLayout postsLayout, followersLayout,followingLayout,viewsLayout;
    ImageView carePlanIv,memoProductsIv,recipesIv,photosVideosIv;
    TextView nameTv,countryTv,hairTypeTv,conditionTv,postsCountTv,viewsCountTv;
    /**
     * Follower and following counters, written both from cached preferences and from the server
     * callbacks.
     */
    public TextView followersCountTv,followingsCountTv;
    LinearLayout swipeTextLayout;
    /**
     * Preference store set at the end of initViews; the server callbacks read it, so initViews
     * must have run before any fetch is started.
     */
    SharedPreferenceWriter writer;
    /**
     * Read from the "email" preference in onCreateView; passed as the username or email argument
     * to the community and history screens and used as the author filter for post counts.
     */
    String userEmail;

    /**
     * Runs after onCreateView, so act and the bar image fields are already set when it starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Clears the bar left visible by the last tap before this screen was covered.
        postsBarIv.setVisibility(View.INVISIBLE);
        followersBarIv.setVisibility(View.INVISIBLE);
        followingBarIv.setVisibility(View.INVISIBLE);
        viewsBarIv.setVisibility(View.INVISIBLE);

        // Records the time of every resume in preferences under unique_millis.
        SharedPreferenceWriter.getInstance(act).writeLongValue("unique_millis", System.currentTimeMillis());

        // Both calls are asynchronous; their callbacks run later and in no fixed order relative to
        // each other.
        updateProfileStats();
        fetchUpdatedProfile();
    }

    /**
     * Inflates the layout, binds views, hides the keyboard and sets the MenuAct header before
     * returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        act = getActivity();

        // A view that still has a parent cannot be attached elsewhere, so a leftover view from an
        // earlier creation is removed from its old container first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // On InflateException the trace is printed and rootView keeps its previous value, which is
        // null on first creation.
        try {
            rootView = inflater.inflate(R.layout.home_frag, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // Must come after inflation and before the panel state check below, which reads
        // slidingUpPanelLayout set here.
        initViews();

        manager = act.getSupportFragmentManager();

        // KEEP KEYBOARD HIDDEN IN FRAGMENT
        InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can return null when no view holds focus; the catch absorbs the
        // resulting exception so the screen still builds.
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Leaves keyboard visibility to the system's default for this window.
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        userEmail = SharedPreferenceWriter.getInstance(act).getString("email");

        // SET HEADER
        ((MenuAct) act).setHeaderTxt(getString(R.string.header_profile).toUpperCase());
        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        // When the panel already reports expanded, the header shows the flow title, as
        // onPanelExpanded would, instead of the profile title set above.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            ((MenuAct) act).setHeaderTxt("FLOW");
        }

        return rootView;
    }

    /**
     * Draws the cached profile from preferences into the header views; fetchUpdatedProfile calls
     * it after saving fresh server values.
     */
    void updateUIDetails(){

        profilePicIv.editable(false);

        nameTv.setText(writer.getString("name"));

        // The country view is only made visible when a country is stored; otherwise its visibility
        // is left as the layout set it.
        if(!writer.getString("country").equals("")) {
            countryTv.setVisibility(View.VISIBLE);
            countryTv.setText(writer.getString("country"));
        }

        // The launcher drawable is shown first so a placeholder appears while the image loads.
        if (writer.getString("image_id") != null && !writer.getString("image_id").equals("")) {
            profilePicIv.setImageResource(R.drawable.ic_launch);

            if (writer.getString("image_id").contains("http")) {
                String imgFb = writer.getString("image_id") + "?type=large&v=" + System.currentTimeMillis();
                new ImageLoader(act).DisplayImage(imgFb, R.drawable.ic_launch, profilePicIv);
            } else {
                // Any other value is a stored file id, appended to MyConstant.FILE_URL with the
                // app code passed as the X-BAASBOX-APPCODE query parameter.
                String imgFb = MyConstant.FILE_URL
                        + writer.getString("image_id") + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                new ImageLoader(act).DisplayImage(imgFb, R.drawable.ic_launch, profilePicIv);
            }
        }
        else {
            profilePicIv.setImageResource(R.drawable.ic_launch);
        }

        // The background follows the same file-id path as the picture but has no full-URL branch.
        if (writer.getString("bg_image_id") != null && !writer.getString("bg_image_id").equals("")) {
            profilePicBgIv.setImageResource(R.drawable.app_bg);
            String imgFb = MyConstant.FILE_URL
                    + writer.getString("bg_image_id") + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
            new ImageLoader(act).DisplayImage(imgFb, R.drawable.app_bg, profilePicBgIv);
        } else {
            // The default background is cropped to fill the view when no background image is
            // stored.
            profilePicBgIv.setImageResource(R.drawable.app_bg);
            profilePicBgIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // A stored hair type replaces the edit prompt; without one the prompt is shown so the user
        // can fill it in.
        if(writer.getString("hair_type") != null && !writer.getString("hair_type").equals("")) {
            rootView.findViewById(R.id.edit_tv).setVisibility(View.GONE);
            hairTypeTv.setVisibility(View.VISIBLE);
            hairTypeTv.setText(writer.getString("hair_type"));
        }
        else{
            rootView.findViewById(R.id.edit_tv).setVisibility(View.VISIBLE);
        }

        // The three checks run in order and the last matching one wins: condition1 "dry" alone
        // gives "#dry", condition2 "oily" alone gives "#oily", both give "#dry #oily", neither
        // leaves the view invisible.
        if(writer.getString("condition1") != null && !writer.getString("condition1").equals("")){
            conditionTv.setVisibility(View.VISIBLE);
            conditionTv.setText("#"+writer.getString("condition1"));
        }
        else{
            conditionTv.setVisibility(View.INVISIBLE);
        }

        if(writer.getString("condition2") != null && !writer.getString("condition2").equals("")){
            conditionTv.setVisibility(View.VISIBLE);
            conditionTv.setText("#"+writer.getString("condition2"));
        }

        if(writer.getString("condition2") != null && !writer.getString("condition2").equals("") && writer.getString("condition1") != null && !writer.getString("condition1").equals("")) {
            conditionTv.setVisibility(View.VISIBLE);
            conditionTv.setText("#"+writer.getString("condition1") + " #" + writer.getString("condition2"));
        }

        // Shows the cached counts until updateProfileStats replaces them with server values.
        followersCountTv.setText(""+writer.getInt("follower_count"));
        followingsCountTv.setText(""+writer.getInt("following_count"));
    }

    /**
     * Binds every view from rootView and wires listeners; rootView must already be inflated.
     */
    void initViews() {
        swipeTextLayout = (LinearLayout) rootView.findViewById(R.id.txt_ll);

        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.slidinguppanel);
        // The listener swaps the header between the profile and flow titles and animates slide_bg
        // as the panel moves.
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Checking for GONE starts the 300 ms expand animation once per slide instead of
                // on every offset change.
                if (rootView.findViewById(R.id.slide_bg).getVisibility() == View.GONE) {
                    MyAnim.expand(rootView.findViewById(R.id.slide_bg), 300);
                }
            }

            // Restores the swipe-up label and the profile header once the panel is fully down.
            @Override
            public void onPanelCollapsed(View panel) {

                ((TextView) rootView.findViewById(R.id.tv1)).setText(getString(R.string.btn_swipe_up).toUpperCase());
                ((MenuAct) act).setHeaderTxt(getString(R.string.header_profile).toUpperCase());
            }

            // Switches to the flow header, hides slide_bg and sends one analytics event per full
            // expansion.
            @Override
            public void onPanelExpanded(View panel) {

                ((MenuAct) act).setHeaderTxt(getString(R.string.menu_flow).toUpperCase());

                // Collapses slide_bg only if it is showing, so a repeated expanded callback does
                // not restart the animation.
                if (rootView.findViewById(R.id.slide_bg).getVisibility() == View.VISIBLE) {
                    MyAnim.collapse(rootView.findViewById(R.id.slide_bg), 300);
                }

                //GOOGLE ANALYTICS
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Home Page")
                        .setAction("Open Flow Page")
                        .setLabel("FlowViaSwipeUpBar")
                        .setValue(1)
                        .build());
            }

            // No action; the listener interface requires the method.
            @Override
            public void onPanelAnchored(View panel) {

            }

            // No action; the listener interface requires the method.
            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // Indicator bars are only looked up here; their visibility is driven by onResume and
        // onClick.
        postsBarIv = (ImageView) rootView.findViewById(R.id.posts_bar_iv);
        followersBarIv = (ImageView) rootView.findViewById(R.id.followers_bar_iv);
        followingBarIv = (ImageView) rootView.findViewById(R.id.following_bar_iv);
        viewsBarIv = (ImageView) rootView.findViewById(R.id.views_bar_iv);

        // Starts with the launcher drawable until updateUIDetails loads the stored picture;
        // tapping it opens EditProfileFrag.
        profilePicIv = (CircleImageView) rootView.findViewById(R.id.profile_pic_iv);
        profilePicIv.setImageResource(R.drawable.ic_launch);
        profilePicIv.setOnClickListener(this);
        profilePicBgIv = (ImageView) rootView.findViewById(R.id.profile_pic_bg_iv);

        // Each of the four stat blocks is clickable as a whole, not just its number.
        postsLayout = (LinearLayout) rootView.findViewById(R.id.posts_ll);
        followersLayout = (LinearLayout) rootView.findViewById(R.id.followers_ll);
        followingLayout = (LinearLayout) rootView.findViewById(R.id.followings_ll);
        viewsLayout = (LinearLayout) rootView.findViewById(R.id.views_ll);

        postsLayout.setOnClickListener(this);
        followersLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        viewsLayout.setOnClickListener(this);

        // The four shortcut tiles each open their own screen in onClick.
        carePlanIv = (ImageView) rootView.findViewById(R.id.care_plan_iv);
        memoProductsIv = (ImageView) rootView.findViewById(R.id.memo_products_iv);
        photosVideosIv = (ImageView) rootView.findViewById(R.id.photos_videos_iv);
        recipesIv = (ImageView) rootView.findViewById(R.id.recipes_iv);

        carePlanIv.setOnClickListener(this);
        memoProductsIv.setOnClickListener(this);
        photosVideosIv.setOnClickListener(this);
        recipesIv.setOnClickListener(this);

        // The count views start with the layout's text until the cache or the server fills them.
        nameTv = (TextView) rootView.findViewById(R.id.username_tv);
        countryTv = (TextView) rootView.findViewById(R.id.country_tv);
        hairTypeTv = (TextView) rootView.findViewById(R.id.hair_type_tv);
        conditionTv = (TextView) rootView.findViewById(R.id.condition_tv);
        postsCountTv = (TextView) rootView.findViewById(R.id.posts_count_tv);
        followersCountTv = (TextView) rootView.findViewById(R.id.followers_count_tv);
        followingsCountTv = (TextView) rootView.findViewById(R.id.following_count_tv);
        viewsCountTv = (TextView) rootView.findViewById(R.id.views_count_tv);

        // Same preference instance that onCreateView and the callbacks use.
        writer = SharedPreferenceWriter.getInstance(act);
    }

    /**
     * Dispatches on view id; each navigation case replaces frame_container and adds the change to
     * the back stack so Back returns to this profile.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Opens the profile editor with no arguments.
            case R.id.profile_pic_iv:
                transaction = manager.beginTransaction().replace(R.id.frame_container, new EditProfileFrag());
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            // CommunityFrag is opened on tab 0 for followers; the following case uses the same
            // fragment with tab 1.
            case R.id.followers_ll:

                Fragment fragment = new CommunityFrag();
                Bundle bundle = new Bundle();
                bundle.putInt("tab", 0);
                bundle.putString("username",userEmail);
                fragment.setArguments(bundle);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                // The bar is set right after commit, which is applied asynchronously, so it is
                // visible when the user returns here until onResume clears it.
                followersBarIv.setVisibility(View.VISIBLE);
                break;

            // HistoryFrag receives the user under the key "email", unlike CommunityFrag which uses
            // "username".
            case R.id.posts_ll:
                Fragment postsFrag = new HistoryFrag();
                Bundle postBundle = new Bundle();
                postBundle.putString("email",userEmail);
                postsFrag.setArguments(postBundle);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, postsFrag);
                transaction.addToBackStack(null);
                transaction.commit();

                postsBarIv.setVisibility(View.VISIBLE);
                break;

            case R.id.followings_ll:
                Fragment followingFrag = new CommunityFrag();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("tab", 1);
                bundle1.putString("username", userEmail);
                followingFrag.setArguments(bundle1);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, followingFrag);
                transaction.addToBackStack(null);
                transaction.commit();

                followingBarIv.setVisibility(View.VISIBLE);
                break;

            // The views block only shows its bar and opens no screen.
            case R.id.views_ll:

                viewsBarIv.setVisibility(View.VISIBLE);
                break;

            case R.id.care_plan_iv:
                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, new CarePlanFrag());
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case R.id.memo_products_iv:
                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, new MemoProductsFrag());
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            // Reads the email from preferences again, the same key that filled userEmail.
            case R.id.photos_videos_iv:
                Fragment mediaFrag = new PhotosVideosFrag();
                String username = SharedPreferenceWriter.getInstance(act).getString("email");
                Bundle mediaBundle = new Bundle();
                mediaBundle.putString("username", username);
                mediaFrag.setArguments(mediaBundle);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, mediaFrag);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            // RecipeFrag is opened without arguments.
            case R.id.recipes_iv:
                Fragment recipeFrag = new RecipeFrag();

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, recipeFrag);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    /**
     * Posts {"profile": stored email, "viewer": "me"} to the fragment.profile server plugin and
     * fills all four counters from the "data" object of the reply.
     */
    void updateProfileStats(){
            String viewer = "me";
        String profile = SharedPreferenceWriter.getInstance(act).getString("email");

        BaasBox.getDefault().rest().async
                (
                        Rest.Method.POST,
                        "plugin/fragment.profile",
                        new JsonObject().put("profile",profile).put("viewer",viewer),
                        true,
                        new BaasHandler<JsonObject>() {
                            @Override
                            public void handle(BaasResult<JsonObject> res) {
                                // The reply is applied only while the fragment is still added,
                                // since getString and the views need an attached fragment.
                                if (res.isSuccess()) {
                                    if (HomeFrag.this.isAdded()) {

                                        JsonObject result = res.value().getObject("data");

                                        // Counts arrive as strings; Math.abs stores the magnitude,
                                        // e.g. "-2" is saved as 2, while the text view shows the
                                        // string as received.
                                        String followersCount = result.getString("followersCount");
                                        writer.writeIntValue("follower_count", Math.abs(Integer.parseInt(followersCount)));
                                        followersCountTv.setText("" + followersCount);

                                        String followingCount = result.getString("followingCount");
                                        writer.writeIntValue("following_count", Math.abs(Integer.parseInt(followingCount)));
                                        followingsCountTv.setText("" + followingCount);

                                        String postCount = "";

                                        // A count sent as "undefined", in any letter case, is
                                        // shown as 0.
                                        if (result.getString("postCount").equalsIgnoreCase("undefined")) {
                                            postCount = "0";
                                        } else {
                                            postCount = result.getString("postCount");
                                        }
                                        ((TextView) rootView.findViewById(R.id.posts_count_tv)).setText("" + postCount);

                                        // Views count follows the same "undefined" rule as the
                                        // post count but is not cached in preferences.
                                        String viewsCount = "";
                                        if (result.getString("profileViewsCount").equalsIgnoreCase("undefined")) {
                                            viewsCount = "0";
                                        } else {
                                            viewsCount = result.getString("profileViewsCount");
                                        }
                                        viewsCountTv.setText("" + viewsCount);
                                    }

                                } else {
                                    // On failure a toast is shown and the top back stack entry is
                                    // popped.
                                    if (HomeFrag.this.isAdded()) {
                                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                        manager.popBackStack();
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Counts the current user's followers, excluding one account matched by name, and caches and
     * shows the size; nothing runs when no user is signed in.
     */
    void fetchFollowersList(){

        BaasUser user = BaasUser.current();
        if (user != null) {

            // The criteria filter is evaluated by the server, so the excluded account never
            // appears in the returned list.
            BaasQuery.Criteria filter = BaasQuery.builder().where("user.name <> 'Hair App'").criteria();

            user.followers(filter, new BaasHandler<List<BaasUser>>() {
                @Override
                public void handle(BaasResult<List<BaasUser>> res) {
                    if (res.isSuccess()) {
                        List<BaasUser> users = res.value();

                        int followersCount = users.size();

                        writer.writeIntValue("follower_count", followersCount);
                        followersCountTv.setText("" + followersCount);
                    } else {

                        if (HomeFrag.this.isAdded()) {
                            Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Counts the users the current user follows with no filter, then caches and shows the size
     * like fetchFollowersList.
     */
    void fetchFollowingList() {

        BaasUser user = BaasUser.current();
        if (user != null) {
            user.following(new BaasHandler<List<BaasUser>>() {
                @Override
                public void handle(BaasResult<List<BaasUser>> res) {
                    if (res.isSuccess()) {
                        List<BaasUser> users = res.value();

                        int followingsCount = users.size();

                        writer.writeIntValue("following_count", followingsCount);
                        followingsCountTv.setText("" + followingsCount);

                    } else {

                        if (HomeFrag.this.isAdded()) {
                            Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the server to count Talk_Posts documents whose _author equals userEmail, so only the
     * number is transferred; a failed request leaves the view as it was.
     */
    void fetchPostsList(){

        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("_author =?")
                .whereParams(userEmail)
                .criteria();

        BaasDocument.count("Talk_Posts", filter, new BaasHandler<Long>() {
            @Override
            public void handle(BaasResult<Long> res) {
                if (res.isSuccess()) {
                    ((TextView) rootView.findViewById(R.id.posts_count_tv)).setText("" + String.valueOf(res.value()));
                }
            }
        });
    }

    /**
     * Counts Profile_Views documents whose User_id equals the stored email and shows the number;
     * failures are ignored.
     */
    void checkViewsTable(){

        String email = SharedPreferenceWriter.getInstance(act).getString("email");

        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("User_id =?")
                .whereParams(email)
                .criteria();

        BaasDocument.count("Profile_Views", filter, new BaasHandler<Long>() {
            @Override
            public void handle(BaasResult<Long> res) {
                if (res.isSuccess()) {
                            viewsCountTv.setText("" + String.valueOf(res.value()));
                }
            }
        });
    }

    /**
     * True only for EXPANDED; collapsed, anchored and hidden states all return false.
     */
    public boolean isPanelOpen() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True expands the panel and false collapses it; the panel listener then updates the header as
     * the state changes.
     */
    public void movePanel(boolean val) {
        if (val) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Reports whether the swipe-up text row is currently VISIBLE; INVISIBLE and GONE both give
     * false.
     */
    public boolean isSwipeTxtVisible() {
        if(swipeTextLayout.getVisibility()==View.VISIBLE){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Removes the fragment in frame_container only if it was declared in a layout; fragments added
     * by onClick transactions are not in layout and stay. Any exception from the commit is printed
     * and pause continues.
     */
    @Override
    public void onPause() {
        try {
            Fragment f = manager.findFragmentById(R.id.frame_container);
            if (f != null && f.isInLayout())
                manager.beginTransaction().remove(f).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Same removal as onPause, done before this fragment's view is torn down.
     */
    @Override
    public void onDestroyView() {
        try {
            Fragment f = manager.findFragmentById(R.id.frame_container);
            if (f != null && f.isInLayout())
                manager.beginTransaction().remove(f).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Fetches the current user's record by name, copies its registered-scope fields into
     * preferences, then redraws the header from them.
     */
    void fetchUpdatedProfile() { //USER MUST BE AUTHENTICATED

        if (BaasUser.current().getName() != null) {

            BaasUser.fetch(BaasUser.current().getName(), new BaasHandler<BaasUser>() {

                        @Override
                        public void handle(BaasResult<BaasUser> res) {
                            if (res.isSuccess()) {
                                // Only the REGISTERED scope is read; its field names start with
                                // capitals, unlike the lowercase preference keys they are saved
                                // under.
                                JsonObject obj = res.value().getScope(BaasUser.Scope.REGISTERED);

                                String name = obj.getString("Name");
                                final String gender = obj.getString("Gender");
                                final String country = obj.getString("Country");
                                final String month = obj.getString("Month");
                                final String year = obj.getString("Year");

                                SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);

                                //SAVE THE DETAILS TO SHAREDPREFS

                                writer.writeStringValue("name", name);
                                // Gender, month and year are cached here but not drawn by
                                // updateUIDetails.
                                writer.writeStringValue("gender", gender);
                                writer.writeStringValue("country", country);
                                writer.writeStringValue("month", month);
                                writer.writeStringValue("year", year);

                                // Optional fields are written only when present, so a field the
                                // server omits keeps its previously cached value; e.g. a null
                                // Hair_Type leaves the old hair_type in place.
                                if(!obj.isNull("Image_Id")){
                                    writer.writeStringValue("image_id", obj.getString("Image_Id"));
                                }
                                if(!obj.isNull("Bg_Image_Id")){
                                    writer.writeStringValue("bg_image_id", obj.getString("Bg_Image_Id"));
                                }
                                if(!obj.isNull("Hair_Type")) {
                                    writer.writeStringValue("hair_type", obj.getString("Hair_Type"));
                                }
                                if(!obj.isNull("Condition1")) {
                                    writer.writeStringValue("condition1", obj.getString("Condition1"));
                                }
                                if(!obj.isNull("Condition2")) {
                                    writer.writeStringValue("condition2", obj.getString("Condition2"));
                                }

                                // Runs only on success; after a failed fetch the views keep
                                // whatever they already showed.
                                updateUIDetails();
                            }
                        }
                    }
            );
        }
    }
}
