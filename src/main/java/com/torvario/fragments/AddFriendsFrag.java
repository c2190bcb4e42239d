/*
 * Builds a list of at most twenty people the signed-in user does not yet follow, and offers share
 * buttons that invite others to the app. Each load first fetches the users already followed, then
 * runs a chain of BaasBox queries built from the hair type, conditions and country saved in shared
 * preferences. The stage order is both conditions, one condition, hair type, a single condition,
 * country and then trending authors. fetchFollowingList enters this chain at the hair-type stage,
 * or goes straight to trending when nothing is saved. A stage pages through its matches, drops
 * followed users, appends the rest to the shared tempList behind friendAdapter, and hands over to
 * the next stage after an empty page. fetchAllUsers resets the list, adapter, page numbers and
 * ended flags, so every load restarts each stage at page 0.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.AddFriendAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.PrepareRequestTokenActivity;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The four share icons send their clicks to onClick; the suggestion rows themselves are handled by
 * AddFriendAdapter.
 */
public class AddFriendsFrag extends TrackedFragment implements View.OnClickListener{
	//FRAG INFO
	private View rootView;
	/**
	 * Set to true by a pull-to-refresh so that fetchFollowingList leaves the centre progress bar
	 * hidden and only the pull indicator shows.
	 */
	boolean hideLoader;
	FragmentManager manager;
	FragmentTransaction transaction;
	FragmentActivity act;
	
	//WIDGETS
	PullRefreshLayout layout;
	ListView peopleList;
	CircleProgressBar pBar;
	ImageView facebookIv,whatsappIv,emailIv,twitterIv;
	
	//ADAPTERS
	AddFriendAdapter friendAdapter;
	/**
	 * Supplies the user's own email, hair type, conditions and country; each stage reads these
	 * afresh when it runs.
	 */
	SharedPreferenceWriter writer;
	
	//OTHER VARIABLES
	long startMillis;
	/**
	 * Distinct User_Info authors in the order fetchSortedUsers receives them; it is filled only
	 * there.
	 */
	ArrayList<String> sortedUsers;
	/**
	 * Every stage compares candidates with this list by name, so it must be set before any stage
	 * runs. fetchFollowingList guarantees this by starting the chain only from its success
	 * handler.
	 */
	List<BaasUser> followingList;
	
	//VARIABLES FOR PHASE 1 FRIEND SUGGESTION
	List<BaasUser> tempList;
	int totalUserCount;
	
	/**
	 * Target size of tempList. No stage adds past it, and the chain stops once it is reached.
	 */
	int minSuggestionCount=20;
	
	
	//QUERY TOKEN
	RequestToken friendsSuggestionToken;
	
	//COND PAGENUMBER VARIABLES
	 int cond1pageNumber,cond2pageNumber,cond3pageNumber,cond4pageNumber,cond5pageNumber,cond6pageNumber;
	//COND ENDED VARIABLES
	 boolean cond1Ended,cond2Ended,cond3Ended,cond4Ended,cond5Ended,cond6Ended;
	 boolean cond1,cond2,cond3,cond4,cond5,cond6;
	 /**
	  * Invite text with the store link, built in initViews and sent by the WhatsApp share.
	  */
	 String downloadLink;
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These are set before the branch below because initViews and every fetch depend on them.
		act=getActivity();
		manager=act.getSupportFragmentManager();
		writer=SharedPreferenceWriter.getInstance(act);
			
		// The inflated view is kept and reused across calls. On reuse it may still sit in its
		// previous parent, and adding a view that already has a parent throws, so it is detached
		// first.
		if (rootView == null) {
			     // Inflate the layout for this fragment
			     rootView = inflater.inflate(R.layout.add_friends_frag, container, false);
			     initViews();
		} 
	    else {
			// If the view has no parent, p is null and the resulting exception is caught and
			// logged.
			try {
				ViewGroup p = (ViewGroup) rootView.getParent();
				p.removeView(rootView);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		//COMMON CODE---------------------------------------------------
		
		//HIDE KEYBOARD
		InputMethodManager inputManager =(InputMethodManager)act.getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		try{
			// getCurrentFocus returns null when nothing has focus; that exception is caught, so
			// the keyboard step never stops the view from being created.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		//COMMON CODE---------------------------------------------------
		
		
		if(layout!=null)
			layout.setRefreshing(false);
		
		// The suggestion list is rebuilt from scratch every time the view is created, not only on
		// first inflation.
		fetchAllUsers();
		
		
		((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct)act).setTopSearchVisibility(View.GONE);
		
		// fetchFollowingList reads hideLoader synchronously inside fetchAllUsers, so this reset
		// takes effect from the next load onward, not the one just started.
		hideLoader=false;
		
		return rootView;
	}
	
	/**
	 * Runs only on first inflation, so the listeners are attached just once to the reused views.
	 */
	void initViews() {
		downloadLink = "Hello, check out this cool app for Naturalistas - get the word out!\nhttp://market.android.com/details?id="
				+ act.getApplicationContext().getPackageName();
		
		// WIDGETS
		layout = (PullRefreshLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(0);
		
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The flag is set before the restart so that the centre bar stays hidden during a
				// pull.
				hideLoader=true;
				fetchAllUsers();
			}
		});
		pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
		peopleList=(ListView) rootView.findViewById(R.id.people_may_know_list);
		
		facebookIv=(ImageView)rootView.findViewById(R.id.facebook_iv);
		whatsappIv=(ImageView)rootView.findViewById(R.id.whatsapp_iv);
		emailIv=(ImageView)rootView.findViewById(R.id.email_iv);
		twitterIv=(ImageView)rootView.findViewById(R.id.twitter_iv);

		// LISTENERS
		facebookIv.setOnClickListener(this);
		whatsappIv.setOnClickListener(this);
		emailIv.setOnClickListener(this);
		twitterIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any id other than the four icons falls through with no action.
		switch (v.getId()) {
		case R.id.facebook_iv:
			((MenuAct)act).fbPost();
			break;
		case R.id.whatsapp_iv:
			whatsappShare();
			break;
		case R.id.email_iv:
			emailShare();
			break;
		case R.id.twitter_iv:
			// The tweet text matches downloadLink but is built from the activity's package name
			// instead of the application context's.
			Intent intent = new Intent(getActivity(), PrepareRequestTokenActivity.class);
			intent.putExtra("tweet_msg",    "Hello, check out this cool app for Naturalistas - get the word out!\nhttp://market.android.com/details?id="
					+ getActivity().getPackageName());

			startActivity(intent);
			break;
		}
	}
	
	public void whatsappShare() {

		PackageManager pm = act.getPackageManager();
		try {
			Intent waIntent = new Intent(Intent.ACTION_SEND);
			waIntent.setType("text/plain");

			// getPackageInfo throws NameNotFoundException when the package is absent. In that case
			// the chooser is not opened and the analytics event is not sent.
			PackageInfo info = pm.getPackageInfo("com.whatsapp",
					PackageManager.GET_META_DATA);
			// Check if package exists or not. If not then code
			// in catch block will be called
			waIntent.setPackage(info.packageName);

			// setPackage limits the chooser to that single app.
			waIntent.putExtra(Intent.EXTRA_TEXT, downloadLink);
			startActivity(Intent.createChooser(waIntent, "Share with"));
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Invite Page")
					.setAction("Invite")
					.setLabel("InviteViaWhatsApp").setValue(1)
					.build());
		} 
		catch (PackageManager.NameNotFoundException e) {
			// getString needs the fragment to be attached, so the toast is skipped once the
			// fragment is detached.
			if(isAdded())
				Toast.makeText(act, getString(R.string.toast_no_whatsapp),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	void emailShare()
	{
		// The same URL appears as both the href and the anchor text, so the mail body shows the
		// plain link as well as a clickable one.
		String link = "Hello, check out this cool app for Naturalistas - get the word out!\n<a href=\"http://market.android.com/details?id="
				+ act.getApplicationContext().getPackageName()
				+ "\">http://market.android.com/details?id="
				+ act.getApplicationContext().getPackageName() + "</a>";

		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type points the chooser at mail apps rather than every app that
		// accepts text.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(com.sromku.simple.fb.R.string.app_name));
		// Html.fromHtml turns the anchor into a link span in the message body.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(link));

		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Invite Page")
					.setAction("Invite")
					.setLabel("InviteViaEmail").setValue(1)
					.build());
		} catch (ActivityNotFoundException ex) {
			// The toast text is fixed, and the toast appears only while the fragment is attached.
			if(isAdded())
				Toast.makeText(act, "There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
		}
	}
	
	
	void fetchAllUsers()
	{
		// Every suggestion stage appends to tempList, so it is dropped before the chain starts
		// again: the first stage to answer makes a new one and its adapter. Page numbers and
		// ended flags go back to 0 and false so each stage restarts at its first page.
		tempList=null;
		
		friendAdapter=null;
		
		cond1pageNumber=0;cond2pageNumber=0;cond3pageNumber=0;cond4pageNumber=0;cond5pageNumber=0;cond6pageNumber=0;
		cond1Ended=false;cond2Ended=false;cond3Ended=false;cond4Ended=false;cond5Ended=false;cond6Ended=false;
		cond1=false;cond2=false;cond3=false;cond4=false;cond5=false;cond6=false;
		
		// Clearing the adapter empties the visible list at once, so the old suggestions do not
		// stay on screen until the first stage answers.
		peopleList.setAdapter(null);

		fetchFollowingList();
	}
	
	// collects the authors of User_Info documents, most active first
	void fetchSortedUsers()
	{
		startMillis=System.currentTimeMillis();
		
		String userEmail=writer.getString("email");
		
		// Excludes the user's own documents and those by 'Hair App'. The server sorts by comment
		// count first, then by like count.
		BaasQuery.Criteria criteria=BaasQuery.builder().where(
				"_author <> ? AND _author <> 'Hair App'").whereParams(String.valueOf(userEmail))
				.orderBy("Comment_Count DESC,Like_Count DESC").criteria();
		pBar.setVisibility(View.VISIBLE);
		BaasDocument.fetchAll("User_Info", criteria, new BaasHandler<List<BaasDocument>>() {
			
			@Override
			public void handle(BaasResult<List<BaasDocument>> res) {
				if(res.isSuccess())
				{
					sortedUsers=new ArrayList<String>();
					List<BaasDocument> list=res.value();
					for(int i=0;i<list.size();i++)
					{
						// An author with several documents keeps the position of the first one, so
						// the activity order survives the removal of duplicates.
						if(!sortedUsers.contains(list.get(i).getAuthor()))
						{
							sortedUsers.add(list.get(i).getAuthor());
						}
					}
					
					// Once the author list is built, the normal load continues with the following
					// list.
					fetchFollowingList();
				}
				else{
					pBar.setVisibility(View.GONE);
				}
			}
		});
	}
	
	void fetchFollowingList()
	{
		// When no one is signed in nothing happens: no loader, no query and no list.
		if(BaasUser.current()!=null)
		{
			final String myHairType=writer.getString("hair_type");
			final String myCond1=writer.getString("condition1");
			final String myCond2=writer.getString("condition2");
			final String myCountry=writer.getString("country");
			
			
			if(!hideLoader)//show loader only when not swipe up
				pBar.setVisibility(View.VISIBLE);
			
			BaasUser.current().following(new BaasHandler<List<BaasUser>>() {
				
				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if(res.isSuccess())
					{
						followingList=res.value();
						
						// With none of the four preferences set, every filtered stage would pass
						// straight through, so the chain jumps to trending users. Otherwise it
						// enters at the hair-type stage, which passes control on by itself when
						// its field is empty.
						if(
								(myHairType==null || myHairType.equals(""))
								&&
								(myCond1==null || myCond1.equals(""))
								&&
								(myCond2==null || myCond2.equals(""))
								&&
								(myCountry==null || myCountry.equals(""))
						)
						{
							//means there is no suggestion filter
							
							getTrendingUsers();
							
						}
						else{
							getHairTypeFriends();
						}
						
						
					}
					else{
						// A failed following fetch ends the load, shows a network error if the
						// fragment is attached, and pops the back stack to leave this screen.
						layout.setRefreshing(false);
						pBar.setVisibility(View.GONE);
						if(isAdded())
							Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
						
						manager.popBackStack();
					}
				}
			});
		}
		
	}

	/**
	 * Matches users whose hair type and both conditions all equal the user's. If any of the three
	 * is missing, it hands over to the one-condition stage without querying.
	 */
	void getHairTypeBothCondFriends()
	{
		final String myEmail=writer.getString("email");
		final String myHairType=writer.getString("hair_type");
		final String cond1=writer.getString("condition1");
		final String cond2=writer.getString("condition2");
		
		
		if(
				(myHairType==null || myHairType.equals(""))
				||				
				(cond1==null || cond1.equals(""))
				||
				(cond2==null || cond2.equals(""))
		)
		{
			getHairTypeOneCondFriends();
		}
		else
		{
			// Requests page cond1pageNumber of 50 users, excluding the user's own name and 'Hair
			// App'.
			BaasQuery.Criteria criteria = BaasQuery.builder().where(
					"user.name <> 'Hair App' AND user.name <> ? AND visibleByRegisteredUsers.Hair_Type = ? AND visibleByRegisteredUsers.Condition1 = ? AND visibleByRegisteredUsers.Condition2 = ?")
					.whereParams(String.valueOf(myEmail), myHairType, cond1, cond2).pagination(
							cond1pageNumber, 50).orderBy("_author DESC").criteria();
			BaasUser.fetchAll(criteria, new BaasHandler<List<BaasUser>>() {
				
				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if (res.isSuccess()) {
						List<BaasUser> users = res.value();
						// The first stage to answer after a reset creates tempList and binds the
						// adapter to it; later stages append to that same list.
						if (tempList == null) {

							tempList = new ArrayList<BaasUser>();

							friendAdapter = new AddFriendAdapter(act, manager,
									tempList);
							peopleList.setAdapter(friendAdapter);
						}

						// Only an empty page marks this stage finished. A full page made entirely
						// of followed users does not, so the next page is still requested.
						if (users.size() == 0) {
							cond1Ended = true;
						}
						
						for (int i = 0; i < users.size(); i++) {

							BaasUser user = users.get(i);

							// Followed users are matched by name and skipped without counting
							// toward the target.
							boolean isFollowing = false;
							for (int j = 0; j < followingList.size(); j++) {
								if (user.getName().equals(
										followingList.get(j).getName())) {
									isFollowing = true;
									break;
								}
							}

							if (!isFollowing) {
								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act,
											manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}
								// break leaves the whole page, not just this user. Once the list
								// holds 20 nothing more is needed, and a user already listed by an
								// earlier stage also ends the scan of this page.
								if (tempList.size() >= minSuggestionCount
										|| tempList.contains(user)) {
									break;
								} else {
									tempList.add(user);
								}

								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act,
											manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}

								friendAdapter.notifyDataSetChanged();
							}

						}

						// Example: page 0 returns 50 users, 46 of them followed, so tempList holds
						// 4. It is short and not ended, so page 1 is requested. If page 1 is empty
						// the flag is set, and with 4 still listed the one-condition stage takes
						// over needing 16 more.
						if (tempList.size() < minSuggestionCount && !cond1Ended) {
							cond1pageNumber=cond1pageNumber+1;//next page loading incase all loaded users are followers
							getHairTypeBothCondFriends();
						} 
						else if (tempList.size() < minSuggestionCount && cond1Ended) {
							getHairTypeOneCondFriends();
						} 
						else if (tempList.size() >= minSuggestionCount) {
							
							layout.setRefreshing(false);
							pBar.setVisibility(View.GONE);
						}
					} 
					else {
						// A failed page hides the bar and ends the chain with whatever is already
						// listed.
						pBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	/**
	 * Needs a hair type and at least one condition, otherwise it passes straight to the hair-type
	 * stage.
	 */
	void getHairTypeOneCondFriends()
	{
		final String myEmail=writer.getString("email");
		final String myHairType=writer.getString("hair_type");
		final String cond1=writer.getString("condition1");
		final String cond2=writer.getString("condition2");
		
		
		if(
				(myHairType==null || myHairType.equals(""))
				||
				(
					(cond1==null || cond1.equals(""))
						&&
					(cond2==null || cond2.equals(""))
				)
		)
		{
			getHairTypeFriends();
		}
		else{
			BaasQuery.Criteria criteria;
			// condition1 wins when both conditions are set, so condition2 is queried only when
			// condition1 is empty.
			if(cond1!=null && !cond1.equals(""))
			criteria = BaasQuery.builder().where(
					"user.name <> 'Hair App' AND user.name <> ? AND visibleByRegisteredUsers.Hair_Type = ? AND visibleByRegisteredUsers.Condition1 = ?")
					.whereParams(String.valueOf(myEmail), myHairType, cond1).pagination(
							cond2pageNumber, 50).orderBy("user.name DESC").criteria();
			else
				criteria = BaasQuery.builder().where(
						"user.name <> 'Hair App' AND user.name <> ? AND visibleByRegisteredUsers.Hair_Type = ? AND visibleByRegisteredUsers.Condition2 = ?")
						.whereParams(String.valueOf(myEmail), myHairType, cond2).pagination(
								cond2pageNumber, 50).orderBy("user.name DESC").criteria();
				
			BaasUser.fetchAll(criteria, new BaasHandler<List<BaasUser>>() {

				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if (res.isSuccess()) {
						List<BaasUser> users = res.value();
						if (tempList == null) {

							tempList = new ArrayList<BaasUser>();

							friendAdapter = new AddFriendAdapter(act, manager,
									tempList);
							peopleList.setAdapter(friendAdapter);

						}
						
						if (users.size() == 0) {
							// Ends this stage's paging; cond2pageNumber and cond2Ended belong to
							// this stage, whichever condition it matched.
							cond2Ended = true;
						}

						for (int i = 0; i < users.size(); i++) {

							BaasUser user = users.get(i);

							boolean isFollowing = false;
							for (int j = 0; j < followingList.size(); j++) {
								if (user.getName().equals(
										followingList.get(j).getName())) {
									isFollowing = true;
									break;
								}
							}

							if (!isFollowing) {
								// As in the other stages, a full list or a repeated user stops the
								// scan of this page.
								if (tempList.size() >= minSuggestionCount
										|| tempList.contains(user)) {
									break;
								} else {
									tempList.add(user);
								}

								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act,
											manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}

								friendAdapter.notifyDataSetChanged();
							}

						}

						// Keeps paging while short and pages remain, then moves on to the
						// hair-type stage.
						if (tempList.size() < minSuggestionCount && !cond2Ended) {
							cond2pageNumber=cond2pageNumber+1;//next page loading incase all loaded users are followers
							getHairTypeOneCondFriends();
						} 
						else if (tempList.size() < minSuggestionCount && cond2Ended) {
							getHairTypeFriends();
						} 
						else if (tempList.size() >= minSuggestionCount) {
							
							layout.setRefreshing(false);
							pBar.setVisibility(View.GONE);
						}
					} 
					else {
						pBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	
	/**
	 * The stage fetchFollowingList starts with. Without a saved hair type it passes on to the
	 * condition stage at once.
	 */
	void getHairTypeFriends()
	{
		final String myEmail=writer.getString("email");
		final String myHairType=writer.getString("hair_type");
		
		if(
				(myHairType==null || myHairType.equals(""))
				
		)
		{
			getCondFriends();
		}
		else{
			
			
			// Matches on hair type alone, so it usually returns more users than the stages that
			// add condition filters.
			BaasQuery.Criteria criteria = BaasQuery.builder().where("user.name <> 'Hair App' AND user.name <> ? AND visibleByRegisteredUsers.Hair_Type = ?")
					.whereParams(String.valueOf(myEmail), myHairType).pagination(
					cond3pageNumber, 50).orderBy("user.name DESC").criteria();
			BaasUser.fetchAll(criteria, new BaasHandler<List<BaasUser>>() {

				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if (res.isSuccess()) {
						List<BaasUser> users = res.value();
						if (tempList == null) {

							tempList = new ArrayList<BaasUser>();

							friendAdapter = new AddFriendAdapter(act, manager,
									tempList);
							peopleList.setAdapter(friendAdapter);
						}
						if (users.size() == 0) {
							// Only an empty page sets the flag, so the stage keeps paging until
							// the server returns no more users.
							cond3Ended = true;
						}
						for (int i = 0; i < users.size(); i++) {

							BaasUser user = users.get(i);

							boolean isFollowing = false;
							for (int j = 0; j < followingList.size(); j++) {
								if (user.getName().equals(
										followingList.get(j).getName())) {
									isFollowing = true;
									break;
								}
							}

							if (!isFollowing) {
								
								if (tempList.size() >= minSuggestionCount
										|| tempList.contains(user)) {
									break;
								} else {
									tempList.add(user);
								}

								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act,
											manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}

								friendAdapter.notifyDataSetChanged();
							}

						}

						// Next page while short and pages remain, then the condition stage once
						// this one has ended.
						if (tempList.size() < minSuggestionCount && !cond3Ended) {
							cond3pageNumber=cond3pageNumber+1;//next page loading incase all loaded users are followers
							getHairTypeFriends();
						} 
						else if (tempList.size() < minSuggestionCount && cond3Ended) {
							getCondFriends();
						} 
						else if (tempList.size() >= minSuggestionCount) {
							layout.setRefreshing(false);
							pBar.setVisibility(View.GONE);
						}
					} 
					else {
						pBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	
	
	/**
	 * Ignores hair type and matches a single condition, condition1 when set, otherwise condition2.
	 * With neither set it goes to the country stage.
	 */
	void getCondFriends()
	{
		final String myEmail=writer.getString("email");
		final String cond1=writer.getString("condition1");
		final String cond2=writer.getString("condition2");
		
		
		if(
				(
					(cond1==null || cond1.equals(""))
						&&
					(cond2==null || cond2.equals(""))
				)
		)
		{
			getCountryFriends();
		}
		else{
			BaasQuery.Criteria criteria;
			if(cond1!=null && !cond1.equals(""))
			criteria = BaasQuery.builder().where(
					"visibleByRegisteredUsers.Condition1 = ? AND user.name <> 'Hair App' AND user.name <> ?")
					.whereParams(cond1, String.valueOf(myEmail)).pagination(
							cond4pageNumber, 50).orderBy("user.name DESC").criteria();
			else
				criteria = BaasQuery.builder().where(
						"visibleByRegisteredUsers.Condition2 = ? AND user.name <> 'Hair App' AND user.name <> ?")
						.whereParams(cond2, String.valueOf(myEmail)).pagination(
								cond4pageNumber, 50).orderBy("user.name DESC").criteria();
				
			BaasUser.fetchAll(criteria, new BaasHandler<List<BaasUser>>() {

				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if (res.isSuccess()) {
						List<BaasUser> users = res.value();
						if (tempList == null) {

							tempList = new ArrayList<BaasUser>();

							friendAdapter = new AddFriendAdapter(act, manager,
									tempList);
							peopleList.setAdapter(friendAdapter);

						}
						
						if (users.size() == 0) {
							// Marks this stage finished so that, if the list is still short,
							// control passes to the country stage.
							cond4Ended = true;
						}

						for (int i = 0; i < users.size(); i++) {

							BaasUser user = users.get(i);

							boolean isFollowing = false;
							for (int j = 0; j < followingList.size(); j++) {
								if (user.getName().equals(
										followingList.get(j).getName())) {
									isFollowing = true;
									break;
								}
							}

							if (!isFollowing) {
								if (tempList.size() >= minSuggestionCount
										|| tempList.contains(user)) {
									break;
								} else {
									tempList.add(user);
								}

								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act,
											manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}

								friendAdapter.notifyDataSetChanged();
							}

						}

						// Short with pages left asks for the next condition page; short after the
						// last page hands over to the country stage.
						if (tempList.size() < minSuggestionCount && !cond4Ended) {
							cond4pageNumber=cond4pageNumber+1;//next page loading incase all loaded users are followers
							getCondFriends();
						} 
						else if (tempList.size() < minSuggestionCount && cond4Ended) {
							getCountryFriends();
						} 
						else if (tempList.size() >= minSuggestionCount) {
							
							layout.setRefreshing(false);
							pBar.setVisibility(View.GONE);
						}
					} 
					else {
						pBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	void getCountryFriends()
	{
		final String myEmail=writer.getString("email");
		final String country=writer.getString("country");
		
		
		// With no saved country this stage is skipped and trending users come next.
		if(
				(
					(country==null || country.equals(""))
				)
		)
		{
			
			getTrendingUsers();
		}
		else{
			BaasQuery.Criteria criteria;
			
			// Requests page cond5pageNumber of 50 users from the same country, excluding the
			// user's own name and 'Hair App'.
			criteria = BaasQuery.builder().where(
					"user.name <> 'Hair App' AND user.name <> ? AND visibleByRegisteredUsers.Country = ?")
					.whereParams(String.valueOf(myEmail), country).pagination(
							cond5pageNumber, 50).orderBy("user.name DESC").criteria();
				
			BaasUser.fetchAll(criteria, new BaasHandler<List<BaasUser>>() {

				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if (res.isSuccess()) {
						List<BaasUser> users = res.value();
						if (tempList == null) {

							tempList = new ArrayList<BaasUser>();

							friendAdapter = new AddFriendAdapter(act, manager,
									tempList);
							peopleList.setAdapter(friendAdapter);
						}
						
						if (users.size() == 0) {
							cond5Ended = true;
						}

						for (int i = 0; i < users.size(); i++) {

							BaasUser user = users.get(i);

							boolean isFollowing = false;
							for (int j = 0; j < followingList.size(); j++) {
								if (user.getName().equals(
										followingList.get(j).getName())) {
									isFollowing = true;
									break;
								}
							}

							if (!isFollowing) {
								if (tempList.size() >= minSuggestionCount
										|| tempList.contains(user)) {
									break;
								} else {
									tempList.add(user);
								}

								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act,
											manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}

								friendAdapter.notifyDataSetChanged();
							}

						}


						// As in the other stages, a full list hides the loader; falling short once a
						// country page comes back empty leads on to trending users.
						if (tempList.size() < minSuggestionCount && !cond5Ended) {
							cond5pageNumber=cond5pageNumber+1;//next page loading incase all loaded users are followers
							getCountryFriends();
						}
						else {
							if(tempList.size() < minSuggestionCount)
							{
								getTrendingUsers();
							} 
							
							else {
								layout.setRefreshing(false);
								pBar.setVisibility(View.GONE);
							}
						} 
					} 
					else {
						pBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Unlike the other stages, this one reads User_Info documents, 20 per page, and turns each
	 * author into a user through getUser. One page therefore starts up to 20 separate fetches.
	 */
	void getTrendingUsers()
	{
		final String myEmail=writer.getString("email");
		
		// Ordering by _author makes the page numbers walk a stable sequence of documents; an
		// author with several documents can appear more than once.
		BaasQuery.Criteria criteria=BaasQuery.builder().where(
				"_author <> ? AND _author <> 'Hair App'").whereParams(String.valueOf(myEmail)).pagination(
						cond6pageNumber, 20).orderBy("_author DESC").criteria();
		
		BaasDocument.fetchAll("User_Info", criteria, new BaasHandler<List<BaasDocument>>() {
			
			@Override
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()) {
					if (tempList == null) {

						tempList = new ArrayList<BaasUser>();

						friendAdapter = new AddFriendAdapter(act, manager,
								tempList);
						peopleList.setAdapter(friendAdapter);
					}
					
					for(int i=0;i<res.value().size();i++)
					{
						boolean isLast=false;
						// Only the request for the last document carries isLast, and that
						// request's handler decides whether to fetch another page.
						if(i==res.value().size()-1)
							isLast=true;
						getUser(res.value().get(i).getAuthor(),isLast);
					}
					
					
					// An empty page starts no getUser calls, so hiding the bar here is what ends
					// the chain. The pull indicator is not cleared on this path.
					if(res.value().size()==0)
					{
						cond6Ended=true;
						
						pBar.setVisibility(View.GONE);
					}
				}
				else{
					// A failed trending page clears both the pull indicator and the bar.
					layout.setRefreshing(false);
					pBar.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Looks up one author by email and adds that user unless they are followed, already listed, or
	 * the list already holds 20.
	 */
	void getUser(String email,final boolean isLast)
	{
		BaasUser.fetch(
				email, new BaasHandler<BaasUser>() {

					@Override
					public void handle(
							BaasResult<BaasUser> res) {
						if (res.isSuccess()) {
							BaasUser user = res
									.value();

							boolean isFollowing = false;
							// Authors are compared with followingList by name, the same way the
							// query stages compare users.
							for (int j = 0; j < followingList
									.size(); j++) {
								if (user.getName().equals(
										followingList
												.get(j)
												.getName())) {
									isFollowing = true;
									break;
								}
							}
							if (!isFollowing) {
								
								// tempList is normally made by the time this runs; the check
								// covers an empty list being absent.
								if(tempList!=null)
								{
									if(
										tempList.size()<minSuggestionCount
										&&
										!tempList.contains(user)
									)
									{
										tempList.add(user);	
									}	
								}
								else{
									// This branch creates the list without an adapter; the one
									// below is made and shown for it.
									tempList=new ArrayList<BaasUser>();
									tempList.add(user);
								}
								
								
										
								if (friendAdapter == null) {
									friendAdapter = new AddFriendAdapter(act, manager, tempList);
									peopleList.setAdapter(friendAdapter);
								}
								// Refreshes the list after each single fetch, so suggestions
								// appear one by one as their requests return.
								friendAdapter.notifyDataSetChanged();
							}

							if(isLast)
							{
								// Example: page 0 gives 20 documents whose authors are all
								// followed. The last handler sees 0 below 20, so page 1 is
								// requested. When a page comes back empty, the chain ends in
								// getTrendingUsers.
								if(tempList.size()<minSuggestionCount && !cond6Ended)
								{
									cond6pageNumber=cond6pageNumber+1;//next page loading incase all loaded users are followers
									getTrendingUsers();
								}	
								else
								{
									layout.setRefreshing(false);
									pBar.setVisibility(View.GONE);
								}
							}
							
						}
						else{
							// A failed fetch hides the bar. If it was the request marked isLast,
							// no further page is requested.
							pBar.setVisibility(View.GONE);
						}
					}
				});
	}
}
