/*
 * Hosts a three-page swipeable feed, with pages for trending, alike and contacts content, under a
 * row of three tab layouts. onCreateView builds the view once and reuses it, initViews binds the
 * tabs and marks the first as selected, and initialiseViewPager fills the pager with the three
 * child fragments in a fixed order. Taps on a tab and swipes both end in onPageSelected, which
 * restyles the tabs, logs an analytics event, suspends the other two pages' requests and starts
 * the selected page's first load if it has no data. onPause and onDestroyView abort any request
 * still held by the three pages.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.MyPagerAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;

import java.util.List;
import java.util.Vector;

public class FlowFrag extends TrackedFragment implements View.OnClickListener, ViewPager.OnPageChangeListener{

	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;

	private View rootView;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;

	LinearLayout trendingLayout,alikeLayout,contactsLayout;
	TextView trendingTv,alikeTv,contactsTv,trending1Tv,alike1Tv,contacts1Tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// act is refreshed on every call, so the header calls below use the current activity; the
		// MenuAct casts throw ClassCastException if the host is any other activity.
		act = getActivity();
		// rootView survives across view recreation: the first call inflates and wires everything,
		// and later calls reuse the same tree, whose pager still holds its adapter and pages.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.flow_frag, container, false);
			manager = act.getSupportFragmentManager();
			initViews();
			initialiseViewPager();
		} else {
			// A reused view may still be attached to the container from the last pass, so it is
			// removed from that parent before being returned; if it has no parent, getParent is
			// null and the resulting exception is ignored.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {

			}
		}
		// Closes the keyboard only when some view in the activity has focus, since the window
		// token is taken from that focused view.
		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			if(act.getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sets the shared window's keyboard mode back to unspecified, so the system decides
		// whether the keyboard shows on this screen.
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		((MenuAct) act).setHeaderTxt(getString(R.string.menu_flow).toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);

		return rootView;
	}

	/**
	 * ViewPager does not call onPageSelected for its initial page, so the selected styling of page
	 * 0 (10 px bottom padding on the trending layout, bold labels) is applied here by hand.
	 */
	void initViews(){

		trendingLayout = (LinearLayout) rootView.findViewById(R.id.trending_ll);
		alikeLayout = (LinearLayout) rootView.findViewById(R.id.alike_ll);
		contactsLayout = (LinearLayout) rootView.findViewById(R.id.contacts_ll);

		trendingLayout.setOnClickListener(this);
		alikeLayout.setOnClickListener(this);
		contactsLayout.setOnClickListener(this);

		trendingTv = (TextView) rootView.findViewById(R.id.trending_tab);
		alikeTv = (TextView) rootView.findViewById(R.id.alike_tab);
		contactsTv = (TextView) rootView.findViewById(R.id.contacts_tab);

		trending1Tv = (TextView) rootView.findViewById(R.id.trending_tab1);
		alike1Tv = (TextView) rootView.findViewById(R.id.alike_tab1);
		contacts1Tv = (TextView) rootView.findViewById(R.id.contacts_tab1);

		trendingLayout.setPadding(0, 0, 0, 10);
		trendingTv.setTextAppearance(act, R.style.boldText);
		trending1Tv.setTextAppearance(act, R.style.boldText);


	}	

	/**
	 * The pages are created in the order trending, alike, contacts; onPageSelected, onPause and
	 * onDestroyView cast getItem(0), getItem(1) and getItem(2) to exactly these types, so
	 * reordering this list breaks those casts.
	 */
	private void initialiseViewPager() {

		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(act, TrendingFrag.class.getName()));
		fragments.add(Fragment.instantiate(act, AlikeFrag.class.getName()));
		fragments.add(Fragment.instantiate(act, ContactsFrag.class.getName()));

		mPagerAdapter = new MyPagerAdapter(manager, fragments);
		mViewPager = (ViewPager) rootView
				.findViewById(R.id.flow_viewpager);

		// A limit of 3 is more than the two neighbours any page can have here, so all three pages
		// stay alive once created and none is torn down when the user swipes away.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Each tab layout jumps to its page; the highlight then follows through onPageSelected, which
	 * setCurrentItem triggers when the page changes.
	 */
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.trending_ll:
			mViewPager.setCurrentItem(0);
			break;

		case R.id.alike_ll:
			mViewPager.setCurrentItem(1);
			break;

		case R.id.contacts_ll:
			mViewPager.setCurrentItem(2);
			break;
		}
	}

	public void onPageScrollStateChanged(int arg0) {   }

	public void onPageScrolled(int arg0, float arg1, int arg2) {  }

	/**
	 * Each position runs the same steps with a different index treated as selected. For example,
	 * position 1 gives the alike layout 10 px bottom padding and bold labels, resets the other two
	 * to 0 and normal, logs label FlowAlike, suspends the tokens of pages 0 and 2, and calls
	 * fetchPosts on page 1 only if its posts list is null or empty. Any other position does
	 * nothing.
	 */
	public void onPageSelected(int position) {

		if(position == 0){

			trendingLayout.setPadding(0, 0, 0, 10);
			alikeLayout.setPadding(0, 0, 0, 0);
			contactsLayout.setPadding(0, 0, 0, 0);

			trendingTv.setTextAppearance(act, R.style.boldText);
			alikeTv.setTextAppearance(act, R.style.normalText);
			contactsTv.setTextAppearance(act, R.style.normalText);

			trending1Tv.setTextAppearance(act, R.style.boldText);
			alike1Tv.setTextAppearance(act, R.style.normalText);
			contacts1Tv.setTextAppearance(act, R.style.normalText);
			
			// One analytics event per selection with value 1; only the label differs between the
			// three pages.
			getTracker().send(new HitBuilders.EventBuilder()
		    .setCategory("Flow Page")
		    .setAction("Selection")
		    .setLabel("FlowTrending")
		    .setValue(1)
		    .build());

			// Pending requests of the two pages now hidden are suspended here; they are aborted
			// only in onPause and onDestroyView.
			if(((AlikeFrag)mPagerAdapter.getItem(1)).postsToken != null)
				((AlikeFrag)mPagerAdapter.getItem(1)).postsToken.suspend();

			if(((ContactsFrag)mPagerAdapter.getItem(2)).postsToken != null)
				((ContactsFrag)mPagerAdapter.getItem(2)).postsToken.suspend();
			
			// Lazy first load: a page that already holds data is not fetched again on reselection,
			// and any exception from the check or the fetch is only logged.
			try {
				if(((TrendingFrag) mPagerAdapter.getItem(0)).posts == null || ((TrendingFrag) mPagerAdapter.getItem(0)).posts.size() == 0){
					((TrendingFrag) mPagerAdapter.getItem(0)).fetchAllPosts();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if(position == 1){

			trendingLayout.setPadding(0, 0, 0, 0);
			alikeLayout.setPadding(0, 0, 0, 10);
			contactsLayout.setPadding(0, 0, 0, 0);

			trendingTv.setTextAppearance(act, R.style.normalText);
			alikeTv.setTextAppearance(act, R.style.boldText);
			contactsTv.setTextAppearance(act, R.style.normalText);

			trending1Tv.setTextAppearance(act, R.style.normalText);
			alike1Tv.setTextAppearance(act, R.style.boldText);
			contacts1Tv.setTextAppearance(act, R.style.normalText);
			
			getTracker().send(new HitBuilders.EventBuilder()
		    .setCategory("Flow Page")
		    .setAction("Selection")
		    .setLabel("FlowAlike")
		    .setValue(1)
		    .build());

			if(((TrendingFrag)mPagerAdapter.getItem(0)).postsToken != null)
				((TrendingFrag)mPagerAdapter.getItem(0)).postsToken.suspend();

			if(((ContactsFrag)mPagerAdapter.getItem(2)).postsToken != null)
				((ContactsFrag)mPagerAdapter.getItem(2)).postsToken.suspend();

			try {
				if(((AlikeFrag) mPagerAdapter.getItem(1)).posts == null || ((AlikeFrag) mPagerAdapter.getItem(1)).posts.size() == 0){
					((AlikeFrag) mPagerAdapter.getItem(1)).fetchPosts();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if(position == 2){
			trendingLayout.setPadding(0, 0, 0, 0);
			alikeLayout.setPadding(0, 0, 0, 0);
			contactsLayout.setPadding(0, 0, 0, 10);

			trendingTv.setTextAppearance(act, R.style.normalText);
			alikeTv.setTextAppearance(act, R.style.normalText);
			contactsTv.setTextAppearance(act, R.style.boldText);

			trending1Tv.setTextAppearance(act, R.style.normalText);
			alike1Tv.setTextAppearance(act, R.style.normalText);
			contacts1Tv.setTextAppearance(act, R.style.boldText);
			
			getTracker().send(new HitBuilders.EventBuilder()
		    .setCategory("Flow Page")
		    .setAction("Selection")
		    .setLabel("FlowContact")
		    .setValue(1)
		    .build());
			
			if(((AlikeFrag)mPagerAdapter.getItem(1)).postsToken != null)
				((AlikeFrag)mPagerAdapter.getItem(1)).postsToken.suspend();

			if(((TrendingFrag)mPagerAdapter.getItem(0)).postsToken != null)
				((TrendingFrag)mPagerAdapter.getItem(0)).postsToken.suspend();

			try {
				// The contacts page is checked by its followingUserList and loaded with
				// fetchFollowingList rather than by posts.
				if(((ContactsFrag) mPagerAdapter.getItem(2)).followingUserList == null || ((ContactsFrag) mPagerAdapter.getItem(2)).followingUserList.size() == 0){
					((ContactsFrag) mPagerAdapter.getItem(2)).fetchFollowingList();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Every page's non-null request token is aborted when this screen pauses, whichever page is
	 * showing.
	 */
	@Override
	public void onPause() {

		TrendingFrag fragment0 = (TrendingFrag)mPagerAdapter.getItem(0);
		AlikeFrag fragment1 = (AlikeFrag)mPagerAdapter.getItem(1);
		ContactsFrag fragment2 = (ContactsFrag)mPagerAdapter.getItem(2);


		if(fragment0.postsToken != null){
			fragment0.postsToken.abort();
		}
		if(fragment1.postsToken != null){
			fragment1.postsToken.abort();
		}
		if(fragment2.postsToken != null){
			fragment2.postsToken.abort();
		}
		super.onPause();
	}

	/**
	 * Repeats the aborts of onPause as the view goes away; the view tree itself is kept in
	 * rootView for the next onCreateView.
	 */
	@Override
	public void onDestroyView() {

		TrendingFrag fragment0 = (TrendingFrag)mPagerAdapter.getItem(0);
		AlikeFrag fragment1 = (AlikeFrag)mPagerAdapter.getItem(1);
		ContactsFrag fragment2 = (ContactsFrag)mPagerAdapter.getItem(2);


		if(fragment0.postsToken != null){
			fragment0.postsToken.abort();
		}
		if(fragment1.postsToken != null){
			fragment1.postsToken.abort();
		}
		if(fragment2.postsToken != null){
			fragment2.postsToken.abort();
		}
		super.onDestroyView();
	}

}
