/*
 * Shows another user's profile, chosen by the "email" argument, inside a sliding-up panel layout
 * hosted by MenuAct. The view is inflated and set up only once; initViews then starts several
 * BaasBox requests side by side: the user's registered-scope fields, a Profile_Views count
 * followed by a new view record, and a server plugin call that returns follow state and counters.
 * Taps on the stat tiles and icons replace frame_container with other fragments on the back stack.
 * The follow button runs follow or unfollow, each of which then refreshes followers, following and
 * post counts through a chain of calls. Request tokens are kept in fields so onDestroyView can
 * abort them, and that method also reports a position back to the target fragment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.app.GCMPush;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyAnim;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Fragment for viewing someone else's profile; it handles its own clicks, and getTracker() comes
 * from TrackedFragment for the analytics events.
 */
public class ProfileFrag extends TrackedFragment implements View.OnClickListener {
    /**
     * Support fragment manager of the host activity, set in onCreateView; every navigation and
     * every popBackStack on a failed request goes through it.
     */
    FragmentManager manager;
    /**
     * Reused for each navigation in onClick; each branch begins, fills and commits its own
     * transaction.
     */
    FragmentTransaction transaction;
    FragmentActivity act;

    ImageView carePlanIv, mediaIv, recipesIv, memoProductsIv;
    ImageView messageIv;
    TextView addFriendTv;


    LinearLayout postsLayout, followersLayout, followingLayout, viewsLayout;

    TextView conditionTv, nameTv, countryTv, hairTypeTv;
    CircleImageView profilePicIv;
    ImageView profilePicIvBg;
    CircleProgressDialog pDialog;
    /**
     * Background image id taken from the profile's Bg_Image_Id field.
     */
    String bgImage;

    /**
     * User name of the profile being shown, read from the "email" argument in initViews; it is the
     * BaasUser name for follow calls and the where-parameter for the Profile_Views and Talk_Posts
     * queries.
     */
    String userEmail;

    /**
     * image holds the viewed user's Image_Id, while imageUrl is built in initViews from the
     * logged-in user's own stored image_id and is sent as the picture in the follow push.
     */
    String image, imageUrl;

    LinearLayout swipeTextLayout;

    ImageView postsBarIv, followersBarIv, followingBarIv, viewsBarIv;

    /**
     * Tokens of the pending requests, kept so onDestroyView can abort them; each new request of
     * the same kind overwrites the earlier token.
     */
    RequestToken profileInfoToken, userFollowerToken, userFollowingToken, followingToken, postsCountToken, statsToken;

    /**
     * Filled by getUserDetails; name is passed on to CarePlanFrag and MainProductsFrag, so it is
     * still null if those icons are tapped before the profile fetch returns.
     */
    String condition1, condition2, hairType, country, name;

    /**
     * Kept across view recreation so that returning from the back stack reuses the inflated view
     * and does not fetch the profile again.
     */
    private View rootView;

    SlidingUpPanelLayout slidingUpPanelLayout;

    /**
     * Set to true when the plugin response or the viewer's following list shows this profile is
     * already followed; onClick decides between follow and unfollow from the button label, not
     * from this flag.
     */
    boolean alreadyFollowing = false;
    boolean isFriend = false;

    /**
     * Preference store assigned in onCreateView; follow and unfollow adjust its "following_count"
     * value.
     */
    SharedPreferenceWriter writer;

    /**
     * Hides all four underline bars; onClick makes the tapped tile's bar visible, so coming back
     * from the opened fragment clears that highlight.
     */
    @Override
    public void onResume() {
        super.onResume();

        postsBarIv.setVisibility(View.INVISIBLE);
        followersBarIv.setVisibility(View.INVISIBLE);
        followingBarIv.setVisibility(View.INVISIBLE);
        viewsBarIv.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the header and keyboard on every call but inflates and initialises only the first
     * time, returning the cached rootView afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();
        manager = act.getSupportFragmentManager();
        writer = SharedPreferenceWriter.getInstance(act);

        // First creation: inflate without attaching, because the framework adds the returned view
        // to the container itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.profile_fragment, container,
                    false);

            initViews();


        } else {
            // A view can only have one parent, so the cached view is detached from the container
            // it was in before being returned again; when getParent() is null the cast-and-remove
            // throws and is caught.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((MenuAct) act).setHeaderTxt(getString(R.string.header_profile).toUpperCase());
        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus() is null when nothing has focus, which throws here; the catch leaves
        // the keyboard state as it is.
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resets the soft input mode in case a previous screen changed it for its own text fields.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

        return rootView;
    }

    /**
     * Binds widgets and starts the requests. pDialog must exist before getUserDetails calls show()
     * on it. getUserDetails and checkViewsTable are started before profilePicIv, nameTv and the
     * other fields their handlers write to are looked up further down in this method.
     */
    void initViews() {
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        carePlanIv = (ImageView) rootView.findViewById(R.id.profile_care_plan_iv);
        mediaIv = (ImageView) rootView.findViewById(R.id.profile_photos_videos_iv);
        recipesIv = (ImageView) rootView.findViewById(R.id.profile_recipes_iv);
        memoProductsIv = (ImageView) rootView.findViewById(R.id.profile_memo_products_iv);

        carePlanIv.setOnClickListener(this);
        mediaIv.setOnClickListener(this);
        recipesIv.setOnClickListener(this);
        memoProductsIv.setOnClickListener(this);

        postsLayout = (LinearLayout) rootView.findViewById(R.id.profile_posts_ll);
        followersLayout = (LinearLayout) rootView.findViewById(R.id.profile_followers_ll);
        followingLayout = (LinearLayout) rootView.findViewById(R.id.profile_followings_ll);
        viewsLayout = (LinearLayout) rootView.findViewById(R.id.profile_views_ll);

        postsLayout.setOnClickListener(this);
        followersLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        viewsLayout.setOnClickListener(this);

        postsBarIv = (ImageView) rootView.findViewById(R.id.profile_posts_bar_iv);
        followersBarIv = (ImageView) rootView.findViewById(R.id.profile_followers_bar_iv);
        followingBarIv = (ImageView) rootView.findViewById(R.id.profile_following_bar_iv);
        viewsBarIv = (ImageView) rootView.findViewById(R.id.profile_views_bar_iv);

        // Requires arguments; if getArguments() is null this line throws, and if "email" is absent
        // userEmail is null.
        userEmail = getArguments().getString("email");

        // For the "Hair App" account the fragment pops itself off the back stack, though the rest
        // of the setup below still runs. A null userEmail throws in equals and is caught, so setup
        // continues.
        try {
            if (userEmail.equals("Hair App")) {
                manager.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getUserDetails();
        checkViewsTable();

        profilePicIv = (CircleImageView) rootView.findViewById(R.id.profile_profile_pic_iv);
        profilePicIvBg = (ImageView) rootView.findViewById(R.id.profile_profile_pic_bg_iv);
        nameTv = (TextView) rootView.findViewById(R.id.profile_username_tv);
        countryTv = (TextView) rootView.findViewById(R.id.profile_country_tv);
        hairTypeTv = (TextView) rootView.findViewById(R.id.profile_hair_type_tv);
        conditionTv = (TextView) rootView.findViewById(R.id.profile_condition_tv);
        addFriendTv = (TextView) rootView.findViewById(R.id.profile_add_to_contact_tv);
        messageIv = (ImageView) rootView.findViewById(R.id.profile_message_tv);


        addFriendTv.setOnClickListener(this);
        messageIv.setOnClickListener(this);

        // The slide background is measured before the panel listener below expands or collapses it
        // through MyAnim.
        View view = rootView.findViewById(R.id.profile_slide_bg);
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        swipeTextLayout = (LinearLayout) rootView.findViewById(R.id.profile_txt_ll);


        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.profile_slidinguppanel);

        // Sliding starts expanding the slide background over 300 ms if it is gone; full expansion
        // collapses it again, switches the header to the menu_flow text and logs an analytics
        // event; collapsing restores the swipe-up label and the profile header.
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Expand is triggered only from the GONE state, so repeated slide callbacks during
                // one drag do not restart the animation.
                if (rootView.findViewById(R.id.profile_slide_bg).getVisibility() == View.GONE) {
                    MyAnim.expand(rootView.findViewById(R.id.profile_slide_bg), 300);
                }

            }

            @Override
            public void onPanelCollapsed(View panel) {
                ((TextView) rootView.findViewById(R.id.profile_tv1)).setText(getString(R.string.btn_swipe_up).toUpperCase());
                ((MenuAct) act).setHeaderTxt(getString(R.string.header_profile).toUpperCase());
            }

            @Override
            public void onPanelExpanded(View panel) {

                ((MenuAct) act).setHeaderTxt(getString(R.string.menu_flow).toUpperCase());

                if (rootView.findViewById(R.id.profile_slide_bg).getVisibility() == View.VISIBLE) {
                    MyAnim.collapse(rootView.findViewById(R.id.profile_slide_bg), 300);
                }

                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Others Profile Page")
                        .setAction("Open Flow Page")
                        .setLabel("FlowViaSwipeUpBar")
                        .setValue(1)
                        .build());

            }

            // Anchored and hidden states need no change to the header or the background.
            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // A local writer shadows the field. When the logged-in user signed in with Facebook, the
        // stored image_id is used as a full URL; otherwise it is a BaasBox file id. For example,
        // id "abc" becomes FILE_URL + "abc?X-BAASBOX-APPCODE=" + APP_CODE. A null or empty
        // image_id leaves imageUrl null.
        SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);
        if (writer.getString("image_id") != null && !writer.getString("image_id").equals("")) {

            if (writer.getBoolean("fb_login")) {
                imageUrl = writer.getString("image_id");

            } else {
                String imageId = writer.getString("image_id");
                imageUrl = MyConstant.FILE_URL + imageId + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
            }
        }

        // Starts the plugin request that fills the follow label and all four counters.
        updateProfileStats();

    }

    /**
     * Shows the dialog and fetches the viewed user, then fills the picture, background, name,
     * country, hair type and conditions from the REGISTERED scope. On failure it cancels the
     * dialog, shows a toast and pops this fragment.
     */
    void getUserDetails() {
        pDialog.show();
        profileInfoToken = BaasUser.fetch(userEmail, new BaasHandler<BaasUser>() {

            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {

                    JsonObject json = res.value().getScope(BaasUser.Scope.REGISTERED);

                    // An Image_Id containing "facebook" is treated as a full URL and gets
                    // "?type=large&v=<current millis>", so the URL differs on each load; any other
                    // value is a BaasBox file id turned into a download URL with the app code.
                    if (json.getString("Image_Id") != null && !json.getString("Image_Id").equals("")) {
                        image = json.getString("Image_Id");

                        if (!json.getString("Image_Id").contains("facebook")) {
                            String imageUrl = MyConstant.FILE_URL + json.getString("Image_Id") + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                            AQuery aQuery = new AQuery(profilePicIv);
                            aQuery.id(profilePicIv).image(imageUrl, true, true, profilePicIv.getWidth(), 0, UtilFunctiion.imageCallback(imageUrl));
                        } else {
                            String imageUrl = json.getString("Image_Id");
                            String url = imageUrl + "?type=large" + "&v=" + System.currentTimeMillis();

                            AQuery aQuery = new AQuery(profilePicIv);
                            aQuery.id(profilePicIv).image(url, true, true, profilePicIv.getWidth(), 0);

                        }

                    } else {
                        // With no Image_Id the launcher drawable is shown instead.
                        profilePicIv.setImageResource(R.drawable.ic_launch);
                    }

                    // The background is sized with profilePicIv's width; without Bg_Image_Id the
                    // app_bg drawable is used. Both branches use CENTER_CROP.
                    if (json.getString("Bg_Image_Id") != null && !json.getString("Bg_Image_Id").equals("")) {
                        bgImage = json.getString("Bg_Image_Id");
                        String imageUrl = MyConstant.FILE_URL + bgImage + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                        AQuery aQuery = new AQuery(profilePicIvBg);
                        aQuery.id(profilePicIvBg).image(imageUrl, true, true, profilePicIv.getWidth(), 0, UtilFunctiion.imageCallback(imageUrl));
                        profilePicIvBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        profilePicIvBg.setImageResource(R.drawable.app_bg);
                        profilePicIvBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    nameTv.setText(json.getString("Name"));
                    name = json.getString("Name");


                    // Country, hair type and condition views are only made visible when the field
                    // is non-empty, so missing fields keep their layout visibility.
                    if (json.getString("Country") != null && !json.getString("Country").equals("")) {
                        countryTv.setText(json.getString("Country"));
                        countryTv.setVisibility(View.VISIBLE);
                        country = json.getString("Country");

                    }

                    if (json.getString("Hair_Type") != null && !json.getString("Hair_Type").equals("")) {
                        hairTypeTv.setText(json.getString("Hair_Type"));
                        hairTypeTv.setVisibility(View.VISIBLE);
                        hairType = json.getString("Hair_Type");
                    }

                    // Condition text depends on which fields are set: only Condition1 "Dry" shows
                    // "#Dry", only Condition2 "Curly" shows "#Curly", and both show "#Dry #Curly"
                    // because the combined check below overwrites the single-tag text.
                    if (json.getString("Condition1") != null && !json.getString("Condition1").equals("")) {
                        conditionTv.setText("#" + json.getString("Condition1"));
                        conditionTv.setVisibility(View.VISIBLE);
                        condition1 = json.getString("Condition1");
                    }
                    if (json.getString("Condition2") != null && !json.getString("Condition2").equals("")) {
                        conditionTv.setText("#" + json.getString("Condition2"));
                        conditionTv.setVisibility(View.VISIBLE);
                        condition2 = json.getString("Condition2");
                    }

                    if ((json.getString("Condition1") != null && json.getString("Condition2") != null) && (!json.getString("Condition1").equals("") && !json.getString("Condition2").equals(""))) {
                        conditionTv.setText("#" + json.getString("Condition1") + " #" + json.getString("Condition2"));
                        conditionTv.setVisibility(View.VISIBLE);
                    }


                    // The dialog is cancelled only after every field has been applied.
                    pDialog.cancel();
                } else {
                    pDialog.cancel();

                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                    manager.popBackStack();
                }
            }
        });
    }

    /**
     * Fetches all Profile_Views records for this user and shows their count. Because the new view
     * record is saved in updateViewsTable only after the fetch, the number shown excludes the
     * current visit; updateProfileStats also writes profileViewsCount into the same TextView, so
     * whichever response arrives last is shown.
     */
    void checkViewsTable() {
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("User_id =?")
                .whereParams(userEmail)
                .criteria();


        BaasDocument.fetchAll("Profile_Views", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {

                    List<BaasDocument> list = res.value();

                    // Each successful count records one more view, so every first creation of this
                    // fragment's view adds a record.
                    updateViewsTable();

                    ((TextView) rootView.findViewById(R.id.profile_views_count_tv)).setText(list.size() + "");
                }
            }
        });
    }

    /**
     * Saves a Profile_Views document holding only User_id. On success, READ is granted to the
     * registered role so other users' count queries include it.
     */
    void updateViewsTable() {
        final BaasDocument doc = new BaasDocument("Profile_Views");

        doc.put("User_id", userEmail);

        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    grantPublicAccess(res.value());

                }
            }
        });

    }

    /**
     * Dispatches taps by view id. Most branches build an argument bundle, replace frame_container
     * and add the transaction to the back stack so Back returns here with the cached rootView.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Posts tile opens HistoryFrag for this user and marks the posts bar; onResume hides
            // the bar again on return.
            case R.id.profile_posts_ll:
                Fragment postsFrag = new HistoryFrag();
                Bundle postBundle = new Bundle();
                postBundle.putString("email", userEmail);
                postsFrag.setArguments(postBundle);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, postsFrag);
                transaction.addToBackStack(null);
                transaction.commit();

                postsBarIv.setVisibility(View.VISIBLE);
                break;
            // Followers and following both open CommunityFrag, with "tab" 0 for followers and 1
            // for following, and pass the user as "username". userEmail is re-read from the
            // arguments if null, and nothing opens when it is empty, although the bar is still
            // shown.
            case R.id.profile_followers_ll:
                if (userEmail == null) {
                    userEmail = getArguments().getString("email");
                }

                if (userEmail != null && !userEmail.equals("")) {
                    Fragment followersFrag = new CommunityFrag();
                    Bundle bundle5 = new Bundle();
                    bundle5.putInt("tab", 0);
                    bundle5.putString("username", userEmail);
                    followersFrag.setArguments(bundle5);

                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.frame_container, followersFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                followersBarIv.setVisibility(View.VISIBLE);

                break;
            case R.id.profile_followings_ll:
                if (userEmail == null) {
                    userEmail = getArguments().getString("email");
                }

                if (userEmail != null && !userEmail.equals("")) {
                    Fragment followingFrag = new CommunityFrag();
                    Bundle bundle6 = new Bundle();
                    bundle6.putInt("tab", 1);
                    bundle6.putString("username", userEmail);
                    followingFrag.setArguments(bundle6);

                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.frame_container, followingFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                followingBarIv.setVisibility(View.VISIBLE);

                break;
            // The views tile only marks its bar; it opens no other screen.
            case R.id.profile_views_ll:

                viewsBarIv.setVisibility(View.VISIBLE);

                break;

            // The label decides the action, compared case-insensitively with btn_follow; follow
            // and unfollow switch the label on success, so the next tap does the opposite.
            case R.id.profile_add_to_contact_tv:
                if (addFriendTv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.btn_follow))) {
                    follow();
                } else {
                    unfollow();
                }


                break;
            // Opens MessageBoxFrag with this user's name under "email".
            case R.id.profile_message_tv:
                Fragment inboxFrag = new MessageBoxFrag();

                Bundle inboxBundle = new Bundle();
                inboxBundle.putString("email", userEmail);

                inboxFrag.setArguments(inboxBundle);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, inboxFrag);
                transaction.addToBackStack(null);
                transaction.commit();

                break;

            // "other_profile" true tells CarePlanFrag it is showing someone else's plans; Name may
            // still be null if the profile fetch has not finished.
            case R.id.profile_care_plan_iv:
                // load care plans
                Fragment carePlanFrag = new CarePlanFrag();
                Bundle bundle1 = new Bundle();
                bundle1.putBoolean("other_profile", true);
                bundle1.putString("email", userEmail);
                bundle1.putString("Name", name);
                carePlanFrag.setArguments(bundle1);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, carePlanFrag);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.profile_memo_products_iv:

                Fragment memoProductsFrag = new MainProductsFrag();
                Bundle bundle4 = new Bundle();
                bundle4.putString("email", userEmail);
                bundle4.putString("Name", name);
                memoProductsFrag.setArguments(bundle4);


                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, memoProductsFrag);
                transaction.addToBackStack(null);
                transaction.commit();

                break;
            // Added with the tag "PhotosVideosFrag" so it can be found by tag later; the display
            // name is taken trimmed from nameTv, not from the name field.
            case R.id.profile_photos_videos_iv:
                // opens up photos and videos fragment
                Fragment mediaFrag = new PhotosVideosFrag();

                Bundle mediaBundle = new Bundle();
                mediaBundle.putString("username", userEmail);
                mediaBundle.putString("name", nameTv.getText().toString().trim());
                mediaFrag.setArguments(mediaBundle);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, mediaFrag, "PhotosVideosFrag");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            // RecipeFrag gets no arguments, so it is not tied to the viewed user.
            case R.id.profile_recipes_iv:
                // opens recipes fragment
                Fragment recipeFrag = new RecipeFrag();

                transaction = manager.beginTransaction();
                transaction.replace(R.id.frame_container, recipeFrag);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

        }
    }

    /**
     * Follows the viewed user. On success it logs two analytics events, writes a notification
     * record, sends a push with the logged-in user's name, email and picture URL, refreshes the
     * counters, switches the label to unfollow and increments the locally stored following_count,
     * for example 4 to 5. On failure only a toast is shown and the label stays.
     */
    void follow() {
        BaasUser user = BaasUser.withUserName(userEmail);
        pDialog.show();
        user.follow(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {

                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Profile Page")
                            .setAction("Follow")
                            .setLabel("BuddyFollow")
                            .setValue(1)
                            .build());

                    // These are the logged-in user's own name and email from preferences, used as
                    // the sender in the push payload.
                    String name = SharedPreferenceWriter.getInstance(act).getString("name");
                    String email = SharedPreferenceWriter.getInstance(act).getString("email");

                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Follow Page")
                            .setAction("Post")
                            .setLabel("AddMediaViaCamera")
                            .setValue(1)
                            .build());

                    JsonObject msgObj = new JsonObject();

                    msgObj.put("push_msg", name + " is now following you! ");
                    msgObj.put("push_from_id", email);
                    msgObj.put("push_from_name", name);
                    msgObj.put("Image_Id", imageUrl);
                    // The first entry of PUSH_TYPES_ARR marks this push as a follow notification
                    // type for the receiving app.
                    msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[0]);

                    addToNotificationHistory("Is now following you!");

                    GCMPush.sendPush(act.getApplicationContext(),userEmail, msgObj);

                    // fetchUserFollowersList already chains into fetchUserFollowingList and then
                    // fetchPostsList, so these two calls start two following-list requests; the
                    // token fields keep only the latest ones.
                    fetchUserFollowersList();
                    fetchUserFollowingList();

                    addFriendTv.setText(getString(R.string.btn_unfollow));

                    int prevCount = writer.getInt("following_count");
                    writer.writeIntValue("following_count", prevCount + 1);

                    pDialog.cancel();

                    Toast.makeText(act, getString(R.string.follow_toast) + " " + nameTv.getText().toString().trim() + " !", Toast.LENGTH_SHORT).show();


                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Saves a Notifications document addressed to the viewed user with Type "Follow", both status
     * fields "Unread", Count as the string "0" and Time in epoch milliseconds. After saving,
     * registered users get READ and the user named in To_Id also gets UPDATE on it.
     */
    void addToNotificationHistory(String msg) {
        final BaasDocument doc = new BaasDocument("Notifications");
        doc.put("To_Id", userEmail);
        doc.put("Message", msg);

        doc.put("Status", "Unread");
        doc.put("Temp_Status", "Unread");
        doc.put("Type", "Follow");
        doc.put("Count", "0");
        doc.put("Time", System.currentTimeMillis());

        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    grantPublicAccess(res.value());
                    res.value().grant(Grant.UPDATE, res.value().getString("To_Id"), NOOP);
                }
            }
        });
    }

    /**
     * Unfollows the viewed user; it mirrors follow but sends no notification or push. It
     * decrements the stored following_count with no lower bound, so a stored 0 becomes -1.
     */
    void unfollow() {
        BaasUser user = BaasUser.withUserName(userEmail);
        pDialog.show();
        user.unfollow(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {

                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Profile Page")
                            .setAction("Un-Follow")
                            .setLabel("BuddyUnfollow")
                            .setValue(1)
                            .build());


                    fetchUserFollowersList();
                    fetchUserFollowingList();

                    addFriendTv.setText(getString(R.string.btn_follow));

                    writer.writeIntValue("following_count", writer.getInt("following_count") - 1);

                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.toast_unfollow) + " " + nameTv.getText().toString().trim() + " !", Toast.LENGTH_SHORT).show();

                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * POSTs {"profile": viewed user, "viewer": logged-in email} to the server plugin
     * "plugin/fragment.profile" and fills the follow label and four counters from the "data"
     * object of the response. Handlers check isAdded() because the fragment may be detached by the
     * time the reply arrives.
     */
    void updateProfileStats() {

        String viewer = SharedPreferenceWriter.getInstance(act).getString("email");
        String profile = userEmail;

        BaasBox.getDefault();
        statsToken = BaasBox.rest().async(Rest.Method.POST, "plugin/fragment.profile", new JsonObject().put("profile",
                        profile).put("viewer", viewer),
                true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> res) {
                        if (res.isSuccess()) {
                            if (isAdded()) {

                                JsonObject result = res.value().getObject("data");

                                // Only "1" switches the label to unfollow; any other value leaves
                                // the label from the layout.
                                if (result.getString("alreadyFollowing").equals("1")) {
                                    addFriendTv.setText(getString(R.string.btn_unfollow));
                                    alreadyFollowing = true;
                                }

                                String followersCount = result.getString("followersCount");
                                ((TextView) rootView.findViewById(R.id.profile_followers_count_tv)).setText(followersCount + "");


                                // followingCount is parsed as an int, so a non-numeric value
                                // throws NumberFormatException inside the handler, while
                                // followersCount is shown as the raw string.
                                String count = result.getString("followingCount");
                                int followingCount = Integer.parseInt(count);
                                ((TextView) rootView.findViewById(R.id.profile_following_count_tv)).setText(followingCount + "");

                                String postCount;

                                // The plugin can return the string "undefined" for posts and
                                // views; both are shown as "0" in that case.
                                if (result.getString("postCount").equalsIgnoreCase("undefined")) {
                                    postCount = "0";
                                } else {
                                    postCount = result.getString("postCount");
                                }

                                ((TextView) rootView.findViewById(R.id.profile_posts_count_tv)).setText(postCount + "");

                                String viewsCount = result.getString("profileViewsCount").equalsIgnoreCase("undefined") ? "0" : result.getString("profileViewsCount");
                                ((TextView) rootView.findViewById(R.id.profile_views_count_tv)).setText(viewsCount + "");
                            }
                        } else {
                            // On failure the dialog is cancelled, a toast is shown only while
                            // attached, and the profile is popped from the back stack.
                            pDialog.cancel();

                            if (isAdded()) {
                                Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            manager.popBackStack();

                        }
                    }
                }

        );

    }

    /**
     * Fetches the logged-in user's following list (the local userEmail shadows the field) and
     * searches it for the viewed profile, reached through ProfileFrag.this.userEmail. On a match
     * the label becomes unfollow and the loop returns early. The dialog is cancelled when the list
     * is empty or the request fails, and a failure also pops this fragment.
     */
    void fetchFollowingList() {
        String userEmail = SharedPreferenceWriter.getInstance(act).getString("email");
        BaasUser user = BaasUser.withUserName(userEmail);
        pDialog.show();
        followingToken = user.following(new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                if (res.isSuccess()) {

                    if (res.value().size() > 0) {

                        if (isAdded()) {
                            List<BaasUser> users = res.value();

                            for (int i = 0; i < users.size(); i++) {
                                BaasUser user = users.get(i);

                                if (user.getName().equals(ProfileFrag.this.userEmail)) {

                                    addFriendTv.setText(getString(R.string.btn_unfollow));
                                    alreadyFollowing = true;
                                    return;
                                }
                            }


                        }
                    } else {
                        pDialog.cancel();
                    }
                } else {
                    pDialog.cancel();

                    if (isAdded()) {
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                    manager.popBackStack();

                }
            }
        });
    }

    /**
     * Counts the viewed user's followers, removing entries named "Hair App" first; for example,
     * five followers including it show 4. It then chains to fetchUserFollowingList after success,
     * and after failure only while the fragment is attached.
     */
    void fetchUserFollowersList() {
        BaasUser user = BaasUser.withUserName(userEmail);

        userFollowerToken = user.followers(new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                if (res.isSuccess()) {
                    if (isAdded()) {
                        List<BaasUser> users = res.value();

                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getName().equals("Hair App")) {
                                users.remove(i);
                            }
                        }
                        int followersCount = users.size();
                        ((TextView) rootView.findViewById(R.id.profile_followers_count_tv)).setText(followersCount + "");

                        fetchUserFollowingList();
                    }

                } else {
                    if (isAdded()) {
                        fetchUserFollowingList();
                    }
                }
            }
        });

    }

    /**
     * Same counting as the followers list, applied to the users this profile follows; afterwards
     * it chains to fetchPostsList on both success and failure.
     */
    void fetchUserFollowingList() {
        BaasUser user = BaasUser.withUserName(userEmail);

        userFollowingToken = user.following(new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> res) {
                if (res.isSuccess()) {
                    if (isAdded()) {
                        List<BaasUser> users = res.value();

                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getName().equals("Hair App")) {
                                users.remove(i);
                            }
                        }


                        int followingCount = users.size();
                        ((TextView) rootView.findViewById(R.id.profile_following_count_tv)).setText(followingCount + "");

                        fetchPostsList();

                    }
                } else {
                    if (isAdded()) {
                        fetchPostsList();
                    }
                }
            }
        });


    }

    /**
     * Counts Talk_Posts documents whose _author equals this user on the server side, without
     * fetching them. On failure the previous count text stays.
     */
    void fetchPostsList() {

        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("_author =?")
                .whereParams(userEmail)
                .criteria();


        postsCountToken = BaasDocument.count("Talk_Posts", filter, new BaasHandler<Long>() {
                    @Override
                    public void handle(BaasResult<Long> res) {
                        if (res.isSuccess()) {
                            if (isAdded()) {

                                ((TextView) rootView.findViewById(R.id.profile_posts_count_tv)).setText(String.valueOf(res.value()) + "");
                            }
                        }
                    }
                }
        );

    }

    /**
     * Gives the registered role READ access to a saved document; the result of the grant is
     * ignored.
     */
    void grantPublicAccess(BaasDocument doc) {
        doc.grantAll(Grant.READ, "registered", new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> res) {

            }
        });
    }

    /**
     * True only when fully EXPANDED; collapsed, anchored or mid-drag states all return false.
     */
    public boolean isPanelOpen() {
        return slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /**
     * true expands the panel and false collapses it; the panel listener then updates the header
     * and background.
     */
    public void movePanel(boolean val) {
        if (val) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Reports whether the swipe hint row is visible.
     */
    public boolean isSwipeTxtVisible() {
        return swipeTextLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Before the view is torn down, passes the stored list position back to the fragment that
     * opened this profile, cancels the dialog and aborts every stored request token.
     */
    @Override
    public void onDestroyView() {

        // Return response to target frag
        if (getTargetFragment() != null && getArguments() != null && getArguments().containsKey("position")
                && getArguments().containsKey("visibility")) {
            // With both "position" and "visibility", the four list fragments handled here get
            // bringPost(pos, isVisible); any other target type gets nothing.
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

        } else if (getTargetFragment() != null && getArguments() != null && getArguments().containsKey("position")) {
            // With only "position", a NotificationsFrag target gets bringPost(pos); any other
            // target gets nothing.
            Fragment frag = getTargetFragment();
            int pos = getArguments().getInt("position");

            if (frag instanceof NotificationsFrag) {
                ((NotificationsFrag) frag).bringPost(pos);
            }
        }

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.cancel();
        }

        // Aborting cancels requests still in flight for the stored tokens; a null token means that
        // request was never started.
        if (profileInfoToken != null) {
            profileInfoToken.abort();
        }

        if (userFollowerToken != null) {
            userFollowerToken.abort();
        }

        if (userFollowingToken != null) {
            userFollowingToken.abort();
        }

        if (followingToken != null) {
            followingToken.abort();
        }
        if (postsCountToken != null) {
            postsCountToken.abort();
        }

        if (statsToken != null) {
            statsToken.abort();
        }

        super.onDestroyView();
    }
}
