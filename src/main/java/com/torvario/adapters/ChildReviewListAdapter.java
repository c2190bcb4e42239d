/*
 * Binds a list of reviews to recycled rows and runs the report flow for them. getView caches the
 * row's views in a ViewHolder and fills in the tags, local time, comment with clickable @mentions,
 * star rating and avatar. Taps on a mention, an avatar or a name replace frame_container with a
 * ProfileFrag for that email and add it to the back stack. Reporting is a chain of callbacks:
 * confirm dialog, duplicate check, save the report, admin login, SendMail, then log the current
 * user back in. The pDialog stays open until one branch of that chain cancels it.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.torvario.beans.Review;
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
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter over a caller-supplied list of Review; getView and the report methods read rows from
 * reviews by position.
 */
public class ChildReviewListAdapter extends BaseAdapter {


    Context mContext;
    /**
     * The constructor stores the caller's list object itself, so the report callbacks read
     * whatever review sits at the saved position when they run.
     */
    ArrayList<Review> reviews;
    SharedPreferenceWriter writer;
    /**
     * One progress dialog is shared by every step of the report chain. It is shown in
     * checkReportedPosts and cancelled only by the step that ends the chain.
     */
    CircleProgressDialog pDialog;
    FragmentManager manager;
    /**
     * Each navigation click overwrites this field, so it holds only the most recently built
     * transaction.
     */
    FragmentTransaction transaction;


    /**
     * The context must be an Activity, because getView casts it to get the layout inflater.
     */
    public ChildReviewListAdapter(Context context, FragmentManager manager, ArrayList<Review> reviews) {

        this.reviews = reviews;
        this.manager = manager;
        mContext = context;
        writer = SharedPreferenceWriter.getInstance(context);
        pDialog = new CircleProgressDialog(mContext);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
    }


    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds or reuses a row for position pos. Any view state that is set per review must be reset
     * on each call, because convertView may still show another review.
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.child_reviews_list_item, null);
            holder = new ViewHolder();
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.typeTv = (TextView) convertView.findViewById(R.id.type_tv);
            holder.commentTv = (TextView) convertView.findViewById(R.id.post_content_tv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.post_time_tv);
            holder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.rating_ll);
            holder.userImageIv = (CircleImageView) convertView.findViewById(R.id.profile_pic_iv);
            holder.menuIv = (ImageView) convertView.findViewById(R.id.menu_iv);
            // These visibilities are set only when a row is inflated. The menu icon stays hidden
            // and the menu layout stays shown, so the report icon is in view without a toggle.
            holder.menuIv.setVisibility(View.GONE);
            holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.menu_layout);
            holder.menuLayout.setVisibility(View.VISIBLE);
            holder.deleteIv = (ImageView) convertView.findViewById(R.id.delete_iv);
            holder.deleteIv.setVisibility(View.GONE);
            holder.reportIv = (ImageView) convertView.findViewById(R.id.report_iv);
            holder.reportIv.setVisibility(View.VISIBLE);
            holder.continueReadingTv = (TextView) convertView.findViewById(R.id.continue_tv);
            holder.star1Iv = (ImageView) convertView.findViewById(R.id.star_iv1);
            holder.star2Iv = (ImageView) convertView.findViewById(R.id.star_iv2);
            holder.star3Iv = (ImageView) convertView.findViewById(R.id.star_iv3);
            holder.star4Iv = (ImageView) convertView.findViewById(R.id.star_iv4);
            holder.star5Iv = (ImageView) convertView.findViewById(R.id.star_iv5);
            // The holder is stored as the row's tag so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cleared first, because the later branches append to whatever text a recycled row already
        // holds.
        holder.typeTv.setText("");
        final Review review = reviews.get(pos);

        //check whether hairType is there or not
        int count = 0;
        // The count tallies which of the three fields are missing. Traces: hairType "Curly", cond1
        // "Dry", cond2 "Frizz" gives "Curly / #Dry #Frizz". "Curly" with only cond2 "Frizz" gives
        // "Curly / #Frizz". Only cond2 "Frizz" gives plain "Frizz".
        boolean hairType, cond1;
        if(review.getHairType() != null && !review.getHairType().equals(""))
        {
            hairType = true;
            holder.typeTv.setText(review.getHairType());
        }
        else
        {
            hairType = false;
            count++;
        }

        // then condition1
        if(review.getCond1() != null && !review.getCond1().equals(""))
        {
            cond1 = true;

            // condition1 is always hashed, separated by " / " when hairType is set
            if(hairType)
                holder.typeTv.append(" / #"+review.getCond1());
            else
                holder.typeTv.setText("#"+review.getCond1());
        }

        else
        {
            cond1 = false;
            count++;
        }

        //then condition2
        if(review.getCond2() != null && !review.getCond2().equals(""))
        {
            // hashed like condition1, except when it stands alone
            if(cond1)
                holder.typeTv.append(" #"+review.getCond2());
            else if(!cond1 && hairType)
                holder.typeTv.append(" / #"+review.getCond2());
            else
                holder.typeTv.setText(review.getCond2());
        }
        else
        {
            count++;
        }

        // if hairType & both condition1, condition2 are missing, hide the type view

        if(count == 3)
            holder.typeTv.setVisibility(View.GONE);
        else
            holder.typeTv.setVisibility(View.VISIBLE);

        // The input pattern expects milliseconds and a numeric zone offset such as +0000. The
        // output pattern is a short month, day, 12-hour time and AM/PM marker, shown in the
        // device's default time zone.
        SimpleDateFormat currentSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat desiredSdf = new SimpleDateFormat("MMM dd 'at' hh:mma");
        desiredSdf.setTimeZone(TimeZone.getDefault());

        Date date;
        try {
            // Any parse failure is only logged and the time text is not set. A null time also
            // lands here, because SimpleDateFormat.parse throws on null.
            date = currentSdf.parse(review.getTime());
            holder.timeTv.setText(desiredSdf.format(date));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        holder.nameTv.setText(review.getName());
        holder.commentTv.setText(review.getComment());

        // getLineCount is only valid after layout, so the check is posted to run once the comment
        // has been measured. More than five lines on a review that is not expanded shows the
        // continue link.
        holder.commentTv.post(new Runnable() {
            @Override
            public void run() {
                if(holder.commentTv.getLineCount() > 5 && !review.isExpanded())
                {
                    holder.continueReadingTv.setVisibility(View.VISIBLE);
                    holder.continueReadingTv.setEllipsize(TextUtils.TruncateAt.END);
                }
                else
                {
                    holder.continueReadingTv.setVisibility(View.GONE);
                    holder.continueReadingTv.setEllipsize(null);
                }
            }
        });



        // @profileName mentioned_statements are colored
        SpannableStringBuilder sb = new SpannableStringBuilder(review.getComment());
        // startIndices and mentionedUsers are parallel lists: entry i gives a mention's offset in
        // the comment and the user it names. The span covers "@" plus the name. For example, index
        // 6 and name "Ann" style characters 6 up to 10. setSpan throws if that range runs past the
        // end of the comment.
        for(int i=0; i<review.getStartIndices().size(); i++)
        {
            int index = review.getStartIndices().get(i);
            // A final copy of i lets the click span look up its own user once the loop has moved
            // on.
            final int mentionPos = i;
            int nameLength = ("@"+review.getMentionedUsers().get(i).getName()).length();

            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Fragment frag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", review.getMentionedUsers().get(mentionPos).getEmail());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Hides the default link underline; the color and bold come from the other two
                    // spans on the same range.
                    ds.setUnderlineText(false);
                }
            };

            sb.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), index, index+nameLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), index, index+nameLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(clickSpan, index, index+nameLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The builder is reset into the view on each pass, and the last pass carries every
            // span. LinkMovementMethod is what makes the ClickableSpans respond to taps. With no
            // mentions, the plain text set earlier stays.
            holder.commentTv.setText(sb);
            holder.commentTv.setMovementMethod(LinkMovementMethod.getInstance());

        }


        holder.continueReadingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the line cap on commentTv. Marking the Review as expanded stops the
                // posted check from showing the link again when this row is rebound.
                holder.continueReadingTv.setVisibility(View.GONE);
                holder.commentTv.setMaxLines(Integer.MAX_VALUE);
                review.setExpanded(true);
            }

        });


        //rating
        if(review.getRating() != null && !review.getRating().equals(""))
        {
            // Float.valueOf parses the rating, and a non-numeric string makes it throw. The stars'
            // selected states mark the filled ones; only the exact values 1 to 5 change them, for
            // example 3 selects the first three.
            holder.ratingLayout.setVisibility(View.VISIBLE);
            if(Float.valueOf(review.getRating()) == 1.0f)
            {
                holder.star1Iv.setSelected(true);
                holder.star2Iv.setSelected(false);
                holder.star3Iv.setSelected(false);
                holder.star4Iv.setSelected(false);
                holder.star5Iv.setSelected(false);
            }
            else if(Float.valueOf(review.getRating()) == 2.0f)
            {
                holder.star1Iv.setSelected(true);
                holder.star2Iv.setSelected(true);
                holder.star3Iv.setSelected(false);
                holder.star4Iv.setSelected(false);
                holder.star5Iv.setSelected(false);
            }
            else if(Float.valueOf(review.getRating()) == 3.0f)
            {
                holder.star1Iv.setSelected(true);
                holder.star2Iv.setSelected(true);
                holder.star3Iv.setSelected(true);
                holder.star4Iv.setSelected(false);
                holder.star5Iv.setSelected(false);
            }
            else if(Float.valueOf(review.getRating()) == 4.0f)
            {
                holder.star1Iv.setSelected(true);
                holder.star2Iv.setSelected(true);
                holder.star3Iv.setSelected(true);
                holder.star4Iv.setSelected(true);
                holder.star5Iv.setSelected(false);
            }
            else if(Float.valueOf(review.getRating()) == 5.0f)
            {
                holder.star1Iv.setSelected(true);
                holder.star2Iv.setSelected(true);
                holder.star3Iv.setSelected(true);
                holder.star4Iv.setSelected(true);
                holder.star5Iv.setSelected(true);
            }
        }
        else
        {
            // INVISIBLE rather than GONE, so the row keeps the rating's space.
            holder.ratingLayout.setVisibility(View.INVISIBLE);
        }


        //if image is present or not
        if(review.getUserImageId() != null && !review.getUserImageId().equals(""))
        {
            // Ids without "facebook" are treated as server file ids, and the URL is built from
            // FILE_URL plus the app code query. Other ids are used as full URLs with type=large
            // appended. A v value taken from the stored unique_millis, so a new value yields a new
            // URL.
            if(!review.getUserImageId().contains("facebook"))
            {

                String url = MyConstant.FILE_URL+review.getUserImageId()+"?X-BAASBOX-APPCODE="+MyConstant.APP_CODE;
                AQuery aQuery = new AQuery(holder.userImageIv);
                // Memory and file caching are both on. The target width is whatever the avatar
                // view measures at bind time.
                aQuery.id(holder.userImageIv).image(url, true, true, holder.userImageIv.getWidth(), 0, UtilFunctiion.imageCallback(url));
            }
            else {
                String url = review.getUserImageId()+"?type=large&v="+SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
                AQuery aQuery = new AQuery(holder.userImageIv);
                aQuery.id(holder.userImageIv).image(url, true, true, holder.userImageIv.getWidth(), 0);
            }
        }
        else
            holder.userImageIv.setImageResource(R.drawable.ic_launch);

        //  on ProfilePic Click
        holder.userImageIv.setTag(review.getEmail());
        holder.userImageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is read from the view's tag, which is rebound for each review, rather
                // than captured. A tap on the user's own avatar does nothing.
                if(!((String)view.getTag()).equals(SharedPreferenceWriter.getInstance(mContext).getString("email")))
                {
                    Fragment frag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email",(String)view.getTag());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        // on Profile Name Click
        holder.nameTv.setTag(review.getEmail());
        holder.nameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the avatar: only another user's name opens a profile.
                if(!((String)view.getTag()).equals(SharedPreferenceWriter.getInstance(mContext).getString("email")))
                {
                    Fragment frag = new ProfileFrag();
                    Bundle bundle = new Bundle();
                    bundle.putString("email",(String)view.getTag());
                    frag.setArguments(bundle);
                    transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        //if created by current user then hide both icons, else show Report
        if(review.getEmail().equals(writer.getString("email")))
        {
            holder.deleteIv.setVisibility(View.GONE);
            holder.reportIv.setVisibility(View.GONE);
        }else{
           holder.deleteIv.setVisibility(View.GONE);
            holder.reportIv.setVisibility(View.VISIBLE);
        }


        //delete/report menu, visibility change
        holder.menuIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the menu icons and the time label so only one of them is shown at a time.
                if(holder.menuLayout.getVisibility() == View.GONE)
                {
                    holder.menuLayout.setVisibility(View.VISIBLE);
                    holder.timeTv.setVisibility(View.GONE);
                }
                else
                {
                    holder.menuLayout.setVisibility(View.GONE);
                    holder.timeTv.setVisibility(View.VISIBLE);

                }
            }
        });


        // on Delete btn click
        holder.deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        // on Report Click
        holder.reportIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pos is captured at bind time, so the report refers to the row as it was when it
                // was bound.
                showReportDialog(pos);
            }
        });

        return convertView;
    }



    /**
     * Lists users in an untitled dialog through MentionsAdapter. Picking one closes the dialog and
     * opens that user's profile.
     */
    void showMentionDialog(final ArrayList<User> users)
    {
        ListView listView = new ListView(mContext);
        listView.setAdapter(new MentionsAdapter(mContext, users));
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.cancel();
                Fragment frag = new ProfileFrag();
                Bundle bundle = new Bundle();
                bundle.putString("email", users.get(position).getEmail());
                frag.setArguments(bundle);
                transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        dialog.show();
    }


     /*------------------------------------------Report Post Process-----------------------------*/

    void showReportDialog(final int pos)
    {
        // Confirmation dialog: OK starts the report chain for pos, and Cancel only closes the
        // dialog.
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.report_dialog);

        TextView okTv = (TextView) dialog.findViewById(R.id.ok_tv);
        TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs asynchronously, so closing the dialog right after does not stop
                // it.
                checkReportedPosts(pos);
                dialog.cancel();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Looks for an earlier report of this post by the current user. One or more matches shows
     * "already reported" and ends the chain. No match goes on to add the report, and a failed
     * query shows a network error. Both end branches cancel pDialog.
     */
    void checkReportedPosts(final int pos)
    {

        final String postId = reviews.get(pos).getId();
        String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
        // The placeholders are filled in order: the user's email, then the post id.
        BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?").whereParams(email, postId).criteria();
        pDialog.show();
        BaasDocument.fetchAll("Reported_Posts",filter, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    if (res.value().size() > 0) {
                        pDialog.cancel();
                        Toast.makeText(mContext,mContext.getString(R.string.already_reported),Toast.LENGTH_LONG).show();
                    }
                    else {
                        addToReportedPosts(pos);
                    }
                } else {
                    pDialog.cancel();
                    Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    void addToReportedPosts(final int pos)
    {
        // The report document stores only Post_Id. The save happens before loginAsAdmin, so it is
        // made while the user's own session is active. A failed save only cancels pDialog.
        final String postId = reviews.get(pos).getId();
        BaasDocument doc = new BaasDocument("Reported_Posts");
        doc.put("Post_Id",postId);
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


    void loginAsAdmin(final int pos)
    {
        // Logs in with the admin username and password from MyConstant. On failure the chain ends
        // with pDialog cancelled.
        BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
        admin.setPassword(MyConstant.ADMIN_PASSWORD);
        admin.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if(res.isSuccess())
                {
                    BaasUser admin = res.value();
                    // The mail sender's address, its password and the report recipient are read
                    // from the admin's private scope. report_email goes into preferences because
                    // SendMail reads it from there on its background thread.
                    JsonObject obj = admin.getScope(BaasUser.Scope.PRIVATE);
                    String email = obj.getString("email");
                    String pwd = obj.getString("Password");
                    SharedPreferenceWriter.getInstance(mContext).writeStringValue("report_email", obj.getString("report_email"));
                    // The params are sender address, password and post id, in that order. pDialog
                    // stays open until rollbackLogin finishes.
                    new SendMail().execute(email,pwd,reviews.get(pos).getId());
                }
                else{
                    pDialog.cancel();
                }
            }
        });
    }



    /**
     * Logs the original user back in with the stored email and the decrypted stored password.
     */
    void rollbackLogin()
    {
        String userEmail = SharedPreferenceWriter.getInstance(mContext).getString("email");
        String userPwd = SharedPreferenceWriter.getInstance(mContext).getString("pwd");

        BaasUser user = BaasUser.withUserName(userEmail);
        user.setPassword(new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, userPwd));
        user.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {

                // This callback closes the chain. The toast reports whether the re-login
                // succeeded; mail errors are only logged in SendMail.
                pDialog.cancel();
                Toast.makeText(mContext,mContext.getString(res.isSuccess() ? R.string.thanks_for_reporting : R.string.network_error),Toast.LENGTH_LONG).show();

            }
        });
    }


    /**
     * Sends the report mail off the main thread. Exceptions are caught and logged, so
     * onPostExecute and the re-login run whether or not the mail went out.
     */
    class SendMail extends AsyncTask<String,Void,Void>{
        @Override
        protected void onPostExecute(Void result) {
            rollbackLogin();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            try{
                GMailSender sender = new GMailSender(params[0], params[1]);
                // The arguments are the subject, a body naming the post id, a sender label and the
                // recipient stored as report_email.
                sender.sendMail("Reported Post", "Reported PostId - "+params[2],"Torvario",SharedPreferenceWriter.getInstance(mContext).getString("report_email"));
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Caches one row's views; it is stored as that row's tag when the row is inflated.
     */
    private class ViewHolder{
        public CircleImageView userImageIv;
        public TextView nameTv;
        public TextView typeTv;
        public TextView timeTv;
        public TextView commentTv;
        public LinearLayout ratingLayout;
        public ImageView menuIv;
        public LinearLayout menuLayout;
        public ImageView deleteIv;
        public ImageView reportIv;
        public TextView continueReadingTv;
        ImageView star1Iv;
        ImageView star2Iv;
        ImageView star3Iv;
        ImageView star4Iv;
        ImageView star5Iv;
    }
}
