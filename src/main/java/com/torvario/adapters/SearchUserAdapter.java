/*
 * Binds a list of searched users into rows that show a name, hair type, up to two conditions, a
 * profile image and a follow or unfollow button, and runs the follow actions against BaasBox.
 * getView fills each row from the user's REGISTERED-scope JSON and wires the clicks: the name and
 * the image open ProfileFrag in the shared frame container, and the button calls follow or
 * unfollow depending on the entry's current flag. Both actions share one progress dialog, which is
 * shown before the asynchronous call and cancelled in each result branch. On success they flip the
 * entry's flag and call notifyDataSetChanged so the button text redraws. A successful follow also
 * saves a notification document and sends a push to the followed user.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvario.app.GCMPush;
import com.torvario.app.HairApp;
import com.torvario.app.R;
import com.torvario.beans.SearchedUser;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.ProfileFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SearchUserAdapter extends BaseAdapter {

    ArrayList<SearchedUser> users;
    Context mContext;
    FragmentManager manager;
    /**
     * One dialog serves every follow and unfollow call; touching outside does not cancel it, so it
     * stays open until a callback cancels it.
     */
    CircleProgressDialog pDialog;

    /**
     * Holds the signed-in user's stored values; its "email" entry decides which row belongs to the
     * viewer.
     */
    SharedPreferenceWriter writer;

    public SearchUserAdapter(Context context, FragmentManager fragManager,
                             ArrayList<SearchedUser> users) {

        this.mContext = context;
        this.manager = fragManager;
        this.users = users;

        writer = SharedPreferenceWriter.getInstance(context);
        pDialog = new CircleProgressDialog(context);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int pos) {
        return users.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Profile fields come from the REGISTERED scope of the user's JSON; the keys Name,
        // Country, Hair_Type, Condition1, Condition2 and Image_Id are all looked up there.
        JsonObject userObj = users.get(position).getUser().
                getScope(BaasUser.Scope.REGISTERED);
        final BaasUser user = users.get(position).getUser();

        final ViewHolder holder;

        // A row is inflated only when no recycled view is passed in, and the holder kept as its
        // tag avoids repeated findViewById calls on reuse; because rows are reused, every field
        // below has to be set on each call so that values from an earlier user are overwritten.
        if (convertView == null) {

            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.friends_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameTv.setText(userObj.getString("Name"));
        holder.countryTv.setText(userObj.getString("Country"));
        // Country is filled in but then hidden, so it does not show in this row.
        holder.countryTv.setVisibility(View.GONE);
        holder.hairTypeTv.setText(userObj.getString("Hair_Type"));

        // loading the hair conditions
        if ((userObj.contains("Condition1") && !userObj.getString("Condition1").equals(""))
                && (userObj.contains("Condition2") && !userObj.getString("Condition2").equals(""))) {
            // A condition counts only when its key exists and its value is non-empty. With both
            // set, for example Curly and Dry, the text reads "#Curly #Dry"; with one set, only
            // that tag shows; with neither, the text is cleared so a recycled row loses its old
            // tags.
            holder.conditionsTv.setText("#" + userObj.getString("Condition1") + " #" + userObj.getString("Condition2"));

        } else if (userObj.contains("Condition1") && !userObj.getString("Condition1").equals("")) {
            holder.conditionsTv.setText("#" + userObj.getString("Condition1"));

        } else if (userObj.contains("Condition2") && !userObj.getString("Condition2").equals("")) {
            holder.conditionsTv.setText("#" + userObj.getString("Condition2"));

        } else {
            holder.conditionsTv.setText("");
        }

        // loading the user icon
        if (userObj.getString("Image_Id") != null
                && !userObj.getString("Image_Id").equals("")) {

            if (userObj.getString("Image_Id").contains("http")) { // loading profile image from an external url
                // The stored unique_millis value is appended as v, so the URL changes only when
                // that stored value changes; an Image_Id X becomes X?type=large&v= followed by the
                // stored number.
                String pictureUrl = userObj.getString("Image_Id")
                        + "?type=large&v=" + SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");

                AQuery aQuery = new AQuery(holder.img);
                aQuery.id(holder.img).image(pictureUrl);

            } else { // loading BaasBox profile image
                String imageId = userObj.getString("Image_Id");
                // A stored file id is URL-encoded and placed after MyConstant.FILE_URL, and the
                // app code is passed as the X-BAASBOX-APPCODE query parameter.
                String pictureUrl = MyConstant.FILE_URL +
                        Uri.encode(imageId) + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;

                AQuery aQuery = new AQuery(holder.img);
                // The AQuery arguments turn on memory and file caching, pass 0 as the target width
                // and 0 as the fallback, and hand the result to the callback that
                // UtilFunctiion.imageCallback builds for this URL.
                aQuery.id(holder.img).image(pictureUrl, true, true, 0, 0, UtilFunctiion.imageCallback(pictureUrl));
            }

        } else {
            // Without an image id the launcher drawable is set, so a recycled row does not keep a
            // previous user's picture.
            holder.img.setImageResource(R.drawable.ic_launch);
        }

        // loading the follow status
        if (users.get(position).following()) {
            holder.addFriendBtn.setText(mContext.getString(R.string.btn_unfollow));
        } else {
            holder.addFriendBtn.setText(mContext.getString(R.string.btn_follow));
        }

        // The row whose user name equals the stored email is the viewer's own; its follow area is
        // hidden and no click listeners are set on it.
        if (users.get(position).getUser().getName().equals(writer.getString("email"))) {
            holder.addFriendLayout.setVisibility(View.GONE);
        } else {

            holder.addFriendLayout.setVisibility(View.VISIBLE);

            // For other users the listeners are attached on every bind, replacing any left on a
            // recycled row; each captures position and looks the entry up again at click time.
            holder.nameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String friendEmailId = users.get(position).getUser().getName();
                    Fragment profileFrag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", friendEmailId);
                    profileFrag.setArguments(bundle);
                    // The profile replaces whatever is in frame_container and goes on the back
                    // stack, so Back returns to this list; ProfileFrag receives the user's name,
                    // which is compared against the stored email elsewhere in this adapter, under
                    // the key "email".
                    FragmentTransaction transaction = manager.beginTransaction().
                            replace(R.id.frame_container, profileFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // Tapping the image opens the same profile as tapping the name.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String friendEmailId = users.get(position).getUser().getName();
                    Fragment profileFrag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", friendEmailId);
                    profileFrag.setArguments(bundle);
                    FragmentTransaction transaction = manager.beginTransaction().
                            replace(R.id.frame_container, profileFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            holder.addFriendBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // The flag is read at click time, and follow and unfollow update it on
                    // success, so successive taps alternate between the two calls.
                    if (users.get(position).following()) { // unfollow the user

                        unfollow(position, user.getName(), userObj.getString("Name"));

                    } else { // follow the user

                        follow(position, user.getName(),
                                userObj.getString("Image_Id"), userObj.getString("Name"));
                    }
                }
            });
        }

        return convertView;
    }

    // call API to follow user
    void follow(final int position, final String userEmail, final String imageUrl, final String userName) {

        // The follow request is asynchronous, and the result is written back by index, so position
        // must still point at the same entry when the callback runs.
        BaasUser user = BaasUser.withUserName(userEmail);
        pDialog.show();
        user.follow(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> baasResult) {

                if (baasResult.isSuccess()) {

                    // send Event to anlytics
                    Tracker t = ((HairApp) ((Activity) mContext).getApplication())
                            .getTracker(HairApp.TrackerName.APP_TRACKER);
                    // Analytics receives a Follow action in category Search Page, label
                    // BuddyFollow, value 1, through the HairApp tracker; the casts require
                    // mContext to be an Activity whose application is HairApp.
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Search Page")
                            .setAction("Follow")
                            .setLabel("BuddyFollow")
                            .setValue(1)
                            .build());

                    String name = SharedPreferenceWriter.getInstance(mContext).getString("name");
                    String email = SharedPreferenceWriter.getInstance(mContext).getString("email");

                    // The push payload carries the viewer's stored name and email as the sender,
                    // the Image_Id passed in, and the first entry of PUSH_TYPES_ARR as its type.
                    JsonObject msgObj = new JsonObject();
                    msgObj.put("push_msg", name + " is now following you! ");
                    msgObj.put("push_from_id", email);
                    msgObj.put("push_from_name", name);
                    msgObj.put("Image_Id", imageUrl);
                    msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[0]);

                    // Saving the notification document and sending the push run separately, and
                    // neither is awaited before the flag below is set.
                    addToNotificationHistory("is now following you!", userEmail);
                    GCMPush.sendPush(mContext.getApplicationContext(), userEmail, msgObj);

                    // Setting the flag and notifying redraws the button as Unfollow; the dialog is
                    // cancelled in both branches, so it does not stay open after a result arrives.
                    users.get(position).setFollowing(true);
                    notifyDataSetChanged();
                    pDialog.cancel();
                    Toast.makeText(mContext, mContext.getString(R.string.follow_toast) + " " + userName + " !",
                            Toast.LENGTH_LONG).show();

                } else {

                    pDialog.cancel();
                    // On failure the flag stays unchanged and the error's own text is shown.
                    Toast.makeText(mContext, baasResult.error().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // call the API to unfollow user
    void unfollow(final int position, final String userEmail, final String userName) {

        // Works like follow but sends no analytics, notification or push. On success it clears the
        // entry's flag so the button reads Follow again; on failure it shows a generic network
        // error string instead of the error text.
        BaasUser user = BaasUser.withUserName(userEmail);
        pDialog.show();
        user.unfollow(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> baasResult) {

                if (baasResult.isSuccess()) {

                    users.get(position).setFollowing(false);
                    notifyDataSetChanged();
                    pDialog.cancel();
                    Toast.makeText(mContext, mContext.getString(R.string.toast_unfollow) + " " + userName + " !",
                            Toast.LENGTH_LONG).show();

                } else {
                    pDialog.cancel();
                    Toast.makeText(mContext,
                            mContext.getString(R.string.network_error),
                            Toast.LENGTH_LONG)
                            .show();
                }

            }
        });

    }

    // add to notification history collection
    void addToNotificationHistory(String msg, String email) {

        // Builds a document in the Notifications collection addressed through To_Id; Count is
        // stored as the string "0" and Time as epoch milliseconds at creation.
        BaasDocument doc = new BaasDocument("Notifications");
        doc.put("To_Id", email);
        doc.put("Message", msg);
        doc.put("Status", "Unread");
        doc.put("Temp_Status", "Unread");
        doc.put("Type", "Follow");
        doc.put("Count", "0");
        doc.put("Time", System.currentTimeMillis());
        // The grant runs only in the success branch, on the document the save returns; if the save
        // fails, nothing further happens and no grant is made.
        doc.save(new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> baasResult) {

                if (baasResult.isSuccess()) {
                    BaasDocument doc = baasResult.value();
                    grantPublicAccess(doc);
                }

            }
        });
    }

    // grant the addressee the right to update (mark read) the document
    void grantPublicAccess(BaasDocument doc) {

        // Grants UPDATE on the document to the user named in its To_Id field; the result handler
        // does nothing on either success or failure.
        doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> result) {

            }
        });
    }

    /**
     * Caches the row's child views, found once when the row is inflated; addFriendBtn is a
     * TextView, and addFriendLayout is the container hidden on the viewer's own row.
     */
    private class ViewHolder {

        public CircleImageView img;
        public TextView nameTv;
        public TextView countryTv;
        public TextView hairTypeTv;
        public TextView addFriendBtn;
        public TextView conditionsTv;
        public RelativeLayout addFriendLayout;

        public ViewHolder(View v) {

            img = (CircleImageView) v.findViewById(R.id.profile_pic_iv);
            nameTv = (TextView) v.findViewById(R.id.name_tv);
            countryTv = (TextView) v.findViewById(R.id.country_tv);
            hairTypeTv = (TextView) v.findViewById(R.id.type_tv);
            conditionsTv = (TextView) v.findViewById(R.id.condition_tv);
            addFriendBtn = (TextView) v.findViewById(R.id.add_friend_btn);
            addFriendLayout = (RelativeLayout) v.findViewById(R.id.follow_ll);
        }
    }
}
