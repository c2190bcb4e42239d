/*
 * Fills each chat row with a user's picture and name, a message text and its formatted time. The
 * three lists are read at the same position, and a map from email to User, filled through addUser
 * or addUsers, supplies name and picture. Rows whose email has no map entry yet show the launcher
 * icon and an empty name.
 */
package com.torvario.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baasbox.android.BaasUser;
import com.torvario.app.R;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.imageloader.ImageLoader;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class MessageAdapter extends BaseAdapter{

	Context mContext;
	int count;
	ArrayList<String> chatsUserEmails;
	ArrayList<String> chatsUserMsgs;
	ArrayList<String> chatsUserMsgsDates;
	SharedPreferenceWriter writer;
	HashMap<String, User> users;
	CircleProgressDialog pDialog;

	/**
	 * The lists are kept by reference and read in parallel: getCount uses only the email list, so
	 * the message and date lists must hold at least as many entries.
	 */
	public MessageAdapter(Context context,
			ArrayList<String> chatsUserEmails, ArrayList<String> chatsUserMsgs,
			ArrayList<String> chatsUserMsgsDates) {
		super();
		this.mContext = context;
		writer = SharedPreferenceWriter.getInstance(mContext);
		this.chatsUserEmails = chatsUserEmails;
		this.chatsUserMsgs = chatsUserMsgs;
		this.chatsUserMsgsDates = chatsUserMsgsDates;
		users = new HashMap<String, User>();
		if(mContext != null){
			pDialog = new CircleProgressDialog(mContext);
			pDialog.setCanceledOnTouchOutside(false);
	    	pDialog.setMessage(mContext.getString(R.string.please_wait));
		}
	}

	/**
	 * Does not call notifyDataSetChanged, so the row changes only when the list next redraws it.
	 */
	public void addUser(String email, User u){
		users.put(email, u);
	}
	
	public void addUsers(HashMap<String, User> users){
		this.users = users;
	}
	
	@Override
	public int getCount() {
		return chatsUserEmails.size();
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
			// The cast requires the context to be an Activity.
			v = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.message_item, null);

			holder = new ViewHolder();

			holder.img = (CircleImageView) v.findViewById(R.id.profile_pic_iv);
			holder.nameTv =(TextView)v.findViewById(R.id.sender_name_tv);
			holder.msgTv =(TextView)v.findViewById(R.id.sender_msg_tv);
			holder.msgDateTv =(TextView)v.findViewById(R.id.msg_time_tv);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		final User user = users.get(chatsUserEmails.get(position));
		
		if(user != null){
			// The signed-in user's own row takes its picture from stored preferences: when
			// fb_login is set, image_id is used as a full address with type=large and
			// v=unique_millis appended; otherwise image_id is a file id put after FILE_URL with
			// the app code as a query parameter.
			if(user.getEmail().equals(writer.getString("email"))){
				if(writer.getBoolean("fb_login")){
					String url =  writer.getString("image_id")+"?type=large&v="+SharedPreferenceWriter.getInstance(mContext).getLong("unique_millis");
	    			new ImageLoader(mContext).DisplayImage(url, R.drawable.ic_launch, holder.img);
				}
				else{
					String url = MyConstant.FILE_URL+writer.getString("image_id")+"?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
					new ImageLoader(mContext).DisplayImage(url, R.drawable.ic_launch, holder.img);
				}
			}
			else{
				new ImageLoader(mContext).DisplayImage(user.getImageUrl(), R.drawable.ic_launch, holder.img);
			}
			holder.nameTv.setText(user.getName());
		}else{
			// Both views are reset because a recycled row may still show another user's picture
			// and name.
			holder.img.setImageResource(R.drawable.ic_launch);
			holder.nameTv.setText("");
		}
		
		holder.msgTv.setText(chatsUserMsgs.get(position));

		// The Z pattern accepts offsets such as +0000; output is month abbreviation, day, a spaced
		// comma and 24-hour time in the device zone. On a parse failure the exception is only
		// printed and the date view keeps its earlier text.
		SimpleDateFormat 
		currentSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		SimpleDateFormat
		desiredSdf = new SimpleDateFormat("MMM dd ',' HH:mm");
		desiredSdf.setTimeZone(TimeZone.getDefault());
		try{
			Date d = currentSdf.parse(chatsUserMsgsDates.get(position));
			holder.msgDateTv.setText(desiredSdf.format(d));
		} catch(Exception e){
			e.printStackTrace();
		}
		
		
		return v;
	}

	/**
	 * Stored in each inflated row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
        public CircleImageView img;
        public TextView nameTv;
        public TextView msgTv;
        public TextView msgDateTv;    
    }
}
