package com.torvario.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: running the app as a person would, through its own screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startStandIns() throws Exception {
		StandIns.start();
	}

	/** Runs the main looper until the app's work, background threads included, has settled. */
	public static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's delayed work run too (a second passes). */
	public static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle();
	}

	/** The documents of coll that match where (all for null), as the signed-in user reads them. */
	public static List<BaasDocument> docs(String coll, String where, Object... params) {
		final List<BaasDocument> found = new ArrayList<BaasDocument>();
		BaasDocument.fetchAll(coll, BaasQuery.builder().where(where).whereParams(params).criteria(),
				new BaasHandler<List<BaasDocument>>() {
					public void handle(BaasResult<List<BaasDocument>> res) {
						found.addAll(res.value());
					}
				});
		idle();
		return found;
	}

	/** Signs in as the given user through the SDK, as on another device, and tries to save, then delete, doc: what the
	 * server let them do ("update", "delete", both or neither). */
	public static String rightsOf(String email, String password, BaasDocument doc) {
		BaasUser user = BaasUser.withUserName(email);
		user.setPassword(password);
		user.login(BaasHandler.NOOP);
		idle();
		final StringBuilder done = new StringBuilder();
		doc.save(new BaasHandler<BaasDocument>() {
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) done.append("update");
			}
		});
		idle();
		doc.delete(new BaasHandler<Void>() {
			public void handle(BaasResult<Void> res) {
				if (res.isSuccess()) done.append(done.length() > 0 ? " delete" : "delete");
			}
		});
		idle();
		return done.toString();
	}

	/** The user pulls the list in root's refresh layout down. */
	public static void pullToRefresh(View root) {
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
				root.findViewById(R.id.swipeRefreshLayout), "mListener");
		pull.onRefresh();
		idle();
	}

	public static AuthenticationAct startApp() {
		AuthenticationAct act = Robolectric.buildActivity(AuthenticationAct.class).setup().get();
		idle();
		return act;
	}

	/** Follows the activity the given one started last, if it is of the given class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError(from.getClass().getSimpleName() + " did not start " + type.getSimpleName()
					+ "; last toast: " + ShadowToast.getTextOfLatestToast());
		T act = Robolectric.buildActivity(type, started).setup().get();
		idle();
		return act;
	}

	public static void type(View root, int id, String text) {
		root.findViewById(id).requestFocus();
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static Fragment shown(android.support.v4.app.FragmentActivity act, int containerId) {
		return act.getSupportFragmentManager().findFragmentById(containerId);
	}

	/** Signs a new user up through the login screen's register link and the sign-up form; returns the main screen. */
	public static MenuAct signUp(String name, String email, String password) {
		return signUp(startApp(), name, email, password);
	}

	public static MenuAct signUp(AuthenticationAct auth, String name, String email, String password) {
		View login = shown(auth, R.id.container).getView();
		click(login, R.id.register_tv);
		View form = shown(auth, R.id.container).getView();
		type(form, R.id.name_et, name);
		type(form, R.id.email_et, email);
		type(form, R.id.password_et, password);
		type(form, R.id.gender_spinner, "Female");
		type(form, R.id.country_spinner, "France");
		type(form, R.id.month_spinner, "March");
		type(form, R.id.year_spinner, "1990");
		click(form, R.id.signup_tv);
		return next(auth, MenuAct.class);
	}

	/** Logs in through the login screen; returns the main screen. */
	public static MenuAct logIn(String email, String password) {
		AuthenticationAct auth = startApp();
		View login = shown(auth, R.id.container).getView();
		type(login, R.id.email_et, email);
		type(login, R.id.password_et, password);
		click(login, R.id.login_tv);
		return next(auth, MenuAct.class);
	}
}
