/*
 * Builds a tabbed community screen: a ViewPager of follower and following pages, plus
 * friend-suggestion and buddies pages when the shown user is the signed-in user, under four
 * clickable header tabs. onCreateView builds the layout and pager once, reuses that view
 * afterwards, then hides the keyboard and sets the activity header. Tab clicks move the pager, and
 * onPageSelected restyles the tabs, aborts some other pages' pending requests and loads the chosen
 * page's list. onDestroyView aborts every request token it can reach before the view goes away.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonObject;
import com.torvario.adapters.MyPagerAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.List;
import java.util.Vector;

public class CommunityFrag extends TrackedFragment implements View.OnClickListener, OnPageChangeListener{
	LinearLayout followersLayout;
	LinearLayout followingLayout;
	LinearLayout friendsLayout;
	LinearLayout buddiesLayout;
	TextView followersTv;
	TextView followingTv;
	TextView friendsTv;
	TextView buddiesTv;
	FragmentActivity act;
	private ViewPager mViewPager;
    private MyPagerAdapter mPagerAdapter;	
    FragmentManager manager;
    FragmentTransaction transaction;
    TextView followersCountTv;
    TextView followingCountTv;
    TextView friendsCountTv;
    TextView buddiesCountTv;
	/**
	 * Kept across onCreateView calls, so inflation, view lookup and pager setup happen only once
	 * per fragment instance.
	 */
	private View	rootView;
	/**
	 * Token of the header-name request from getUserName; null until that request starts, and
	 * aborted in onDestroyView.
	 */
	RequestToken nameToken;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act				= getActivity();
		 
		 // initViews must run before initialiseViewPager, which changes the tab layouts' params
		 // and visibility and reads rootView.
		 if (rootView == null) {
	            rootView = inflater.inflate(R.layout.community_frag, container, false);
	            initViews();
				manager = act.getSupportFragmentManager();
				initialiseViewPager();
	        } else {
	            // Do not inflate the layout again.
	            // The returned View of onCreateView will be added into the fragment.
	            // However it is not allowed to be added twice even if the parent is same.
	            // The following code to handle this issue
	        	try {
	            // If the view is already detached, getParent returns null and removeView throws a
	            // NullPointerException, which the catch below swallows.
	            ViewGroup parent = (ViewGroup) rootView.getParent();
	            parent.removeView(rootView);
	        	} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		 
		 
		
		 InputMethodManager inputManager = (InputMethodManager)
                 act.getSystemService(Context.INPUT_METHOD_SERVICE); 

		 try {
		 // getCurrentFocus returns null when no view has focus; the resulting exception is caught
		 // and the keyboard is left as it is.
		 inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 
		                                      InputMethodManager.HIDE_NOT_ALWAYS); 
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		 
		 ((MenuAct)act).setHeaderTxt(getString(R.string.text_buddies).toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);
	    return rootView;
	}
	
	/**
	 * Looks up the four tab layouts, their labels and their count views, and shows the stored
	 * follower and following counts.
	 */
	void initViews() {
		followersLayout					= (LinearLayout) rootView.findViewById(R.id.followers_ll);
		followingLayout					= (LinearLayout) rootView.findViewById(R.id.following_ll);
		friendsLayout					= (LinearLayout) rootView.findViewById(R.id.friends_ll);
		buddiesLayout			   		= (LinearLayout) rootView.findViewById(R.id.buddies_ll);
		
		followersLayout.setOnClickListener(this);
		followingLayout.setOnClickListener(this);
		friendsLayout.setOnClickListener(this);
		buddiesLayout.setOnClickListener(this);
		
		followersTv						= (TextView) rootView.findViewById(R.id.followers_tab);
		followingTv						= (TextView) rootView.findViewById(R.id.following_tab);
		friendsTv						= (TextView) rootView.findViewById(R.id.friends_tab);
		buddiesTv			    		= (TextView) rootView.findViewById(R.id.buddies_tab);
	    
		followersCountTv				= (TextView) rootView.findViewById(R.id.followers_count);
		followingCountTv				= (TextView) rootView.findViewById(R.id.following_count);
		friendsCountTv					= (TextView) rootView.findViewById(R.id.friends_count);
		buddiesCountTv			 		= (TextView) rootView.findViewById(R.id.buddies_count);
		
		// Gives the followers tab the selected look (bottom padding 10, bold text), matching what
		// onPageSelected applies to page 0, since the pager starts there.
		followersLayout.setPadding(0, 0, 0, 10);
	    followersTv.setTextAppearance(act, R.style.boldText);
	    followersCountTv.setTextAppearance(act, R.style.boldText);
	    
	    SharedPreferenceWriter pref		= SharedPreferenceWriter.getInstance(act);
	    // The stored int is turned into text by concatenation, for example 12 becomes "12".
	    updateFollowersCount(""+pref.getInt("follower_count"));
	    updateFollowingCount(""+pref.getInt("following_count"));
	}
	
	private void initialiseViewPager() {
		String userEmail				= SharedPreferenceWriter.getInstance(act).getString("email");
		int tabId						= 0;
		// Defaults to the stored email. With arguments present it is replaced by the "username"
		// argument, which is null if that key is absent; the other-user branch then runs with a
		// null name.
		String usernameOfUser			= SharedPreferenceWriter.getInstance(act).getString("email");
		Bundle bundle					= new Bundle();
		if(getArguments()!=null) {
			tabId						= getArguments().getInt("tab", 0);
			usernameOfUser				= getArguments().getString("username");
		}
		bundle.putString("username", usernameOfUser);
		
		List<Fragment> fragments 		= new Vector<Fragment>();
		
		// The followers and following pages receive the "username" bundle whatever the tab; with no
		// arguments it names the signed-in user.
		fragments.add(Fragment.instantiate(act, FollowersFrag.class.getName(), bundle));
		fragments.add(Fragment.instantiate(act, FollowingFrag.class.getName(), bundle));
		
		// The signed-in user's own screen gets four pages, in this order: followers 0, following
		// 1, friend suggestions 2, buddies 3.
		if(userEmail.equals(usernameOfUser)) {
			fragments.add(Fragment.instantiate(act, AddFriendsFrag.class.getName()));
			fragments.add(Fragment.instantiate(act, BuddiesFrag.class.getName()));
			
			((MenuAct)act).setHeaderTxt(getString(R.string.text_buddies).toUpperCase());
		} else {
			// Another user's screen has only pages 0 and 1. Both visible tabs get the same params
			// with weight 2, the other two tabs are hidden, and the header is replaced once that
			// user's name arrives.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
	                 LinearLayout.LayoutParams.MATCH_PARENT,
	                 LinearLayout.LayoutParams.WRAP_CONTENT);
			 
			 p.weight = 2;
			followersLayout.setLayoutParams(p);
			followingLayout.setLayoutParams(p);
			friendsLayout.setVisibility(View.GONE);
			buddiesLayout.setVisibility(View.GONE);
			
			getUserName(usernameOfUser);
		}
		// Page indexes equal positions in the fragments list, and every cast elsewhere in this
		// class relies on that order.
		mPagerAdapter					= new MyPagerAdapter(manager, fragments);
		mViewPager						= (ViewPager) rootView.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		// The listener is set first, so moving to a non-zero tab here fires onPageSelected, which
		// styles that tab and loads its list.
		if(getArguments()!=null) {
			mViewPager.setCurrentItem(tabId);
		}
		// Page 0 gets no onPageSelected call when it is already current, so its followers list is
		// fetched here, 200 ms later, if the pager is still on page 0.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(mViewPager.getCurrentItem()==0) {
					((FollowersFrag)mPagerAdapter.getItem(0)).fetchFollowersList();
				}
			}
		}, 200);
	}

	/**
	 * Page indexes follow the order the fragments were added in initialiseViewPager; tabs for pages
	 * 2 and 3 are hidden when those pages do not exist.
	 */
	@Override
	public void onClick(View v) {
		
		// Indexes 2 and 3 are reached only in the four-page layout, because those tabs are hidden
		// otherwise.
		switch (v.getId()) {
		case R.id.followers_ll:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.following_ll:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.friends_ll:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.buddies_ll:
			mViewPager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the profile of the given user asynchronously. On failure nothing changes and the
	 * header keeps the plain buddies label set in onCreateView.
	 */
	void getUserName(String username) {
		nameToken = BaasUser.fetch(username, new BaasHandler<BaasUser>() {
            
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                	
                	// The callback can arrive after the fragment is detached; getString needs an
                	// attached fragment, so the result is dropped then.
                	if(!isAdded()) 
                		return;
                    // Shows the fetched user's name from the registered scope in the header
                    BaasUser remoteUser = res.value();
                  
                    JsonObject jName	= remoteUser.getScope(BaasUser.Scope.REGISTERED);
                   	String userName		= jName.getString("Name");
                   	if(userName!=null) {
                   		// Names longer than 6 characters keep their first 5 and get "..'s":
                   		// "Alexander" becomes "Alexa..'s", while the 6-letter "Samuel" becomes
                   		// "Samuel's"; the whole header is then upper-cased.
                   		if(userName.length() > 6) {
                   			userName	= userName.substring(0, 5)+"..'s";
                   		} else {
                   			userName	= userName + "'s";
                   		}
                   		((MenuAct)act).setHeaderTxt((userName + " "+getString(R.string.text_buddies).toUpperCase()).toUpperCase());
                   	}
                }
            }
        });		
	}

	/**
	 * Only the final page selection matters here, so scroll state is ignored.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Scroll progress needs no handling.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * For each page, the selected tab gets bottom padding 10 and bold styles and the others get
	 * zero padding and normal styles. Then the pending requests of chosen other pages are aborted,
	 * and for pages 0, 1 and 3 the list is loaded after 100 ms.
	 */
	@Override
	public void onPageSelected(int pos) {
		if(pos==0) {
			followersLayout.setPadding(0, 0, 0, 10);
			followingLayout.setPadding(0, 0, 0, 0);
			friendsLayout.setPadding(0, 0, 0, 0);
			buddiesLayout.setPadding(0, 0, 0, 0);
			
			followersTv.setTextAppearance(act, R.style.boldText);
		    followingTv.setTextAppearance(act, R.style.normalText);
		    friendsTv.setTextAppearance(act, R.style.normalText);
		    buddiesTv.setTextAppearance(act, R.style.normalText);
		    
		    followersCountTv.setTextAppearance(act, R.style.boldText);
		    followingCountTv.setTextAppearance(act, R.style.normalText);
		    friendsCountTv.setTextAppearance(act, R.style.normalText);
		    buddiesCountTv.setTextAppearance(act, R.style.normalText);
		    
		    // In the two-page layout getCount is 2, so the friend-suggestion abort is skipped. Any
		    // exception is caught so that the delayed load below still gets posted.
		    try {
		    	FollowingFrag fragF = (FollowingFrag) mPagerAdapter.getItem(1);
			    if(fragF.followingToken != null)
			    	fragF.followingToken.abort();
			    if(mPagerAdapter.getCount()>=3) {
			    	AddFriendsFrag addFrndFrag = (AddFriendsFrag) mPagerAdapter.getItem(2);
			    	if(addFrndFrag.friendsSuggestionToken != null)
			    		addFrndFrag.friendsSuggestionToken.abort();
			    }
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Fetches only when the list is null or empty, so returning to the page keeps
					// its loaded list. The refresh indicator is switched off either way.
					if(((FollowersFrag)mPagerAdapter.getItem(0)).followersUserList == null || 	((FollowersFrag)mPagerAdapter.getItem(0)).followersUserList.size()==0) {
						((FollowersFrag)mPagerAdapter.getItem(0)).fetchFollowersList();
					}
					((FollowersFrag)mPagerAdapter.getItem(0)).layout.setRefreshing(false);
				}
			}, 100);
		} else if(pos==1) {
			followersLayout.setPadding(0, 0, 0, 0);
			followingLayout.setPadding(0, 0, 0, 10);
			friendsLayout.setPadding(0, 0, 0, 0);
			buddiesLayout.setPadding(0, 0, 0, 0);
			
			followersTv.setTextAppearance(act, R.style.normalText);
		    followingTv.setTextAppearance(act, R.style.boldText);
		    friendsTv.setTextAppearance(act, R.style.normalText);
		    buddiesTv.setTextAppearance(act, R.style.normalText);
		    
		    followersCountTv.setTextAppearance(act, R.style.normalText);
		    followingCountTv.setTextAppearance(act, R.style.boldText);
		    friendsCountTv.setTextAppearance(act, R.style.normalText);
		    buddiesCountTv.setTextAppearance(act, R.style.normalText);
		    
		    try {
		    	FollowersFrag fragF = (FollowersFrag) mPagerAdapter.getItem(0);
			    if(fragF.followerToken != null)
			    	fragF.followerToken.abort();
			    if(mPagerAdapter.getCount()>=3) {
			    	AddFriendsFrag addFrndFrag = (AddFriendsFrag) mPagerAdapter.getItem(2);
			    	if(addFrndFrag.friendsSuggestionToken != null)
			    		addFrndFrag.friendsSuggestionToken.abort();
			    }
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
		    
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Same rule as page 0: reload only a missing or empty following list, then
					// stop the refresh indicator.
					if(((FollowingFrag)mPagerAdapter.getItem(1)).followingUserList == null || 	((FollowingFrag)mPagerAdapter.getItem(1)).followingUserList.size()==0) {
						((FollowingFrag)mPagerAdapter.getItem(1)).fetchFollowingList();
					}
					((FollowingFrag)mPagerAdapter.getItem(1)).layout.setRefreshing(false);
				}
			}, 100);
		} else if(pos==2) {
			followersLayout.setPadding(0, 0, 0, 0);
			followingLayout.setPadding(0, 0, 0, 0);
			friendsLayout.setPadding(0, 0, 0, 10);
			buddiesLayout.setPadding(0, 0, 0, 0);
			
			followersTv.setTextAppearance(act, R.style.normalText);
		    followingTv.setTextAppearance(act, R.style.normalText);
		    friendsTv.setTextAppearance(act, R.style.boldText);
		    buddiesTv.setTextAppearance(act, R.style.normalText);
		    
		    followersCountTv.setTextAppearance(act, R.style.normalText);
		    followingCountTv.setTextAppearance(act, R.style.normalText);
		    friendsCountTv.setTextAppearance(act, R.style.boldText);
		    buddiesCountTv.setTextAppearance(act, R.style.normalText);
		    
		    // Page 2 exists only in the four-page layout, so getItem(3) is present here. This
		    // branch aborts requests but posts no delayed load.
		    try {
		    	FollowingFrag fragF = (FollowingFrag) mPagerAdapter.getItem(1);
			    if(fragF.followingToken != null)
			    	fragF.followingToken.abort();
			    BuddiesFrag buddieFrag =  (BuddiesFrag) mPagerAdapter.getItem(3);
			    if(buddieFrag.buddiesToken != null)
			    	buddieFrag.buddiesToken.abort();
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
		    
		} else if(pos==3) {
			followersLayout.setPadding(0, 0, 0, 0);
			followingLayout.setPadding(0, 0, 0, 0);
			friendsLayout.setPadding(0, 0, 0, 0);
			buddiesLayout.setPadding(0, 0, 0, 10);
			
			followersTv.setTextAppearance(act, R.style.normalText);
		    followingTv.setTextAppearance(act, R.style.normalText);
		    friendsTv.setTextAppearance(act, R.style.normalText);
		    buddiesTv.setTextAppearance(act, R.style.boldText);
		    
		    followersCountTv.setTextAppearance(act, R.style.normalText);
		    followingCountTv.setTextAppearance(act, R.style.normalText);
		    friendsCountTv.setTextAppearance(act, R.style.normalText);
		    buddiesCountTv.setTextAppearance(act, R.style.boldText);
		    // Aborts the followers and friend-suggestion requests; the following page's token is
		    // left running here.
		    try {
		    	FollowersFrag fragF = (FollowersFrag) mPagerAdapter.getItem(0);
			    if(fragF.followerToken != null)
			    	fragF.followerToken.abort();
			    AddFriendsFrag addFrndFrag =  (AddFriendsFrag) mPagerAdapter.getItem(2);
			    if(addFrndFrag.friendsSuggestionToken != null)
			    	addFrndFrag.friendsSuggestionToken.abort();
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
		    
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Reloads the buddies page's following list only when it is null or empty.
					if(((BuddiesFrag)mPagerAdapter.getItem(3)).followingList == null || 	((BuddiesFrag)mPagerAdapter.getItem(3)).followingList.size()==0) {
						((BuddiesFrag)mPagerAdapter.getItem(3)).fetchFollowingList();
					}
					((BuddiesFrag)mPagerAdapter.getItem(3)).layout.setRefreshing(false);
				}
			}, 100);
		}
		
		
	}
	
	/**
	 * Can be called from outside. It needs initViews to have run, or the count view is still null.
	 */
	public void updateFollowersCount(String count) {
		followersCountTv.setText(count);
	}
	
	public void updateFollowingCount(String count) {
		followingCountTv.setText(count);
	}
	
	/**
	 * Returns page 1, which is a FollowingFrag in both layouts; mPagerAdapter is null until the
	 * first onCreateView.
	 */
	public Fragment getFollowingFrag() {
		return mPagerAdapter.getItem(1);
	}
	
	/**
	 * Returns page 0, the FollowersFrag.
	 */
	public Fragment getFollowersFrag() {
		return mPagerAdapter.getItem(0);
	}
	
	/**
	 * Aborts all pending requests of the pages and the header-name request. The catch ensures
	 * super.onDestroyView always runs, even if the adapter is null.
	 */
	@Override
	public void onDestroyView() {
		try {
			FollowersFrag folwersF	= ((FollowersFrag)mPagerAdapter.getItem(0));
			FollowingFrag folwingF	= ((FollowingFrag)mPagerAdapter.getItem(1));
			// A count above 2 means the four-page own-profile layout; its buddies page holds two
			// tokens, and both are aborted.
			if(mPagerAdapter.getCount() > 2) {
				AddFriendsFrag addFriendF	= ((AddFriendsFrag)mPagerAdapter.getItem(2));
				BuddiesFrag buddF			= ((BuddiesFrag)mPagerAdapter.getItem(3));
				if(addFriendF.friendsSuggestionToken != null) {
					addFriendF.friendsSuggestionToken.abort();
				}
				if(buddF.followingToken != null) {
					buddF.followingToken.abort();
				}
				if(buddF.buddiesToken != null) {
					buddF.buddiesToken.abort();
				}
			}
			if(folwersF.followerToken != null) {
				folwersF.followerToken.abort();
			}
			if(folwingF.followingToken != null) {
				folwingF.followingToken.abort();
			}
			if(nameToken != null) {
				nameToken.abort();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}
	
}
