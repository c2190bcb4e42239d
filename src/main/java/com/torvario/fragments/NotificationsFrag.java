/*
 * Shows the signed-in user's notifications in a list that loads ten at a time, newest first, from
 * the "Notifications" collection filtered by the stored email. Opening the view clears the stored
 * push count, marks the user's unread notifications as Read on the server and zeroes the menu
 * counter. Each page request goes through getNotifications, which either replaces the lists (page
 * 0) or appends to them, and then fills the adapter. It also starts a profile fetch for each
 * author whose profile is not yet cached, and those results reach the adapter one by one.
 * Scrolling to the bottom asks for the next page, and bringPost marks a row as read and records
 * where the list should be restored.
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.NotificationAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Notification;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*Notifications Frag
 */
public class NotificationsFrag extends TrackedFragment {

    /**
     * Host activity, cast to MenuAct for header, menu and counter calls, so this fragment only
     * works inside that activity.
     */
    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;

    //References for handling webservice requests
    RequestToken notificationsToken;

    //Views
    CircleProgressDialog pDialog;
    /**
     * Kept across view destruction so the same view, list and adapter are shown again when the
     * fragment returns.
     */
    private View rootView;

    //Bean
    ArrayList<Notification> notifications;
    /**
     * Raw documents kept at the same indexes as notifications; both lists are handed to the
     * adapter.
     */
    ArrayList<BaasDocument> notifDocs;
    /**
     * Author profiles keyed by user name, filled asynchronously by fetchUpdatedProfile and shared
     * with the adapter.
     */
    HashMap<String, User> users;

    //Storing for other preference and details
    String userEmail;

    /**
     * Paging state: pageNumber is the next page to request, userScrolled gates paging until the
     * user drags past the top rows, and preLast remembers the list length at which a page was last
     * requested.
     */
    ListView notificationsList;

    //Paging
    int pageNumber;
    boolean userScrolled;
    private int preLast;
    public static final int NOTIF_CODE = 999;

    /**
     * When resumed is true, the row at lastVisiblePosition is marked read and selected again after
     * a page arrives.
     */
    boolean resumed;
    int lastVisiblePosition;


    //for analytics
    long startMillis;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // initialize the context
        act = getActivity();

        //User Details from Shared Preferences
        userEmail = SharedPreferenceWriter.getInstance(act).getString("email");
        // Clearing these preferences on every view creation treats all pending push messages as
        // seen once this screen opens.
        SharedPreferenceWriter.getInstance(act).writeStringValue("notif_msgs", "");
        SharedPreferenceWriter.getInstance(act).writeIntValue("push_msg_count", 0);

        // inflate the root layout if its null
        if (rootView == null) {
            // The root view is kept for the life of the fragment, so initViews runs only on the
            // first inflation.
            rootView = inflater.inflate(R.layout.notifications_frag, container,
                    false);
            // Builds the list, its listeners and the dialog, and requests the first page.
            initViews();
        } else {
            try {
                // The reused view may still be attached to its old container, and Android refuses
                // to add a view that already has a parent.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();

            }
            // A first page that was suspended with the old view is asked for again.
            if (notifications == null)
                getNotifications();
        }

        ((MenuAct) act).setHeaderTxt(getString(R.string.header_notifications).toUpperCase());

        // Fetched on each creation because it belongs to the current activity instance.
        manager = act.getSupportFragmentManager();

        //hide keyboard
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus can return null when nothing has focus; the resulting exception is
            // caught and the keyboard is left as it is.
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        // Runs on every view creation, not only the first, so notifications that arrive while the
        // user is away are cleared on return.
        removeCount();

        // With pageNumber back at 0 before any page has come, the next fetch replaces both lists
        // instead of appending to them.
        if (notifications == null)
            pageNumber = 0;

        return rootView;
    }


    //Initialize views and fetch the first page of notifications
    void initViews() {
        //initializing variables
        users = new HashMap<>();

        //Progress Dialog
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        notificationsList = (ListView) rootView.findViewById(R.id.notif_list);
        // Paging is driven by the scroll callbacks, not by a footer or a button.
        notificationsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int currentFirstVisibleItem = notificationsList.getFirstVisiblePosition();

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

                    // Paging is enabled only once a drag starts with the first visible row past
                    // index 1, so a short first page shown at the top does not trigger loading by
                    // itself.
                    if (currentFirstVisibleItem > 1) {
                        userScrolled = true;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, final int totalItemCount) {

                if (userScrolled) {
                    final int lastItem = firstVisibleItem + visibleItemCount;

                    /* Check if the scroll listener has been called multiple times or not */
                    if (lastItem == totalItemCount) {
                        // onScroll fires many times while the bottom is visible; preLast makes
                        // sure only one request is made per list length. For example, with
                        // first=4, visible=6 and total=10, lastItem is 10 and a request is sent;
                        // the next trigger is at 20 once page two has arrived.
                        if (preLast != lastItem) {
                            // A scroll-triggered load must not jump the selection back to a row
                            // chosen earlier through bringPost.
                            resumed = false;

                            // Remembers the last row shown (9 in the example above) as the restore
                            // point.
                            lastVisiblePosition = lastItem - 1;
                            getNotifications();
                            preLast = lastItem;

                        }
                    }
                }
            }
        });

        notificationsList.setAdapter(null);

        getNotifications();
    }

    public void getNotifications() {

        // Start time for the load-time analytics hit sent when the page arrives.
        startMillis = System.currentTimeMillis();

        //Build query
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("To_Id =?").whereParams(SharedPreferenceWriter.getInstance(act).getString("email"))
                .pagination(pageNumber, 10)
                .orderBy("_creation_date DESC")
                .criteria();

        // The dialog stays up until the handler cancels it, whether the request succeeds or fails.
        pDialog.show();
        notificationsToken = BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    List<BaasDocument> docs = res.value();
                    // A page-0 result starts fresh lists; later pages append to the same lists the
                    // adapter already holds, so notifyDataSetChanged is enough for them.
                    if (pageNumber == 0) {
                        notifications = new ArrayList<>();
                        notifDocs = new ArrayList<>();
                    }
                    for (int i = 0; i < docs.size(); i++) {
                        BaasDocument doc = docs.get(i);
                        notifDocs.add(doc);

                        String email = doc.getAuthor();
                        String time = doc.getCreationDate();
                        String message = doc.getString("Message");
                        String type = doc.getString("Type");
                        String status = doc.getString("Status");
                        String tempStatus = doc.getString("Temp_Status");
                        // Count must be stored as a numeric string, because Integer.parseInt
                        // throws on anything else.
                        int count = Integer.parseInt(doc.getString("Count"));
                        String postId = doc.getString("Post_Id");
                        String postType = doc.getString("Post_Type");

                        Notification notif = new Notification(email, message, time, type, status, tempStatus, count, postId, postType);
                        // Profiles are cached by author name, so an author already fetched is not
                        // requested again on later pages.
                        if (!users.containsKey(email))
                            fetchUpdatedProfile(email, i);
                        notifications.add(notif);
                    }

                    if (pageNumber == 0) {
                        // The adapter is created only for page 0; later pages reuse it through the
                        // cast below.
                        notificationsList.setAdapter(new NotificationAdapter(act, manager, notifications, notifDocs, NotificationsFrag.this));
                        if (resumed) {
                            // The restored row index must be within the rows loaded so far, or get
                            // throws.
                            notifications.get(lastVisiblePosition).setTempStatus("Read");
                        }
                    } else {
                        if (resumed)
                            notifications.get(lastVisiblePosition).setTempStatus("Read");
                        ((NotificationAdapter) notificationsList.getAdapter()).notifyDataSetChanged();
                    }
                    if (resumed) {
                        notificationsList.setSelection(lastVisiblePosition);
                    }

                    if (users != null) {
                        ((NotificationAdapter) notificationsList.getAdapter()).addUsers(users);
                    }

                    if (resumed) {
                        //restore the last viewed position
                        notificationsList.setSelection(lastVisiblePosition);
                    }

                    //Send Analytics
                    getTracker().send(new HitBuilders.TimingBuilder()
                            .setCategory("Notifications page")
                            .setValue(System.currentTimeMillis() - startMillis)
                            .setLabel("Load Time")
                            .build());

                    // Advanced only on success, so a failed page is requested again with the same
                    // number.
                    pageNumber++;
                    pDialog.cancel();

                } else {
                    // The list length is unchanged, so the next scroll to the bottom asks again.
                    preLast = 0;
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reads the profile fields from the registered-users scope. Any field that is absent becomes
     * an empty string, and the profile is stored under the user's name and pushed to the adapter.
     */
    void fetchUpdatedProfile(String username, final int pos) {

        BaasUser.fetch(username, new BaasHandler<BaasUser>() {

            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    BaasUser user = res.value();

                    JsonObject json = user.getScope(BaasUser.Scope.REGISTERED);

                    String name = "";
                    String country = "";
                    String hairtype = "";
                    String condition1 = "";
                    String condition2 = "";
                    String userImgId = "";
                    String userName = user.getName();
                    // Each field is read only when it is present, so a partly filled profile still
                    // yields a User.
                    if (json.contains("Name"))
                        name = json.getString("Name");
                    if (json.contains("Country"))
                        country = json.getString("Country");
                    if (json.contains("Hair_Type"))
                        hairtype = json.getString("Hair_Type");
                    if (json.contains("Condition1"))
                        condition1 = json.getString("Condition1");
                    if (json.contains("Condition2"))
                        condition2 = json.getString("Condition2");
                    if (json.contains("Image_Id"))
                        userImgId = json.getString("Image_Id");

                    users.put(userName, new User(userName, name, country, hairtype, condition1, condition2, userImgId));

                    ((NotificationAdapter) notificationsList.getAdapter()).addUser(userName, users.get(userName));
                } else {
                    // Guards against the activity being gone by the time the callback runs.
                    if (act != null)
                        Toast.makeText(act, getString(R.string.network_error),
                                Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Finds every notification for the stored email whose Status is Unread, sets each to Read, and
     * saves each without waiting for the result.
     */
    void removeCount() {
        String author = SharedPreferenceWriter.getInstance(act).getString("email");
        BaasQuery.Criteria filter = BaasQuery.builder()
                .where("To_Id =? AND Status =?").whereParams(author, "Unread")
                .criteria();

        BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    // The menu counter is reset only when at least one unread document was found;
                    // an empty result leaves it untouched.
                    if (res.value().size() > 0) {
                        for (int i = 0; i < res.value().size(); i++) {
                            BaasDocument doc = res.value().get(i);
                            doc.put("Status", "Read");
                            doc.save(BaasHandler.NOOP);
                        }
                        ((MenuAct) act).updateCount(0, 0);
                    }
                } else {
                    Toast.makeText(act, res.error().getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Grants every permission on the document to the "registered" role; the outcome is ignored.
     */
    void grantAllAccess(BaasDocument doc) {
        doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {

            @Override
            public void handle(BaasResult<Void> res) {

            }
        });
    }

    /**
     * The page request is suspended so its handler does not run against a destroyed view. If no
     * page had arrived, onCreateView requests the first page again.
     */
    @Override
    public void onDestroyView() {
        //Suspending notifications request
        if (notificationsToken != null)
            notificationsToken.suspend();

        //Canceling showing Progress Dialog if it is currently shown
        if (pDialog != null && pDialog.isShowing())
            pDialog.cancel();

        super.onDestroyView();
    }

    /**
     * Selects row pos, marks it read locally through TempStatus and sets resumed, so the next page
     * load selects and marks it again. pos must index a loaded notification.
     */
    public void bringPost(int pos) {
        resumed = true;
        lastVisiblePosition = pos;
        notificationsList.setSelection(pos);
        notifications.get(lastVisiblePosition).setTempStatus("Read");
        ((NotificationAdapter) notificationsList.getAdapter()).notifyDataSetChanged();
    }
}
