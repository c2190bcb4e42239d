/*
 * Binds a mixed feed of posts to one row layout whose product, media and plain-text sections are
 * shown or hidden by post type, and runs row actions against a BaasBox backend. getView copies
 * author details from the users map into each Post, then wires taps that open profile, review,
 * editor or video fragments through the shared FragmentManager. Like, report and delete taps start
 * chains of asynchronous BaasBox calls. Their callbacks update the posts list, close the shared
 * progress dialog and call notifyDataSetChanged. A repeat like bumps the count of the newest
 * matching notification instead of creating another one.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.Rest;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvario.app.GCMPush;
import com.torvario.app.GMailSender;
import com.torvario.app.HairApp;
import com.torvario.app.HairApp.TrackerName;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Post;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.MyYouTubePlayerFrag;
import com.torvario.fragments.PostReviewFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.ReviewFrag;
import com.torvario.fragments.ReviewsFrag;
import com.torvario.fragments.WhatsOnFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expects mContext to be an Activity: getView inflates rows through it and the like callbacks cast
 * it to reach the HairApp tracker. Each position handed to a helper indexes into posts as the list
 * was when that row was bound.
 */
public class PostAdapter extends BaseAdapter{

	/**
	 * May be null; getView then binds nothing, and the constructor builds no progress dialog.
	 */
	Context mContext;
	/**
	 * Every navigation tap replaces the content of R.id.frame_container through this manager and
	 * adds the change to the back stack, so Back returns to the feed.
	 */
	FragmentManager manager;
	/**
	 * Set as the target fragment, with request code 101, of each fragment opened from a row.
	 */
	Fragment visibleFrag;
	/**
	 * Holds the latest transaction built by a tap; each tap overwrites it and commits it straight
	 * away.
	 */
	FragmentTransaction transaction;
	/**
	 * Shared with the caller, not copied. deletePost removes items from it and the like helpers
	 * change counts on its Post objects in place.
	 */
	ArrayList<Post> posts;
	/**
	 * Written by the media tap handler with the id parsed from the post link, just before the
	 * player fragment is opened.
	 */
	String videoId;
	/**
	 * One dialog for all request chains. The like, report and delete chains that call show() rely
	 * on a later callback in the same chain to cancel it.
	 */
	CircleProgressDialog pDialog ;
    SharedPreferenceWriter writer;

    /**
     * The current user's address, read once in the constructor. Ownership checks compare
     * post.getAuthor() against it or against a fresh read of the same preference.
     */
    String myEmail;

	/**
	 * Author profiles keyed by the value returned by post.getAuthor(). Rows whose author is
	 * missing keep whatever author fields their Post already holds.
	 */
	HashMap<String, User> users;

	public PostAdapter(Context mContext, FragmentManager manager, Fragment visibleFrag, ArrayList<Post> posts) {
		this.mContext = mContext;
		this.manager = manager;
		this.visibleFrag = visibleFrag;
		this.posts = posts;
        writer = SharedPreferenceWriter.getInstance(mContext);
        myEmail = writer.getString("email");

		users = new HashMap<String, User>();

		// The dialog is built only when there is a context. Canceling on outside touch is turned
		// off, so the user cannot dismiss it while a request runs.
		if(mContext != null){
			pDialog = new CircleProgressDialog(mContext);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setMessage(mContext.getString(R.string.please_wait));
		}
	}

	/**
	 * Adds or replaces one profile. Rows already on screen show it only after their next bind, for
	 * example after notifyDataSetChanged.
	 */
	public void addUser(String userId, User user){
		users.put(userId, user);
	}

	/**
	 * Swaps in the caller's map instead of merging. Earlier addUser entries are dropped, and later
	 * addUser calls write into the caller's map.
	 */
	public void addUsers(HashMap<String, User> users){
        this.users = users;
	}

	@Override
	public int getCount() {
		// Row count follows posts directly, so removals made by deletePost show up once
		// notifyDataSetChanged is called.
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Post itself; an index outside the list throws IndexOutOfBoundsException.
		return posts.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * Reuses the row view and its ViewHolder when the ListView passes one back, copies profile
	 * data into the Post, then fills only the section that matches getPostType(). The types are
	 * "Product", "Media", and anything else as a plain-text post. Each field and listener of the
	 * chosen section is set on every call, because rows are recycled across posts of different
	 * types and owners.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if(mContext != null){
			final ViewHolder holder;
			if(view == null){
				// Inflated with a null parent, and the holder is kept in the view's tag so a
				// recycled view skips the findViewById lookups.
				view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.post_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}

			// position is final so each listener below captures the index of the post bound now.
			final Post post = posts.get(position);


			// Changes the Post itself, so the copied author fields stay after the map changes. A
			// post whose author is not in the map keeps its earlier values.
			User postUser = users.get(post.getAuthor());
			if(postUser != null){
				post.setAuthorName(postUser.getName());
				post.setAuthorPic(postUser.getImageUrl());
				post.setAuthorCountry(postUser.getCountry());
				post.setAuthorHairType(postUser.getHairType());
				post.setAuthorCond1(postUser.getCond1());
				post.setAuthorCond2(postUser.getCond2());
			}

			// Plain-text branch: only the normal section is visible.
			if(!post.getPostType().equals("Product") && !post.getPostType().equals("Media")){
				
				holder.productView.setVisibility(View.GONE);
				holder.mediaView.setVisibility(View.GONE);
				holder.normalView.setVisibility(View.VISIBLE);

				// Cleared first so a recycled row never shows the previous post's name while this
				// one is filled.
				holder.normalProfileNameTv.setText("");
				// The placeholder covers the no-picture case here; a real picture is loaded
				// further below.
				if(post.getAuthorPic() == null || post.getAuthorPic().equals("")){
					holder.normalProfilePic.setImageResource(R.drawable.ic_launch);
				}
				// The info line is built as hair type, then " / #cond1", then " #cond2". Hair type
				// 4C with conditions Dry and Frizz gives "4C" then "4C / #Dry" then "4C / #Dry
				// #Frizz". Without a hair type, the first condition starts as "#Dry".
				holder.normalProfileInfoTv.setText("");
				String hairType;
				if(post.getAuthorHairType() != null && !post.getAuthorHairType().equals("")){
					hairType = post.getAuthorHairType();
					holder.normalProfileInfoTv.append(hairType);
				}
				String cond1 = null;
				if(post.getAuthorCond1() != null && !post.getAuthorCond1().equals("")){
					cond1 = post.getAuthorCond1();
					if(holder.normalProfileInfoTv.getText().toString().trim().length() > 0){
						holder.normalProfileInfoTv.append(" / #" + cond1);
					}else{
						holder.normalProfileInfoTv.append("#" + cond1);
					}
				}
				// When cond1 is absent the " / #" separator is used instead, so hair type 4C with
				// only Frizz gives "4C / #Frizz".
				if(post.getAuthorCond2() != null && !post.getAuthorCond2().equals("")){
					String cond2 = post.getAuthorCond2();
					if(cond1 != null){
						holder.normalProfileInfoTv.append(" #" + cond2);
					}else{
						holder.normalProfileInfoTv.append(" / #" + cond2);
					}
				}

				holder.normalProfileNameTv.setText(post.getAuthorName());
				// Plain text is set first so posts without mentions still show their description;
				// the loop replaces it with styled text when there are mentions.
				holder.normalPostTv.setText(post.getDesc());

				// getStartIndices() and getMentionedUsers() are read as parallel lists: index m
				// gives the start offset in the description and the user mentioned there. The span
				// covers "@" plus the user's name, so a mention of Ann starting at 3 covers
				// offsets 3 to 7.
				SpannableStringBuilder sb = new SpannableStringBuilder(post.getDesc());

                for(int m=0; m< post.getStartIndices().size(); m++) {
                	final int mentionPos = m;
                    int start = post.getStartIndices().get(m);
                    // A negative start marks a mention with no place in the text, so it gets no
                    // span.
                    if (start < 0)
                        continue;
                    User user = post.getMentionedUsers().get(m);
                    int end = start + ("@" + user.getName()).length();

                    // mentionPos is a per-iteration copy that the anonymous class can capture. A
                    // tap opens that mentioned user's profile with the row position and the header
                    // visibility.
                    ClickableSpan clickSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Fragment frag = new ProfileFrag();
                            frag.setTargetFragment(visibleFrag, 101);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", position);
                            bundle.putBoolean("visibility", MenuAct.headerVisible);
                            bundle.putString("email", post.getMentionedUsers().get(mentionPos).getEmail());
                            frag.setArguments(bundle);
                            transaction = manager.beginTransaction()
                                    .replace(R.id.frame_container, frag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Drops the default link underline, so mentions show only as bold blue
                            // text.
                            ds.setUnderlineText(false);
                        }
                    };

                    // All three spans share one range. INCLUSIVE_INCLUSIVE makes them grow when
                    // text is inserted at either edge.
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    sb.setSpan(clickSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.normalPostTv.setText(sb);
                    // LinkMovementMethod is what routes touches on the TextView to the
                    // ClickableSpan.
                    holder.normalPostTv.setMovementMethod(LinkMovementMethod.getInstance());
                }

				// Posted so that getLineCount() is read after the TextView has been laid out;
				// before layout it returns 0 and the prompt would never appear.
				holder.normalPostTv.post(new Runnable() {
					@Override
					public void run() {
						int lineCount = holder.normalPostTv.getLineCount();
						// A text over five lines shows the continue-reading prompt until its Post
						// is marked expanded. For example, a seven-line post shows it on first
						// bind.
						if(lineCount > 5 && !post.isExpanded()){
							holder.normalContinueReadingTv.setVisibility(View.VISIBLE);
							holder.normalContinueReadingTv.setEllipsize(TextUtils.TruncateAt.END);
						}else{
							holder.normalContinueReadingTv.setVisibility(View.GONE);
							holder.normalContinueReadingTv.setEllipsize(null);
						}
					}
				});

				holder.normalContinueReadingTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The expanded flag is stored on the Post, so the prompt stays hidden when
						// the row is rebound after scrolling.
						holder.normalContinueReadingTv.setVisibility(View.GONE);
						holder.normalPostTv.setMaxLines(Integer.MAX_VALUE);
						post.setExpanded(true);
					}
				});

				// Counts arrive as strings. "0" is shown as empty, so only non-zero counts appear
				// next to the icons.
				holder.normalCommentCountTv.setText(post.getReviewCount());
				if(post.getReviewCount().equals("0")){
					holder.normalCommentCountTv.setText("");
				}

				// Opens the text-post review screen for this post with its id, author and like
				// count.
				holder.normalCommentCountTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment frag = new PostReviewFrag();
						frag.setTargetFragment(visibleFrag, 101);
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						bundle.putBoolean("visibility", MenuAct.headerVisible);
						// An empty like count is passed as 0 rather than parsed.
						int postLikeCount = TextUtils.isEmpty(post.getLikeCount()) ? 0 : Integer.parseInt(post.getLikeCount());
						bundle.putInt("count", postLikeCount);
						bundle.putString("Post_Id", post.getPostId());
						bundle.putString("email", post.getAuthor());
						frag.setArguments(bundle);
						transaction = manager.beginTransaction()
								.replace(R.id.frame_container, frag);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});

				// Same rule as the comment count: "0" shows as an empty label.
				holder.normalLikeCountTv.setText(post.getLikeCount());
				if(post.getLikeCount().equals("0")){
					holder.normalLikeCountTv.setText("");
				}

				holder.normalLikeCountTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// false selects the text-post path of the like check.
						checkIfAlreadyLiked(position, false);
					}
				});

				// Author pictures come in two forms: a full address containing http, or a BaasBox
				// file id.
				if(post.getAuthorPic() != null && !post.getAuthorPic().equals("")){
                    if (post.getAuthorPic().contains("http")) {
                        // Full addresses get type and v parameters. The v value is the stored
                        // unique_millis, so the request URL changes whenever that stored value
                        // changes.
                        String authorPic = post.getAuthorPic() + "?type=large&v=" + SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
                        AQuery aq = new AQuery(holder.normalProfilePic);
                        aq.id(holder.normalProfilePic).image(authorPic);
                    } else {
                        // File ids are fetched from FILE_URL with the app code as a query
                        // parameter, with memory and file caching on.
                        String authorPic = MyConstant.FILE_URL + post.getAuthorPic() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                        AQuery aq = new AQuery(holder.normalProfilePic);
                        aq.id(holder.normalProfilePic).image(authorPic, true, true, 0, 0, UtilFunctiion.imageCallback(authorPic));
                    }
                }else{
					holder.normalProfilePic.setImageResource(R.drawable.ic_launch);
				}

				// Profile taps are wired only for other users' posts. For the user's own post both
				// listeners are cleared, because a recycled row could still hold a listener for
				// another author's post.
				if(!post.getAuthor().equals(writer.getString("email"))){

					holder.normalProfilePic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment frag = new ProfileFrag();
							frag.setTargetFragment(visibleFrag, 101);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putBoolean("visibility", MenuAct.headerVisible);
							bundle.putString("email", post.getAuthor());
							frag.setArguments(bundle);
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					});

					holder.normalProfileNameTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment frag = new ProfileFrag();
							frag.setTargetFragment(visibleFrag, 101);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putBoolean("visibility", MenuAct.headerVisible);
							bundle.putString("email", post.getAuthor());
							frag.setArguments(bundle);
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					});
				}else{
					// Null listeners also stop the views from reacting to taps on the user's own
					// post.
					holder.normalProfilePic.setOnClickListener(null);
					holder.normalProfileNameTv.setOnClickListener(null);
				}

				// Another user's post shows the menu layout with only the report icon and hides
				// the menu toggle. The user's own post hides that layout and shows edit, delete
				// and the toggle instead.
				if(!post.getAuthor().equals(myEmail)){
					holder.normalEditIv.setVisibility(View.GONE);
					holder.normalDeleteIv.setVisibility(View.GONE);
					holder.normalReportIv.setVisibility(View.VISIBLE);
					holder.normalMenuIv.setVisibility(View.GONE);
					holder.normalMenuLayout.setVisibility(View.VISIBLE);
				}else{
					holder.normalMenuLayout.setVisibility(View.GONE);
					holder.normalEditIv.setVisibility(View.VISIBLE);
					holder.normalDeleteIv.setVisibility(View.VISIBLE);
					holder.normalMenuIv.setVisibility(View.VISIBLE);
					holder.normalReportIv.setVisibility(View.GONE);
				}
				// Swaps the menu layout with the icons layout. The icons layout becomes INVISIBLE
				// rather than GONE, so it keeps its space in the row.
				holder.normalMenuIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(holder.normalMenuLayout.getVisibility() == View.GONE){
							holder.normalMenuLayout.setVisibility(View.VISIBLE);
							holder.normalIconsLayout.setVisibility(View.INVISIBLE);
						}else{
							holder.normalMenuLayout.setVisibility(View.GONE);
							holder.normalIconsLayout.setVisibility(View.VISIBLE);
						}
					}
				});
				// Reporting first asks for confirmation in a dialog.
				holder.normalReportIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showReportDialog(position);
					}
				});

				// Deleting first asks for confirmation in a dialog.
				holder.normalDeleteIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showConfirmationDialog(position);
					}
				});

				holder.normalEditIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Restores the icons layout before the feed is replaced by the editor.
						holder.normalIconsLayout.setVisibility(View.VISIBLE);
						editPost(position);
					}
				});

			}else if(post.getPostType().equals("Product")){

				// Product branch: only the product section is visible.
				holder.productView.setVisibility(View.VISIBLE);
				holder.mediaView.setVisibility(View.GONE);
				holder.normalView.setVisibility(View.GONE);

				// The natural badge follows isChemFree() and is set both ways, so a recycled row
				// is reset.
				if(post.isChemFree()){
					holder.productNaturalIv.setVisibility(View.VISIBLE);
				}else{
					holder.productNaturalIv.setVisibility(View.GONE);
				}

				// The name is cleared first and then set from the Post, or left empty when the
				// name is missing.
				holder.productProfileNameTv.setText("");
				if(post.getAuthorName() != null && !post.getAuthorName().equals("")){
					holder.productProfileNameTv.setText(post.getAuthorName());
				}else{
					holder.productProfileNameTv.setText("");
				}
				// Same info-line rules as the text branch: "4C / #Dry #Frizz" for hair type 4C
				// with both conditions.
				holder.productProfileInfoTv.setText("");
				String hairType;
				if(post.getAuthorHairType() != null && !post.getAuthorHairType().equals("")){
					hairType = post.getAuthorHairType();
					holder.productProfileInfoTv.append(hairType);
				}
				String cond1 = null;
				if(post.getAuthorCond1() != null && !post.getAuthorCond1().equals("")){
					cond1 = post.getAuthorCond1();
					if(holder.productProfileInfoTv.getText().toString().trim().length() > 0){
						holder.productProfileInfoTv.append(" / #" + cond1);
					}else{
						holder.productProfileInfoTv.append("#" + cond1);
					}
				}
				if(post.getAuthorCond2() != null && !post.getAuthorCond2().equals("")){
					String cond2 = post.getAuthorCond2();
					if(cond1 != null){
						holder.productProfileInfoTv.append(" #" + cond2);
					}else{
						holder.productProfileInfoTv.append(" / #" + cond2);
					}
				}

				// CENTER_CROP is reset on every bind because the no-image branch switches this
				// view to CENTER.
				holder.productIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A product picture is a BaasBox file id loaded with caching; without one the
				// bitmap is cleared so a recycled row shows no old image.
				if(post.getImageId() != null && !post.getImageId().equals("")){
					String imageUrl = MyConstant.FILE_URL + post.getImageId() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
					AQuery aq = new AQuery(holder.productIv);
					aq.id(holder.productIv).image(imageUrl, true, true, 0, 0, UtilFunctiion.imageCallback(imageUrl));
				}else{
					holder.productIv.setImageBitmap(null);
					holder.productIv.setScaleType(ImageView.ScaleType.CENTER);
				}

				// Needs both brand and product name. Brand Shea with product Curl Cream reads
				// "Shea / Curl Cream".
				if(post.getProductName() != null && post.getBrandName() != null){
					holder.productNameTv.setText(post.getBrandName() + " / " + post.getProductName());
				}else{
					holder.productNameTv.setText("");
				}

				// Cleared before setting, so a null type leaves the label empty.
				holder.productTypeTv.setText("");
				if(post.getProductType() != null){
					holder.productTypeTv.setText(post.getProductType());
				}

				holder.productRatingCountTv.setText("");
				// A rating of 0 shows as empty. Other ratings get one decimal in the default
				// locale; 3.66 becomes "3.7".
				if (post.getRating() != 0) {
					holder.productRatingCountTv.setText("" + String.format("%.1f", post.getRating()));
				}

				// Review and like counts hide "0" the same way as in the text branch.
				holder.productCommentCountTv.setText(post.getReviewCount());
				if(post.getReviewCount().equals("0")){
					holder.productCommentCountTv.setText("");
				}

				holder.productLikeCountTv.setText(post.getLikeCount());
				if(post.getLikeCount().equals("0")){
					holder.productLikeCountTv.setText("");
				}

				holder.productDeleteIv.setVisibility(View.GONE);

				holder.productLikeCountTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// true selects the product path of the like check.
						checkIfAlreadyLiked(position, true);
					}
				});

				// Opens the product review screen. It passes the like count as a string under
				// "count", the average and original ratings, the product id, review count and
				// author.
				holder.productCommentCountTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment frag = new ReviewFrag();
						frag.setTargetFragment(visibleFrag, 101);
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						bundle.putBoolean("visibility", MenuAct.headerVisible);
						bundle.putString("count", post.getLikeCount());
						bundle.putDouble("avgRating", post.getRating());
						bundle.putString("originalRating", post.getOriginalRating());
						bundle.putString("Product_Id", posts.get(position).getPostId());
						bundle.putString("Product_Review_Count", posts.get(position).getReviewCount());
						bundle.putString("email", posts.get(position).getAuthor());
						bundle.putString("product_email", posts.get(position).getAuthor());
						frag.setArguments(bundle);
						transaction = manager.beginTransaction()
								.replace(R.id.frame_container, frag);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});

				// Same two picture forms as the text branch: a full address with the v parameter,
				// or a BaasBox file id.
				if(post.getAuthorPic() != null && !post.getAuthorPic().equals("")){
                    if (post.getAuthorPic().contains("http")) {
                        String authorPic = post.getAuthorPic() + "?type=large&v=" + SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
                        AQuery aq = new AQuery(holder.productProfilePic);
                        aq.id(holder.productProfilePic).image(authorPic);
                    } else {
                        String authorPic = MyConstant.FILE_URL + post.getAuthorPic() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                        AQuery aq = new AQuery(holder.productProfilePic);
                        aq.id(holder.productProfilePic).image(authorPic, true, true, 0, 0, UtilFunctiion.imageCallback(authorPic));
                    }
                }else {
					holder.productProfilePic.setImageResource(R.drawable.ic_launch);
				}

				// The report icon and profile taps exist only on other users' products. Own
				// products hide the report icon and clear the listeners, so a recycled row does
				// not open another author's profile.
				if(!post.getAuthor().equals(writer.getString("email"))){
					holder.productReportIv.setVisibility(View.VISIBLE);
					holder.productProfilePic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment frag = new ProfileFrag();
							frag.setTargetFragment(visibleFrag, 101);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putBoolean("visibility", MenuAct.headerVisible);
							bundle.putString("email", post.getAuthor());
							frag.setArguments(bundle);
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					});
					holder.productProfileNameTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment frag = new ProfileFrag();
							frag.setTargetFragment(visibleFrag, 101);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putBoolean("visibility", MenuAct.headerVisible);
							bundle.putString("email", post.getAuthor());
							frag.setArguments(bundle);
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					});
				}else{
					holder.productReportIv.setVisibility(View.GONE);
					holder.productProfilePic.setOnClickListener(null);
					holder.productProfileNameTv.setOnClickListener(null);
				}

				holder.productReportIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showReportDialog(position);
					}
				});

				// Another user's product shows the menu layout and hides the toggle. The user's
				// own product hides the menu layout and shows delete and the toggle.
				if(!post.getAuthor().equals(myEmail)){
					holder.productDeleteIv.setVisibility(View.GONE);
					holder.productMenuIv.setVisibility(View.GONE);
					holder.productMenuLayout.setVisibility(View.VISIBLE);
				}else{
					holder.productMenuLayout.setVisibility(View.GONE);
					holder.productDeleteIv.setVisibility(View.VISIBLE);
					holder.productMenuIv.setVisibility(View.VISIBLE);
				}

				// Here the icons layout is set to GONE when the menu opens, so its space
				// collapses.
				holder.productMenuIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(holder.productMenuLayout.getVisibility() == View.GONE){
							holder.productMenuLayout.setVisibility(View.VISIBLE);
							holder.productIconsLayout.setVisibility(View.GONE);
						}else{
							holder.productMenuLayout.setVisibility(View.GONE);
							holder.productIconsLayout.setVisibility(View.VISIBLE);
						}
					}
				});

				// A tap on the product image opens it full screen.
				holder.productIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The id is checked again, so a tap on a row without an image does
						// nothing.
						if(post.getImageId() != null && !post.getImageId().equals("")){
							String imageUrl = MyConstant.FILE_URL + post.getImageId() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
							showImagePreview(imageUrl);
						}
					}
				});
				// Delete goes through the confirmation dialog.
				holder.productDeleteIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showConfirmationDialog(position);
					}
				});

			}else if(post.getPostType().equals("Media")){

				// Media branch: only the media section is visible.
				holder.productView.setVisibility(View.GONE);
				holder.mediaView.setVisibility(View.VISIBLE);
				holder.normalView.setVisibility(View.GONE);

				// An empty or missing author name clears the label, so a recycled row never shows
				// another author.
				if(post.getAuthorName() != null && !post.getAuthorName().equals("")){
					holder.mediaProfileNameTv.setText(post.getAuthorName());
				}else{
					holder.mediaProfileNameTv.setText("");
				}
				// Placeholder for the no-picture case; real pictures load further below.
				if(post.getAuthorPic() == null || post.getAuthorPic().equals("")){
					holder.mediaProfilePic.setImageResource(R.drawable.ic_launch);
				}
				// Same info-line rules as the other branches.
				holder.mediaProfileInfoTv.setText("");
				String hairType;
				if(post.getAuthorHairType() != null && !post.getAuthorHairType().equals("")){
					hairType = post.getAuthorHairType();
					holder.mediaProfileInfoTv.append(hairType);
				}
				String cond1 = null;
				if(post.getAuthorCond1() != null && !post.getAuthorCond1().equals("")){
					cond1 = post.getAuthorCond1();
					if(holder.mediaProfileInfoTv.getText().toString().trim().length() > 0){
						holder.mediaProfileInfoTv.append(" / #" + cond1);
					}else{
						holder.mediaProfileInfoTv.append("#" + cond1);
					}
				}
				if(post.getAuthorCond2() != null && !post.getAuthorCond2().equals("")){
					String cond2 = post.getAuthorCond2();
					if(cond1 != null){
						holder.mediaProfileInfoTv.append(" #" + cond2);
					}else{
						holder.mediaProfileInfoTv.append(" / #" + cond2);
					}
				}

				// Each count is shown only when present, and "0" shows as empty.
				if(post.getReviewCount() != null){
					holder.mediaCommentCountTv.setText("" + post.getReviewCount());
					if(post.getReviewCount().equals("0")){
						holder.mediaCommentCountTv.setText("");
					}
				}
				if(post.getLikeCount() != null){
					holder.mediaLikeCountTv.setText("" + post.getLikeCount());
					if(post.getLikeCount().equals("0")){
						holder.mediaLikeCountTv.setText("");
					}
				}

				// The tag text is the media name when one is set.
				if(post.getMediaName() != null && !post.getMediaName().equals("")){
					holder.mediaTagTv.setText(post.getMediaName());
				}

				// Same two picture forms as the other branches.
				if(post.getAuthorPic() != null && !post.getAuthorPic().equals("")){
                    if (post.getAuthorPic().contains("http")) {
                        String authorPic = post.getAuthorPic() + "?type=large&v=" + SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
                        AQuery aq = new AQuery(holder.mediaProfilePic);
                        aq.id(holder.mediaProfilePic).image(authorPic);
                    } else {
                        String authorPic = MyConstant.FILE_URL + post.getAuthorPic() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                        AQuery aq = new AQuery(holder.mediaProfilePic);
                        aq.id(holder.mediaProfilePic).image(authorPic, true, true, 0, 0, UtilFunctiion.imageCallback(authorPic));
                    }
				}else{
					holder.mediaProfilePic.setImageResource(R.drawable.ic_launch);
				}

				holder.mediaIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Image ids containing youtube.com, http: or https: are treated as video links.
				// The play icon is shown and a thumbnail is loaded from YOUTUBE_THUMBNAIL_URL +
				// video id + "/0.jpg".
				if(post.getImageId() != null){
					if(post.getImageId().contains("youtube.com") || post.getImageId().contains("http:") || post.getImageId().contains("https:")){
						String videoId;
						String url = post.getImageId();
						holder.videoIconIv.setVisibility(View.VISIBLE);
						if(url.contains("v=")){
                            if (url.contains("&")) {
                                try {
                                    videoId = url.substring(url.indexOf("v=") + 2, url.indexOf("&"));
                                } catch (Exception e){
                                    videoId = url.substring(url.indexOf("v=") + 2, url.length());
                                }
                            } else {
                                videoId = url.substring(url.indexOf("v=") + 2, url.length());
                            }
							String imageUrl = MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg";
							AQuery aq = new AQuery(holder.mediaIv);
							aq.id(holder.mediaIv).image(imageUrl, true, true, 0, 0);
						}else if(url.contains("https:") && url.indexOf("https:") != 0){
							url = url.substring(url.indexOf("https:"), url.length());
							videoId = url.substring(url.lastIndexOf("/") + 1);
							String imageUrl = MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg";
							AQuery aq = new AQuery(holder.mediaIv);
							aq.id(holder.mediaIv).image(imageUrl, true, true, 0, 0);
						}else{
							videoId = url.substring(url.lastIndexOf("/") + 1);
							String imageUrl = MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg";
							AQuery aq = new AQuery(holder.mediaIv);
							aq.id(holder.mediaIv).image(imageUrl, true, true, 0, 0);
						}
					}else{
						// Non-link ids are BaasBox files. INVISIBLE hides the play icon but keeps
						// its space.
						holder.videoIconIv.setVisibility(View.INVISIBLE);
						String imageUrl = MyConstant.FILE_URL + post.getImageId() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
						AQuery aq = new AQuery(holder.mediaIv);
						aq.id(holder.mediaIv).image(imageUrl, true, true, 0, 0, UtilFunctiion.imageCallback(imageUrl));
					}
				}

				// Sets the media image width to the first value returned by
				// UtilFunctiion.getDeviceDimen on every bind.
				holder.mediaIv.getLayoutParams().width = UtilFunctiion.getDeviceDimen(mContext)[0];

				holder.mediaIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tap repeats link detection with its own rules and stores the parsed
						// id in the videoId field before opening the player.
						if(post.getImageId() != null){
							if(post.getImageId().contains("youtube.com")){
								String url = post.getImageId();
                                if (url.indexOf("&", url.indexOf("v=")) > 0) {
                                    videoId = url.substring(url.indexOf("v=") + 2, url.indexOf("&", url.indexOf("v=")));
                                } else {
                                    videoId = url.substring(url.indexOf("v=") + 2, url.length());
                                }
								// The player fragment opens only when the YouTube app package is
								// installed; otherwise a toast is shown and the feed stays.
								boolean appInstalled = UtilFunctiion.isAppInstalled("com.google.android.youtube", mContext);
								if(appInstalled){
									Fragment frag = MyYouTubePlayerFrag.newInstance(videoId, position);
									frag.setTargetFragment(visibleFrag, 101);
									FragmentTransaction transaction = manager.beginTransaction()
											.replace(R.id.frame_container, frag);
									transaction.addToBackStack(null);
									transaction.commit();
								}else{
									Toast.makeText(mContext, mContext.getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
								}
							}else if(post.getImageId().contains("http://youtu.") || post.getImageId().contains("https://youtu.")){
								String url = post.getImageId();
								videoId = url.substring(url.lastIndexOf("/")+1, url.length());
								boolean appInstalled = UtilFunctiion.isAppInstalled("com.google.android.youtube", mContext);
								if(appInstalled){
									Fragment frag = MyYouTubePlayerFrag.newInstance(videoId, position);
									frag.setTargetFragment(visibleFrag, 101);
									FragmentTransaction transaction = manager.beginTransaction()
											.replace(R.id.frame_container, frag);
									transaction.addToBackStack(null);
									transaction.commit();
								}else{
									Toast.makeText(mContext, mContext.getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
								}

							}else if(post.getImageId().contains("https:")){
								String url = post.getImageId();
								url = url.substring(url.indexOf("https:"), url.length());
								videoId = url.substring(url.lastIndexOf("/")+1);
								boolean appInstalled = UtilFunctiion.isAppInstalled("com.google.android.youtube", mContext);
								if(appInstalled){
									Fragment frag = MyYouTubePlayerFrag.newInstance(videoId, position);
									frag.setTargetFragment(visibleFrag, 101);
									FragmentTransaction transaction = manager.beginTransaction()
											.replace(R.id.frame_container, frag);
									transaction.addToBackStack(null);
									transaction.commit();
								}else{
									Toast.makeText(mContext, mContext.getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
								}
							}else{
                                // Remaining ids are BaasBox files shown in the full-screen preview
                                // dialog.
                                String imageUrl = MyConstant.FILE_URL + post.getImageId() + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
                                showImagePreview(imageUrl);
							}
						}
					}
				});

				holder.mediaLikeCountTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Media likes use their own server check, with post type media.
						checkIfAlreadyLikedMedia(position);
					}
				});

				holder.mediaCommentCountTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the media review screen with the like count as an int; an empty
						// count becomes 0.
						Fragment frag = new ReviewsFrag();
						frag.setTargetFragment(visibleFrag, 101);
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						bundle.putBoolean("visibility", MenuAct.headerVisible);
						bundle.putInt("count", TextUtils.isEmpty(post.getLikeCount()) ? 0 : Integer.parseInt(post.getLikeCount()));
						bundle.putString("Post_Id", post.getPostId());
						bundle.putString("email", post.getAuthor());
						frag.setArguments(bundle);
						FragmentTransaction transaction = manager.beginTransaction()
								.replace(R.id.frame_container, frag);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});

				// As in the other branches, report and profile taps are set for other users'
				// posts. They are cleared for the user's own posts so recycled rows do not keep
				// stale listeners.
				if(!post.getAuthor().equals(writer.getString("email"))){
					holder.mediaReportIv.setVisibility(View.VISIBLE);
					holder.mediaProfilePic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment frag = new ProfileFrag();
							frag.setTargetFragment(visibleFrag, 101);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putBoolean("visibility", MenuAct.headerVisible);
							bundle.putString("email", post.getAuthor());
							frag.setArguments(bundle);
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					});
					holder.mediaProfileNameTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment frag = new ProfileFrag();
							frag.setTargetFragment(visibleFrag, 101);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putBoolean("visibility", MenuAct.headerVisible);
							bundle.putString("email", post.getAuthor());
							frag.setArguments(bundle);
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					});

				}else{
					holder.mediaReportIv.setVisibility(View.GONE);
					holder.mediaProfilePic.setOnClickListener(null);
					holder.mediaProfileNameTv.setOnClickListener(null);
				}

				holder.mediaReportIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showReportDialog(position);
					}
				});

				if(!post.getAuthor().equals(myEmail)){
					holder.mediaDeleteIv.setVisibility(View.GONE);
					holder.mediaMenuIv.setVisibility(View.GONE);
					holder.mediaMenuLayout.setVisibility(View.VISIBLE);
				}else{
					holder.mediaMenuLayout.setVisibility(View.GONE);
					holder.mediaDeleteIv.setVisibility(View.VISIBLE);
					holder.mediaMenuIv.setVisibility(View.VISIBLE);
				}

				// Same toggle as the product menu: the icons layout collapses to GONE while the
				// menu is open.
				holder.mediaMenuIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(holder.mediaMenuLayout.getVisibility() == View.GONE){
							holder.mediaMenuLayout.setVisibility(View.VISIBLE);
							holder.mediaIconsLayout.setVisibility(View.GONE);
						}else{
							holder.mediaMenuLayout.setVisibility(View.GONE);
							holder.mediaIconsLayout.setVisibility(View.VISIBLE);
						}
					}
				});
				holder.mediaDeleteIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showConfirmationDialog(position);
					}
				});

			}

		}
		// When mContext is null nothing is bound, and the incoming view, which may be null, is
		// returned.
		return view;
	}

	/**
	 * Holds every child view of the row once, so findViewById runs only when a row is inflated.
	 * The row layout contains all three sections; getView shows one and hides the other two.
	 */
	static class ViewHolder{

		View productView;
		View mediaView;
		View normalView;

		//-----------------------------------------Product Item
		CircleImageView productProfilePic;
		TextView productProfileNameTv;
		TextView productProfileInfoTv;

		ImageView productIv;

		TextView productNameTv;
		TextView productTypeTv;

		TextView productRatingCountTv;
		TextView productCommentCountTv;
		TextView productLikeCountTv;

		ImageView productNaturalIv;
		ImageView productReportIv;
		ImageView productDeleteIv;

		ImageView productMenuIv;
		LinearLayout productMenuLayout;

		LinearLayout productIconsLayout;

		//-----------------------------------------Media Item
		CircleImageView mediaProfilePic;
		TextView mediaProfileNameTv;
		TextView mediaProfileInfoTv;

		ImageView mediaIv;
		ImageView videoIconIv;

		TextView mediaTagTv;
		TextView mediaLikeCountTv;
		TextView mediaCommentCountTv;

		ImageView mediaReportIv;
		ImageView mediaDeleteIv;

		ImageView mediaMenuIv;
		LinearLayout mediaMenuLayout;

		LinearLayout mediaIconsLayout;

		//------------------------------------------Normal Item
		CircleImageView normalProfilePic;
		TextView normalProfileNameTv;
		TextView normalProfileInfoTv;

		TextView normalPostTv;
		TextView normalContinueReadingTv;

		TextView normalLikeCountTv;
		TextView normalCommentCountTv;

		ImageView normalReportIv;
		ImageView normalEditIv;
		ImageView normalDeleteIv;

		ImageView normalMenuIv;
		LinearLayout normalMenuLayout;

		RelativeLayout normalIconsLayout;

		/**
		 * The casts must match the layout. The normal icons container is a RelativeLayout, while
		 * the product and media ones are LinearLayouts; a mismatch throws ClassCastException when
		 * the holder is built.
		 */
		public ViewHolder(View view) {

			productView = view.findViewById(R.id.product_view);
			mediaView = view.findViewById(R.id.media_view);
			normalView = view.findViewById(R.id.normal_view);

			//------------Product Item
			productProfilePic = (CircleImageView) view.findViewById(R.id.product_profile_iv);
			productProfileNameTv = (TextView) view.findViewById(R.id.product_profile_name_tv);
			productProfileInfoTv = (TextView) view.findViewById(R.id.product_profile_summary_tv);

			productIv = (ImageView) view.findViewById(R.id.product_iv);

			productNameTv = (TextView) view.findViewById(R.id.product_name_tv);
			productTypeTv = (TextView) view.findViewById(R.id.product_type_tv);

			productRatingCountTv = (TextView) view.findViewById(R.id.product_rating_count_tv);
			productCommentCountTv = (TextView) view.findViewById(R.id.product_comment_tv);
			productLikeCountTv = (TextView) view.findViewById(R.id.product_like_tv);

			productNaturalIv = (ImageView) view.findViewById(R.id.product_chem_free_iv);
			productReportIv = (ImageView) view.findViewById(R.id.product_report_iv);
			productDeleteIv = (ImageView) view.findViewById(R.id.product_delete_iv);

			productMenuIv = (ImageView) view.findViewById(R.id.product_menu_iv);
			productMenuLayout = (LinearLayout) view.findViewById(R.id.product_menu_layout);

			productIconsLayout = (LinearLayout) view.findViewById(R.id.product_icons_ll);

			//-----------Media Item
			mediaProfilePic = (CircleImageView) view.findViewById(R.id.media_profile_iv);
			mediaProfileNameTv = (TextView) view.findViewById(R.id.media_profile_name_tv);
			mediaProfileInfoTv = (TextView) view.findViewById(R.id.media_profile_summary_tv);

			mediaIv = (ImageView) view.findViewById(R.id.media_iv);
			videoIconIv = (ImageView) view.findViewById(R.id.video_icon_iv);

			mediaTagTv = (TextView) view.findViewById(R.id.media_tag_tv);

			mediaLikeCountTv = (TextView) view.findViewById(R.id.media_like_count_tv);
			mediaCommentCountTv = (TextView) view.findViewById(R.id.media_comment_count_tv);

			mediaReportIv = (ImageView) view.findViewById(R.id.media_report_iv);
			mediaDeleteIv = (ImageView) view.findViewById(R.id.media_delete_iv);

			mediaMenuIv = (ImageView) view.findViewById(R.id.media_menu_iv);
			mediaMenuLayout = (LinearLayout) view.findViewById(R.id.media_menu_layout);

			mediaIconsLayout = (LinearLayout) view.findViewById(R.id.media_icons_ll);

			//-----------Normal Item
			normalProfilePic = (CircleImageView) view.findViewById(R.id.normal_profile_iv);
			normalProfileNameTv = (TextView) view.findViewById(R.id.normal_profile_name_tv);
			normalProfileInfoTv = (TextView) view.findViewById(R.id.normal_profile_summary_tv);

			normalPostTv = (TextView) view.findViewById(R.id.post_tv);
			normalContinueReadingTv = (TextView) view.findViewById(R.id.continue_tv);

			normalLikeCountTv = (TextView) view.findViewById(R.id.normal_like_count_tv);
			normalCommentCountTv = (TextView) view.findViewById(R.id.normal_comments_count_tv);

			normalReportIv = (ImageView) view.findViewById(R.id.normal_report_iv);
			normalEditIv = (ImageView) view.findViewById(R.id.normal_edit_iv);
			normalDeleteIv = (ImageView) view.findViewById(R.id.normal_delete_iv);

			normalMenuIv = (ImageView) view.findViewById(R.id.normal_menu_iv);
			normalMenuLayout = (LinearLayout) view.findViewById(R.id.normal_menu_layout);

			normalIconsLayout = (RelativeLayout) view.findViewById(R.id.normal_icons_ll);
		}
	}

	/**
	 * Shows a dialog with no title that lists users through MentionsAdapter. Tapping one closes
	 * the dialog and opens that user's profile, passing pos as the feed position.
	 */
	void showMentionDialog(final ArrayList<User> users, final int pos){

        ListView lv = new ListView(mContext);
        lv.setAdapter(new MentionsAdapter(mContext, users));
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.cancel();
                Fragment frag = new ProfileFrag();
                frag.setTargetFragment(visibleFrag, 101);
                Bundle bundle = new Bundle();
                bundle.putInt("position", pos);
                bundle.putBoolean("visibility", MenuAct.headerVisible);
                bundle.putString("email", users.get(position).getEmail());
                frag.setArguments(bundle);
                transaction = manager.beginTransaction()
                        .replace(R.id.frame_container, frag);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        dialog.show();
	}

	/**
	 * Asks the product.checkIfAlreadyLiked plugin whether the like was toggled on, sending the
	 * current user, the post id and type product or text. A data value of "'true'" (quotes
	 * included) counts as a new like and anything else as an unlike. The local count moves by one
	 * either way and the list refreshes; a failed request only shows a toast.
	 */
	void checkIfAlreadyLiked(final int pos, final boolean isProduct){

		// Both ids are read before the request, while pos still points at the tapped post.
		final String postId = posts.get(pos).getPostId();
		// userId is the post owner, who receives the like notification, not the current user.
		final String userId = posts.get(pos).getAuthor();

		// Shown before the request; both result branches cancel it.
		pDialog.show();

		String postType;
		if(isProduct){
			postType = "product";
		}else{
			postType = "text";
		}
		BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/product.checkIfAlreadyLiked", new JsonObject().put("userId", writer.getString("email")).put("postId", postId).put("postType", postType), true, new BaasHandler<JsonObject>() {
			@Override
			public void handle(BaasResult<JsonObject> res) {
				if (res.isSuccess()) {
					// Notification types are capitalised, Product or Post, unlike the lowercase
					// types sent to the plugin.
					String postType;
					if(isProduct){
						postType = "Product";
					}else{
						postType = "Post";
					}

					String status = res.value().getString("data");

					// A new like notifies the owner and counts as one more local like. Product
					// posts use getPostId() as the notification's post id, while text posts use
					// getId().
					if(status.equals("'true'")){
						if(isProduct){
							//add to notification history
							addToNotificationHistory("liked your post.", postId, userId, postType);
							posts.get(pos).increaseLikeCount();

							// Natural products are tracked under a separate label,
							// LikeProductPostNatural.
							boolean isChemFree = posts.get(pos).isChemFree();
							String trackName = "LikeProductPost";
							if(status.equals("'true'")){
								if(isChemFree){
									trackName = "LikeProductPostNatural";
								}
								Tracker t = ((HairApp)((Activity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
								t.send(new HitBuilders.EventBuilder().setCategory("Product Page").setAction("Post").setLabel(trackName).setValue(1).build());
							}

						}else{
							addToNotificationHistory("liked your post.", posts.get(pos).getId(), userId, postType);
							posts.get(pos).increaseLikeCount();
							Tracker t = ((HairApp)((Activity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
							t.send(new HitBuilders.EventBuilder().setCategory("Text Post Page").setAction("Post").setLabel("LikeTextPost").setValue(1).build());
						}
					}else{
						// Any other reply is treated as an unlike: the local count drops by one
						// and no notification is touched.
						posts.get(pos).decreaseLikeCount();
					}
					pDialog.cancel();
					// The refresh redraws the counts from the changed Post.
					notifyDataSetChanged();
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Creates a Likes document for the current user. Once it is saved, the owner is notified
	 * unless they are the liker, update access is granted, and updateProductLikeCount or
	 * updatePostLikeCount raises the stored count. A separate query raises Like_Count in the
	 * owner's User_Info document; the two requests run independently.
	 */
	void createProductLikeEntry(final int pos, final boolean isProduct){

		final String postId = posts.get(pos).getPostId();
		final String userId = posts.get(pos).getAuthor();

		BaasDocument doc = new BaasDocument("Likes");
		doc.put("Post_Id", postId);
		doc.put("User_id", myEmail);

		// IGNORE_VERSION saves without checking the document version.
		doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){

					String postType;
					if(isProduct){
						postType = "Product";
					}else{
						postType = "Post";
					}
					// Self-likes produce no notification.
					if(!userId.equals(SharedPreferenceWriter.getInstance(mContext).getString("email"))){
						if(isProduct){
							//add to notification history
							addToNotificationHistory("liked your post.", postId, userId, postType);
						}else{
							addToNotificationHistory("liked your post.", posts.get(pos).getId(), userId, postType);
						}
					}

					grantPublicAccessToDoc(result.value());
					// The update helpers cancel the progress dialog at the end of the chain.
					if(isProduct){
						updateProductLikeCount(pos, true);
					}else{
						updatePostLikeCount(pos, true);
					}
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The owner's total is read, raised by one and written back without waiting for the like
		// save. 12 becomes 13, and a missing Like_Count reads as 0.
		BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?").whereParams(userId).criteria();
		BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						BaasDocument userDoc = result.value().get(0);
						int dbLikeCount = userDoc.getInt("Like_Count", 0);
						dbLikeCount = dbLikeCount +1;
						userDoc.put("Like_Count", dbLikeCount);
						userDoc.save(NOOP);
					}
				}
			}
		});
	}

	/**
	 * Reverse of createProductLikeEntry. It finds the current user's Likes document for the post
	 * and deletes it through deleteLikeEntry, and separately lowers the owner's User_Info
	 * Like_Count by one.
	 */
	void removeProductLikeEntry(final int pos, final boolean isProduct){

		final String postId = posts.get(pos).getPostId();
		final String userId = posts.get(pos).getAuthor();

		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=? AND User_id=?").whereParams(postId, myEmail).criteria();
		BaasDocument.fetchAll("Likes", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					BaasDocument doc = result.value().get(0);
					deleteLikeEntry(pos, doc, isProduct);
				}else{
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?").whereParams(userId).criteria();
		BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						BaasDocument userDoc = result.value().get(0);
						int dbLikeCount = userDoc.getInt("Like_Count", 0);
						dbLikeCount = dbLikeCount -1;
						userDoc.put("Like_Count", dbLikeCount);
						userDoc.save(NOOP);
					}
				}
			}
		});
	}

	/**
	 * After the like document is deleted, the stored count of the product or text post is lowered.
	 * A failed delete only shows a toast.
	 */
	void deleteLikeEntry(final int pos, BaasDocument doc, final boolean isProduct){
		doc.delete(new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
				if(result.isSuccess()){
					if(isProduct){
						updateProductLikeCount(pos, false);
					}else{
						updatePostLikeCount(pos, false);
					}
				}else{
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Reads the Products document, changes Product_Like_Count by one and saves it. Only after that
	 * save does it update the local Post, grant update access and close the dialog. An empty or
	 * "0" count is treated as 0, so "" plus one gives "1".
	 */
	void updateProductLikeCount(final int pos, final boolean increase){

		String postId = posts.get(pos).getPostId();
		BaasDocument.fetch("Products", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {

				// A failed fetch ends the chain here and closes the dialog.
				if(!result.isSuccess()){
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
					return;
				}

				BaasDocument doc = result.value();
				if(increase){

					// A new like is tracked with the natural label when the stored
					// Product_Chem_Free flag is true.
					boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);
					String trackName = "LikeProductPost";
					if(isChemFree){
						trackName = "LikeProductPostNatural";
					}
					Tracker t = ((HairApp)((Activity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory("Product Page").setAction("Post").setLabel(trackName).setValue(1).build());
				}

				String likeCount = doc.getString("Product_Like_Count");
				if(likeCount.equals("") || likeCount.equals("0")){
					likeCount = "0";
				}
				String prodLikeCount;
				if(increase){
					prodLikeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
				}else{
					prodLikeCount = String.valueOf(Integer.parseInt(likeCount) - 1);
				}

				// The count is written back as a string, the same form it was read in.
				doc.put("Product_Like_Count", prodLikeCount);
				doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> result) {
						if(result.isSuccess()){

							if(increase){
								posts.get(pos).increaseLikeCount();
							}else{
								posts.get(pos).decreaseLikeCount();
							}

							// Update access is granted again after each save.
							grantPublicAccessToDoc(result.value());
							pDialog.cancel();
							notifyDataSetChanged();
						}else{
							pDialog.cancel();
							Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
						}
					}
				});

				/*Update Product Like Count for Talk Post*/
				updateTalkPostLikeCount(posts.get(pos).getId(), prodLikeCount);
			}
		});
	}

	/**
	 * Copies a like-count string onto the first Talk_Posts document whose Post_Id matches. No
	 * match or a failed query changes nothing, and the save result is ignored.
	 */
	void updateTalkPostLikeCount(String postId, final String likeCount){

		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id =?").whereParams(postId).criteria();
		BaasDocument.fetchAll("Talk_Posts", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						BaasDocument doc = result.value().get(0);
						doc.put("Like_Count", likeCount);
						doc.save(NOOP);
					}
				}
			}	
		});
	}

	/**
	 * Same flow as updateProductLikeCount, using Text_Posts and its Like_Count field. Only an
	 * empty count is treated as 0, and the Talk_Posts copy is keyed by getPostId() rather than
	 * getId().
	 */
	void updatePostLikeCount(final int pos, final boolean increase){
		final String postId = posts.get(pos).getPostId();
		BaasDocument.fetch("Text_Posts", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
					if(increase){
						// The tracking hit is sent once the fetch succeeds, before the new count
						// is saved.
						String trackName = "LikeTextPost";
						Tracker t = ((HairApp)((Activity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder().setCategory("Text Post Page").setAction("Post").setLabel(trackName).setValue(1).build());
					}
					BaasDocument doc = result.value();
					String likeCount = doc.getString("Like_Count");
					if(likeCount.equals("")){
						likeCount = "0";
					}
					String postLikeCount;
					if(increase){
						postLikeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
					}else{
						postLikeCount = String.valueOf(Integer.parseInt(likeCount) - 1);
					}
					doc.put("Like_Count", postLikeCount);
					doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
						@Override
						public void handle(BaasResult<BaasDocument> result) {
							if(result.isSuccess()){

								if(increase){
									posts.get(pos).increaseLikeCount();
								}else{
									posts.get(pos).decreaseLikeCount();
								}

								grantPublicAccessToDoc(result.value());
								pDialog.cancel();
								notifyDataSetChanged();
							}else{
								pDialog.cancel();
								Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
							}
						}
					});

					/*Update Like Count for Talk Post*/
					updateTalkPostLikeCount(posts.get(pos).getPostId(), postLikeCount);

				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Media version of the like check. A "'true'" reply notifies the owner unless they are the
	 * liker, sends a tracking hit and adds one locally; any other reply subtracts one. The new
	 * total comes from the local count, so "4" becomes "5", and is copied to Talk_Posts keyed by
	 * getPostId().
	 */
	void checkIfAlreadyLikedMedia(final int pos){

        final String userId = SharedPreferenceWriter.getInstance(mContext).getString("email");
		final String postId = posts.get(pos).getPostId();

		pDialog.show();

		BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/product.checkIfAlreadyLiked", new JsonObject().put("userId", userId).put("postId", postId).put("postType", "media"), true, new BaasHandler<JsonObject>() {
			@Override
			public void handle(BaasResult<JsonObject> res) {
				if (res.isSuccess()) {

					Tracker t = ((HairApp)((Activity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);


					// Self-likes produce no notification.
					if(res.value().getString("data").equals("'true'") && !posts.get(pos).getAuthor().equals(SharedPreferenceWriter.getInstance(mContext).getString("email"))){
						String postType = "Media";
						//add to notification history
						addToNotificationHistory("liked your post.", postId, posts.get(pos).getAuthor(), postType);
					}

					String likeCount = posts.get(pos).getLikeCount();
					// An empty local count is read as 0 before the change.
					if(likeCount.equals("")){
						likeCount = "0";
					}
					String freshLikeCount;
					if(res.value().getString("data").equals("'true'")){
						t.send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Post").setLabel("LikeMediaPost").setValue(1).build());
						freshLikeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
						posts.get(pos).increaseLikeCount();
					}else{
						freshLikeCount = String.valueOf(Integer.parseInt(likeCount) - 1);
						posts.get(pos).decreaseLikeCount();
					}
					// The Talk_Posts copy is written without waiting, and the dialog closes right
					// after.
					updateTalkPostLikeCount(posts.get(pos).getPostId(), freshLikeCount);
					pDialog.cancel();
					notifyDataSetChanged();
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Creates a Media_Likes document for the current user. After it is saved, the owner is
	 * notified unless they are the liker, a hit is tracked, update access is granted and
	 * updateMediaLikeCount raises the stored count. Separately, the owner's User_Info Like_Count
	 * goes up by one.
	 */
	void createMediaLikeEntry(final int pos){

        final String userId = SharedPreferenceWriter.getInstance(mContext).getString("email");
		final String postId = posts.get(pos).getPostId();

		BaasDocument doc = new BaasDocument("Media_Likes");
		doc.put("Post_Id", postId);
		doc.put("User_id", userId);
		doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){

					if(!posts.get(pos).getAuthor().equals(SharedPreferenceWriter.getInstance(mContext).getString("email"))){
						String postType = "Media";
						//add to notification history
						addToNotificationHistory("liked your post.", postId, posts.get(pos).getAuthor(), postType);
					}

					Tracker t = ((HairApp)((Activity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Post").setLabel("LikeMediaPost").setValue(1).build());
					grantPublicAccessToDoc(result.value());
					updateMediaLikeCount(pos, true);
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?").whereParams(posts.get(pos).getAuthor()).criteria();
		BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						BaasDocument userDoc = result.value().get(0);
						int dbLikeCount = userDoc.getInt("Like_Count", 0);
						dbLikeCount = dbLikeCount +1;
						userDoc.put("Like_Count", dbLikeCount);
						userDoc.save(NOOP);
					}
				}
			}
		});
	}

	/**
	 * Finds the current user's Media_Likes document for the post and deletes it through
	 * deleteMediaLikeEntry; when there is none it only closes the dialog. The owner's User_Info
	 * Like_Count is lowered by one in a separate request.
	 */
	void removeMediaLikeEntry(final int pos){

		final String userId = SharedPreferenceWriter.getInstance(mContext).getString("email");
		final String postId = posts.get(pos).getPostId();

		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id =? AND User_id =?").whereParams(postId, userId).criteria();
		BaasDocument.fetchAll("Media_Likes", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						BaasDocument doc = result.value().get(0);
						deleteMediaLikeEntry(pos, doc);
					}else{
						pDialog.cancel();
					}
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?").whereParams(posts.get(pos).getAuthor()).criteria();
		BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						BaasDocument userDoc = result.value().get(0);
						int dbLikeCount = userDoc.getInt("Like_Count", 0);
						dbLikeCount = dbLikeCount -1;
						userDoc.put("Like_Count", dbLikeCount);
						userDoc.save(NOOP);
					}
				}
			}
		});
	}

	/**
	 * Lowers the stored media count after a successful delete.
	 */
	void deleteMediaLikeEntry(final int pos, BaasDocument doc){
		doc.delete(new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
				if(result.isSuccess()){
					updateMediaLikeCount(pos, false);
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Reads the Media document, changes Media_Like_Count by one and saves it. Empty, "0" or
	 * negative stored values are first reset to "0", so "-3" plus one gives "1". The local Post
	 * changes only after the save succeeds.
	 */
	void updateMediaLikeCount(final int pos, final boolean increase){
		String postId = posts.get(pos).getPostId();
		BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
					BaasDocument mediaDoc = result.value();
					String likeCount = mediaDoc.getString("Media_Like_Count");
					if(likeCount.equals("") || likeCount.equals("0") || likeCount.contains("-")){
						likeCount = "0";
					}
					String postLikeCount;
					if(increase){
						postLikeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
					}else{
						postLikeCount = String.valueOf(Integer.parseInt(likeCount) - 1);
					}
					mediaDoc.put("Media_Like_Count", postLikeCount);
					mediaDoc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
						@Override
						public void handle(BaasResult<BaasDocument> result) {
							if(result.isSuccess()){
								if(increase){
									posts.get(pos).increaseLikeCount();
								}else{
									posts.get(pos).decreaseLikeCount();
								}

								grantPublicAccessToDoc(result.value());
								pDialog.cancel();
								notifyDataSetChanged();
							}else{
								pDialog.cancel();
								Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
							}
						}
					});

					/*Update Media Like Count for Talk Post*/
					updateTalkPostLikeCount(posts.get(pos).getId(), postLikeCount);
				}
			}
		});
	}

	/**
	 * Adds the media post to Favorite_Media only when the current user has no entry for it yet, so
	 * repeated calls create no duplicates. A failed query adds nothing.
	 */
	void findInFavorite(final String mediaPostId){
        final String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?").whereParams(email, mediaPostId).criteria();
		BaasDocument.fetchAll("Favorite_Media", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if (result.isSuccess()) {
					if(result.value().size() == 0){
						addToFavorites(mediaPostId);
					}
				}
			}
		});
	}

	/**
	 * Saves a Favorite_Media document for the post and, once it is saved, lets the registered role
	 * read it.
	 */
	void addToFavorites(String mediaPostId){
		BaasDocument doc = new BaasDocument("Favorite_Media");
		doc.put("Post_Id", mediaPostId);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
					result.value().grantAll(Grant.READ, "registered", BaasHandler.NOOP);
				}
			}
		});
	}

	/**
	 * Grants UPDATE on the document to the registered role and ignores the outcome, so other
	 * registered users can save changes to it, such as new like counts.
	 */
	void grantPublicAccessToDoc(final BaasDocument doc){
		doc.grantAll(Grant.UPDATE, "registered", new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
			}
		});
	}

	/**
	 * Confirms a report with the report_dialog layout. OK starts checkReportedPosts and closes the
	 * dialog; Cancel only closes it.
	 */
	void showReportDialog(final int pos){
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
	 * Allows one report per user and post. An existing Reported_Posts document from the current
	 * user shows the already-reported toast; otherwise addToReportedPosts runs. The progress
	 * dialog opened here stays up until the report chain ends or fails.
	 */
	void checkReportedPosts(final int pos){

		String postId;
		if(posts.get(pos).getPostType().equals("Post")){
			postId = posts.get(pos).getPostId();
		}else{
			postId = posts.get(pos).getPostId();
		}
        final String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?").whereParams(email, postId).criteria();
		
		pDialog.show();

		BaasDocument.fetchAll("Reported_Posts", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					if(result.value().size() > 0){
						pDialog.cancel();
						Toast.makeText(mContext, mContext.getString(R.string.already_reported), Toast.LENGTH_LONG).show();
					}else{
						addToReportedPosts(pos);
					}
				}else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Saves the report document with the post id. On success the chain continues to loginAsAdmin;
	 * on failure the dialog closes without a message.
	 */
	void addToReportedPosts(final int pos){
		String postId = posts.get(pos).getPostId();
		BaasDocument doc = new BaasDocument("Reported_Posts");
		doc.put("Post_Id", postId);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
					loginAsAdmin(pos);
				}else{
					pDialog.cancel();
				}
			}
		});
	}

	// Logs in as the admin account to read the mail credentials used for the report mail.
	void loginAsAdmin(final int pos){
		BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
		admin.setPassword(MyConstant.ADMIN_PASSWORD);
		admin.login(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> result) {
				if(result.isSuccess()){
					BaasUser adminUser = result.value();
					JsonObject obj = adminUser.getScope(BaasUser.Scope.PRIVATE);
					String email = obj.getString("email");
					String pwd = obj.getString("Password");
					writer.writeStringValue("report_email", obj.getString("report_email"));
					new SendMail().execute(email, pwd, posts.get(pos).getPostId());
				}else{
					pDialog.cancel();
				}
			}
		});
	}

	/**
	 * Ends the report chain: logs the current user back in with the stored name and decrypted
	 * password, then closes the dialog and shows the thank-you toast, or the network error toast
	 * if login fails.
	 */
	void rollbackLogin(){

        final String userEmail = SharedPreferenceWriter.getInstance(mContext).getString("email");
		String userPwd = SharedPreferenceWriter.getInstance(mContext).getString("pwd");

		BaasUser user = BaasUser.withUserName(userEmail);
		user.setPassword(new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, userPwd));
		user.login(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> result) {
				pDialog.cancel();
				Toast.makeText(mContext, mContext.getString(result.isSuccess() ? R.string.thanks_for_reporting : R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Reuses report_dialog with the delete title. OK calls deletePost before the dialog closes.
	 */
	void showConfirmationDialog(final int pos){
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.report_dialog);
		TextView titleTv = (TextView) dialog.findViewById(R.id.report_tv);
		titleTv.setText(mContext.getString(R.string.dialog_title_delete_post));
		TextView okTv = (TextView) dialog.findViewById(R.id.ok_tv);
		TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);
		okTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                deletePost(pos);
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
	 * Deletes a post of any type through the adapter.deleteAll plugin, sending the post id and a
	 * type of product, media or text. On success the item at pos is removed from posts and the
	 * list refreshes.
	 */
	void deletePost(final int pos){

		pDialog.show();
		Post post = posts.get(pos);
		String postType;
		if(post.getPostType().equals("Product")){
			postType = "product";
		}else if(post.getPostType().equals("Media")){
			postType = "media";
		}else{
			postType = "text";
		}
		BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/adapter.deleteAll", new JsonObject().put("id", post.getPostId()).put("postType", postType), true, new BaasHandler<JsonObject>() {
			@Override
			public void handle(BaasResult<JsonObject> res) {
				if (res.isSuccess()) {
					// Removing by index shifts later posts down one place; on refresh the rows
					// rebind and capture their new positions.
					posts.remove(pos);
					notifyDataSetChanged();
					pDialog.cancel();
				} else {
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Deletes a Text_Posts document, then its Post_Reviews. A failure closes the dialog and skips
	 * the reviews.
	 */
	void deleteTextPost(final String postId){
		BaasDocument.delete("Text_Posts", postId, new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
				if(result.isSuccess()){
					deletePostReviews(postId);
				}else{
					pDialog.cancel();
				}
			}
		});
	}

	/**
	 * Deletes each matching review without waiting for or checking the results.
	 */
	void deletePostReviews(String postId){
		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id = ?").whereParams(postId).criteria();
		BaasDocument.fetchAll("Post_Reviews", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					for(int i=0; i<result.value().size(); i++){
						BaasDocument doc = result.value().get(i);
						doc.delete(NOOP);
					}
				}
			}
		});
	}

	/**
	 * After the Products document is deleted, removes its image file, the current user's favorite
	 * entry, and its reviews and likes. None of these run if the delete fails.
	 */
	void deleteProduct(final String productId, final String imageId){
		BaasDocument.delete("Products", productId, new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
				if(result.isSuccess()){
					removeImage(imageId);
					removeProductFromFavorites(productId);
					deleteProductReviews(productId);
				}
			}
		});
	}

	/**
	 * Product overload: checks Favorite_Products for the current user and adds an entry with the
	 * author only when none exists.
	 */
	void findInFavorite(final String productPostId, final String productPostAuthor){
        final String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?").whereParams(email, productPostId).criteria();
		BaasDocument.fetchAll("Favorite_Products", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if (result.isSuccess()) {
					if(result.value().size() == 0){
						addProductToFavorites(productPostId, productPostAuthor);
					}
				}
			}
		});
	}

	/**
	 * Saves the favorite with the product id and author, then links it to the product under the
	 * favourites label and lets registered users read it.
	 */
	void addProductToFavorites(final String productPostId, final String productPostAuthor){
		BaasDocument doc = new BaasDocument("Favorite_Products");
		doc.put("Post_Id", productPostId);
		doc.put("Post_Author", productPostAuthor);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
					BaasLink.create("favourites", result.value().getId(), productPostId, 0, NOOP);
					result.value().grantAll(Grant.READ, "registered", BaasHandler.NOOP);
				}
			}
		});
	}

	/**
	 * Deletes only the first of the current user's Favorite_Products entries for the product.
	 */
	void removeProductFromFavorites(String productId){
        String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?").whereParams(email, productId).criteria();
		BaasDocument.fetchAll("Favorite_Products", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if (result.isSuccess()) {
					if(result.value().size() > 0){
						BaasDocument doc = result.value().get(0);
						doc.delete(NOOP);
					}
				}
			}
		});
	}

	/**
	 * Removes every Reviews document with this Product_Id and every Likes document with this
	 * Post_Id, in two independent requests.
	 */
	void deleteProductReviews(String productId){
		BaasQuery.Criteria reviewFilter = BaasQuery.builder().where("Product_Id=?").whereParams(productId).criteria();
		BaasQuery.Criteria likeFilter = BaasQuery.builder().where("Post_Id=?").whereParams(productId).criteria();
		BaasDocument.fetchAll("Reviews", reviewFilter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					List<BaasDocument> docs = result.value();
					for(int i=0; i < docs.size(); i++){
						BaasDocument doc = docs.get(i);
						doc.delete(NOOP);
					}
				}
			}
		});
		BaasDocument.fetchAll("Likes", likeFilter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					List<BaasDocument> docs = result.value();
					for(int i=0; i < docs.size(); i++){
						BaasDocument doc = docs.get(i);
						doc.delete(NOOP);
					}
				}
			}
		});
	}

	/**
	 * After the Media document is deleted, removes its image file, its Media_Likes and its
	 * Media_Reviews.
	 */
	void deleteMedia(final String mediaId, final String imageId){

		BaasDocument.delete("Media", mediaId, new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
				if(result.isSuccess()){
					removeImage(imageId);
					deleteLikeEntryForMedia(mediaId);
					deleteReviewsHashtagForMedia(mediaId);
				}
			}
		});
	}

	void deleteLikeEntryForMedia(String mediaId){
		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=?").whereParams(mediaId).criteria();
		BaasDocument.fetchAll("Media_Likes", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					List<BaasDocument> likesDocs = result.value();
					for(int i=0; i<likesDocs.size(); i++){
						BaasDocument doc = likesDocs.get(i);
						doc.delete(NOOP);
					}
				}
			}
		});
	}

	void deleteReviewsHashtagForMedia(String id){
		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=?").whereParams(id).criteria();
		BaasDocument.fetchAll("Media_Reviews", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					List<BaasDocument> docs = result.value();
					for(int i=0; i<docs.size(); i++){
						BaasDocument doc = docs.get(i);
						doc.delete(NOOP);
					}
				}
			}
		});
	}

	/**
	 * Null or empty ids are skipped, and the result of the file delete is ignored.
	 */
	void removeImage(String imageId){
		if(imageId != null && !imageId.equals("")){
			BaasFile.delete(imageId, new BaasHandler<Void>() {
				@Override
				public void handle(BaasResult<Void> result) {
				}
			});

		}
	}

	/**
	 * Shows a full-width dialog with a transparent background that loads the image at the given
	 * URL with caching on; the close icon dismisses it.
	 */
	void showImagePreview(String userImage) {
		final Dialog fullImgDialog = new Dialog(mContext);
		fullImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullImgDialog.setContentView(R.layout.dialog_home_image_user);
		WindowManager.LayoutParams params = fullImgDialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		fullImgDialog.getWindow().setAttributes(params);
		fullImgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ImageView uImg = (ImageView) fullImgDialog.findViewById(R.id.iv_userImage);
		AQuery aq = new AQuery(uImg);
		aq.id(uImg).image(userImage, true, true, 0, 0, UtilFunctiion.imageCallback(userImage));
		ImageView closeIv = (ImageView) fullImgDialog.findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fullImgDialog.cancel();
			}
		});
		fullImgDialog.show();
	}

	/**
	 * Opens WhatsOnFrag for editing, with the Post as a Parcelable, type Post and return set to
	 * true, and adds the change to the back stack.
	 */
	void editPost(int pos){
		Post post = posts.get(pos);

		Fragment frag = new WhatsOnFrag();
		frag.setTargetFragment(visibleFrag, 101);
		Bundle bundle = new Bundle();
		bundle.putInt("position", pos);
		bundle.putBoolean("visibility", MenuAct.headerVisible);
		bundle.putBoolean("return", true);
		bundle.putParcelable("Post", post);
		bundle.putString("type", "Post");
		frag.setArguments(bundle);
		transaction = manager.beginTransaction();
		transaction.replace(R.id.frame_container, frag);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Looks for the current user's Like notification to this owner on this post and type, newest
	 * first by Time. If one exists its count is raised; otherwise a new one is created and pushed.
	 * A failed query does neither.
	 */
	void addToNotificationHistory(final String msg, final String postId, final String postOwner, final String postType){
        final String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?").whereParams(email, postId, postType, postOwner, "Like").orderBy("Time desc").criteria();
		BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> result) {
				if(result.isSuccess()){
					List<BaasDocument> docs = result.value();
					if(docs.size() > 0){
						BaasDocument doc = docs.get(0);
						editNotificationCount(doc);
					}else{
						createNotificationEntry(msg, postId, postOwner, postType);
					}
				}
			}
		});
	}

	/**
	 * Stores an unread Like notification with Count "1" and the current time in milliseconds.
	 * After saving, it pushes "<name> liked your post!" to the owner through GCMPush and grants
	 * update access.
	 */
	void createNotificationEntry(final String msg, String postId, final String postOwner, String postType){
		BaasDocument doc = new BaasDocument("Notifications");
		doc.put("To_Id", postOwner);
		doc.put("Post_Type", postType);
		doc.put("Post_Id", postId);
		doc.put("Message", msg);
		doc.put("Status", "Unread");
		doc.put("Temp_Status", "Unread");
		doc.put("Type", "Like");
		doc.put("Count", "1");
		doc.put("Time", System.currentTimeMillis());
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
                    String pushMsg = SharedPreferenceWriter.getInstance(mContext).getString("name") + " liked your post!";

                    String name = SharedPreferenceWriter.getInstance(mContext).getString("name");
                    String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
                    JsonObject msgObj = new JsonObject();
                    msgObj.put("push_msg", pushMsg);
                    msgObj.put("push_from_id", email);
                    msgObj.put("push_id", "");
                    msgObj.put("push_from_name", name);
                    msgObj.put("Image_Id", "");
                    // The push type is the second entry of PUSH_TYPES_ARR.
                    msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[1]);

                    GCMPush.sendPush(mContext, postOwner, msgObj);

					grantAllAccess(result.value());
				}
			}
		});
	}

	/**
	 * Count is stored as a string, so "3" becomes "4". A non-numeric value makes parseInt throw
	 * before anything is saved.
	 */
	void editNotificationCount(BaasDocument doc){
		int count = Integer.parseInt(doc.getString("Count"));
		count++;
		doc.put("Count", ""+count);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if(result.isSuccess()){
					grantAllAccess(result.value());
				}
			}
		});
	}

	/**
	 * Grants UPDATE to the registered role like grantPublicAccessToDoc, so the owner's side can
	 * later change Status or Count.
	 */
	void grantAllAccess(BaasDocument doc){
		doc.grantAll(Grant.UPDATE, "registered", new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> result) {
			}
		});
	}

	/**
	 * Sends the report mail off the main thread. Its params are the sender account, that account's
	 * password and the post id, in that order. Errors are only printed, so onPostExecute still
	 * calls rollbackLogin and the report chain ends.
	 */
	class SendMail extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			rollbackLogin();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				GMailSender sender = new GMailSender(params[0], params[1]);
				// The recipient is the report_email value that was stored in preferences before
				// this task started.
				sender.sendMail("Reported Post",
						"Reported PostId - " + params[2],
						"Example App",
						SharedPreferenceWriter.getInstance(mContext).getString("report_email"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
