/*
 * Reports screen views for fragments that extend it to the app's analytics tracker.
 * onActivityCreated gets the tracker from the HairApp application and turns on advertising-id
 * collection; onResume needs that tracker, so it depends on the lifecycle running
 * onActivityCreated first. On each resume, a stored referrer that is not blank is sent once as
 * campaign parameters and then cleared. The screen name is then chosen from the concrete
 * subclass's simple class name, and a screen-view hit is sent.
 */
package com.torvario.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvario.app.HairApp;
import com.torvario.sharedpreference.SharedPreferenceWriter;

public class TrackedFragment extends Fragment {

	/**
	 * Null until onActivityCreated runs; onResume and subclasses that call getTracker rely on it
	 * being set by then.
	 */
	private Tracker tracker;

	/**
	 * Called when the fragment's activity has been created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Obtain the shared Tracker instance.

		HairApp application = (HairApp) getActivity().getApplication();
		// The cast requires the hosting activity's application object to be a HairApp; any other
		// application class throws ClassCastException here.
		tracker = application.getTracker(HairApp.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
	}
	
	/**
	 * Subclasses send their own hits through this, such as the load-time timing in TrendingFrag;
	 * it returns null before onActivityCreated.
	 */
	public Tracker getTracker() {
		return tracker;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The trim means a referrer made only of whitespace counts as empty, and no campaign hit
		// is sent for it.
		String referrer = SharedPreferenceWriter.getInstance(getActivity()).getString("app_referrer");
		if (!referrer.trim().equals("")) {
			tracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrer).build());
			// Overwriting the stored referrer with an empty string makes the campaign report
			// happen on one resume only; without this step, every later resume of any subclass
			// would report it again.
			SharedPreferenceWriter.getInstance(getActivity()).writeStringValue("app_referrer", "");
		}
		
		// Matching is on getSimpleName, so renaming a subclass drops it from this chain without
		// error, and no setScreenName call is made for it.
		if (getClass().getSimpleName().equals("SignUpFrag")) {
			tracker.setScreenName("SignUp Page");
		} else if (getClass().getSimpleName().equals("LoginFrag")) {
			tracker.setScreenName("Login Page");
		} else if (getClass().getSimpleName().equals("ForgotPwdFrag")) {
			tracker.setScreenName("Forgot Password Page");
		} else if (getClass().getSimpleName().equals("HomeFrag")) {
			tracker.setScreenName("Home Page");
		} else if (getClass().getSimpleName().equals("AboutFrag")) {
			tracker.setScreenName("About Page");
		} else if (getClass().getSimpleName().equals("AddFriendsFrag")) {
			tracker.setScreenName("Add Friends Page");
		} else if (getClass().getSimpleName().equals("AddPhotoFrag")) {
			tracker.setScreenName("Add Photo Page");
		} else if (getClass().getSimpleName().equals("AddProductFrag")
				|| getClass().getSimpleName().equals("ProductsFrag")) {
			tracker.setScreenName("Product Page");
		} else if (getClass().getSimpleName().equals("ViewRecipeFrag")
				|| getClass().getSimpleName().equals("AddRecipeFrag")) {
			tracker.setScreenName("Recipe Page");
		} else if (getClass().getSimpleName().equals("TrendingFrag")) {
			tracker.setScreenName("TrendingFrag");
		} else if (getClass().getSimpleName().equals("AlikeFrag")) {
			tracker.setScreenName("AlikeFrag");
		} else if (getClass().getSimpleName().equals("ContactsFrag")) {
			tracker.setScreenName("ContactsFrag");
		} else if (getClass().getSimpleName().equals("CarePlanFrag")) {
			tracker.setScreenName("Planner Page");
		} else if (getClass().getSimpleName().equals("ChangePwdFrag")) {
			tracker.setScreenName("Change Password Page");
		} else if (getClass().getSimpleName().equals("FollowersFrag")
				|| getClass().getSimpleName().equals("FollowingFrag")
				|| getClass().getSimpleName().equals("AddFriendsFrag")
				|| getClass().getSimpleName().equals("BuddiesFrag")) {
			tracker.setScreenName("Community Page");
		} else if (getClass().getSimpleName().equals("EditProfileFrag")) {
			tracker.setScreenName("Edit Profile Page");
		} else if (getClass().getSimpleName().equals("HistoryFrag")) {
			tracker.setScreenName("History Page");
		} else if (getClass().getSimpleName().equals("InboxFrag")) {
			tracker.setScreenName("Inbox Page");
		} else if (getClass().getSimpleName().equals("MessageBoxFrag")) {
			tracker.setScreenName("Message Box Page");
		} else if (getClass().getSimpleName().equals("NotificationsFrag")) {
			tracker.setScreenName("Notifications Page");
		} else if (getClass().getSimpleName().equals("PhotosVideosFrag")) {
			tracker.setScreenName("Media Page");
		} else if (getClass().getSimpleName().equals("PostReviewFrag")) {
			tracker.setScreenName("Post Comment Page");
		} else if (getClass().getSimpleName().equals("PrivacyFrag")) {
			tracker.setScreenName("Privacy Policy Page");
		} else if (getClass().getSimpleName().equals("ProductsReviewsFrag")) {
			tracker.setScreenName("Product Comment Page");
		} else if (getClass().getSimpleName().equals("ProfileFrag")) {
			tracker.setScreenName("Other's Profile Page");
		} else if (getClass().getSimpleName().equals("ReviewFrag")) {
			tracker.setScreenName("Flow Product Comment Page");
		} else if (getClass().getSimpleName().equals("ReviewsFrag")) {
			tracker.setScreenName("Media Comment Page");
		} else if (getClass().getSimpleName().equals("SearchFrag")) {
			tracker.setScreenName("Search Page");
		} else if (getClass().getSimpleName().equals("SettingsFrag")) {
			tracker.setScreenName("Settings Page");
		} else if (getClass().getSimpleName().equals("TermsFrag")) {
			tracker.setScreenName("Terms & Conditions Page");
		} else if (getClass().getSimpleName().equals("WhatsOnFrag")) {
			tracker.setScreenName("WhatsOn Page");
		} else if (getClass().getSimpleName().equals("YoutubeLinkFrag")) {
			tracker.setScreenName("Insert YouTube Video Page");
		}
		
		// The hit carries whatever screen name the tracker holds at this point, so a class with no
		// match above reports the name that was last set on this tracker.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
