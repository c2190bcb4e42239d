/*
 * Shows a list of user JSON records as rows with an avatar, a name and a hair-details line.
 * Tapping the name or avatar opens a profile fragment for any user other than the signed-in one.
 * Tapping the follow area follows that user through BaasBox. After a successful follow, the
 * adapter sends an analytics event, saves a notification document, pushes a message, removes the
 * row and asks the community screen's following tab to refresh. The users list is shared by the
 * constructor, getView and follow, and each of them can remove entries from it.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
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
import com.torvario.app.HairApp.TrackerName;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.CommunityFrag;
import com.torvario.fragments.FollowingFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FollowListAdapter extends BaseAdapter {
	ArrayList<JsonObject> users;
	CircleProgressDialog pDialog;
	FragmentTransaction transaction;
	FragmentManager manager;
	Context mContext;
	boolean showFollowOption;
	SharedPreferenceWriter writer;

	public FollowListAdapter(Context context, FragmentManager manager,
			ArrayList<JsonObject> users, boolean showFollowOption) {
		mContext = context;
		this.showFollowOption = showFollowOption;
		writer = SharedPreferenceWriter.getInstance(mContext);
		// The caller's list is kept by reference, so every removal made here also changes the
		// caller's list.
		this.users = users;
		// The app's own account is not listed
		for (int i = 0; i < this.users.size(); i++) {
			if (this.users.get(i).getString("Name").equals("Hair App")) {
				// The index is decremented so that the element shifted into slot i is checked
				// next. For example, after removing index 1, i returns to 1 and tests the element
				// that was at index 2.
				this.users.remove(i--);
			}
		}
		this.manager = manager;
		// A single dialog is built here and reused by every follow call; each call shows it and
		// cancels it again.
		pDialog = new CircleProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(mContext.getString(R.string.please_wait));
	}

	@Override
	public int getCount() {
		return users.size();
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
	public View getView(final int pos, View convertView, ViewGroup parent) {
		if (mContext != null) {
			ViewHolder holder;
			// Rows are recycled, so the holder caches the child view lookups in the row's tag and
			// only new rows inflate the layout.
			if (convertView == null && mContext != null) {
				convertView = ((Activity) mContext).getLayoutInflater().inflate(
						R.layout.follow_list_item, null);
				holder = new ViewHolder();
				holder.img = (CircleImageView) convertView
						.findViewById(R.id.profile_pic_iv);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.name_tv);
				holder.detailsTv = (TextView) convertView
						.findViewById(R.id.details_tv);
				holder.followLayout = (RelativeLayout) convertView
						.findViewById(R.id.follow_ll);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final JsonObject json = users.get(pos);
			if (json != null) {
				if (json.getString("Image_Id") != null
						&& !(json.getString("Image_Id").equals(""))) {
					if (json.getString("Image_Id").contains("http")) {
						// For web image links, type=large is appended along with a v value taken
						// from the stored unique_millis, so changing that stored value produces a
						// different URL.
						String url = json.getString("Image_Id")
								+ "?type=large&v="
								+ SharedPreferenceWriter.getInstance(mContext)
										.getLong("unique_millis");
						AQuery aQuery = new AQuery(holder.img);
						aQuery.id(holder.img).image(url, true, true,
								holder.img.getWidth(), 0);
					} else {
						String imageId = json.getString("Image_Id");
						// Any other value is treated as a BaasBox file id, and the download URL is
						// built from FILE_URL, the id and the app code query parameter.
						String url = MyConstant.FILE_URL
								+ imageId
								+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
						AQuery aQuery = new AQuery(holder.img);
						aQuery.id(holder.img).image(url, true, true,
								holder.img.getWidth(), 0, UtilFunctiion.imageCallback(url));
					}

				} else {
					// A missing or empty image id falls back to the launcher drawable, which also
					// replaces any picture left on a recycled row.
					holder.img.setImageResource(R.drawable.ic_launch);
				}

				// The details line is cleared first because the code below only appends, and a
				// recycled row would otherwise keep earlier text.
				holder.detailsTv.setText("");

				if (json != null) {
					if (json.getString("Name") != null
							&& !(json.getString("Name").equals(""))) {
						holder.nameTv.setText(json.getString("Name"));
					}
					if (json.getString("Hair_Type") != null
							&& !(json.getString("Hair_Type").equals(""))) {
						holder.detailsTv.append(json.getString("Hair_Type"));
					}
					// The separators depend on what is already shown. Hair_Type "Curly" with
					// Condition1 "Dry" and Condition2 "Frizz" gives "Curly / #Dry #Frizz", while
					// without Hair_Type the same conditions give "#Dry #Frizz".
					if (json.getString("Condition1") != null
							&& !(json.getString("Condition1").equals(""))) {
						if (holder.detailsTv.getText().toString().trim()
								.length() > 0)
							holder.detailsTv.append(" / #"
									+ json.getString("Condition1"));
						else
							holder.detailsTv.append("#"
									+ json.getString("Condition1"));
					}
					if (json.getString("Condition2") != null
							&& !(json.getString("Condition2").equals(""))) {
						if (holder.detailsTv.getText().toString().trim()
								.length() > 0)
							holder.detailsTv.append(" #"
									+ json.getString("Condition2"));
						else
							holder.detailsTv.append("#"
									+ json.getString("Condition2"));
					}
				}
				// INVISIBLE hides an empty details line but keeps its space in the row layout.
				if (holder.detailsTv.getText().toString().trim().length() == 0)
					holder.detailsTv.setVisibility(View.INVISIBLE);
				else
					holder.detailsTv.setVisibility(View.VISIBLE);
				// The author is stored on the view so that the listener reads the email of the row
				// as it is now bound, not a captured value.
				holder.nameTv.setTag(json.getString("_author"));
				holder.nameTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A profile opens only when the tapped author differs from the "email"
						// saved for the signed-in user.
						if (!((String) v.getTag()).equals(SharedPreferenceWriter
								.getInstance(mContext).getString("email"))) {
							Fragment frag = new ProfileFrag();
							Bundle bundle = new Bundle();
							bundle.putString("email", (String) v.getTag());
							frag.setArguments(bundle);
							// The profile replaces the content of frame_container and is added to
							// the back stack, so Back returns to this list.
							transaction = manager
									.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}
				});
				holder.img.setTag(json.getString("_author"));
				holder.img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!((String) v.getTag()).equals(SharedPreferenceWriter
								.getInstance(mContext).getString("email"))) {
							Fragment frag = new ProfileFrag();
							Bundle bundle = new Bundle();
							bundle.putString("email", (String) v.getTag());
							frag.setArguments(bundle);
							transaction = manager
									.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}
				});
				// The follow area is made visible and wired up only when the adapter was created
				// with showFollowOption.
				if (showFollowOption) {
					holder.followLayout.setVisibility(View.VISIBLE);
					holder.followLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// pos is the position captured when this row was bound, and
									// follow later removes that index from users.
									follow(pos, json.getString("_author"),
											json.getString("Image_Id"),
											json.getString("Name"));
								}
							});

				}

			} else {
				// A null entry is dropped from the list while the row is being bound.
				users.remove(pos);
			}

		}
		return convertView;
	}

	void follow(final int position, final String userEmail,
			final String imageUrl, final String userName) {
		// The author email is used as the BaasBox username of the user to follow.
		BaasUser user = BaasUser.withUserName(userEmail);
		pDialog.show();
		user.follow(new BaasHandler<BaasUser>() {

			@Override
			public void handle(BaasResult<BaasUser> res) {
				// The dialog shown before the asynchronous call is cancelled in both the success
				// branch and the failure branch.
				if (res.isSuccess()) {

					HairApp application = (HairApp) ((Activity) mContext)
							.getApplication();
					Tracker tracker = application
							.getTracker(TrackerName.APP_TRACKER);
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Invite Buddies Page")
							.setAction("Follow").setLabel("BuddyFollow")
							.setValue(1).build());
					String name = SharedPreferenceWriter.getInstance(mContext)
							.getString("name");
					String email = SharedPreferenceWriter.getInstance(mContext)
							.getString("email");
					JsonObject msgObj = new JsonObject();
					// The push payload carries the signed-in user's name and email, the followed
					// user's image id and the first configured push type.
					msgObj.put("push_msg", name+" is now following you! ");
					msgObj.put("push_from_id", email);
					msgObj.put("push_from_name", name);
					msgObj.put("Image_Id", imageUrl);
					msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[0]);
					// The notification history record is saved separately from the push and does
					// not wait for it.
					addToNotificationHistory("is now following you!", userEmail);
					GCMPush.sendPush(mContext.getApplicationContext(),
							userEmail, msgObj);
					// Removing by the stored position assumes the list has not shifted since the
					// row was bound.
					users.remove(position);
					notifyDataSetChanged();
					// The fragment now in frame_container is cast to CommunityFrag, so a follow
					// must complete while that fragment is displayed there.
					FollowingFrag fragment = (FollowingFrag) ((CommunityFrag) manager
							.findFragmentById(R.id.frame_container))
							.getFollowingFrag();
					fragment.fetchFollowingList();
					pDialog.cancel();
					Toast.makeText(mContext,
							mContext.getString(R.string.follow_toast) + " "
									+ userName + " !", Toast.LENGTH_LONG)
							.show();

				} else {
					pDialog.cancel();
					Toast.makeText(mContext,
							mContext.getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	void addToNotificationHistory(String msg, String userEmail) {
		// The document goes into the Notifications collection and records the time as epoch
		// milliseconds.
		BaasDocument doc = new BaasDocument("Notifications");
		doc.put("To_Id", userEmail);
		doc.put("Message", msg);
		doc.put("Status", "Unread");
		doc.put("Temp_Status", "Unread");
		doc.put("Type", "Follow");
		doc.put("Count", "0");
		doc.put("Time", System.currentTimeMillis());
		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> result) {
				if (result.isSuccess()) {
					// The grant runs only after a successful save, because it needs the saved
					// document that the result returns.
					grantPublicAccess(result.value());
				}
			}
		});
	}

	void grantPublicAccess(BaasDocument doc) {
		// The recipient, whose email is read back from To_Id, gets UPDATE permission on the
		// notification, and the result of the grant is ignored.
		doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> result) {
			}
		});
	}

	/**
	 * Caches the four child views of a row so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public RelativeLayout followLayout;
		public CircleImageView img;
		public TextView nameTv;
		public TextView detailsTv;
	}
}
