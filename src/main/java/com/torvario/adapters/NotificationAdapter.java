/*
 * Shows notifications with sender picture and name, a message line, its time and a background
 * marking unread ones, and opens a matching screen when a row is tapped. Notifications and their
 * BaasBox documents are parallel lists read at the same position. A map from email to User
 * supplies names and picture addresses, which getView copies onto each Notification before
 * drawing. A tap on an unread row saves its document as read through changeNotifStatus, which on
 * success passes the saved document to grantReadAccess.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Notification;
import com.torvario.beans.User;
import com.torvario.fragments.AlikeFrag;
import com.torvario.fragments.MessageBoxFrag;
import com.torvario.fragments.NotificationsFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class NotificationAdapter extends BaseAdapter{

    Context mContext;
    ArrayList<Notification> notifications;
    ArrayList<BaasDocument> notifDocs;
    HashMap<String, User> users;
    FragmentManager manager;
    FragmentTransaction transaction;
    Fragment frag;

    /**
     * notifDocs must line up with notifications index by index, because changeNotifStatus looks up
     * the document by row position; frag becomes the target fragment of every screen opened from a
     * row.
     */
    public NotificationAdapter(Context context, FragmentManager manager,
                               ArrayList<Notification> notifications, ArrayList<BaasDocument> notifDocs, Fragment frag) {
        super();
        this.mContext = context;
        this.notifications = notifications;
        this.manager = manager;
        this.notifDocs = notifDocs;
        this.frag = frag;
        users = new HashMap<String, User>();
    }

    /**
     * Unlike addUsers, this refreshes the list at once so rows for that email redraw with the new
     * name and picture.
     */
    public void addUser(String email, User u){
        users.put(email, u);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's own map and does not refresh; the caller must call notifyDataSetChanged
     * if rows are already shown.
     */
    public void addUsers(HashMap<String, User> users){
        this.users = users;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup vg) {
        ViewHolder holder;
        if (null == v) {
            v = ((Activity) mContext).getLayoutInflater().inflate(
                    R.layout.notification_item, null);

            holder = new ViewHolder();

            holder.img = (CircleImageView) v.findViewById(R.id.profile_pic_iv);
            holder.nameTv = (TextView) v.findViewById(R.id.sender_name_tv);
            holder.messageTv = (TextView) v.findViewById(R.id.sender_msg_tv);
            holder.dateTv = (TextView) v.findViewById(R.id.msg_time_tv);
            holder.parentLayout = (RelativeLayout) v.findViewById(R.id.parent);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Notification notif = notifications.get(position);

        User user = users.get(notif.getEmail());

        if(user != null){
            // The User's values overwrite the Notification's on every draw, so the Notification
            // ends up carrying the resolved name and full image address.
            notif.setName(user.getName());
            notif.setImageUrl(user.getImageUrl());
            if(user.getImageUrl() != null && !user.getImageUrl().equals("")){
                // The raw address is set just above before any query is added, so the query never
                // piles up across draws. An address containing http gets type=large and
                // v=unique_millis; any other value is a file id, for example abc becoming FILE_URL
                // + abc + ?X-BAASBOX-APPCODE= + APP_CODE.
                if(user.getImageUrl().contains("http")){
                    String url = user.getImageUrl() +"?type=large&v="+SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
                    notif.setImageUrl(url);
                }else{
                    try{
                        String url = MyConstant.FILE_URL+user.getImageUrl()+"?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                        notif.setImageUrl(url);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        if(notif.getName() != null && !notif.getName().equals("")){
            holder.nameTv.setText(notif.getName());
        }else{
            holder.nameTv.setText("");
        }
        // AQuery loads with memory and file caching, the view's current width as target width,
        // fallback id 0 and a callback built for this address; without an address the launcher
        // icon replaces any recycled picture.
        if(notif.getImageUrl() != null && !notif.getImageUrl().equals("")){
            AQuery aQuery = new AQuery(holder.img);
            aQuery.id(holder.img)
                    .image(notif.getImageUrl(), true, true, holder.img.getWidth(),  0, UtilFunctiion.imageCallback(notif.getImageUrl()));
        }
        else{
            holder.img.setImageResource(R.drawable.ic_launch);
        }
        if(notif.getType().equals("Message")){
            // Count 0 shows the notification's own text; otherwise the count is summarised, for
            // example count 3 becomes Sent you 3 Messages.
            if(notif.getCount() == 0)
                holder.messageTv.setText(notif.getMessage());
                else
                holder.messageTv.setText("Sent you "+notif.getCount()+" Messages.");
        }else
            holder.messageTv.setText(notif.getMessage());

        SimpleDateFormat
                currentSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat
                desiredSdf = new SimpleDateFormat("MMM dd 'at' hh:mma");
        desiredSdf.setTimeZone(TimeZone.getDefault());
        try{
            Date d = currentSdf.parse(notif.getTime());
            holder.dateTv.setText(desiredSdf.format(d));
        } catch(Exception e){
            e.printStackTrace();
        }

        // Only a temp status of exactly Unread gets the shaded background; any other value gets
        // white, and both branches set it so recycled rows never keep a stale shade.
        if(notif.getTempStatus().equals("Unread")){
            holder.parentLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
        }
        else{
            holder.parentLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast fails when the context is not MenuAct; the exception is printed and the
                // tap still goes on to the status change and navigation.
                try{
                    ((MenuAct)mContext).updateNotifCount(0);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Only the server document is marked read; the in-memory Notification is not
                // changed here.
                if(notif.getTempStatus().equals("Unread")){
                    changeNotifStatus(position);
                }
                // Message opens the conversation for that email, Follow opens that email's
                // profile, and Comment, Like and Mention open the post by id and type. Each screen
                // gets the row position and frag as target with NOTIF_CODE, and goes on the back
                // stack so Back returns here; other types open nothing.
                if(notif.getType().equals("Message")) {
                    Fragment inboxFrag = new MessageBoxFrag();
                    inboxFrag.setTargetFragment(frag, NotificationsFrag.NOTIF_CODE);
                    Bundle inboxBundle = new Bundle();
                    inboxBundle.putString("email", notif.getEmail());
                    inboxBundle.putInt("position", position);
                    inboxFrag.setArguments(inboxBundle);
                    transaction = manager
                            .beginTransaction();
                    transaction.replace(R.id.frame_container, inboxFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else if(notif.getType().equals("Follow")){
                    Fragment profileFrag = new ProfileFrag();
                    profileFrag.setTargetFragment(frag, NotificationsFrag.NOTIF_CODE);
                    Bundle bundle = new Bundle();
                    bundle.putString("email", notif.getEmail());
                    bundle.putInt("position", position);
                    profileFrag.setArguments(bundle);
                    transaction = manager
                            .beginTransaction().replace(R.id.frame_container, profileFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else if(notif.getType().equals("Comment")){
                    Fragment mediaFrag = new AlikeFrag();
                    mediaFrag.setTargetFragment(frag, NotificationsFrag.NOTIF_CODE);
                    Bundle bundle = new Bundle();
                    bundle.putString("Post_Id", notif.getPostId());
                    bundle.putString("Post_Type", notif.getPostType());
                    bundle.putInt("position", position);
                    mediaFrag.setArguments(bundle);
                    transaction = manager
                            .beginTransaction();
                    transaction.replace(R.id.frame_container, mediaFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else if(notif.getType().equals("Like") || notif.getType().equals("Mention")){
                    Fragment mediaFrag = new AlikeFrag();
                    mediaFrag.setTargetFragment(frag, NotificationsFrag.NOTIF_CODE);
                    Bundle bundle = new Bundle();
                    bundle.putString("Post_Id", notif.getPostId());
                    bundle.putString("Post_Type", notif.getPostType());
                    bundle.putInt("position", position);
                    mediaFrag.setArguments(bundle);
                    transaction = manager
                            .beginTransaction();
                    transaction.replace(R.id.frame_container, mediaFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }


            }
        });

        return v;
    }

    /**
     * The save runs asynchronously; only on success is read access granted, and a failed save
     * leads to no further step.
     */
    void changeNotifStatus(final int pos){

        BaasDocument doc =  notifDocs.get(pos);
        doc.put("Temp_Status", "Read");
        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> result) {
                if (result.isSuccess()) {
                    grantReadAccess(result.value());
                }
            }
        });
    }

    void grantReadAccess(BaasDocument d){

        // Grants read on the document to the registered role; the result is not checked.
        d.grantAll(Grant.READ, "registered", new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> result) {
            }
        });

    }

    private static class ViewHolder {
        public CircleImageView img;
        public TextView nameTv;
        public TextView messageTv;
        public TextView dateTv;
        public RelativeLayout parentLayout;
    }
}
