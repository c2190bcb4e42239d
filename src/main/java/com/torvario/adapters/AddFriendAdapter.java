/*
 * Fills a list of BaasBox users, each row showing name, hair type, conditions and picture next to
 * a follow button. Tapping the name or picture opens ProfileFrag for that user. Tapping the button
 * runs follow, which asks the server to follow the user while a modal progress dialog is shown. On
 * success follow logs an analytics event, saves a Notifications document and grants its recipient
 * update rights, sends a push, removes the row from the shared list and refreshes the following
 * list in the hosting CommunityFrag. The context is cast to Activity in several places, so it must
 * be one.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.BaasUser.Scope;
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

import java.util.List;

public class AddFriendAdapter extends BaseAdapter
{
	Context mContext;
	/**
	 * The caller's list is held, not copied, so rows removed after a follow also disappear from
	 * the caller's list.
	 */
	List<BaasUser> users;
	FragmentManager manager;
	/**
	 * Built once and reused for every follow request; touching outside it does not dismiss it, so
	 * the user waits for the server's reply.
	 */
	CircleProgressDialog pDialog;
	boolean showAddFriendOption;
	
	public AddFriendAdapter(Context context,FragmentManager fragMngr, List<BaasUser> users)
	{
		mContext=context;
		manager=fragMngr;
		this.users=users;
		
		//creating progress dialog
		pDialog = new CircleProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(mContext.getString(R.string.please_wait));
		
		showAddFriendOption = true;//AddFriend option is visible by default
	}	
	
	public void showAddFriendOption(boolean showAddFriendOption) {
		this.showAddFriendOption = showAddFriendOption;
	}



	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int arg0) {
		return users.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup arg2) 
	{
		final BaasUser user = users.get(position);
		final JsonObject userObj = user.getScope(Scope.REGISTERED);
		
		
		ViewHolder holder=null;
		if (v == null) 
		{			
			v = ((Activity) mContext).getLayoutInflater().inflate(R.layout.friends_item, null);
			holder = new ViewHolder(v);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}		
		
		holder.nameTv.setText(userObj.getString("Name"));
		holder.countryTv.setText(userObj.getString("Country"));
		holder.countryTv.setVisibility(View.GONE);
		holder.hairTypeTv.setText(userObj.getString("Hair_Type"));
		
		// Non-empty conditions become hashtags: "Dry" and "Curly" give "#Dry #Curly", and a single
		// one gives just that tag. With neither, the text is cleared so a recycled row shows
		// nothing.
		if(userObj.contains("Condition1") && !userObj.getString("Condition1").equals("") &&
				userObj.contains("Condition2") && !userObj.getString("Condition2").equals(""))
			holder.conditionsTv.setText("#"+userObj.getString("Condition1")+" #"+userObj.getString("Condition2"));
		else
			if(userObj.contains("Condition1") && !userObj.getString("Condition1").equals(""))
				holder.conditionsTv.setText("#"+userObj.getString("Condition1"));
			else
				if(userObj.contains("Condition2") && !userObj.getString("Condition2").equals(""))
					holder.conditionsTv.setText("#"+userObj.getString("Condition2"));
				else
					holder.conditionsTv.setText("");
		
		
		// A missing or empty Image_Id falls back to the launcher drawable.
		if(userObj.getString("Image_Id")!=null && !userObj.getString("Image_Id").equals(""))
		{
			// Values containing "http" are used as full URLs. The v parameter carries the stored
			// unique_millis, so the URL, and with it AQuery's cache key, changes whenever that
			// stored value changes.
			if(userObj.getString("Image_Id").contains("http"))
			{
				String completeImgPath=userObj.getString("Image_Id")+"?type=large&v="+SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
				AQuery aQuery = new AQuery(holder.img);
				aQuery.id(holder.img).image(completeImgPath,true,true,0,0);
			}
			else
			{
				// Any other value is treated as a file id and resolved against
				// MyConstant.FILE_URL, with the app code in the query string.
				String imgId=userObj.getString("Image_Id");
				String completeImgPath=MyConstant.FILE_URL+imgId+"?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
				
				AQuery aQuery = new AQuery(holder.img);
				aQuery.id(holder.img).image(completeImgPath,true,true,0,0,UtilFunctiion.imageCallback(completeImgPath));
			}
		}
		else
			holder.img.setImageResource(R.drawable.ic_launch);
		
		holder.addFriendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// The BaasBox user name is passed as the email, the row's Image_Id goes into the
				// push payload and Name is used in the success toast.
				follow(position,user.getName(),userObj.getString("Image_Id"),userObj.getString("Name"));
			}
		});
		
		holder.nameTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Replaces whatever is in frame_container with the tapped user's profile and adds
				// the transaction to the back stack, so Back returns to this list.
				String strEmail=users.get(position).getName(); 
				
				ProfileFrag frag = new ProfileFrag();
				Bundle bundle = new Bundle();
				bundle.putString("email", strEmail);
				frag.setArguments(bundle);
			
				FragmentTransaction tx = manager.beginTransaction();
				tx.replace(R.id.frame_container, frag);
				tx.addToBackStack(null);
				tx.commit();				
			}
		});
		
		
		holder.img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View vv) {
				
				// Same navigation as a tap on the name.
				String strEmail=users.get(position).getName(); 
				
				ProfileFrag frag = new ProfileFrag();
				Bundle bundle = new Bundle();
				bundle.putString("email", strEmail);
				frag.setArguments(bundle);
			
				FragmentTransaction tx = manager.beginTransaction();
				tx.replace(R.id.frame_container, frag);
				tx.addToBackStack(null);
				tx.commit();				
			}
		});
		
		
		
		return v;
		
		
	}
	
	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder
	{
		public CircleImageView img;
		public TextView nameTv;
		public TextView countryTv;
		public TextView hairTypeTv;
		public TextView conditionsTv;
		public TextView addFriendBtn;
		
		public ViewHolder(View view)
		{
			img=(CircleImageView)view.findViewById(R.id.profile_pic_iv);
			nameTv=(TextView)view.findViewById(R.id.name_tv);
			countryTv=(TextView)view.findViewById(R.id.country_tv);
			hairTypeTv=(TextView)view.findViewById(R.id.type_tv);
			conditionsTv=(TextView)view.findViewById(R.id.condition_tv);
			addFriendBtn=(TextView)view.findViewById(R.id.add_friend_btn);
			
		}
	}
	
	
	
	
	/**
	 * Follows userEmail on the server. The callback runs later, and on success it removes the
	 * entry at position from users.
	 */
	void follow(final int position,final String userEmail,final String imageUrl,final String userName)
	{
		BaasUser user = BaasUser.withUserName(userEmail);
		pDialog.show();
		// The dialog is cancelled in both branches of the callback, so it stays up only while the
		// request is pending.
		user.follow(new BaasHandler<BaasUser>() 
		{ 
			public void handle(BaasResult<BaasUser> res) 
			{ 
				if(res.isSuccess())
				{
					// Get the Tracker instance
					HairApp application = (HairApp) ((Activity)mContext).getApplication();
					Tracker tracker = application.getTracker(TrackerName.APP_TRACKER);				
					//Sending hit for analytics
				    tracker.send(new HitBuilders.EventBuilder().setCategory("Invite Buddies Page").setAction("Follow").setLabel("BuddyFollow").setValue(1).build());
					
					
					String name=SharedPreferenceWriter.getInstance(mContext).getString("name");
					String email=SharedPreferenceWriter.getInstance(mContext).getString("email");
					
					// The payload carries the follower's name and email from shared preferences,
					// the Image_Id argument and the first entry of MyConstant.PUSH_TYPES_ARR as
					// its type.
					JsonObject msgObj=new JsonObject();
					msgObj.put("push_msg", name+" is now following you! ");
					msgObj.put("push_from_id",email);
					msgObj.put("push_from_name",name);
					msgObj.put("Image_Id",imageUrl);
					msgObj.put("push_type",MyConstant.PUSH_TYPES_ARR[0]);
					
					addToNotificationHistory("Is now following you!",userEmail);
					//send_push
					GCMPush.sendPush(mContext.getApplicationContext(), userEmail, msgObj);
					
					users.remove(position);
					notifyDataSetChanged();
					
					//refreshing the following tab
					CommunityFrag frag=((CommunityFrag)manager.findFragmentById(R.id.frame_container));
					FollowingFrag followingFrag=(FollowingFrag) frag.getFollowingFrag();
					followingFrag.fetchFollowingList();
					
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.follow_toast)+" "+userName+" !", Toast.LENGTH_LONG).show();
				}				    		
				else
				{
					pDialog.cancel();
					Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}							    		
		});
	}
	
	
	/**
	 * Saves a Follow notification addressed to userEmail, marked Unread, with Count "0" and the
	 * current time in milliseconds. If the save fails, no grant is made.
	 */
	void addToNotificationHistory(String msg,final String userEmail)
	{
		final BaasDocument doc1=new BaasDocument("Notifications");
		doc1.put("To_Id", userEmail);
		doc1.put("Message", msg);
		doc1.put("Status","Unread");
		doc1.put("Temp_Status","Unread");
		doc1.put("Type","Follow");
		doc1.put("Count","0");
		doc1.put("Time", System.currentTimeMillis());
		
		doc1.save(new BaasHandler<BaasDocument>(){

			@Override
			public void handle(BaasResult<BaasDocument> res) 
			{
				if(res.isSuccess())
				{
					//Giving the receiving user the right to update the doc
					grantPublicAccess(res.value());
				}
			}			
		});
		
	}
	
	
	/**
	 * Gives the user named in To_Id UPDATE rights on the saved document; the result of the grant
	 * is ignored.
	 */
	void grantPublicAccess(BaasDocument doc)
	{
		doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {
			
			@Override
			public void handle(BaasResult<Void> result)
			{
				
			}
		});
	}
	
	
}
