/*
 * Builds the settings screen: account actions, five push-notification switches, language and
 * information pages, a store-rating link, a report email and logout. onCreateView inflates the
 * layout once, and initViews wires every row to the shared onClick. The switch states start from
 * the local preference flags. Each switch tap writes the new value into the BaasBox user scope,
 * saves it remotely, and only then updates the view and the local flag. fetchEmailSubject fills
 * emailSubject in the background for the report email. Logout goes through a confirmation dialog,
 * then logoutCurrentUser, and on success hands the user to AuthenticationAct.
 */
package com.torvario.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasAsset;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.torvario.app.AuthenticationAct;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;

public class SettingsFrag extends TrackedFragment implements View.OnClickListener {

	/**
	 * Host activity, captured on each onCreateView; the BaasBox callbacks and dialogs use it after
	 * the view exists.
	 */
	FragmentActivity act;
	FragmentManager manager;
	/**
	 * Local preference store that holds the five push flags; it is read in initViews, written
	 * after each successful save, and fully cleared on logout.
	 */
	SharedPreferenceWriter writer;
	/**
	 * The inflated layout is kept across view recreations, so the rows, listeners and their
	 * selected states are built only once per fragment instance.
	 */
	private View rootView;
	/**
	 * Shared by every navigation case in onClick; each case begins a new transaction before using
	 * it.
	 */
	FragmentTransaction transaction;
	TextView editProfileTv, changePwdTv, logoutTv, aboutTv;
	TextView commentsTv, likesTv, followersTv, mentionTv, messagesTv;
	TextView aboutAppTv, rateAppTv, reportTv, helpTv, termsTv, policyTv, languageTv;
	CircleProgressDialog pDialog;
	LinearLayout topTabLayout;
	/**
	 * Subject line for the report email. It is filled asynchronously by fetchEmailSubject and
	 * stays null until the first successful fetch.
	 */
	String emailSubject;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		act = getActivity();
		writer = SharedPreferenceWriter.getInstance(act);
		// The first call inflates and wires the views. A later call reuses the cached view, which
		// must first be detached from its old parent, because a view that still has a parent
		// cannot be added to a new container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.settings_frag, container,
					false);
			initViews();
		} else {
			// Both getParent and removeView errors are only logged, so a view with no parent falls
			// through without stopping the screen from showing.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		manager = act.getSupportFragmentManager();

		// Hide keyboard!
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus returns null when nothing has focus. The resulting exception is caught,
		// so the keyboard is simply left as it is.
		try {
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		((MenuAct) act)
				.setHeaderTxt(getString(R.string.menu_settings).toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);
		
		// Runs on every onCreateView, including when the cached view is reused, so the subject is
		// re-fetched each time the screen is shown.
		fetchEmailSubject();
		
		return rootView;
	}

	void initViews() {

		// One progress dialog serves the switch saves and the logout. Touching outside it does not
		// dismiss it.
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		topTabLayout = (LinearLayout) rootView.findViewById(R.id.top_tab_ll);
		editProfileTv = (TextView) rootView.findViewById(R.id.edit_profile_tv);
		changePwdTv = (TextView) rootView.findViewById(R.id.edit_pwd_tv);
		logoutTv = (TextView) rootView.findViewById(R.id.logout_tv);

		// The change-password row is hidden here, so its onClick case cannot fire while it stays
		// GONE.
		topTabLayout.setWeightSum(2.0f);
		changePwdTv.setVisibility(View.GONE);

		commentsTv = (TextView) rootView.findViewById(R.id.comments_set_tv);
		commentsTv.setSelected(true);
		likesTv = (TextView) rootView.findViewById(R.id.likes_set_tv);
		likesTv.setSelected(true);
		followersTv = (TextView) rootView
				.findViewById(R.id.followers_set_tv);
		followersTv.setSelected(true);
		mentionTv = (TextView) rootView.findViewById(R.id.mentions_set_tv);
		mentionTv.setSelected(true);
		messagesTv = (TextView) rootView
				.findViewById(R.id.email_alert_set_tv);
		messagesTv.setSelected(true);
		languageTv = (TextView) rootView.findViewById(R.id.language_tv);
		languageTv.setOnClickListener(this);
		aboutTv = (TextView) rootView.findViewById(R.id.about_tv);
		// Defaults to empty so the label still renders if the package lookup fails. For example,
		// versionName "2.3" gives "<about text> (v2.3)", and a failed lookup gives "<about text>
		// (v)".
		String versionName = "";
		try {
		    versionName = act.getPackageManager()
		        .getPackageInfo(act.getPackageName(), 0).versionName;
		    
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		aboutTv.setText(getString(R.string.text_about)+" (v"+versionName+")");

		commentsTv.setOnClickListener(this);
		likesTv.setOnClickListener(this);
		followersTv.setOnClickListener(this);
		mentionTv.setOnClickListener(this);
		messagesTv.setOnClickListener(this);

		aboutAppTv = (TextView) rootView.findViewById(R.id.about_set_tv);
		rateAppTv = (TextView) rootView.findViewById(R.id.rate_set_tv);
		reportTv = (TextView) rootView.findViewById(R.id.report_set_tv);
		helpTv = (TextView) rootView.findViewById(R.id.help_set_tv);
		termsTv = (TextView) rootView.findViewById(R.id.t_c_set_tv);
		policyTv = (TextView) rootView.findViewById(R.id.policy_set_tv);

		aboutAppTv.setOnClickListener(this);
		rateAppTv.setOnClickListener(this);
		reportTv.setOnClickListener(this);
		helpTv.setOnClickListener(this);
		termsTv.setOnClickListener(this);
		policyTv.setOnClickListener(this);

		editProfileTv.setOnClickListener(this);
		changePwdTv.setOnClickListener(this);
		logoutTv.setOnClickListener(this);

		// The selected state of each switch row stands for "on". These five checks replace the
		// true set just above with the stored flags. onClick reads isSelected to decide which way
		// to flip, so this state must match the flag.
		if (writer.getBoolean("comments_push")) {
			commentsTv.setSelected(true);
		} else {
			commentsTv.setSelected(false);
		}
		if (writer.getBoolean("likes_push")) {
			likesTv.setSelected(true);
		} else {
			likesTv.setSelected(false);
		}
		if (writer.getBoolean("followers_push")) {
			followersTv.setSelected(true);
		} else {
			followersTv.setSelected(false);
		}
		if (writer.getBoolean("mentions_push")) {
			mentionTv.setSelected(true);
		} else {
			mentionTv.setSelected(false);
		}
		if (writer.getBoolean("messages_push")) {
			messagesTv.setSelected(true);
		} else {
			messagesTv.setSelected(false);
		}
	}

	void fetchEmailSubject()
	{
		// The stored value is read from data, then meta, then subject, then its subject string. If
		// the call fails, emailSubject keeps its previous value.
		BaasAsset.fetchData("EmailSubject", new BaasHandler<JsonObject>() {

			@Override
			public void handle(BaasResult<JsonObject> res) {
				if(res.isSuccess()){
					JsonObject subjectObj = res.value().getObject("data").getObject("meta").getObject("subject");
					emailSubject = subjectObj.getString("subject");
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Every navigation case replaces the content of frame_container and adds the change to the
		// back stack, so Back returns to this screen and its cached view.
		case R.id.edit_profile_tv:

			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new EditProfileFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.edit_pwd_tv:

			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new ChangePwdFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.logout_tv:

			showLogoutConfirmationDialog();
			break;

		case R.id.comments_set_tv:

			// The new value goes into the current user's REGISTERED scope before saving. The
			// switch and the local flag change only when the save succeeds, so after a failure
			// both keep their old value, which the scope takes back. The other four switches follow the same flow with their
			// own keys.
			if (commentsTv.isSelected()) {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("comments_push", false);
				// The progress dialog opens before the save and is cancelled in both branches of
				// the callback, so it closes whatever the outcome.
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							commentsTv.setSelected(false);
							writer.writeBooleanValue("comments_push", false);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("comments_push", true);
							pDialog.cancel();
						}
					}
				});
			} else {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("comments_push", true);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							commentsTv.setSelected(true);
							writer.writeBooleanValue("comments_push", true);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("comments_push", false);
							pDialog.cancel();
						}
					}
				});
			}
			break;

		// The likes, followers, mentions and messages cases below repeat the comments flow
		// exactly, each with its own view and preference key.
		case R.id.likes_set_tv:

			if (likesTv.isSelected()) {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("likes_push", false);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							likesTv.setSelected(false);
							writer.writeBooleanValue("likes_push", false);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("likes_push", true);
							pDialog.cancel();
						}
					}
				});
			} else {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("likes_push", true);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							likesTv.setSelected(true);
							writer.writeBooleanValue("likes_push", true);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("likes_push", false);
							pDialog.cancel();
						}
					}
				});
			}
			break;

		case R.id.followers_set_tv:

			if (followersTv.isSelected()) {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("followers_push", false);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							followersTv.setSelected(false);
							writer.writeBooleanValue("followers_push", false);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("followers_push", true);
							pDialog.cancel();
						}
					}
				});
			} else {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("followers_push", true);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							followersTv.setSelected(true);
							writer.writeBooleanValue("followers_push", true);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("followers_push", false);
							pDialog.cancel();
						}
					}
				});
			}
			break;

		case R.id.mentions_set_tv:

			if (mentionTv.isSelected()) {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("mentions_push", false);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							mentionTv.setSelected(false);
							writer.writeBooleanValue("mentions_push", false);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("mentions_push", true);
							pDialog.cancel();
						}
					}
				});
			} else {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("mentions_push", true);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							mentionTv.setSelected(true);
							writer.writeBooleanValue("mentions_push", true);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("mentions_push", false);
							pDialog.cancel();
						}
					}
				});
			}
			break;

		case R.id.email_alert_set_tv:

			if (messagesTv.isSelected()) {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("messages_push", false);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							messagesTv.setSelected(false);
							writer.writeBooleanValue("messages_push", false);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("messages_push", true);
							pDialog.cancel();
						}
					}
				});
			} else {
				BaasUser.current().getScope(BaasUser.Scope.REGISTERED)
						.put("messages_push", true);
				pDialog.show();
				BaasUser.current().save(new BaasHandler<BaasUser>() {

					@Override
					public void handle(BaasResult<BaasUser> res) {

						if (res.isSuccess()) {
							messagesTv.setSelected(true);
							writer.writeBooleanValue("messages_push", true);
							pDialog.cancel();
						} else {
							BaasUser.current().getScope(BaasUser.Scope.REGISTERED).put("messages_push", false);
							pDialog.cancel();
						}
					}
				});
			}
			break;

		case R.id.language_tv:
			
			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new LanguageFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;
			
		case R.id.about_set_tv:

			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new AboutFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.rate_set_tv:

			// Targets the store listing for this app's own package id. If no installed app handles
			// the market scheme, startActivity throws ActivityNotFoundException, and the catch
			// shows a toast instead.
			Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				act.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						act,
						getString(R.string.toast_no_market),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.report_set_tv:

			// Builds a send intent with one fixed recipient and the fetched subject. The chooser
			// lets the user pick the mail app. If the subject fetch has not succeeded yet, the
			// subject extra is null.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		      emailIntent.setType("plain/text");
		      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@site.example" });
		      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		      act.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			break;

		case R.id.help_set_tv:

			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new HelpFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.t_c_set_tv:

			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new TermsFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.policy_set_tv:

			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, new PrivacyFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		default:
			break;
		}
	}

	/**
	 * Reuses the report dialog layout, swapping its title for the logout question. Only the cancel
	 * button dismisses the dialog directly.
	 */
	void showLogoutConfirmationDialog(){
		
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.report_dialog);
		
		TextView titleTv = (TextView)dialog.findViewById(R.id.report_tv);
		TextView okTv = (TextView)dialog.findViewById(R.id.ok_tv);
		TextView cancelTv = (TextView)dialog.findViewById(R.id.cancel_tv);
		
		titleTv.setText(getString(R.string.dialog_logout_msg));
		
		okTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout starts only when a current user exists; otherwise the tap does nothing.
				// If showing the progress dialog throws, logout still runs from the catch.
				if(BaasUser.current()!=null){
					try{
						pDialog.setCancelable(false);
						pDialog.show();
						logoutCurrentUser();
					}catch(Exception e){
						e.printStackTrace();
						logoutCurrentUser();
					}
				}
			}
		});
		
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	void logoutCurrentUser()
	{
		// Must only be called with a logged-in user, since BaasUser.current() is dereferenced
		// directly, which is why the dialog checks for null first.
		BaasUser.current().logout(new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> result) {
				// On success, the tray is cleared, the authentication screen is started with
				// CLEAR_TOP, every local preference (including the push flags) is wiped, and this
				// activity finishes. On failure, the user stays logged in and sees a network error
				// toast.
				if (result.isSuccess()) {

					// Remove all push notification which are in tray
					 NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
				    notificationManager.cancelAll();
					
					pDialog.cancel();
					Intent i = new Intent(act, AuthenticationAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					writer.clearPreferenceValues();
					act.finish();
				} else {
					pDialog.cancel();
					Toast.makeText(
							act,
							getString(R.string.network_error),
							Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}
}
