/*
 * Shows a one-to-one chat with another user, whose email arrives in the fragment arguments. On
 * first view creation it fetches that user's profile from BaasBox, fills the name and info header,
 * and then loads every message tagged in either direction into the list. Sending saves a Messages
 * document, grants the recipient read access, appends the message locally, updates or creates an
 * unread notification and sends a push. The messages list is shared by the history load, the send
 * path and addMessage, which appends messages arriving from the other user. The one progress
 * dialog is shown by the profile fetch, the history load and a send, and each chain's callbacks
 * cancel it.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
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
import com.torvario.adapters.SingleMessageAdapter;
import com.torvario.app.GCMPush;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Message;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;

import java.util.ArrayList;
import java.util.List;

public class MessageBoxFrag extends TrackedFragment {
    FragmentTransaction transaction;
    FragmentManager manager;
    FragmentActivity act;
    TextView nameTv, infoTv;
    EditText msgEt;
    ImageView sendIv;
    ListView msgHistoryList;
    String userName, imageUrl;

    /**
     * Email of the other party, taken from the "email" argument; it is the recipient id, the push
     * target and half of every Message_Tag.
     */
    String userEmail;

    CircleProgressDialog pDialog;
    private View rootView;

    /**
     * fetched turns true after a successful profile load so a recreated view does not refetch;
     * msgSent turns true after the first successful notification lookup.
     */
    boolean fetched, msgSent;
    /**
     * Set when the profile fetch starts; the history callback subtracts it from the current time
     * to report load time.
     */
    long startMillis;

    /**
     * Handle of the pending history query so onDestroyView can abort it.
     */
    RequestToken messagesToken;

    @Override
    public void onDestroy() {
        userEmail = "";
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();

        // The view is inflated once and kept; when the fragment comes back, the cached view is
        // detached from its old parent so it can be attached again. If it has no parent, the
        // resulting exception is caught and printed.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.message_box_frag, container, false);
            initViews();
        } else {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        manager = act.getSupportFragmentManager();

        // getCurrentFocus() can return null, so hiding the keyboard is wrapped in a catch.
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((MenuAct) act).setHeaderTxt(getString(R.string.header_inbox).toUpperCase());

        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        // Profile and history load only until one profile fetch succeeds, so a return from the
        // back stack reuses the cached view and list.
        if (getArguments() != null && !fetched) {
            userEmail = getArguments().getString("email");
            fetchUpdatedProfile();
        }

        return rootView;
    }

    /**
     * Runs once per inflated view and binds the widgets and listeners that the network callbacks
     * later update.
     */
    void initViews() {
        // resize screen when keyboard pops up
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 200);

        // One dialog serves the profile fetch, the history load and sending, and touching outside
        // it does not dismiss it.
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        nameTv = (TextView) rootView.findViewById(R.id.name_tv);
        infoTv = (TextView) rootView.findViewById(R.id.info_tv);

        msgEt = (EditText) rootView.findViewById(R.id.msg_et);
        msgEt.setMovementMethod(new ScrollingMovementMethod());
        sendIv = (ImageView) rootView.findViewById(R.id.send_iv);
        sendIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Blank or whitespace-only input shows a toast instead of sending; sendMsg saves
                // the same trimmed text.
                if (msgEt.getText().toString().trim().length() > 0) {
                    InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendMsg();
                } else {
                    Toast.makeText(act, getString(R.string.toast_empty_msg), Toast.LENGTH_LONG).show();
                }

            }
        });

        msgHistoryList = (ListView) rootView.findViewById(R.id.msg_history_list);
        // Normal transcript mode together with stack-from-bottom keeps the newest messages at the
        // bottom and scrolls to appended items while the list is already at its end.
        msgHistoryList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        msgHistoryList.setStackFromBottom(true);


        msgHistoryList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Stops parents from intercepting the gesture so the list can scroll inside a
                // scrolling parent; returning false keeps the list's own touch handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Loads the other user's profile and builds the header. Only on success does it chain into
     * getMessageHistory, which then cancels the dialog.
     */
    void fetchUpdatedProfile() {
        startMillis = System.currentTimeMillis();

        pDialog.show();
        BaasUser.fetch(userEmail, new BaasHandler<BaasUser>() {

            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    infoTv.setText("");
                    BaasUser user = res.value();
                    // Only the REGISTERED scope is read; a missing key leaves its local at "" or
                    // keeps the previous userName or imageUrl.
                    JsonObject json = user.getScope(BaasUser.Scope.REGISTERED);

                    String country = "", hairType = "", cond1 = "", cond2 = "";
                    if (json.contains("Name"))
                        userName = json.getString("Name");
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

                    // Parts are joined with "/ " and conditions are prefixed with "#". For
                    // example, country "Spain", hair type "Curly" and conditions "Dry" and "Frizz"
                    // give "Spain/ Curly/ #Dry #Frizz", while only cond2 "Frizz" gives "#Frizz".
                    if (country != null && !country.equals("")) {
                        infoTv.append(country);
                    }
                    if (hairType != null && !hairType.equals("")) {
                        if (infoTv.getText().toString().trim().length() > 0)
                            infoTv.append("/ " + hairType);
                        else
                            infoTv.append(hairType);
                    }
                    if (cond1 != null && !cond1.equals("")) {
                        if (infoTv.getText().toString().trim().length() > 0)
                            infoTv.append("/ #" + cond1);
                        else
                            infoTv.append("#" + cond1);
                    }
                    if (cond2 != null && !cond2.equals("")) {
                        if (cond1 != null && !cond1.equals(""))
                            infoTv.append(" #" + cond2);
                        else {
                            if (infoTv.getText().toString().trim().length() > 0)
                                infoTv.append("/ #" + cond2);
                            else
                                infoTv.append("#" + cond2);
                        }
                    }

                    nameTv.setText(userName);

                    getMessageHistory();
                    // Set only after success, so a failed fetch is retried the next time the view
                    // is created.
                    fetched = true;

                } else {
                    pDialog.cancel();
                    // Socket, connection and parse failures show a generic network error; any
                    // other error shows the server's message text.
                    if (res.error().getMessage().contains("java.net.Socket")
                            || res.error().getMessage().contains("could not parse")
                            || res.error().getMessage().contains("java.net.ConnectException"))
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(act, res.error().getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * The sender's identity comes from shared preferences. Message_Tag is "sender/recipient",
     * which getMessageHistory queries in both orders, and Message_Time is epoch milliseconds
     * stored as a string.
     */
    void sendMsg() {
        final String email = SharedPreferenceWriter.getInstance(act).getString("email");
        final String name = SharedPreferenceWriter.getInstance(act).getString("name");
        final String msg = msgEt.getText().toString().trim();

        BaasDocument msgDoc = new BaasDocument("Messages");
        msgDoc.put("From_Id", email);
        msgDoc.put("From_Name", name);
        msgDoc.put("To_Id", userEmail);
        msgDoc.put("Message_Tag", email + "/" + userEmail);
        msgDoc.put("Message", msg);
        msgDoc.put("Message_Time", "" + System.currentTimeMillis());

        pDialog.show();
        // On success the input is cleared and grantReadAccess carries the chain on; that method,
        // not this handler, appends the message and cancels the dialog.
        msgDoc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(final BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    getTracker().send(new HitBuilders.EventBuilder().setCategory("Chat Page").setAction("Chat").setLabel("BuddyChat").setValue(1).build());

                    msgEt.setText("");

                    final BaasDocument doc = res.value();
                    grantReadAccess(doc);

                    // These locals shadow the fields and hold the sender's name and email, so the
                    // push target has to be written as MessageBoxFrag.this.userEmail.
                    String userName = SharedPreferenceWriter.getInstance(act).getString("name");
                    String userEmail = SharedPreferenceWriter.getInstance(act).getString("email");

                    JsonObject msgObj = new JsonObject();
                    msgObj.put("push_msg", userName + " sent you a message!");
                    msgObj.put("push_from_id", userEmail);
                    msgObj.put("push_id", doc.getId());
                    msgObj.put("push_from_name", userName);
                    msgObj.put("Image_Id", SharedPreferenceWriter.getInstance(act).getString("image_id"));
                    // The push type is the fifth entry of MyConstant.PUSH_TYPES_ARR.
                    msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[4]);

                    // The notification update and the push start without waiting for the read
                    // grant to finish.
                    addToNotificationHistory("sent you message!");
                    GCMPush.sendPush(act, MessageBoxFrag.this.userEmail, msgObj);
                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Keeps one unread Message notification per sender and recipient. The newest match has its
     * count raised; if there is none, a new entry is created.
     */
    void addToNotificationHistory(final String msg) {
        String email = SharedPreferenceWriter.getInstance(act).getString("email");
        final BaasQuery.Criteria criteria = BaasQuery.builder().where("_author =? AND To_Id = ? AND Type=? AND Status=?")
                .whereParams(email, userEmail, "Message", "Unread")
                .orderBy("Time desc").criteria();

        BaasDocument.fetchAll("Notifications", criteria,
                new BaasHandler<List<BaasDocument>>() {
                    @Override
                    public void handle(BaasResult<List<BaasDocument>> res) {
                        if (res.isSuccess()) {
                            List<BaasDocument> docs = res.value();

                            if (docs.size() > 0) {
                                editNotificationCount(docs.get(0));
                            } else
                                createNotificationEntry(msg);
                            if (!msgSent)
                                msgSent = true;
                        }
                    }
                });
    }

    /**
     * A new entry starts at Count "1" with both statuses Unread. After it saves, the user in To_Id
     * gets UPDATE permission.
     */
    void createNotificationEntry(String msg) {
        final BaasDocument bd = new BaasDocument("Notifications");
        bd.put("To_Id", userEmail);
        bd.put("Message", msg);
        bd.put("Status", "Unread");
        bd.put("Temp_Status", "Unread");
        bd.put("Type", "Message");
        bd.put("Count", "1");
        bd.put("Time", System.currentTimeMillis());
        bd.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess())
                    res.value().grant(Grant.UPDATE, res.value().getString("To_Id"), NOOP);
            }
        });
    }

    /**
     * Count is stored as a decimal string, so it is parsed, incremented and written back, e.g. "3"
     * becomes "4". Each save grants UPDATE to the recipient again.
     */
    void editNotificationCount(BaasDocument doc) {
        int count = Integer.parseInt(doc.getString("Count"));
        count++;
        doc.put("Count", "" + count);
        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess())
                    res.value().grant(Grant.UPDATE, res.value().getString("To_Id"), NOOP);
            }
        });

    }

    /**
     * After the recipient gets read access, the saved message is appended locally. The first
     * message creates the list and adapter; later messages only notify the existing adapter.
     */
    void grantReadAccess(final BaasDocument doc) {
        doc.grant(Grant.READ, doc.getString("To_Id"), new BaasHandler<Void>() {

            @Override
            public void handle(BaasResult<Void> res) {
                if (res.isSuccess()) {
                    String appUserEmail = SharedPreferenceWriter.getInstance(act)
                            .getString("email");

                    String fromId = doc.getString("From_Id");
                    // fromName is always the other user's name, whoever sent the message.
                    String fromName = userName;
                    String toId = doc.getString("To_Id");
                    String msg = doc.getString("Message");
                    String msgTime = doc.getString("Message_Time");
                    // The app user's own messages use the image id from preferences; the other
                    // user's messages use imageUrl from their profile.
                    String userImageId = !fromId.equals(appUserEmail) ? imageUrl : SharedPreferenceWriter
                            .getInstance(act).getString("image_id");

                    Message message = new Message(fromId, fromName, toId, msg, msgTime, userImageId);

                    if (messages == null) {
                        messages = new ArrayList<>();
                        messages.add(message);

                        msgHistoryList.setAdapter(new SingleMessageAdapter(act, manager, messages, userName));
                    } else {
                        messages.add(message);
                        ((SingleMessageAdapter) msgHistoryList.getAdapter()).notifyDataSetChanged();
                    }

                    SharedPreferenceWriter.getInstance(act);
                    pDialog.cancel();
                } else {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    ArrayList<Message> messages;

    /**
     * Fetches tags "A/B" and "B/A", where A is the app user and B the other party, ordered by
     * Message_Time ascending, and rebuilds the list and adapter from scratch.
     */
    public void getMessageHistory() {
        String fromId = SharedPreferenceWriter.getInstance(act).getString("email").trim();

        BaasQuery.Criteria messagesCriteria = BaasQuery.builder().where("Message_Tag =? OR Message_Tag =?")
                .whereParams(fromId + "/" + userEmail.trim(), userEmail.trim() + "/" + fromId)
                .orderBy("Message_Time ASC").criteria();
        // The dialog may still be showing from fetchUpdatedProfile, so it is shown only when
        // hidden, and any exception from show is caught.
        try {
            if (!pDialog.isShowing())
                pDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        messagesToken = BaasDocument.fetchAll("Messages", messagesCriteria,
                new BaasHandler<List<BaasDocument>>() {

                    @Override
                    public void handle(BaasResult<List<BaasDocument>> res) {
                        if (res.isSuccess()) {
                            List<BaasDocument> msgList = res.value();
                            String appUserEmail = SharedPreferenceWriter.getInstance(act)
                                    .getString("email");
                            // An empty result leaves any existing list and adapter untouched and
                            // records no timing.
                            if (msgList.size() > 0) {
                                messages = new ArrayList<>();
                                for (int i = 0; i < msgList.size(); i++) {
                                    BaasDocument doc = msgList.get(i);

                                    String fromId = doc.getString("From_Id");
                                    String fromName = userName;
                                    String toId = doc.getString("To_Id");
                                    String msg = doc.getString("Message");
                                    String msgTime = doc.getString("Message_Time");
                                    String userImageId = !fromId.equals(appUserEmail) ? imageUrl : SharedPreferenceWriter
                                            .getInstance(act).getString("image_id");

                                    Message message = new Message(fromId, fromName, toId, msg, msgTime, userImageId);
                                    messages.add(message);
                                }

                                msgHistoryList.setAdapter(new SingleMessageAdapter(act, manager, messages, userName));
                                // Selecting the last index brings the newest message into view.
                                msgHistoryList.setSelection(messages.size() - 1);

                                // The reported time covers the profile fetch plus the history
                                // query, both measured from startMillis.
                                getTracker().send(new HitBuilders.TimingBuilder().setCategory("Messages page").setValue(System.currentTimeMillis() - startMillis).setLabel("Load Time").build());
                            }
                            pDialog.cancel();
                        } else {
                            pDialog.cancel();
                            Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Appends one message by id, but only when its sender is the user this screen chats with;
     * messages from anyone else are ignored. The list and adapter are created if they do not exist
     * yet.
     */
    public void addMessage(String id, String senderId) {
        if (senderId.equals(userEmail))
            BaasDocument.fetch("Messages", id, new BaasHandler<BaasDocument>() {

                @Override
                public void handle(BaasResult<BaasDocument> res) {
                    if (res.isSuccess()) {
                        String appUserEmail = SharedPreferenceWriter.getInstance(act)
                                .getString("email");
                        BaasDocument doc = res.value();
                        String fromId = doc.getString("From_Id");
                        String fromName = userName;
                        String toId = doc.getString("To_Id");
                        String msg = doc.getString("Message");
                        String msgTime = doc.getString("Message_Time");
                        String userImageId = !fromId.equals(appUserEmail) ? imageUrl : SharedPreferenceWriter
                                .getInstance(act).getString("image_id");

                        Message message = new Message(fromId, fromName, toId, msg, msgTime, userImageId);

                        if (messages == null)
                            messages = new ArrayList<>();
                        messages.add(message);

                        if (msgHistoryList.getAdapter() != null)
                            ((SingleMessageAdapter) msgHistoryList.getAdapter()).notifyDataSetChanged();
                        else {
                            msgHistoryList.setAdapter(new SingleMessageAdapter(act, manager, messages, userName));
                        }
                    }
                }
            });
    }

    @Override
    public void onDestroyView() {
        // Aborts a history request that is still pending before the view goes away.
        if (messagesToken != null)
            messagesToken.abort();
        // When a "position" argument is present and the target is NotificationsFrag, the position
        // is passed back through bringPost.
        if (getTargetFragment() != null && getArguments() != null
                && getArguments().containsKey("position")) {
            Fragment targetFragment = getTargetFragment();
            int position = getArguments().getInt("position");

            if (targetFragment instanceof NotificationsFrag) {
                ((NotificationsFrag) targetFragment).bringPost(
                        position);
            }
        }
        super.onDestroyView();
    }
}
