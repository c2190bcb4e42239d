/*
 * Binds a list of media posts to list rows and runs each row action against the BaasBox backend:
 * liking, favorites, like notifications, deletion, reporting, and opening reviews, profiles, a
 * video player or an image preview. albums and mediaDocs are parallel lists read by the same
 * position, and users supplies author details that getView copies into each Media. Each action
 * starts in a click listener created in getView that captures the row position. The like, delete
 * and report chains show the shared pDialog, chain asynchronous BaasHandler callbacks, and cancel
 * the dialog on their success and failure paths. Reporting signs in as another account, mails the
 * post id from a background task, then signs the current user back in.
 */
package com.torvario.adapters;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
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
import com.baasbox.android.Rest;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.app.GCMPush;
import com.torvario.app.GMailSender;
import com.torvario.app.HairApp;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Media;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.MyYouTubePlayerFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.ReviewsFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Needs mContext to be an Activity: the constructor takes its LayoutInflater from it, and the like
 * flow reaches the Application through it for analytics.
 */
public class MediaPostAdapter extends BaseAdapter{
	
	Context mContext;
	/**
	 * Row data. Position i here must match position i in mediaDocs, because like counts, favorites
	 * and reports read the document at the same index, and deletion removes the same index from
	 * both.
	 */
	ArrayList<Media> albums;
	FragmentManager manager;
	Fragment frag;
	/**
	 * Author details keyed by email. getView copies a match into the Media, so the copied values
	 * stay on the Media even after the map loses that entry.
	 */
	HashMap<String,User> users; 
	ArrayList<BaasDocument> mediaDocs;
	/**
	 * Written by the media click handler just before the player opens; getView's thumbnail code
	 * uses its own local videoId instead.
	 */
	String videoId;
	/**
	 * One dialog shared by the like, delete and report flows; whichever flow is running closes it.
	 */
	CircleProgressDialog pDialog;
	LayoutInflater inflater;
	/**
	 * Filled only by rollbackLogin, from the stored email and encrypted password.
	 */
	String userEmail,userPwd;
	SharedPreferenceWriter writer;
	
	public MediaPostAdapter(Context context, FragmentManager manager, Fragment frag,
			ArrayList<Media> media, ArrayList<BaasDocument> docs) {
		this.mContext  = context;
		this.albums = media;
		this.manager = manager;
		this.frag = frag;
		users = new HashMap<String, User>();
		mediaDocs = docs;
		
		pDialog = new CircleProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(mContext.getString(R.string.please_wait));
		inflater = ((Activity)mContext).getLayoutInflater();
		
		writer = SharedPreferenceWriter.getInstance(mContext);
	}
	
	/**
	 * Only stores the entry. Rows pick it up on their next bind, since nothing here refreshes the
	 * list.
	 */
	public void addUser(String email, User user){
		users.put(email, user);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int arg0) {
		return albums.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row only when there is no recycled view to reuse; the ViewHolder kept as the
		// tag spares repeated findViewById lookups on later binds.
		if(v==null){
			v = inflater.inflate(R.layout.post_media, null);
			holder = new ViewHolder(v);
			v.setTag(holder);
		}
		else
			holder = (ViewHolder) v.getTag();
		
		final Media media = albums.get(position);
		User user = users.get(media.getEmail());
		// Copies the author details into the Media itself, so later binds still show them without
		// a users entry.
		if(user!=null){
			media.setUserName(user.getName());
			media.setUserImgUrl(user.getImageUrl());
			media.setUserCountry(user.getCountry());
			media.setUserHairType(user.getHairType());
			media.setUserCond1(user.getCond1());
			media.setUserCond2(user.getCond2());
		}
			
		if(media.getUserName()!=null&&!media.getUserName().equals(""))
			holder.mediaProfileNameTv.setText(media.getUserName());
		else
			holder.mediaProfileNameTv.setText("");
		
		if(media.getUserImgUrl()==null||media.getUserImgUrl().equals("")){
			holder.mediaProfilePic.setImageResource(R.drawable.ic_launch);
		}
		
		
		// Cleared first because recycled rows keep old text. The parts then join, so hair type
		// Curly with cond1 dry and cond2 frizz gives "Curly / #dry #frizz".
		holder.mediaProfileInfoTv.setText("");
		if(media.getUserHairType()!=null && !media.getUserHairType().equals("")){
			String hairType = media.getUserHairType();
			holder.mediaProfileInfoTv.append(hairType);
		}
		
		if(media.getUserCond1()!=null && !media.getUserCond1().equals("")){
			String cond1 = media.getUserCond1();
			holder.mediaProfileInfoTv.append(" / #"+cond1);
		}
		
		if(media.getUserCond2()!=null && !media.getUserCond2().equals("")){
			String cond2 = media.getUserCond2();
			holder.mediaProfileInfoTv.append(" #"+cond2);
		}
		
		// A count of 0 shows as empty text; a count of 3 shows as "3". The same rule applies to
		// likes below.
		holder.mediaCommentCountTv.setText(""+media.getReviewCount());
		if(media.getReviewCount()==0)
			holder.mediaCommentCountTv.setText("");
		holder.mediaLikeCountTv.setText(""+media.getLikeCount());
		if(media.getLikeCount()==0)
			holder.mediaLikeCountTv.setText("");
		
		if(media.getName()!=null && !media.getName().equals(""))
			holder.mediaTagTv.setText(media.getName());
		
		// Posts by the current user take the picture from the user's stored preferences rather
		// than from the Media.
		if(media.getEmail().equals(writer.getString("email"))){
			if(writer.getBoolean("fb_login")){
				
				// With fb_login set, image_id is loaded directly as a URL with type=large.
				// Appending unique_millis changes the URL whenever that stored value changes, so
				// AQuery's URL-keyed caches hand back the picture for the new URL rather than an
				// earlier one.
				String img_id = writer.getString("image_id");
				img_id = img_id+"?type=large&v="+SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
				AQuery aq = new AQuery(holder.mediaProfilePic);
				aq.id(holder.mediaProfilePic).image(img_id, true, true, holder.mediaProfilePic.getWidth(), 0);
			}
			else{
				
				if(!writer.getString("image_id").equals("")){
					
					String img_id = writer.getString("image_id");
					// Otherwise image_id is a backend file id, turned into a download URL that
					// carries the app code.
					img_id = MyConstant.FILE_URL+img_id+"?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
					AQuery aq = new AQuery(holder.mediaProfilePic);
					aq.id(holder.mediaProfilePic).image(img_id, true, true, holder.mediaProfilePic.getWidth(), 0, UtilFunctiion.imageCallback(img_id));
				}
				else{
					holder.mediaProfilePic.setImageResource(R.drawable.ic_launch);
				}
			}
		}
		else if(media.getUserImgUrl()!=null && !media.getUserImgUrl().equals("")){
			AQuery aq = new AQuery(holder.mediaProfilePic);
			aq.id(holder.mediaProfilePic).image(media.getUserImgUrl(), true, true, holder.mediaProfilePic.getWidth(), 0);
		}
		else 
			holder.mediaProfilePic.setImageResource(R.drawable.ic_launch);
		holder.mediaIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// Any value containing a URL is treated as a video link and gets the video icon and a
		// thumbnail; every other value is a backend file id.
		if(media.getMediaFile().contains("youtube.com")||media.getMediaFile().contains("http:")||media.getMediaFile().contains("https:")){
			
			String url = media.getMediaFile();
			
			holder.videoIconIv.setVisibility(View.VISIBLE);
			// Example: for watch?v=abc123&t=5 the id runs from after "v=" to the first "&", giving
			// abc123. If an "&" comes before "v=", substring throws because the end precedes the
			// start, and the catch takes everything after "v=" instead.
			if(url.contains("v=")){
				
				String videoId;
				if(url.contains("&")){
					try{
						videoId = url.substring(url.indexOf("v=") + 2, url.indexOf("&"));
					}
					catch(Exception e){
						videoId = url.substring(url.indexOf("v=") + 2, url.length());
					}
				}
				else{
					videoId = url.substring(url.indexOf("v=") + 2, url.length());
				}
				 
				String imgUrl = MyConstant.YOUTUBE_THUMBNAIL_URL+videoId+"/0.jpg";
				AQuery aq = new AQuery(holder.mediaIv);
				aq.id(holder.mediaIv).image(imgUrl, true, true, 0, 0);
				
			}
			else if(url.contains("https:")&&url.indexOf("https:")!=0){
				url = url.substring(url.indexOf("https:"), url.length()); 
				String videoId = url.substring(url.lastIndexOf("/")+1);
				String imgUrl = MyConstant.YOUTUBE_THUMBNAIL_URL+videoId+"/0.jpg";
				AQuery aq = new AQuery(holder.mediaIv);
				aq.id(holder.mediaIv).image(imgUrl, true, true, 0, 0);
			}
			else{
				String videoId = url.substring(url.lastIndexOf("/")+1);
				String imgUrl = MyConstant.YOUTUBE_THUMBNAIL_URL+videoId+"/0.jpg";
				AQuery aq = new AQuery(holder.mediaIv);
				aq.id(holder.mediaIv).image(imgUrl, true, true, 0, 0);
			}
		}
		else{
			

			// Backend files are plain images, so the video icon is hidden with INVISIBLE, which
			// keeps its space in the layout.
			String url = MyConstant.FILE_URL+media.getMediaFile()+"?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
			holder.videoIconIv.setVisibility(View.INVISIBLE);
			AQuery aq = new AQuery(holder.mediaIv);
			aq.id(holder.mediaIv).image(url, true, true, 0, 0, UtilFunctiion.imageCallback(url));
		}
		
		// Listeners are set again on every bind so a recycled row acts on its current position and
		// Media, not the ones it was first built for.
		holder.mediaLikeCountTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				checkIfAlreadyLiked(position);
			}
		});
		
		holder.mediaCommentCountTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ReviewsFrag rf = new ReviewsFrag();
				// Names the hosting fragment as target under request code 101, and adding the
				// transaction to the back stack makes Back return to this list.
				rf.setTargetFragment(frag, 101);
				
				Bundle b = new Bundle();
				b.putInt("position", position);
				b.putBoolean("visibility", MenuAct.headerVisible);
				b.putInt("count", media.getLikeCount());
				b.putString("Post_Id", media.getId());
				b.putString("email", media.getEmail());
				rf.setArguments(b);
				
				FragmentTransaction transaction = manager.beginTransaction().replace(R.id.frame_container,rf);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		
		holder.mediaReportIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showReportDialog(position);
			}
		});
		
		holder.mediaProfileNameTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Reads the author from albums at click time using the captured position.
				String author = albums.get(position).getEmail();
				Fragment frag = new ProfileFrag();
				Bundle b = new Bundle();
				b.putString("email", author);
				frag.setArguments(b);
				FragmentTransaction transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		
		holder.mediaProfilePic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String author = albums.get(position).getEmail();
				Fragment frag = new ProfileFrag();
				Bundle b = new Bundle();
				b.putString("email", author);
				frag.setArguments(b);
				FragmentTransaction transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
				transaction.addToBackStack(null);
				transaction.commit();
				
			}
		});
		// Others' posts hide delete and the menu icon and show the menu layout directly; the
		// user's own posts start with the layout hidden and the menu icon toggles it.
		if(!albums.get(position).getEmail().equals(writer.getString("email"))){
			holder.mediaDeleteIv.setVisibility(View.GONE);
			holder.mediaMenuIv.setVisibility(View.GONE);
			holder.mediaMenuLayout.setVisibility(View.VISIBLE);
		}else{
			holder.mediaMenuLayout.setVisibility(View.GONE);
			holder.mediaDeleteIv.setVisibility(View.VISIBLE);
			holder.mediaMenuIv.setVisibility(View.VISIBLE);
		}
		final LinearLayout menuLayout = holder.mediaMenuLayout;
		holder.mediaMenuIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(menuLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		holder.mediaDeleteIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteDialog(position);
			}
		});
		
		// Repeats getView's link checks, but stores the id in the videoId field and plays only
		// when the YouTube app is installed; otherwise a toast is shown.
		holder.mediaIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(media.getMediaFile()!=null){
					 
					if(media.getMediaFile().contains("youtube.com")){
						
						String url = media.getMediaFile();
						
						// Looks for "&" only after "v=", so an "&" earlier in the URL cannot cut
						// the id short; watch?v=abc123&t=5 gives abc123.
						if(url.indexOf("&", url.indexOf("v=")) > 0)
							videoId = url.substring(url.indexOf("v=")+2, url.indexOf("&", url.indexOf("v=")));
						else
							videoId = url.substring(url.indexOf("v=")+2, url.length());
						
						
						String appName="com.google.android.youtube";
						if(UtilFunctiion.isAppInstalled(appName, mContext)){
							Fragment frag = MyYouTubePlayerFrag.newInstance(videoId,position);
							frag.setTargetFragment(MediaPostAdapter.this.frag, 101);
							FragmentTransaction transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
							transaction.addToBackStack(null);
							transaction.commit();
							
						}
						else
							Toast.makeText(mContext, mContext.getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
						
					}
					else if(media.getMediaFile().contains("http://youtu.")||media.getMediaFile().contains("https://youtu.")){
						
						String url = media.getMediaFile();
						videoId = url.substring(url.lastIndexOf("/")+1,url.length());
						
						String appName="com.google.android.youtube";
						if(UtilFunctiion.isAppInstalled(appName, mContext)){
							Fragment frag = MyYouTubePlayerFrag.newInstance(videoId,position);
							frag.setTargetFragment(MediaPostAdapter.this.frag, 101);
							FragmentTransaction transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
							transaction.addToBackStack(null);
							transaction.commit();
							
						}
						else
							Toast.makeText(mContext, mContext.getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
					}
					else if(media.getMediaFile().contains("https:")){
						
						String url = media.getMediaFile();
						url = url.substring(url.indexOf("https:"), url.length()); 
						videoId = url.substring(url.lastIndexOf("/")+1);
						
						String appName="com.google.android.youtube";
						if(UtilFunctiion.isAppInstalled(appName, mContext)){
							Fragment frag = MyYouTubePlayerFrag.newInstance(videoId,position);
							frag.setTargetFragment(MediaPostAdapter.this.frag, 101);
							FragmentTransaction transaction = manager.beginTransaction().replace(R.id.frame_container,frag);
							transaction.addToBackStack(null);
							transaction.commit();
							
						}
						else
							Toast.makeText(mContext, mContext.getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
					}
					else{
						
						String url = MyConstant.FILE_URL+media.getMediaFile()+"?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
						
						showImagePreview(url);
					}
				}
			}
		});
	
	
		return v;
	}
	
	/**
	 * Shows the image in a titleless, full-width dialog with a transparent background; the close
	 * icon cancels it.
	 */
	void showImagePreview(String imgUrl){
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_home_image_user);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		ImageView imageIv = (ImageView) dialog.findViewById(R.id.iv_userImage);
		AQuery aq = new AQuery(imageIv);
		aq.id(imageIv).image(imgUrl, true, true, 0, 0, UtilFunctiion.imageCallback(imgUrl));
		
		ImageView close_iv = (ImageView)dialog.findViewById(R.id.close_iv);
		close_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.show();
		
	}
	
	/**
	 * Starts the like toggle. It fetches every like of the post, and whether one has User_id equal
	 * to the stored email decides between adding and removing a like.
	 */
	void checkIfAlreadyLiked(final int pos){
		
		final String userId = SharedPreferenceWriter.getInstance(mContext).getString("email");
		final String postId = albums.get(pos).getId(); 
		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=?").whereParams(postId).criteria();  
		pDialog.show();
		BaasDocument.fetchAll("Media_Likes", filter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()){
					boolean alreadyLiked = false;
					for (BaasDocument document : res.value()) {
						if(document.getString("User_id").equals(userId)){
							alreadyLiked = true;
							break;
						}
					}
					// A new like also adds the post to the user's favorites if it is not there
					// yet; removing a like leaves favorites unchanged.
					if(!alreadyLiked){
						createMediaLikeEntry(pos);
						findInFavorite(mediaDocs.get(pos).getId());
					}
					else
						removeMediaLikeEntry(pos);
				}
				else{
					// No later callback runs on this path, so the dialog shown above must be
					// closed here.
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Adds a favorite only when this user has no Favorite_Media document for the post, which
	 * avoids duplicates. Failed lookups are ignored.
	 */
	void findInFavorite(final String mediaPostId){
		String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?")
				.whereParams(email, mediaPostId).criteria();  

		BaasDocument.fetchAll("Favorite_Media", filter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()){
					if(res.value().size()==0){
						addToFavorites(mediaPostId);
					}
				}
			}
		});
	}
	
	/**
	 * Saves the favorite, then grants READ to the registered role without checking the grant
	 * result.
	 */
	void addToFavorites(final String mediaPostId){
		final BaasDocument doc = new BaasDocument("Favorite_Media");
		doc.put("Post_Id", mediaPostId);
		doc.save(
				new BaasHandler<BaasDocument>(){

					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if(res.isSuccess()){
							res.value().grantAll(Grant.READ, "registered", BaasHandler.NOOP);
						}
					}
				}
				);
	}
	
	/**
	 * Undoes a like with two independent requests. The like document is found and deleted, which
	 * then lowers the post count; in parallel, the post author's User_Info Like_Count is lowered
	 * by one. Neither request waits for the other.
	 */
	void removeMediaLikeEntry(final int pos){
		String userId = SharedPreferenceWriter.getInstance(mContext).getString("email");
		String postId = albums.get(pos).getId(); 
		
		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=? AND User_id=?").whereParams(postId,userId).criteria();  

		BaasDocument.fetchAll("Media_Likes", filter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()){
					// Takes the first like by this user for the post; only that one is deleted.
					final BaasDocument doc = res.value().get(0);
					deleteLikeEntry(pos,doc);
				}
				else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Runs whatever the like lookup above returns. A missing Like_Count is read as 0 before
		// subtracting.
		BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?")
				.whereParams(albums.get(pos).getEmail()).criteria();
		BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()&&res.value().size()>0){
					final BaasDocument doc = res.value().get(0);
					doc.put("Like_Count", doc.getInt("Like_Count", 0) - 1);
					doc.save(NOOP);
				}
			}
		});
	}
	
	/**
	 * Lowers the post count only after the like document is gone.
	 */
	void deleteLikeEntry(final int pos, BaasDocument doc){
		doc.delete(new BaasHandler<Void>(){

			@Override
			public void handle(BaasResult<Void> res) {
				if(res.isSuccess()){
					updateMediaLikeCount(pos,false);
					
				}
				else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Saves a Media_Likes document pairing the post id with the user's email; IGNORE_VERSION saves
	 * without a version check.
	 */
	void createMediaLikeEntry(final int pos){
		final String userId = SharedPreferenceWriter.getInstance(mContext).getString("email");
		final String postId = albums.get(pos).getId();
		
		final BaasDocument doc = new BaasDocument("Media_Likes");
		doc.put("Post_Id", postId);
		doc.put("User_id", userId);
		
		doc.save(
				SaveMode.IGNORE_VERSION, 
				new BaasHandler<BaasDocument>() {

					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if(res.isSuccess()){
							// Owners who like their own post get no notification. For others, a
							// Like notification is recorded or its count is raised.
							if(!albums.get(pos).getEmail().equals(userId))
								addToNotificationHistory("liked your post.",postId,albums.get(pos).getEmail());
							((HairApp)((Activity) mContext).getApplication()).getTracker(HairApp.TrackerName.APP_TRACKER).send(
									new HitBuilders.EventBuilder()
									.setCategory("Media Page")
									.setAction("Post")
									.setLabel("LikeMediaPost")
									.setValue(1)
									.build());
							// Lets registered users update the like document, then raises the post
							// count; that callback closes the dialog.
							grantPublicAccessToDoc(res.value());
							updateMediaLikeCount(pos,true);
							
						}
						else{
							pDialog.cancel();
							Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
						}
					}
				}
				);
		// Raises the post author's User_Info Like_Count in parallel with the save above, without
		// waiting for it.
		BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?")
				.whereParams(albums.get(pos).getEmail()).criteria();
		BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()&&res.value().size()>0){
					final BaasDocument doc = res.value().get(0);
					doc.put("Like_Count", doc.getInt("Like_Count", 0) + 1);
					doc.save(NOOP);
				}
			}
		});
	}
	
	/**
	 * Media_Like_Count is stored as a string and an empty value counts as 0, so "4" becomes "5"
	 * when increasing and "3" when decreasing. Nothing happens when mediaDocs is null.
	 */
	void updateMediaLikeCount(final int pos, final boolean increase){
		
		if(mediaDocs!=null){
			
			BaasDocument mediaDoc = mediaDocs.get(pos);
			
			String likeCount = mediaDoc.getString("Media_Like_Count");
			
			if(likeCount.equals(""))
				likeCount = "0";
			String newCount;
			if(increase)
				newCount = ""+(Integer.parseInt(likeCount)+1);
			else
				newCount = ""+(Integer.parseInt(likeCount)-1);
			mediaDoc.put("Media_Like_Count", newCount);
			
			// The local Media counter changes only after the server save succeeds;
			// notifyDataSetChanged then rebinds the rows so the new count shows.
			mediaDoc.save(
					SaveMode.IGNORE_VERSION,
					new BaasHandler<BaasDocument>() {

						@Override
						public void handle(BaasResult<BaasDocument> res) {
							if(res.isSuccess()){
								if(increase)
									albums.get(pos).increaseLikeCount();
								else
									albums.get(pos).decreaseLikeCount();
								grantPublicAccessToDoc(res.value());
								pDialog.cancel();
								notifyDataSetChanged();
								
							}
							else{
								pDialog.cancel();
								Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
							}
						}
			});
		}
	}
	
	/**
	 * Grants UPDATE to every registered user so others can change the document later, for example
	 * when they like the same post. A failed grant closes the dialog with an error.
	 */
	void grantPublicAccessToDoc(BaasDocument doc){
		
		doc.grantAll(Grant.UPDATE, "registered", new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {
				if(!res.isSuccess()){
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Asks for confirmation, then calls the server plugin adapter.deleteAll with the post id and
	 * postType media. On success the same index is removed from both parallel lists so they stay
	 * aligned.
	 */
	void showDeleteDialog(final int pos){
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.report_dialog);
		((TextView) dialog.findViewById(R.id.report_tv)).setText(mContext.getString(R.string.dialog_title_delete_post));
		dialog.findViewById(R.id.ok_tv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.cancel();
				pDialog.show();
				BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/adapter.deleteAll", new JsonObject().put("id", albums.get(pos).getId()).put("postType", "media"), true, new BaasHandler<JsonObject>() {
					@Override
					public void handle(BaasResult<JsonObject> res) {
						pDialog.cancel();
						if (res.isSuccess()) {
							albums.remove(pos);
							mediaDocs.remove(pos);
							notifyDataSetChanged();
						} else
							Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		dialog.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	void showReportDialog(final int pos){
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.report_dialog);
		
		TextView okTv = (TextView) dialog.findViewById(R.id.ok_tv);
		TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);
		
		okTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				checkReportedPosts(pos);
				dialog.cancel();
				
			}
		});
		
		cancelTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Blocks a second report by the same user: an existing Reported_Posts document by this user
	 * for the post ends the flow with a toast.
	 */
	void checkReportedPosts(final int pos){
		final String postId = mediaDocs.get(pos).getId(); 
		String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =?")
				.whereParams(email, postId).criteria();  
		pDialog.show();
		BaasDocument.fetchAll("Reported_Posts", filter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()){
					if(res.value().size()>0){
						pDialog.cancel();
						Toast.makeText(mContext, mContext.getString(R.string.already_reported), Toast.LENGTH_LONG).show();
					}
					else{
						addToReportedPosts(pos);
					}
				}
				else{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Records the report, then continues into the mailing steps; a failed save only closes the
	 * dialog.
	 */
	void addToReportedPosts(final int pos){
		String postId = mediaDocs.get(pos).getId();
		BaasDocument doc = new BaasDocument("Reported_Posts");
		doc.put("Post_Id", postId);
		doc.save(
				new BaasHandler<BaasDocument>() {

					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if(res.isSuccess()){
							loginAsAdmin(pos);
							
						}
						else{
							pDialog.cancel();
						}
					}
				}
				);
	}
	
	// Signs in as the admin account to read the mail credentials used for the report mail.
	void loginAsAdmin(final int pos){
		// The private scope of that account supplies the sender address and password. report_email
		// is written to preferences before SendMail starts because doInBackground reads the
		// recipient from there.
		BaasUser adminUser = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
		adminUser.setPassword(MyConstant.ADMIN_PASSWORD);
		
		adminUser.login(new BaasHandler<BaasUser>(){

			@Override
			public void handle(BaasResult<BaasUser> res) {
				if(res.isSuccess()){
					BaasUser user = res.value();
					JsonObject o = user.getScope(BaasUser.Scope.PRIVATE);
					String email = o.getString("email");
					String pwd = o.getString("Password");
					writer.writeStringValue("report_email", o.getString("report_email"));
					
					// Parameter order matters: sender, password, post id, read as params[0],
					// params[1] and params[2] in doInBackground.
					new SendMail().execute(email,pwd,mediaDocs.get(pos).getId());
					
				}
				else{
					pDialog.cancel();
				}
			}
			
		});
	}
	
	// Logs the current user back in after the admin session used for reporting.
	void rollbackLogin(){
		userEmail = SharedPreferenceWriter.getInstance(mContext).getString("email");
		userPwd = SharedPreferenceWriter.getInstance(mContext).getString("pwd");

		BaasUser user = BaasUser.withUserName(userEmail);
		// The password is stored encrypted and is decrypted with the app key just before login.
		user.setPassword(new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, userPwd));
		user.login(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				
				// The dialog closes whatever the outcome; the thanks toast appears only when the
				// user is signed back in.
				pDialog.cancel();
				Toast.makeText(mContext, mContext.getString(res.isSuccess() ? R.string.thanks_for_reporting : R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Merges repeated likes: an existing Like notification from this user to the owner for this
	 * post, newest first by Time, has its count raised instead of getting a new entry and push.
	 */
	void addToNotificationHistory(final String msg,final String postId,final String postOwner){
		final String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id = ? AND Type =?")
				.whereParams(email, postId, "Media", postOwner,"Like").orderBy("Time desc").criteria();
		BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()){
					final List<BaasDocument> docs = res.value();
					if(docs.size()>0)
						editNotificationCount(docs.get(0));
					else
						createNotificationEntry(msg,postId,postOwner);
				}
			}
		});
	}
	
/**
 * Creates an unread Like notification with Count "1" and Time in epoch milliseconds, which the
 * "Time desc" ordering above relies on. Only after a successful save is a push sent to the owner
 * and UPDATE granted, so the count can be raised later.
 */
void createNotificationEntry(final String msg,final String postId,final String postOwner){
		
		BaasDocument doc = new BaasDocument("Notifications");
		doc.put("To_Id", postOwner);
		doc.put("Post_Type", "Media");
		doc.put("Post_Id", postId);
		doc.put("Message", msg);
		doc.put("Status", "Unread");
		doc.put("Temp_Status", "Unread");
		doc.put("Type", "Like");
		doc.put("Count", "1");
		doc.put("Time", System.currentTimeMillis());
		
		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if(res.isSuccess()){
					final String name = SharedPreferenceWriter.getInstance(mContext).getString("name");
					final String email = SharedPreferenceWriter.getInstance(mContext).getString("email");
					JsonObject msgObj = new JsonObject();
					msgObj.put("push_msg", name+" liked your post!");
					msgObj.put("push_from_id", email);
					msgObj.put("push_from_name", name);
					msgObj.put("Image_Id", "");
					msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[1]);
					GCMPush.sendPush(mContext, postOwner, msgObj);
					grantAllAccess(res.value());
				}
				
			}
		});
	}

void editNotificationCount(BaasDocument doc){
	// Count is stored as a string, so "3" becomes "4". No push is sent for a raised count.
	int count = Integer.parseInt(doc.getString("Count"));
	count++;
	doc.put("Count", ""+count);
	doc.save(new BaasHandler<BaasDocument>() {

		@Override
		public void handle(BaasResult<BaasDocument> res) {
			if(res.isSuccess()){
				grantAllAccess(res.value());
			}
		}
	});
}

/**
 * Grants the same UPDATE as grantPublicAccessToDoc, but ignores the result and leaves the dialog
 * alone.
 */
void grantAllAccess(BaasDocument doc){
	doc.grantAll(Grant.UPDATE, "registered", new BaasHandler<Void>() {
		@Override
		public void handle(BaasResult<Void> result) {
			
		}
	});
}

	/**
	 * Holds one row's views; built once per inflated row and reused through the view tag.
	 */
	static class ViewHolder{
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
		
		public ViewHolder(View v) {
			mediaProfilePic = (CircleImageView) v.findViewById(R.id.media_profile_iv);
			mediaProfileNameTv = (TextView) v.findViewById(R.id.media_profile_name_tv);
			mediaProfileInfoTv = (TextView) v.findViewById(R.id.media_profile_summary_tv);
			mediaIv = (ImageView) v.findViewById(R.id.media_iv);
			videoIconIv = (ImageView) v.findViewById(R.id.video_icon_iv);
			mediaTagTv = (TextView) v.findViewById(R.id.media_tag_tv);
			mediaLikeCountTv = (TextView) v.findViewById(R.id.media_like_count_tv);
			mediaCommentCountTv = (TextView) v.findViewById(R.id.media_comment_count_tv);
			mediaReportIv = (ImageView) v.findViewById(R.id.media_report_iv);
			mediaDeleteIv = (ImageView) v.findViewById(R.id.media_delete_iv);
			mediaMenuIv = (ImageView) v.findViewById(R.id.media_menu_iv);
			mediaMenuLayout = (LinearLayout) v.findViewById(R.id.media_menu_layout);
		}
		
	}
	
	/**
	 * Sends the report mail off the main thread, then restores the user's login on the main
	 * thread.
	 */
	class SendMail extends AsyncTask<String, Void, Void>{
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs even when sending failed, because doInBackground catches Exception, so the user
			// is logged back in either way.
			rollbackLogin();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			GMailSender sender;
			try {
				// Sender account and password come from params. The mail body holds only the post
				// id and goes to the report_email that loginAsAdmin saved.
				sender = new GMailSender(params[0], params[1]);
				sender.sendMail("Reported Post",
						"Reported PostId - "+params[2],
				"Torvario", 
				SharedPreferenceWriter.getInstance(mContext).getString("report_email")
				);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
}
