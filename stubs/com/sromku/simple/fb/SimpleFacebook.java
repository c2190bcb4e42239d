// Stand-in for the Simple Facebook SDK's SimpleFacebook (com.sromku.simple.fb), which is not
// served: signs in the account of the setting below instead of a Facebook app or web page.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class SimpleFacebook {

	/** Setting: the Facebook account that login signs in (null: login fails). Tests may set it. */
	public static Profile account = new Profile("100000000000001", "Fb User", "fb.user@example.com",
			"01/15/1990", "female", "en_US");

	private static SimpleFacebook instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Session session;

	public static synchronized SimpleFacebook getInstance(Activity activity) {
		if (instance == null)
			instance = new SimpleFacebook();
		return instance;
	}

	/** Signs in the account of the setting and calls back on the main thread. */
	public void login(final OnLoginListener listener) {
		final Profile profile = account;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (profile == null) {
					listener.onFail("No Facebook account");
					return;
				}
				session = new Session(profile);
				listener.onLogin();
			}
		});
	}

	public void logout(final OnLogoutListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				session = null;
				listener.onLogout();
			}
		});
	}

	/** Answers with the signed-in account's profile; nothing while no one is signed in. */
	public void getProfile(final OnProfileListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (session != null)
					listener.onComplete(session.profile);
			}
		});
	}

	/** No Facebook screen is opened here, so there is no result to take. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public Session getSession() {
		return session;
	}

	public static class Session {
		final Profile profile;

		Session(Profile profile) {
			this.profile = profile;
		}

		/** The account's token: "fb-" + its id. */
		public String getAccessToken() {
			return "fb-" + profile.getId();
		}
	}
}
