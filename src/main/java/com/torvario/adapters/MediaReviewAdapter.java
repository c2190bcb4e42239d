/*
 * Binds each review to a list row: author name, a hair type and conditions line, a formatted time,
 * the avatar, and the review text with clickable @mentions; it also lets users open profiles or
 * report a review. Author details come from a users map filled through addUser and are copied into
 * the review when its row is bound. Reporting is a chain of asynchronous steps that must run in
 * order: checkReportedPosts, addToReportedPosts, loginAsAdmin, SendMail, then rollbackLogin. The
 * shared pDialog is shown at the start and cancelled by whichever step ends the chain.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.torvario.app.GMailSender;
import com.torvario.app.R;
import com.torvario.beans.MediaReview;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.ProfileFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MediaReviewAdapter extends BaseAdapter {

    Context mContext;
    SharedPreferenceWriter writer;
    ArrayList<MediaReview> reviews;
    /**
     * Author profiles keyed by the review's author value; getView looks each review up here on
     * every bind.
     */
    HashMap<String, User> users;
    FragmentManager manager;
    /**
     * Holds the last fragment transaction begun by any profile or mention click; each listener
     * overwrites it before committing.
     */
    FragmentTransaction transaction;
    /**
     * One progress dialog built in the constructor and reused for every report; touching outside
     * it does not dismiss it.
     */
    CircleProgressDialog pDialog;

    /**
     * Appends to the same list object the caller passed in, so the caller's list grows too, then
     * redraws the rows.
     */
    public void addReview(MediaReview review) {
        reviews.add(review);
        notifyDataSetChanged();
    }

    /**
     * A later call with the same email replaces the earlier user; the redraw lets visible rows
     * pick up the new name and image.
     */
    public void addUser(String email, User user) {
        users.put(email, user);
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list by reference rather than copying it; the context must be an Activity
     * because getView casts it to inflate rows.
     */
    public MediaReviewAdapter(Context context, FragmentManager fragmentManager, ArrayList<MediaReview> reviewsArrayList) {
        mContext = context;
        reviews = reviewsArrayList;
        manager = fragmentManager;
        users = new HashMap<>();
        writer = SharedPreferenceWriter.getInstance(context);
        pDialog = new CircleProgressDialog(mContext);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null for every position; rows read their data from reviews by index instead.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        // Child views are inflated and looked up only for new rows; a recycled row reuses its
        // ViewHolder, so everything set below must be set again on each bind.
        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.review_item, null);
            ViewHolder holder = new ViewHolder();
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.typeTv = (TextView) convertView.findViewById(R.id.type_tv);
            holder.commentTv = (TextView) convertView.findViewById(R.id.post_content_tv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.post_time_tv);
            holder.userImageIv = (CircleImageView) convertView.findViewById(R.id.profile_pic_iv);
            holder.menuIv = (ImageView) convertView.findViewById(R.id.menu_iv);
            // The menu toggle icon is hidden and its layout forced visible, so the report icon
            // shows without a tap.
            holder.menuIv.setVisibility(View.GONE);
            holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.menu_layout);
            holder.menuLayout.setVisibility(View.VISIBLE);
            holder.deleteIv = (ImageView) convertView.findViewById(R.id.delete_iv);
            holder.deleteIv.setVisibility(View.GONE);
            holder.reportIv = (ImageView) convertView.findViewById(R.id.report_iv);
            holder.continueReadingTv = (TextView) convertView.findViewById(R.id.continue_tv);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final MediaReview review = reviews.get(position);
        // When the author's profile is known, its fields are written into the review itself, so
        // the row keeps them on later binds; the author field is also replaced by the user's
        // email.
        User user = users.get(review.getAuthor());
        if (user != null) {
            review.setAuthor(user.getEmail());
            review.setName(user.getName());
            review.setUserImgUrl(user.getImageUrl());
            review.setUserHairType(user.getHairType());
            review.setUserCondition1(user.getCond1());
            review.setUserCondition2(user.getCond2());
        }
        // A name containing @ is not shown; the field is cleared instead.
        if (!review.getName().contains("@")) holder.nameTv.setText(review.getName());
        else holder.nameTv.setText("");

        // Cleared first because the tag line further down is built by appending.
        holder.typeTv.setText("");
        // Converts the stored timestamp, which carries a zone offset, into a short local-time
        // label; if parsing fails, the stack trace is printed and timeTv is not set.
        SimpleDateFormat currentSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat desiredSdf = new SimpleDateFormat("MMM dd 'at' hh:mma");
        desiredSdf.setTimeZone(TimeZone.getDefault());
        try {
            Date date = currentSdf.parse(review.getTime());
            holder.timeTv.setText(desiredSdf.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without an image URL the launcher drawable is shown, which also replaces any avatar a
        // recycled row still had.
        if (review.getUserImgUrl() != null && !review.getUserImgUrl().equals("")) {
            AQuery aQuery = new AQuery(holder.userImageIv);
            aQuery.id(holder.userImageIv).image(review.getUserImgUrl(), true, true, holder.userImageIv.getWidth(), 0, UtilFunctiion.imageCallback(review.getUserImgUrl()));
        } else {
            holder.userImageIv.setImageResource(R.drawable.ic_launch);
        }

        // Plain text is set first so reviews without mentions still show; the loop below replaces
        // it with the styled version.
        holder.commentTv.setText(review.getReview());
        SpannableStringBuilder sb = new SpannableStringBuilder(review.getReview());

        // Make every mentioned "@name" bold, coloured and clickable to open that user's profile
        for (int i = 0; i < review.getStartIndices().size(); i++) {
            final int pos = i;
            // Start indices and mentioned users are paired by index, so both lists need the same
            // length and each span must fit inside the review text. Example: start 10 and name Ana
            // give a span of length 4, covering characters 10 to 13.
            int startIndex = review.getStartIndices().get(i);
            int nameLength = ("@" + review.getMentionedUsers().get(i).getName()).length();
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Opens the mentioned user's profile in the main container, keyed by email,
                    // and adds it to the back stack so Back returns to this list.
                    Fragment frag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", review.getMentionedUsers().get(pos).getEmail());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            sb.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), startIndex, startIndex + nameLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + nameLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(clickSpan, startIndex, startIndex + nameLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.commentTv.setText(sb);
            // LinkMovementMethod is what delivers taps to a ClickableSpan; without it the mentions
            // are not clickable.
            holder.commentTv.setMovementMethod(LinkMovementMethod.getInstance());

        }

        // Posted so it runs after layout, when getLineCount reflects the rendered text; before
        // layout the count is zero.
        holder.commentTv.post(new Runnable() {
            @Override
            public void run() {
                if (holder.commentTv.getLineCount() > 5 && !review.isExpanded()) {
                    holder.continueReadingTv.setVisibility(View.VISIBLE);
                    holder.continueReadingTv.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    holder.continueReadingTv.setVisibility(View.GONE);
                    holder.continueReadingTv.setEllipsize(null);
                }
            }
        });

        holder.continueReadingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the line cap and records the expansion on the review, so later binds of
                // this review do not show the link again.
                holder.continueReadingTv.setVisibility(View.GONE);
                holder.commentTv.setMaxLines(Integer.MAX_VALUE);
                review.setExpanded(true);
            }
        });

        // count tallies which of hair type and the two conditions are empty; if all three are
        // empty, the line is hidden. Example: hair 4C with conditions Oily and Dry gives 4C/ #Oily
        // #Dry.
        int count = 0;
        if (review.getUserHairType() != null && !review.getUserHairType().equals("")) holder.typeTv.setText(review.getUserHairType());
        else count++;

        if (review.getUserCondition1() != null && !review.getUserCondition1().equals("")){
            if (holder.typeTv.getText().toString().trim().length() > 0)holder.typeTv.append("/ #" + review.getUserCondition1());
            else holder.typeTv.append("#" + review.getUserCondition1());
        }
        else count++;

        if (review.getUserCondition2() != null && !review.getUserCondition2().equals("")) {
            // The separator before the second condition depends only on whether condition 1
            // exists, so hair 4C with only Dry gives 4C / #Dry.
            if (review.getUserCondition1() != null && !review.getUserCondition1().equals("")) holder.typeTv.append(" #" + review.getUserCondition2());
            else holder.typeTv.append(" / #" + review.getUserCondition2());
        }
        else count++;

        if (count >= 3) holder.typeTv.setVisibility(View.GONE);
        else holder.typeTv.setVisibility(View.VISIBLE);
        // The report icon shows only for reviews written by someone else, compared
        // case-insensitively with the stored email; the delete icon stays hidden in both cases.
        if (review.getAuthor() != null && review.getAuthor().equalsIgnoreCase(writer.getString("email"))) {
            holder.deleteIv.setVisibility(View.GONE);
            holder.reportIv.setVisibility(View.GONE);
        } else {
            holder.deleteIv.setVisibility(View.GONE);
            holder.reportIv.setVisibility(View.VISIBLE);
        }

        // Toggles the menu layout; the icon itself was hidden at inflation.
        holder.menuIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holder.menuLayout.getVisibility() == View.GONE) {
                    holder.menuLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.menuLayout.setVisibility(View.GONE);
                }
            }
        });
        // The position captured here is passed through the whole report chain and used to look up
        // the review id.
        holder.reportIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog(position);
            }
        });
        // Avatar and name open the author's profile only for other users' reviews, using exact
        // equality. Otherwise the listeners are removed, so a recycled row does not keep a
        // previous author's handler.
        if (review != null && review.getAuthor() != null && !review.getAuthor().equals(writer.getString("email"))) {
            holder.userImageIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment frag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", review.getAuthor());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            holder.nameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment frag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", review.getAuthor());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            holder.userImageIv.setOnClickListener(null);
            holder.nameTv.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Asks for confirmation; only OK starts the report chain, and both buttons close the dialog.
     */
    void showReportDialog(final int pos) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.report_dialog);
        TextView okTv = (TextView) dialog.findViewById(R.id.ok_tv);
        TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkReportedPosts(pos);
                dialog.cancel();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * First step of reporting: it looks for an existing Reported_Posts document by this user for
     * this post, so the same post is not reported twice. A network failure ends the chain with a
     * toast.
     */
    void checkReportedPosts(final int pos) {
        String postId = reviews.get(pos).getId();
        String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
        BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?").whereParams(email, postId).criteria();
        pDialog.show();
        BaasDocument.fetchAll("Reported_Posts", filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    if (res.value().size() > 0) {
                        pDialog.cancel();
                        Toast.makeText(mContext, mContext.getString(R.string.already_reported), Toast.LENGTH_LONG).show();
                    } else {
                        addToReportedPosts(pos);
                    }
                } else {
                    pDialog.cancel();
                    Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Stores a Reported_Posts entry holding only the post id, then continues to the admin login;
     * on failure the chain ends after hiding the progress dialog, with no message.
     */
    void addToReportedPosts(final int pos) {
        String postId = reviews.get(pos).getId();
        BaasDocument doc = new BaasDocument("Reported_Posts");
        doc.put("Post_Id", postId);
        doc.save(new BaasHandler<BaasDocument>() {

            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    loginAsAdmin(pos);
                } else {
                    pDialog.cancel();
                }
            }
        });

    }

    // Logs in as the admin account to read the mail credentials used for the report e-mail
    void loginAsAdmin(final int pos) {
        BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
        admin.setPassword(MyConstant.ADMIN_PASSWORD);
        admin.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    BaasUser admin = res.value();
                    // The mail account name, password and report address are read from the admin's
                    // private scope. report_email is written to shared preferences before SendMail
                    // starts because the background task reads it from there.
                    JsonObject obj = admin.getScope(BaasUser.Scope.PRIVATE);
                    String email = obj.getString("email");
                    String pwd = obj.getString("Password");
                    SharedPreferenceWriter.getInstance(mContext).writeStringValue("report_email", obj.getString("report_email"));
                    // Arguments are passed in the order SendMail reads them: sender account,
                    // password, post id.
                    new SendMail().execute(email, pwd, reviews.get(pos).getId());

                } else {
                    pDialog.cancel();
                }

            }
        });
    }

    // Logs the current user back in after the admin session
    void rollbackLogin() {
        String userEmail = SharedPreferenceWriter.getInstance(mContext).getString("email");
        String userPwd = SharedPreferenceWriter.getInstance(mContext).getString("pwd");
        BaasUser user = BaasUser.withUserName(userEmail);
        // The stored password is kept encrypted and is decrypted with the app key before logging
        // in.
        user.setPassword(new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, userPwd));
        user.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                // Last step of the chain: hides the progress dialog and shows thanks only if the
                // re-login succeeded; whether the mail was sent does not change the message.
                pDialog.cancel();
                Toast.makeText(mContext, mContext.getString(res.isSuccess() ? R.string.thanks_for_reporting : R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Child views of one row, stored as the row's tag so findViewById runs only at inflation.
     */
    static class ViewHolder {
        public TextView nameTv;
        public TextView commentTv;
        public TextView typeTv;
        public TextView timeTv;
        public CircleImageView userImageIv;
        public ImageView menuIv;
        public LinearLayout menuLayout;
        public ImageView deleteIv;
        public ImageView reportIv;
        public TextView continueReadingTv;
    }


    /**
     * Sends the report e-mail off the main thread. Exceptions are printed and swallowed, so
     * onPostExecute runs rollbackLogin whether or not the mail went out.
     */
    class SendMail extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            rollbackLogin();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                GMailSender sender = new GMailSender(params[0], params[1]);
                // The mail body names only the post id; the recipient is the address saved by
                // loginAsAdmin.
                sender.sendMail("Reported Post", "Reported PostId - " + params[2], "Torvario", SharedPreferenceWriter.getInstance(mContext).getString("report_email"));
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }
    }
}
