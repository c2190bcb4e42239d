/*
 * Shows the followers of the user named by the "username" argument in a pull-to-refresh list.
 * onCreateView inflates the view once and reuses it, and initViews wires the refresh gesture to
 * fetchFollowersList, which requests followers through BaasUser.followers and fills the list in
 * the callback. The result is applied only while this fragment is added and the activity's
 * frame_container holds a CommunityFrag, which also receives the new follower count. The request
 * token is kept in followerToken so onDestroyView can abort it.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.FollowListAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.List;

public class FollowersFrag extends TrackedFragment{

	ListView followersList;
	FragmentActivity act;
	private View rootView;

	ArrayList<BaasUser> followersUserList;
	FollowListAdapter adapter;
	
	PullRefreshLayout layout; 
	
	CircleProgressBar pBar;
	LinearLayout emptyLayout;
	TextView emptyTitleTv,emptyInfoTv;
	
	/**
	 * Set only by pull-to-refresh, so the centre progress bar stays hidden while the refresh
	 * indicator shows; once set it stays true, and later loads also skip the bar.
	 */
	boolean hideLoader = false;
	
	FragmentManager manager;
	FragmentTransaction transaction;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// The view is inflated once; on later calls the same tree is detached from its old parent
		// and returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.followers_frag, container,
					false);
			initViews();
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// If nothing has focus, getCurrentFocus returns null and the resulting
			// NullPointerException is caught and logged.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);
		
		return rootView;
	}
	
	void initViews()
	{
		layout = (PullRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(0);
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				hideLoader = true;
				fetchFollowersList();
				
			}
		});
		
		pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
		
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_ll);
		emptyLayout.setVisibility(View.GONE);
		emptyTitleTv = (TextView) rootView.findViewById(R.id.empty_title_tv);
		emptyInfoTv = (TextView) rootView.findViewById(R.id.empty_info_tv);
		followersList = (ListView) rootView.findViewById(R.id.followers_list);
	}
	
	/**
	 * Marks the request start; the success path subtracts it from the current time to report load
	 * time.
	 */
	long startMillis;
	void fetchFollowersList()
	{ 
		startMillis = System.currentTimeMillis();
		// Without arguments no request is made. The "username" value names the user to query and
		// is later compared with the stored "email" preference to tell the user's own list from
		// another's.
		if(getArguments() != null)
		{
			 final String userEmail = getArguments().getString("username");
			 BaasUser user = BaasUser.withUserName(userEmail);
		
			if(!hideLoader)
				pBar.setVisibility(View.VISIBLE);
			else
				pBar.setVisibility(View.GONE);
			followerToken = user.followers(new BaasHandler<List<BaasUser>>() {

				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					
					// A callback arriving after the fragment left its activity is dropped, since
					// getString and the views would no longer be usable.
					if(isAdded())
					{
						if(res.isSuccess())
						{ 
							 ArrayList<JsonObject> jsonFollowersUserList = new ArrayList<JsonObject>();
							 // The result is copied into a new list so the loop below can remove
							 // entries from it.
							 followersUserList = new ArrayList<BaasUser>(res.value());
							 
							 // The whole update, including hiding the progress bar, runs only when
							 // the container currently shows a CommunityFrag.
							 Fragment frag = manager.findFragmentById(R.id.frame_container);
							
							if(frag instanceof CommunityFrag)
							{
								// Leave the app's own account out of the list
								for (int i = 0; i < followersUserList.size(); i++) {

									// Removing shifts the next user into index i, so i is stepped
									// back to look at that user on the next pass.
									if(followersUserList.get(i).getName().equals("Hair App")) {
										followersUserList.remove(i);
										i--;
									}
									else
	
									{
	
										jsonFollowersUserList.add(
												followersUserList.get(i).getScope(
														BaasUser.Scope.REGISTERED));
		
										// jsonFollowersUserList holds only kept users, in order.
										// With followers A, "Hair App", B, B is added when i is 1
										// and the JSON list has one entry, so get(i) is the entry
										// just added.
										jsonFollowersUserList.get(i).put("_author",followersUserList.get(i).getName());
												
	
									}
								}

								((CommunityFrag) manager.findFragmentById(R.id.frame_container)).updateFollowersCount(""+
										followersUserList.size());
	
								// The adapter receives the JSON list, not the BaasUser list; each
								// entry carries its user's name under "_author".
								adapter = new FollowListAdapter(act, manager,
										jsonFollowersUserList,false);
	
								followersList.setAdapter(adapter);
	
								layout.setRefreshing(false);
								
								// Only the signed-in user's own count is cached, under
								// follower_count, using the size after filtering.
								if(userEmail.equals(
										SharedPreferenceWriter.getInstance(act).getString("email")))
									SharedPreferenceWriter.getInstance(act).writeIntValue(
											"follower_count", followersUserList.size());
	
								getTracker().send(new HitBuilders.TimingBuilder()
								    .setCategory("Followers page")
								    .setValue(System.currentTimeMillis() - startMillis)
								    .setLabel("Load Time")
								    .build());
								

								// The empty test uses the unfiltered result size: a result holding
								// only the filtered account has size 1, so the empty panel is
								// hidden though the list shows nothing.
								if(res.value().size() == 0)
								{  
									emptyLayout.setVisibility(View.VISIBLE);
									// For another user's empty list the info text is hidden and
									// the title set to the oops string; for the user's own list
									// the layout's default texts stay.
									if(!getArguments().getString("username").equals(
											SharedPreferenceWriter.getInstance(act).getString("email")))
									{
										emptyInfoTv.setVisibility(View.INVISIBLE);
										emptyTitleTv.setText(getString(R.string.oops));
									}
								}
								else
									emptyLayout.setVisibility(View.GONE);
								
								pBar.setVisibility(View.GONE);
							}
						}
						else
						{
							// On failure the list and empty panel are left as they were, and only
							// the progress bar and the refresh indicator are hidden.
							pBar.setVisibility(View.GONE);
							layout.setRefreshing(false);
							Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
						}
					}
				}
			}); 
			
		}
		
	}

	/**
	 * Each fetchFollowersList call replaces this with its latest request, which onDestroyView
	 * aborts if one exists.
	 */
	RequestToken followerToken;
	@Override
	public void onDestroyView() {
		
		if(followerToken != null)
			followerToken.abort();
		
		super.onDestroyView();
	}
}
