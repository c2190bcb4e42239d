/*
 * Renders a chat thread, showing each message in the left layout when someone else sent it and in
 * the right layout when the viewer did, decided by comparing the sender id with the stored email.
 * Each bind fills the matching side's text, time and avatar, and a long press on the text copies
 * it to the clipboard. For messages from others, tapping the avatar opens ProfileFrag. Times are
 * epoch-millisecond strings formatted in the device's time zone, and a row's time is hidden when
 * the message closely follows the previous one and is itself recent.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasUser;
import com.torvario.app.R;
import com.torvario.beans.Message;
import com.torvario.fragments.ProfileFrag;
import com.torvario.imageloader.ImageLoader;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SingleMessageAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<Message> messages;
    FragmentManager manager;
    /**
     * Holds the last profile transaction built by an avatar click; each click overwrites it.
     */
    FragmentTransaction transaction;
    String senderName;

    public SingleMessageAdapter(Context context, FragmentManager manager,
                                ArrayList<Message> messages, String senderName) {

        mContext = context;
        this.messages = messages;
        this.manager = manager;
        this.senderName = senderName;

    }

    @Override
    public int getCount() {

        return messages.size();
    }

    @Override
    public Object getItem(int arg0) {

        // Always returns null, so callers must read from messages directly.
        return null;
    }

    @Override
    public long getItemId(int arg0) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final ViewHolder holder;

        if (convertView == null) {

            // Rows are inflated only when none is recycled, and the holder kept as the tag is
            // reused afterwards.
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.chat_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Message message = messages.get(position);
        // The stored email identifies the viewer, and any message whose fromId differs counts as
        // someone else's; fromId must be non-null because equals is called on it.
        String myEmail = SharedPreferenceWriter.getInstance(mContext).getString("email");
        final String fromId = message.getFromId();
        final String msg = message.getMessage();
        String imageUrl = message.getFromImgUrl();

        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        SimpleDateFormat desiredSdf =
                new SimpleDateFormat("MMM dd 'at' hh:mma");
        // Output is the month abbreviation, the day, the word "at", a 12-hour time and an AM/PM
        // marker, in the device's default zone.
        desiredSdf.setTimeZone(TimeZone.getDefault());

        if (!fromId.equals(myEmail)) { // if message sent from others

            // Only one side is visible per row; both sides are set because a recycled row may be
            // showing either one.
            holder.rightLayout.setVisibility(View.GONE); // will view left layout
            holder.leftLayout.setVisibility(View.VISIBLE);

            try {
                // getTime holds epoch milliseconds as text; if parsing fails, the stack trace is
                // printed and the time view keeps whatever text it had.
                Date date = new Date(Long.parseLong(message.getTime()));
                holder.senderTimeTv.setText(desiredSdf.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else { // if message sent by me

            holder.rightLayout.setVisibility(View.VISIBLE); // will view right layout
            holder.leftLayout.setVisibility(View.GONE);

            try {
                Date date = new Date(Long.parseLong(message.getTime()));
                holder.rightSenderTimeTv.setText(desiredSdf.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Only avatars of other senders get a profile listener; the viewer's own avatar is the
        // right-side view, which gets none here.
        if (!fromId.equals(myEmail)) {
            holder.senderIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment profileFrag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", fromId);
                    profileFrag.setArguments(bundle);
                    // The profile replaces frame_container and goes on the back stack, so Back
                    // returns to the thread.
                    transaction = manager.beginTransaction()
                            .replace(R.id.frame_container, profileFrag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        // loading the user profile image
        if (imageUrl != null && !imageUrl.equals("")) {

            // A URL containing "facebook" is used as given, with type=large and the current millis
            // appended, so each bind requests a different URL; any other value is treated as a
            // BaasBox file id.
            if (!imageUrl.contains("facebook")) {

                // loading BaasBox profile image
                String pictureUrl = MyConstant.FILE_URL +
                        Uri.encode(imageUrl) + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;

                if (!fromId.equals(myEmail)) {
                    // A new ImageLoader is created on each bind; it shows ic_launch until the
                    // image arrives, on the side that matches the sender.
                    new ImageLoader(mContext).DisplayImage(pictureUrl, R.drawable.ic_launch, holder.senderIv);
                } else {
                    new ImageLoader(mContext).DisplayImage(pictureUrl, R.drawable.ic_launch, holder.rightSenderIv);
                }

            } else {
                String pictureUrl = imageUrl
                        + "?type=large&v=" + System.currentTimeMillis();

                if (!fromId.equals(myEmail)) {
                    new ImageLoader(mContext).DisplayImage(pictureUrl, R.drawable.ic_launch, holder.senderIv);
                } else {
                    new ImageLoader(mContext).DisplayImage(pictureUrl, R.drawable.ic_launch, holder.rightSenderIv);
                }
            }

        } else {

            // With no image, the placeholder goes straight onto the matching side's avatar.
            if (!fromId.equals(myEmail)) {
                holder.senderIv.setImageResource(R.drawable.ic_launch);
            } else {
                holder.rightSenderIv.setImageResource(R.drawable.ic_launch);
            }
        }

        if (!fromId.equals(myEmail)) {
            holder.senderMsgTv.setText(msg);
        } else {
            holder.rightSenderMsgTv.setText(msg);
        }

        // A long press copies the whole message; before Honeycomb the older android.text
        // ClipboardManager is used, because ClipData exists only from Honeycomb on. Returning
        // false leaves the event unconsumed.
        holder.senderMsgTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(msg);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = ClipData.newPlainText("Copied Text", msg);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(mContext, "Text Copied", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // The right-side handler does the same for the viewer's own messages.
        holder.rightSenderMsgTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(msg);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = ClipData.newPlainText("Copied Text", msg);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(mContext, "Text Copied", Toast.LENGTH_SHORT).show();
                return false;

            }
        });

        // Grouping applies from the second row on; Long.parseLong is outside any try here, so both
        // this message's and the previous message's time strings must be numeric.
        if (position > 0) {
            long previousMsgTime = Long.parseLong(messages.get(position - 1).getTime());
            long currMsgTime = Long.parseLong(message.getTime());

            // Both limits are 600000 ms. With the previous message at 1000000, this one at 1300000
            // and now at 1500000, the gaps of 300000 and 200000 hide the time; if now is 2000000,
            // the 700000 gap shows it. Row 0 never reaches this check.
            if ((currMsgTime - previousMsgTime <= 10 * 60 * 1000) && (System.currentTimeMillis() - currMsgTime <= 10 * 60 * 1000)) {
                if (!fromId.equals(myEmail)) {
                    holder.senderTimeTv.setVisibility(View.GONE);
                } else {
                    holder.rightSenderTimeTv.setVisibility(View.GONE);
                }
            } else {
                if (!fromId.equals(myEmail)) {
                    holder.senderTimeTv.setVisibility(View.VISIBLE);
                } else {
                    holder.rightSenderTimeTv.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * Holds the views of both sides; getView decides per row which side is visible and filled.
     */
    public static class ViewHolder {

        public View leftLayout;
        public View rightLayout;
        public CircleImageView senderIv;
        public TextView senderMsgTv;
        public TextView senderTimeTv;
        public CircleImageView rightSenderIv;
        public TextView rightSenderMsgTv;
        public TextView rightSenderTimeTv;

        public ViewHolder(View v) {

            leftLayout = v.findViewById(R.id.left_ll);
            rightLayout = v.findViewById(R.id.right_ll);
            senderIv = (CircleImageView) v.findViewById(R.id.profile_iv);
            senderMsgTv = (TextView) v.findViewById(R.id.sender_msg_tv);
            senderTimeTv = (TextView) v.findViewById(R.id.sender_time_tv);
            rightSenderIv = (CircleImageView) v.findViewById(R.id.right_profile_iv);
            rightSenderMsgTv = (TextView) v.findViewById(R.id.right_sender_msg_tv);
            rightSenderTimeTv = (TextView) v.findViewById(R.id.right_sender_time_tv);
        }
    }
}
