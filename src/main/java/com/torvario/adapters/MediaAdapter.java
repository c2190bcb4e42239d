/*
 * Binds a list of media posts, each either a BaasBox-hosted image file or a video link, to grid
 * cells, and turns taps on a cell into BaasBox requests and fragment navigation. getView fills
 * each cell from the Media entry at its position, merging the poster's details from the users map.
 * It wires taps to like toggling, reviews, profiles, video playback, image preview, deletion or
 * favorite removal, and reporting. mediaList and mediaDocs are parallel lists read by the same
 * position, and the delete and unfavorite paths remove from both. Network work runs through
 * chained BaasHandler callbacks that share one progress dialog and cancel it when they finish or
 * fail. Reporting chains a duplicate check, a save, a login as a fixed account, a background mail
 * send and a re-login as the stored user.
 */
package com.torvario.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubePlayerView;
import com.torvario.app.GCMPush;
import com.torvario.app.GMailSender;
import com.torvario.app.HairApp;
import com.torvario.app.HairApp.TrackerName;
import com.torvario.app.R;
import com.torvario.beans.Media;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.MyYouTubePlayerFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.ReviewsFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaAdapter extends BaseAdapter {

	/**
	 * Must be an Activity: getView casts it to inflate rows, and the like callbacks cast it to
	 * reach the HairApp application.
	 */
	Context mContext;
	/**
	 * Used to swap R.id.frame_container for the reviews, profile and player fragments, each added
	 * to the back stack.
	 */
	FragmentManager manager;
	/**
	 * Rows shown by the adapter; getCount returns its size, and positions from getView index
	 * straight into it.
	 */
	ArrayList<Media> mediaList;
	CircleProgressBar pBar;
	/**
	 * Poster details keyed by the post author's email; getView looks each row's author up here and
	 * may find nothing.
	 */
	HashMap<String, User> users;
	/**
	 * One modal spinner shared by every network path here, so any callback that cancels it hides
	 * it for all requests in flight.
	 */
	CircleProgressDialog pDialog;
	YouTubePlayerView videoView;
	/**
	 * Filled by rollbackLogin from preferences just before logging the stored user back in.
	 */
	String userEmail, userPwd;
	/**
	 * BaasDocuments kept at the same index as mediaList; like counts, favorites and reports read
	 * the post id or count from here.
	 */
	ArrayList<BaasDocument> mediaDocs;
	/**
	 * When true the delete icon removes the post from favorites instead of deleting it; no shown
	 * member sets it back to false.
	 */
	boolean isFavorite;
	/**
	 * Held in a field so the close button's listener can cancel the dialog that was created in
	 * showImagePreview.
	 */
	Dialog fullImgDialog;
	/**
	 * Written by the media tap handler before opening the player; the local videoId in getView's
	 * thumbnail code shadows it.
	 */
	String videoId;
	/**
	 * Set as the target fragment of the player fragment, with request code 101, so the player can
	 * report back to it.
	 */
	Fragment visibleFrag;

	/**
	 * Builds the single progress dialog reused by every request; touches outside it do not dismiss
	 * it.
	 */
	public MediaAdapter(Context mContext, FragmentManager manager,
			ArrayList<Media> mediaList, ArrayList<BaasDocument> mediaDocs,
			Fragment frag) {
		this.mContext = mContext;
		this.manager = manager;
		this.mediaList = mediaList;
		this.mediaDocs = mediaDocs;
		users = new HashMap<String, User>();
		pDialog = new CircleProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(mContext.getString(R.string.please_wait));
		visibleFrag = frag;
	}

	/**
	 * Replaces any user already stored under the same email; the change shows only after the next
	 * getView of that row.
	 */
	public void addUser(String email, User user) {
		users.put(email, user);
	}

	/**
	 * Replaces the map reference rather than copying entries, so later addUser calls write into
	 * the caller's map.
	 */
	public void addUsers(HashMap<String, User> users) {
		this.users = users;
	}

	public void setFavorite() {
		this.isFavorite = true;
	}

	@Override
	public int getCount() {
		return mediaList.size();
	}

	/**
	 * Returns null for every position, so rows are read from mediaList by position rather than
	 * through the adapter.
	 */
	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Binds one grid cell: reuses or inflates the view, fills text and images from the Media
	 * entry, then attaches all tap listeners for that position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A new row is inflated once and its child views cached in a ViewHolder tag, so recycled
		// rows skip the findViewById lookups.
		if (convertView == null) {

			convertView = ((Activity) mContext).getLayoutInflater()
					.inflate(R.layout.media_item, null);

			holder = new ViewHolder();
			holder.mediaIv = (DynamicHeightImageView) convertView
					.findViewById(R.id.media_iv);
			holder.videoIconIv = (ImageView) convertView
					.findViewById(R.id.video_icon_iv);
			holder.photoNameTv = (TextView) convertView
					.findViewById(R.id.photo_name_tv);
			holder.commentCountTv = (TextView) convertView
					.findViewById(R.id.comment_count_tv);
			holder.likeCountTv = (TextView) convertView
					.findViewById(R.id.like_count_tv);

			holder.userImageIv = (CircleImageView) convertView
					.findViewById(R.id.pic_iv);
			holder.userNameTv = (TextView) convertView
					.findViewById(R.id.name_tv);

			holder.deleteIv = (ImageView) convertView
					.findViewById(R.id.close_iv);

			holder.reportIv = (ImageView) convertView
					.findViewById(R.id.report_iv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled views can still show the delete icon from an earlier long press, so every bind
		// hides it first.
		holder.deleteIv.setVisibility(View.GONE);

		final Media media = mediaList.get(position);

		// When the author is not in the map yet, the Media entry keeps whatever name and image
		// fields it already had.
		final User user = users.get(media.getEmail());

		// Copies the author's profile fields onto the Media object itself, so later reads and
		// other screens see them too.
		if (user != null) {
			media.setUserName(user.getName());
			media.setUserImgUrl(user.getImageUrl());
			media.setUserCountry(user.getCountry());
			media.setUserHairType(user.getHairType());
			media.setUserCond1(user.getCond1());
			media.setUserCond2(user.getCond2());
		}

		holder.photoNameTv.setText(media.getName());
		holder.commentCountTv.setText("" + media.getReviewCount());
		// A zero count is shown as empty text rather than "0"; the same rule applies to likes
		// below.
		if (media.getReviewCount() == 0) {
			holder.commentCountTv.setText("");
		}
		holder.likeCountTv.setText("" + media.getLikeCount());
		if (media.getLikeCount() == 0) {
			holder.likeCountTv.setText("");
		}

		final String imageId = media.getMediaFile();

		// Any media value containing "youtube.com", "http:" or "https:" is treated as a video
		// link; anything else is taken as a BaasBox file id.
		if (media.getMediaFile().contains("youtube.com")
				|| media.getMediaFile().contains("http:")
				|| media.getMediaFile().contains("https:")) {

			// Video link: show the YouTube thumbnail for the extracted video id
			String videoId = media.getMediaFile();
			String url = "";
			holder.videoIconIv.setVisibility(View.VISIBLE);

			if (videoId.contains("v=")) {

				if (videoId.contains("&")) {
					try {
						videoId = videoId.substring(videoId.indexOf("v=") + 2,
								videoId.indexOf("&"));
					} catch (Exception e) {
						videoId = videoId.substring(videoId.indexOf("v=") + 2,
								videoId.length());
					}
				} else {
					videoId = videoId.substring(videoId.indexOf("v=") + 2,
							videoId.length());
				}

				url = MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg";
				AQuery aQuery = new AQuery(holder.mediaIv);
				aQuery.id(holder.mediaIv).image(url);
			} else if (videoId.contains("https:")
					&& (videoId.indexOf("https:") != 0)) {
				videoId = videoId.substring(videoId.indexOf("https:"),
						videoId.length());

				videoId = videoId.substring(videoId.lastIndexOf("/") + 1);

				url = MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg";
				AQuery aQuery = new AQuery(holder.mediaIv);
				aQuery.id(holder.mediaIv).image(url);
			} else {

				videoId = videoId.substring(videoId.lastIndexOf("/") + 1);

				url = MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg";
				AQuery aQuery = new AQuery(holder.mediaIv);
				aQuery.id(holder.mediaIv).image(url);
			}

		} else {

			// Image posts are fetched from the BaasBox file endpoint with the app code as a query
			// parameter; AQuery is asked to cache in memory and on disk.
			String url = MyConstant.FILE_URL + imageId
					+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;

			// INVISIBLE rather than GONE keeps the cell layout the same size as video cells.
			holder.videoIconIv.setVisibility(View.INVISIBLE);

			AQuery aQuery = new AQuery(holder.mediaIv);

			aQuery.id(holder.mediaIv).image(url, true, true, 0, 0, UtilFunctiion.imageCallback(url));

		}

		// A non-empty avatar URL is loaded at the view's current width, which is 0 before the view
		// has been laid out; a null or empty URL falls back to the launcher icon.
		if (media.getUserImgUrl() != null && !media.getUserImgUrl().equals("")) {
			AQuery aQuery = new AQuery(holder.userImageIv);
			aQuery.id(holder.userImageIv).image(media.getUserImgUrl(), true,
					true, holder.userImageIv.getWidth(), 0, UtilFunctiion.imageCallback(media.getUserImgUrl()));
		} else if (media.getUserImgUrl() != null
				&& media.getUserImgUrl().equals("n/a")) {
			holder.userImageIv.setImageResource(R.drawable.ic_launch);
		} else {
			holder.userImageIv.setImageResource(R.drawable.ic_launch);
		}

		// A tap on the like count toggles the like through the server plugin and refreshes the
		// count when the reply arrives.
		holder.likeCountTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				checkIfAlreadyLiked(position);
			}
		});

		// Opens the reviews screen for this post, passing its id and author email in the fragment
		// arguments.
		holder.commentCountTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Fragment frag = new ReviewsFrag();

				Bundle bundle = new Bundle();
				bundle.putInt("count", media.getLikeCount());
				bundle.putString("Post_Id", media.getId());
				bundle.putString("email", media.getEmail());

				frag.setArguments(bundle);

				FragmentTransaction transaction = manager.beginTransaction()
						.replace(R.id.frame_container, frag);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		// A user name that contains "@" is shown as empty text.
		if (!media.getUserName().contains("@"))
			holder.userNameTv.setText(media.getUserName());
		else
			holder.userNameTv.setText("");

		// Final copy so the anonymous listeners below can reach this row's views.
		final ViewHolder viewHolder = holder;

		holder.mediaIv.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				// When the delete icon is showing, a tap only hides it, cancelling the long press,
				// and does not open the media.
				if (viewHolder.deleteIv.getVisibility() == View.VISIBLE) {
					viewHolder.deleteIv.setVisibility(View.GONE);
				} else {

					// For youtube.com links the id ends at the first "&" after "v=":
					// "watch?x=1&v=abc&t=5" gives "abc", unlike the thumbnail code, which searches
					// from the start.
					if (media.getMediaFile().contains("youtube.com")) {

						videoId = media.getMediaFile();

						if (videoId.indexOf("&", videoId.indexOf("v=")) > 0) {
							videoId = videoId.substring(
									videoId.indexOf("v=") + 2,
									videoId.indexOf("&", videoId.indexOf("v=")));
						} else {
							videoId = videoId.substring(
									videoId.indexOf("v=") + 2, videoId.length());
						}

						// Playback needs the YouTube app installed; without it only a toast is
						// shown.
						if (UtilFunctiion.isAppInstalled("com.google.android.youtube",
								mContext)) {

							Fragment frag = MyYouTubePlayerFrag.newInstance(
									videoId, position);
							frag.setTargetFragment(visibleFrag, 101);
							FragmentTransaction transaction = manager
									.beginTransaction().replace(
											R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						} else
							Toast.makeText(
									mContext,
									mContext.getString(R.string.toast_no_ytapp),
									Toast.LENGTH_LONG).show();

					} else if (media.getMediaFile().contains(
							"http://youtu.")
							|| media.getMediaFile().contains(
									"https://youtu.")) {

						videoId = media.getMediaFile();

						videoId = videoId.substring(
								videoId.lastIndexOf("/") + 1,
								videoId.length());

						if (UtilFunctiion.isAppInstalled("com.google.android.youtube",
								mContext)) {

							Fragment frag = MyYouTubePlayerFrag.newInstance(
									videoId, position);
							frag.setTargetFragment(visibleFrag, 101);
							FragmentTransaction transaction = manager
									.beginTransaction().replace(
											R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						} else
							Toast.makeText(mContext,
									"YouTube App is not installed!",
									Toast.LENGTH_LONG).show();

					} else if (media.getMediaFile().contains("https:")) {

						videoId = media.getMediaFile();

						videoId = videoId.substring(
								videoId.indexOf("https:"), videoId.length());

						videoId = videoId.substring(videoId.lastIndexOf("/") + 1);

						if (UtilFunctiion.isAppInstalled("com.google.android.youtube",
								mContext)) {
							Fragment frag = MyYouTubePlayerFrag.newInstance(
									videoId, position);
							frag.setTargetFragment(visibleFrag, 101);
							FragmentTransaction transaction = manager
									.beginTransaction().replace(
											R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						} else
							Toast.makeText(mContext,
									"YouTube App is not installed!",
									Toast.LENGTH_LONG).show();

					} else {
						String url = MyConstant.FILE_URL
								+ imageId
								+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;

						showImagePreview(url);
					}
				}

			}
		});

		// Email of the signed-in user, read from preferences; it decides whether report and
		// profile taps apply to this row.
		final String email = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");

		// Long press reveals the delete icon and returns true so the click listener does not also
		// fire.
		holder.mediaIv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				viewHolder.deleteIv.setVisibility(View.VISIBLE);

				return true;
			}
		});

		// The same icon deletes the post or removes it from favorites, chosen by the isFavorite
		// flag.
		holder.deleteIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isFavorite)
					showDeleteConfirmationDialog(position);
				else
					showRemoveFavoriteConfirmationDialog(position);
			}
		});

		holder.reportIv.setVisibility(View.INVISIBLE);

		// Own posts get no report icon; posts by other users do.
		if (media.getEmail().equals(email)) {
			holder.reportIv.setVisibility(View.GONE);
		} else {
			holder.reportIv.setVisibility(View.VISIBLE);
		}

		holder.reportIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showReportDialog(position);
			}
		});

		// Profile navigation is attached only to posts written by someone else.
		if (!media.getEmail().equals(email)) {

			holder.userNameTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reads the author from mediaList when tapped, so it uses the list as it
					// stands at tap time.
					String email = mediaList.get(position).getEmail();

					Fragment frag = new ProfileFrag();
					Bundle bundle = new Bundle();
					bundle.putString("email", email);
					frag.setArguments(bundle);

					FragmentTransaction transaction = manager
							.beginTransaction().replace(R.id.frame_container,
									frag);
					transaction.addToBackStack(null);
					transaction.commit();

				}
			});

			holder.userImageIv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					String email = mediaList.get(position).getEmail();

					Fragment frag = new ProfileFrag();
					Bundle bundle = new Bundle();
					bundle.putString("email", email);
					frag.setArguments(bundle);

					FragmentTransaction transaction = manager
							.beginTransaction().replace(R.id.frame_container,
									frag);
					transaction.addToBackStack(null);
					transaction.commit();

				}
			});
		}

		return convertView;
	}

	/**
	 * Shows a confirm dialog; OK starts the report chain through checkReportedPosts and closes the
	 * dialog at once, without waiting for the result.
	 */
	void showReportDialog(final int position) {

		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.report_dialog);

		TextView okTv = (TextView) dialog.findViewById(R.id.ok_tv);
		TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);

		okTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				checkReportedPosts(position);

				dialog.cancel();
			}
		});

		cancelTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Opens a blocking HTTP connection, so Android's main-thread network rule bars calling it from
	 * the UI thread; returns null on an IOException or when the stream cannot be decoded.
	 */
	public static Bitmap getBitmapFromURL(String src) {

		Bitmap myBitmap = null;

		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();

			myBitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
		}

		return myBitmap;

	}

	/**
	 * Asks the server plugin to toggle this user's like on the post; the reply's "data" is
	 * compared to the literal string "'true'", quotes included, to learn whether the like is now
	 * set.
	 */
	void checkIfAlreadyLiked(final int position) {

		final String userId = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");
		final String postId = mediaList.get(position).getId();

		pDialog.show();

		// The server plugin toggles the like and reports whether it is now set
		BaasBox.getDefault()
				.rest()
				.async(Rest.Method.POST,
						"plugin/product.checkIfAlreadyLiked",
						new JsonObject().put("userId", userId)
								.put("postId", postId)
								.put("postType", "media"), true,
						new BaasHandler<JsonObject>() {
							@Override
							public void handle(BaasResult<JsonObject> res) {
								if (res.isSuccess()) {

									// Only a new like notifies the post owner, and liking your own
									// post sends nothing.
									if (res.value().getString("data").equals("'true'")
											&& !mediaList.get(position).getEmail()
											.equals(userId)) {
										addToNotificationHistory(
												"liked your post.",
												postId,
												mediaList.get(position)
														.getEmail());
									}

									HairApp application = (HairApp) ((Activity) mContext)
											.getApplication();

									Tracker tracker = application
											.getTracker(TrackerName.APP_TRACKER);

									// Only the local Media count changes here; mediaDocs is not
									// touched, so the stored document count is not updated by this
									// path.
									if (res.value().getString("data")
											.equals("'true'")) {
										tracker.send(new HitBuilders.EventBuilder()
												.setCategory("Media Page")
												.setAction("Post")
												.setLabel("LikeMediaPost")
												.setValue(1).build());
										mediaList.get(position)
												.increaseLikeCount();
									} else {
										mediaList.get(position)
												.decreaseLikeCount();
									}

									pDialog.cancel();
									// notifyDataSetChanged rebinds the rows so the new count, or
									// empty text at zero, appears.
									notifyDataSetChanged();

								} else {
									pDialog.cancel();
									Toast.makeText(
											mContext,
											mContext.getString(R.string.network_error),
											Toast.LENGTH_LONG).show();
								}

							}
						});

	}

	/**
	 * Saves a Media_Likes record for this user and post; on success it notifies the owner, logs an
	 * analytics event, grants UPDATE access and bumps the post's stored count. The author's
	 * User_Info update below runs in parallel, not after the save, and the two may finish in
	 * either order.
	 */
	void createMediaLikeEntry(final int position) {

		final String userId = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");
		final String postId = mediaList.get(position).getId();

		BaasDocument doc = new BaasDocument("Media_Likes");
		doc.put("Post_Id", postId);
		doc.put("User_id", userId);

		doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {

					if (!mediaList.get(position).getEmail().equals(userId)) {
						addToNotificationHistory("liked your post.", postId,
								mediaList.get(position).getEmail());
					}

					HairApp application = (HairApp) ((Activity) mContext)
							.getApplication();

					Tracker tracker = application
							.getTracker(TrackerName.APP_TRACKER);

					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Media Page").setAction("Post")
							.setLabel("LikeMediaPost").setValue(1).build());

					grantPublicAccessToDoc(res.value());

					updateMediaLikeCount(position, true);

				} else {

					pDialog.cancel();
					Toast.makeText(mContext,
							mContext.getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// Finds the author's User_Info document by _author and adds one to its Like_Count, which
		// defaults to 0 when absent; a failed fetch or save is ignored.
		BaasQuery.Criteria userFilter = BaasQuery
				.builder()
				.where("_author =?")
				.whereParams(
						mediaList.get(position)
								.getEmail()).criteria();

		BaasDocument.fetchAll("User_Info", userFilter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {

							if (res.value().size() > 0) {
								BaasDocument doc = res.value().get(0);

								int likeCount = doc.getInt("Like_Count", 0);
								likeCount++;

								doc.put("Like_Count", likeCount);

								doc.save(NOOP);
							}
						}
					}
				});
	}

	/**
	 * Fetches this user's Media_Likes record for the post and deletes the first match, assuming at
	 * least one exists; the author's Like_Count is decremented in parallel.
	 */
	void removeMediaLikeEntry(final int position) {

		final String userId = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");
		final String postId = mediaList.get(position).getId();

		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("Post_Id=? AND User_id=?").whereParams(postId, userId)
				.criteria();

		BaasDocument.fetchAll("Media_Likes", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {

						if (res.isSuccess()) {

							BaasDocument doc = res.value().get(0);

							deleteLikeEntry(position, doc);

						} else {
							pDialog.cancel();
							Toast.makeText(mContext,
									mContext.getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});

		BaasQuery.Criteria userFilter = BaasQuery
				.builder()
				.where("_author =?")
				.whereParams(
						mediaList.get(position)
								.getEmail()).criteria();

		BaasDocument.fetchAll("User_Info", userFilter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {

							if (res.value().size() > 0) {
								BaasDocument doc = res.value().get(0);

								int likeCount = doc.getInt("Like_Count", 0);
								likeCount--;

								doc.put("Like_Count", likeCount);

								doc.save(NOOP);
							}
						}
					}
				});
	}

	/**
	 * Deletes one like record and, only after that succeeds, lowers the post's stored like count.
	 */
	void deleteLikeEntry(final int position, BaasDocument doc) {

		doc.delete(new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {
				if (res.isSuccess()) {

					updateMediaLikeCount(position, false);

				} else {

					pDialog.cancel();
					Toast.makeText(mContext,
							mContext.getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Media_Like_Count is stored as a string: empty becomes "0", and "4" becomes "5" on increase
	 * or "3" on decrease. The local Media count changes only after the save succeeds, and a
	 * non-numeric value makes parseInt throw.
	 */
	void updateMediaLikeCount(final int position, final boolean increase) {

		final BaasDocument mediaDoc = mediaDocs.get(position);
		String likeCount = mediaDoc.getString("Media_Like_Count");

		if (likeCount.equals(""))
			likeCount = "0";

		if (increase)
			likeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
		else
			likeCount = String.valueOf(Integer.parseInt(likeCount) - 1);

		mediaDoc.put("Media_Like_Count", likeCount);

		mediaDoc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {

					if (increase)
						mediaList.get(position).increaseLikeCount();
					else
						mediaList.get(position).decreaseLikeCount();

					grantPublicAccessToDoc(res.value());

					pDialog.cancel();
					notifyDataSetChanged();

				} else {

					pDialog.cancel();
					Toast.makeText(mContext,
							mContext.getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	/**
	 * Lets any user in the "registered" role update the document; a failure hides the spinner and
	 * shows the network error toast.
	 */
	void grantPublicAccessToDoc(BaasDocument doc) {
		doc.grantAll(Grant.UPDATE, "registered",
				new BaasHandler<Void>() {

					@Override
					public void handle(BaasResult<Void> res) {
						if (res.isFailed()) {

							pDialog.cancel();
							Toast.makeText(mContext,
									mContext.getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Yes calls the deleteAll plugin for this media post. On success it deletes the post's
	 * Media_Reviews records, reading the id before the row is removed, then removes the position
	 * from both lists together so they stay aligned. The dialog closes as soon as the request is
	 * sent.
	 */
	void showDeleteConfirmationDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.sure_delete))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						BaasBox.getDefault()
								.rest()
								.async(Rest.Method.POST,
										"plugin/adapter.deleteAll",
										new JsonObject().put("id",
												mediaList.get(position).getId()).put("postType", "media"), true,
										new BaasHandler<JsonObject>() {
											@Override
											public void handle(
													BaasResult<JsonObject> res) {
												if (res.isSuccess()) {

													deleteReviewsHashtagForMedia(mediaList
															.get(position)
															.getId());
													mediaList.remove(position);
													mediaDocs.remove(position);

													notifyDataSetChanged();

													pDialog.cancel();

												} else {

													pDialog.cancel();
													Toast.makeText(
															mContext,
															mContext.getString(R.string.network_error),
															Toast.LENGTH_LONG)
															.show();

												}
											}
										});

						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Deletes the first Talk_Posts record written by the current user that carries this post id;
	 * no match or a failure does nothing.
	 */
	void deleteFromTalkPost(final int position) {

		final String postId = mediaList.get(position).getId();

		final String email = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");

		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?").whereParams(email, postId)
				.criteria();

		BaasDocument.fetchAll("Talk_Posts", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {

						if (res.isSuccess()) {

							List<BaasDocument> list = res.value();

							if (list.size() > 0) {

								BaasDocument doc = list.get(0);

								doc.delete(NOOP);
							}
						}
					}
				});
	}

	/**
	 * Confirms removal; Yes hands the position to removeFromFavorites and closes at once.
	 */
	void showRemoveFavoriteConfirmationDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setMessage(
						mContext.getString(R.string.sure_remove_favorite))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						removeFromFavorites(position);

						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Deletes the stored file named by the media value and, only if that succeeds, the Media
	 * document; a failure just hides the spinner.
	 */
	void deleteFile(final int position) {

		String mediaId = mediaList.get(position).getMediaFile();

		pDialog.show();

		BaasFile.delete(mediaId, new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {

				if (res.isSuccess()) {

					deleteMediaDoc(position);

				} else {

					pDialog.cancel();

				}
			}
		});
	}

	/**
	 * Shows the spinner only if it is not already up, since deleteFile shows it first. After the
	 * Media document is deleted it starts like cleanup, which also removes the row from mediaList,
	 * review cleanup and link deletion, and hides the spinner without waiting for them.
	 */
	void deleteMediaDoc(final int position) {

		final String id = mediaList.get(position).getId();
		final String linkId = mediaList.get(position).getLinkId();

		if (!pDialog.isShowing())
			pDialog.show();

		BaasDocument.delete("Media", id, new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {
				if (res.isSuccess()) {

					deleteLikeEntryForMedia(position);

					deleteReviewsHashtagForMedia(id);

					BaasLink.withId(linkId).delete(0, NOOP);

					pDialog.cancel();
				} else {

					pDialog.cancel();
					Toast.makeText(mContext,
							mContext.getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Builds a title-less, full-width dialog with a transparent background and loads the image
	 * into it through the same cached AQuery call used for grid cells.
	 */
	void showImagePreview(final String url) {
		fullImgDialog = new Dialog(mContext);
		fullImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullImgDialog.setContentView(R.layout.dialog_home_image_user);
		WindowManager.LayoutParams params = fullImgDialog.getWindow()
				.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		fullImgDialog.getWindow().setAttributes(params);
		fullImgDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		ImageView iv = (ImageView) fullImgDialog
				.findViewById(R.id.iv_userImage);

		AQuery aQuery = new AQuery(iv);
		aQuery.id(iv).image(url, true, true, 0, 0, UtilFunctiion.imageCallback(url));

		ImageView closeIv = (ImageView) fullImgDialog
				.findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fullImgDialog.cancel();
			}
		});
		fullImgDialog.show();

	}

	/**
	 * Fetches every like record for the post; on success it removes the row from mediaList and
	 * refreshes, then deletes each record without waiting for the results.
	 */
	void deleteLikeEntryForMedia(final int position) {

		final String postId = mediaList.get(position).getId();

		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=?")
				.whereParams(postId).criteria();

		BaasDocument.fetchAll("Media_Likes", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {

						if (res.isSuccess()) {

							mediaList.remove(position);
							notifyDataSetChanged();

							List<BaasDocument> likesDocs = res.value();

							for (int i = 0; i < likesDocs.size(); i++) {

								BaasDocument doc = likesDocs.get(i);
								doc.delete(NOOP);
							}

						}
					}
				});
	}

	/**
	 * Deletes every Media_Reviews record whose Post_Id matches; deletion results are ignored.
	 */
	void deleteReviewsHashtagForMedia(String id) {

		BaasQuery.Criteria filter = BaasQuery.builder().where("Post_Id=?")
				.whereParams(id).criteria();

		BaasDocument.fetchAll("Media_Reviews", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {

							List<BaasDocument> docs = res.value();

							for (int i = 0; i < docs.size(); i++) {

								BaasDocument doc = docs.get(i);
								doc.delete(NOOP);
							}
						}

					}
				});
	}

	/**
	 * Adds a favorite only when the current user has none yet for this post, which keeps
	 * duplicates out; a failed lookup adds nothing.
	 */
	void findInFavorite(final String mediaPostId) {

		String email = SharedPreferenceWriter.getInstance(mContext).getString(
				"email");

		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?").whereParams(email, mediaPostId).criteria();

		BaasDocument.fetchAll("Favorite_Media", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {

							if (res.value().size() == 0) {
								addToFavorites(mediaPostId);
							}
						}
					}
				});
	}

	/**
	 * The new favorite gets READ access for the "registered" role once the save succeeds.
	 */
	void addToFavorites(String mediaPostId) {

		BaasDocument doc = new BaasDocument("Favorite_Media");
		doc.put("Post_Id", mediaPostId);
		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					res.value().grantAll(Grant.READ, "registered", BaasHandler.NOOP);
				}
			}
		});
	}

	/**
	 * The post id comes from mediaDocs, not mediaList. The first matching favorite is deleted and,
	 * on success, the position leaves both lists. Finding no favorite shows the same network error
	 * toast as a failed request.
	 */
	void removeFromFavorites(final int pos) {
		final String email = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");

		final String mediaPostId = mediaDocs.get(pos).getId();

		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?")
				.whereParams(email, mediaPostId).criteria();

		pDialog.show();

		BaasDocument.fetchAll("Favorite_Media", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess() && res.value().size() > 0) {

							BaasDocument doc = res.value().get(0);

							doc.delete(new BaasHandler<Void>() {

								@Override
								public void handle(BaasResult<Void> res) {

									pDialog.cancel();

									if (res.isFailed()) {
										Toast.makeText(mContext,
												mContext.getString(R.string.network_error),
												Toast.LENGTH_LONG).show();
										return;
									}
									mediaList.remove(pos);
									mediaDocs.remove(pos);
									notifyDataSetChanged();
								}
							});
						} else {
							pDialog.cancel();
							Toast.makeText(mContext,
									mContext.getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Looks for an earlier report of this post by the current user, so each user can report a post
	 * once; a match only shows the already-reported toast.
	 */
	void checkReportedPosts(final int pos) {

		final String postId = mediaDocs.get(pos).getId();
		final String email = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");

		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?")
				.whereParams(email, postId).criteria();

		pDialog.show();

		BaasDocument.fetchAll("Reported_Posts", filter,
				new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {

						if (res.isSuccess()) {

							if (res.value().size() > 0) {

								pDialog.cancel();

								Toast.makeText(
										mContext,
										mContext.getString(R.string.already_reported),
										Toast.LENGTH_LONG).show();

							} else {

								addToReportedPosts(pos);

							}

						} else {

							pDialog.cancel();
							Toast.makeText(
									mContext,
									mContext.getString(R.string.toast_something_went_wrong),
									Toast.LENGTH_LONG).show();

						}
					}
				});

	}

	/**
	 * Saves the report record, then continues to loginAsAdmin; a failed save only hides the
	 * spinner.
	 */
	void addToReportedPosts(final int pos) {

		final String postId = mediaDocs.get(pos).getId();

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

	void loginAsAdmin(final int pos) {

		// Logs in as the admin account to read the mail credentials used for the report
		BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
		// From here the BaasBox session belongs to this account until rollbackLogin logs the
		// stored user back in.
		admin.setPassword(MyConstant.ADMIN_PASSWORD);
		admin.login(new BaasHandler<BaasUser>() {

			@Override
			public void handle(BaasResult<BaasUser> res) {

				if (res.isSuccess()) {

					BaasUser admin = res.value();

					// The private scope holds the sender email and password for SendMail;
					// report_email is saved to preferences because SendMail reads the recipient
					// from there.
					JsonObject obj = admin.getScope(BaasUser.Scope.PRIVATE);

					final String email = obj.getString("email");
					final String pwd = obj.getString("Password");
					SharedPreferenceWriter.getInstance(mContext).writeStringValue("report_email", obj.getString("report_email"));

					new SendMail().execute(email, pwd, mediaDocs.get(pos)
							.getId());

				} else {

					pDialog.cancel();
				}
			}
		});
	}

	/**
	 * Logs the stored user back in with the password read from preferences and decrypted with the
	 * app key, then ends the report flow by hiding the spinner and toasting thanks or a network
	 * error.
	 */
	void rollbackLogin() {

		userEmail = SharedPreferenceWriter.getInstance(mContext).getString(
				"email");
		userPwd = SharedPreferenceWriter.getInstance(mContext).getString(
				"pwd");

		BaasUser user = BaasUser.withUserName(userEmail);
		user.setPassword(new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, userPwd));
		user.login(new BaasHandler<BaasUser>() {

			@Override
			public void handle(BaasResult<BaasUser> res) {

				pDialog.cancel();

				Toast.makeText(
						mContext,
						mContext.getString(res.isSuccess() ? R.string.thanks_for_reporting : R.string.network_error),
						Toast.LENGTH_LONG).show();

			}
		});

	}

	/**
	 * Looks for an existing Like notification from this user to the owner about this post, newest
	 * first; a match gets its count raised, otherwise a new entry is created. A failed lookup does
	 * nothing.
	 */
	void addToNotificationHistory(final String msg, final String postId,
			final String postOwner) {
		final String email = SharedPreferenceWriter.getInstance(mContext)
				.getString("email");

		BaasQuery.Criteria filter = BaasQuery
				.builder()
				.where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id = ? AND Type =?")
				.whereParams(email, postId, "Media", postOwner, "Like")
				.orderBy("Time desc").criteria();

		BaasDocument.fetchAll("Notifications", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							List<BaasDocument> docs = res.value();

							if (docs.size() > 0)
								editNotificationCount(docs.get(0));
							else
								createNotificationEntry(msg, postId,
										postOwner);
						}
					}
				});

	}

	/**
	 * Count is stored as the string "1" and Time in epoch milliseconds; only after the save
	 * succeeds is a push sent to the owner and UPDATE access granted.
	 */
	void createNotificationEntry(String msg, String postId, final String postOwner) {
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
				if (res.isSuccess()) {
					String name = SharedPreferenceWriter
							.getInstance(mContext).getString(
									"name");
					String email = SharedPreferenceWriter
							.getInstance(mContext).getString(
									"email");
					JsonObject msgObj = new JsonObject();
					msgObj.put("push_msg", name
							+ " liked your post!");
					msgObj.put("push_id", "");
					msgObj.put("push_from_id", email);
					msgObj.put("push_from_name", name);
					msgObj.put("Image_Id", "");
					msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[1]);
					GCMPush.sendPush(mContext,
							postOwner, msgObj);
					grantAllAccess(res.value());
				}
			}
		});
	}

	/**
	 * Count is parsed from its string form and written back as a string: "3" becomes "4"; a
	 * non-numeric value makes parseInt throw.
	 */
	void editNotificationCount(BaasDocument doc) {
		int count = Integer.parseInt(doc.getString("Count"));
		count++;
		doc.put("Count", "" + count);
		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					grantAllAccess(res.value());
				}
			}
		});
	}

	/**
	 * Same UPDATE grant to "registered" as grantPublicAccessToDoc, but the result is ignored.
	 */
	void grantAllAccess(BaasDocument doc) {
		doc.grantAll(Grant.UPDATE, "registered",
				new BaasHandler<Void>() {
					@Override
					public void handle(BaasResult<Void> res) {
					}
				});
	}

	/**
	 * Sends the report mail off the UI thread: params are sender email, sender password and post
	 * id. onPostExecute runs on the main thread and always calls rollbackLogin, even when sending
	 * failed.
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
				sender.sendMail("Reported Post", "Reported PostId - "
						+ params[2], "Torvario",
						SharedPreferenceWriter.getInstance(mContext).getString(
								"report_email"));

			} catch (Exception e) {
				// A failed send is only logged, so the flow still reaches rollbackLogin and the
				// user's login is restored.
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Caches a row's child views; it is stored as the convertView tag so recycled rows reuse the
	 * lookups.
	 */
	private static class ViewHolder {

		public DynamicHeightImageView mediaIv;
		public ImageView videoIconIv;
		public TextView photoNameTv, commentCountTv, likeCountTv,
				userNameTv;

		public CircleImageView userImageIv;

		public ImageView deleteIv;

		public ImageView reportIv;

	}
}
