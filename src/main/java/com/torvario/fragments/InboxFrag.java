/*
 * Lists the signed-in user's conversations, one row per chat partner, and opens a chat when a row
 * is tapped. On first view creation, initViews builds the progress dialog and list and calls
 * getChatList, which first marks unread message notifications as read and then fetches every
 * message sent from or to the stored email, newest first. Each message is reduced to its partner's
 * address, text and creation date in four parallel lists that removeDuplicates keeps aligned.
 * Partner profiles are then fetched one by one into the users cache and passed to the list adapter
 * as they arrive. onDestroyView aborts a pending fetch and closes the dialog.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.MessageAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InboxFrag extends TrackedFragment{
	private View rootView;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	
	ListView msgList;
	LinearLayout emptyLayout;
	/**
	 * Parallel lists: index i in each one describes the same conversation, and the adapter and
	 * click handler rely on that alignment.
	 */
	ArrayList<String>chatsUserNames,chatsUserEmails,chatsUserMsgs,chatsUserMsgsDates;
	/**
	 * Profile cache keyed by email, filled by fetchUser so each partner is requested once per
	 * load.
	 */
	HashMap<String, User> users;
	String email;
	CircleProgressDialog pDialog;
	RequestToken inboxToken;
	long startMillis;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// The view is inflated and initialised only once per fragment instance, so returning from
		// the back stack reuses it without refetching; the reused view must first be detached from
		// its old parent, because a view cannot be added to a second parent.
		if (rootView == null) { 
			rootView = inflater.inflate(R.layout.message_box_frag, container, false);
			initViews();
		}else{
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}catch(Exception e) {
                e.printStackTrace();
			}
		}
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can be null when nothing has focus; the catch covers that case.
		try{inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);}catch (Exception e) {
            e.printStackTrace();
		}
		((MenuAct)act).setHeaderTxt(getString(R.string.header_inbox).toUpperCase());
		((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct)act).setTopSearchVisibility(View.GONE);
		return rootView;
	}

	void initViews() {
		users = new HashMap<String, User>();
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		email = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		rootView.findViewById(R.id.header_ll).setVisibility(View.GONE);
		rootView.findViewById(R.id.send_ll).setVisibility(View.GONE);
	
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_ll);
		msgList = (ListView) rootView.findViewById(R.id.msg_history_list);
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				Fragment frag = new MessageBoxFrag();
				Bundle bundle = new Bundle();
				// pos indexes the same email list the adapter was built from, so the row and the
				// opened chat refer to the same partner.
				bundle.putString("email", chatsUserEmails.get(pos));
				frag.setArguments(bundle);
				transaction = manager.beginTransaction()
						.replace(R.id.frame_container, frag);
				// Added to the back stack so Back returns to this inbox instead of leaving the
				// screen.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		getChatList();
	}
	/**
	 * Marks every unread "Message" notification addressed to the stored email as Read; each save
	 * ignores its result, and the activity is then asked to refresh its badge count.
	 */
	void removeMsgCount(){
		String author = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("To_Id =? AND Status =? AND Type =?")
				.whereParams(author,"Unread","Message").criteria();
		BaasDocument.fetchAll("Notifications", filter,new BaasHandler<List<BaasDocument>>() {
							@Override
							public void handle(
									BaasResult<List<BaasDocument>> res) {
								// An empty result skips the badge refresh entirely.
								if (res.isSuccess()
										&& res.value().size() > 0) {
									for (int i = 0; i < res.value().size(); i++) {
										BaasDocument doc = res
												.value().get(i);
										doc.put("Status", "Read");
										doc.save(BaasHandler.NOOP);
									} 
									((MenuAct) act).fetchNotifCount();
								}
							}
						});
	}
	public void getChatList() {
		removeMsgCount();
		startMillis = System.currentTimeMillis();
		// Matches messages in either direction, newest first, so the first message seen for a
		// partner is the latest one.
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("From_Id=? OR To_Id=?").whereParams(email, email)
				.orderBy("Message_Time DESC").criteria();
		pDialog.show();
		inboxToken=BaasDocument.fetchAll("Messages", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(
							BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							List<BaasDocument> list = res.value();
							chatsUserNames = new ArrayList<String>();
							chatsUserEmails = new ArrayList<String>();
							chatsUserMsgs = new ArrayList<String>();
							chatsUserMsgsDates = new ArrayList<String>();
							for (int i = 0; i < list.size(); i++) {
								BaasDocument doc = list.get(i);
								String fromId = doc
										.getString("From_Id");
								String toId = doc
										.getString("To_Id");
								String msg = doc
										.getString("Message");

								// The partner is whichever side is not the current user; for a
								// message the user sent, the partner is the recipient.
								if (!fromId.equals(email)) {
									chatsUserNames.add(fromId);
									chatsUserEmails.add(fromId);
								} else {
									chatsUserNames.add(toId);
									chatsUserEmails.add(toId);
								}
									chatsUserMsgs.add(msg);
									chatsUserMsgsDates
											.add(doc.getCreationDate());
									// Run after every append, so the lists never hold a partner
									// twice; the new entry at the end is dropped if that partner
									// already appears earlier with a newer message.
									removeDuplicates();
								}
							// Only partners not already cached are requested; each reply updates
							// the adapter on its own.
							for(int i=0;i<chatsUserEmails.size();i++){
								if(!users.containsKey(chatsUserEmails.get(i)))
									fetchUser(chatsUserEmails.get(i));
							}
							msgList.setAdapter(new MessageAdapter(act,
									chatsUserEmails, chatsUserMsgs,
									chatsUserMsgsDates));
							if(users!=null){
								((MessageAdapter)msgList.getAdapter()).addUser(email,users.get(email));
							}
							getTracker().send(new HitBuilders.TimingBuilder()
									.setCategory("Inbox page")
									.setValue(System.currentTimeMillis() - startMillis)
									.setLabel("Load Time")
									.build());
							// Based on the raw message count, not the number of partners after
							// duplicates are removed.
							if (list.size() == 0) {
								emptyLayout.setVisibility(View.VISIBLE);
							} else {
								emptyLayout.setVisibility(View.GONE);
							}
							pDialog.cancel();
						} else {
							pDialog.cancel();
							// Guarded because getString needs the fragment to be attached to an
							// activity.
							if (isAdded())
								Toast.makeText(act,
										getString(R.string.network_error),
										Toast.LENGTH_LONG).show();
						}

					}
				});
	}
	/**
	 * Builds a User from the registered-scope profile fields, using an empty string for any
	 * missing field, then caches it and refreshes the list.
	 */
	void fetchUser(String email){
		BaasUser.fetch(email, new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				if (res.isSuccess()) {
					BaasUser user = res.value();
					JsonObject json =user.getScope(BaasUser.Scope.REGISTERED);				
					// Shadows the field of the same name; this is the fetched user's name, used as
					// the cache key.
					String email=user.getName();
					String name="";
					String country="";
					String hairType="";
					String cond1="";
					String cond2="";
					String imageUrl="";
					if(json.contains("Name"))
						name=json.getString("Name");
					if(json.contains("Country"))
						country=json.getString("Country");
					if(json.contains("Hair_Type"))
						hairType=json.getString("Hair_Type");
					if(json.contains("Condition1"))
						cond1=json.getString("Condition1");
					if(json.contains("Condition2"))
						cond2=json.getString("Condition2");
					if(json.contains("Image_Id"))
						imageUrl=json.getString("Image_Id");
					// Addresses containing "http" get size and cache-busting query parameters; any
					// other value is treated as a file id and turned into a file download address
					// with the app code.
					if(imageUrl!=null&&!imageUrl.equals("")){
						if(imageUrl.contains("http"))
							imageUrl=imageUrl+"?type=large&v="+SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
						else
							imageUrl = MyConstant.FILE_URL+ imageUrl + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
					}
					users.put(email, new User(email, name, country, hairType, cond1, cond2, imageUrl));
					((MessageAdapter)msgList.getAdapter()).addUser(email,users.get(email));
					((MessageAdapter)msgList.getAdapter()).notifyDataSetChanged();
				} 
			}
		});
	}
	/**
	 * Keeps the first occurrence of each partner and removes later ones from all four lists at the
	 * same index; for partners [a, b, a], index 2 is removed, leaving [a, b].
	 */
	public void removeDuplicates() {
		int size = this.chatsUserNames.size();
		for (int i = 0; i < size - 1; i++) {
			for (int j = i + 1; j < size; j++) {
				if (this.chatsUserNames.get(j).equals(this.chatsUserNames.get(i))) {
					this.chatsUserNames.remove(j);
					this.chatsUserEmails.remove(j);
					this.chatsUserMsgs.remove(j);
					this.chatsUserMsgsDates.remove(j);
					// Stepping j back and shrinking size makes the element shifted into slot j be
					// checked next.
					j--;
					size--;
				} 
			} 
		} 
	}
	@Override
	public void onDestroyView() {
		// Aborting stops the fetch callback from running against this view after it is torn down.
		if(inboxToken!=null)
			inboxToken.abort();
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.cancel();
		}
		super.onDestroyView();
	}
}
