/*
 * Tests the account screens end to end against a running backend: sign-up, email and Facebook
 * log-in, log-out, restart while signed in, forgotten password, terms pages and shared links. Each
 * test drives views by id and then checks the saved preferences, the user as the server holds it
 * (read in an admin session), and the toast, fragment or activity that follows. Tests chain
 * sign-up, log-out and log-in, so the order of steps inside a test matters.
 */
package com.torvario.app;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.torvario.fragments.AddPhotoFrag;
import com.torvario.fragments.ForgotPwdFrag;
import com.torvario.fragments.LoginFrag;
import com.torvario.fragments.PrivacyFrag;
import com.torvario.fragments.SignUpFrag;
import com.torvario.fragments.TermsFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jakarta.mail.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, log-in (email and Facebook), start while signed in, forgotten password, terms pages, a shared link. */
public class AccountsTest extends AppTest {

	/**
	 * The account the Facebook button signs in as; the later tests use it to check that the email
	 * screens send such accounts to Facebook.
	 */
	static final String FB_EMAIL = "fb.user@example.com";

	static SharedPreferenceWriter prefs() {
		return SharedPreferenceWriter.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Opens a pick list by its field and taps the entry with the given text. */
	static void pick(View root, int fieldId, String entry) {
		// Tapping the field opens the newest dialog, whose list is searched by exact item
		// equality.
		click(root, fieldId);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (entry.equals(list.getAdapter().getItem(i))) {
				// Clicks with a row built by the adapter, using the position as the id. The check
				// that follows proves that the dialog closed and that the field shows the choice.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				assertFalse(dialog.isShowing());
				assertEquals(entry, text(root, fieldId));
				return;
			}
		throw new AssertionError(entry + " is not offered");
	}

	/** A request's answer, once the main looper has run. */
	static class Got<T> implements BaasHandler<T> {
		/**
		 * Stays null until the backend's callback runs on the main looper.
		 */
		BaasResult<T> res;

		public void handle(BaasResult<T> res) {
			this.res = res;
		}

		BaasResult<T> result() {
			// Running the looper first delivers any pending callback, so the result read after it
			// is final.
			idle();
			return res;
		}
	}

	/** Signs the admin in (the test's own session) and reads a user as the server holds it. */
	static BaasResult<BaasUser> stored(String name) {
		Got<BaasUser> admin = new Got<BaasUser>();
		// This log-in replaces the current session, so every request after stored() in a test runs
		// as the admin.
		BaasUser.withUserName(MyConstant.ADMIN_USERNAME).setPassword(MyConstant.ADMIN_PASSWORD).login(admin);
		admin.result().value();
		Got<BaasUser> user = new Got<BaasUser>();
		// Fetches by user name; for an unknown name the result is a failure, which the
		// refused-sign-up test checks.
		BaasUser.fetch(name, user);
		return user.result();
	}

	/** The User_Info documents of an author, read in the current session. */
	static List<BaasDocument> userInfo(String author) {
		return docs("User_Info", "_author = ?", author);
	}

	/**
	 * Uses the app's own key, so a password the app stored decrypts to plain text.
	 */
	static String decrypt(String cipher) {
		return new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, cipher);
	}

	static MenuAct facebookLogIn() {
		AuthenticationAct auth = startApp();
		// The Facebook button on the first screen leads straight into MenuAct.
		click(shown(auth, R.id.container).getView(), R.id.fb_login_tv);
		return next(auth, MenuAct.class);
	}

	/** Logs out through the menu's settings and the confirmation dialog. */
	static void logOut(MenuAct menu) {
		View screen = menu.getWindow().getDecorView();
		// The path is the top menu, then settings, then log out, then OK in the confirmation.
		// Afterwards the session is gone, AuthenticationAct is started and the menu is finishing.
		click(screen, R.id.menu_top_menu_iv);
		click(screen, R.id.menu_settings_tv);
		click(shown(menu, R.id.frame_container).getView(), R.id.logout_tv);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
		idle();
		assertNull(BaasUser.current());
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(AuthenticationAct.class.getName(), started.getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	static View signUpForm(AuthenticationAct auth) {
		click(shown(auth, R.id.container).getView(), R.id.register_tv);
		assertTrue(shown(auth, R.id.container) instanceof SignUpFrag);
		return shown(auth, R.id.container).getView();
	}

	@Test
	public void signsUpWithEmailThroughTheForm() {
		AuthenticationAct auth = startApp();
		View form = signUpForm(auth);
		type(form, R.id.name_et, "Ann");
		type(form, R.id.email_et, "ann@hair.test");
		type(form, R.id.password_et, "secret1");
		pick(form, R.id.gender_spinner, "Female");
		pick(form, R.id.country_spinner, "France");
		pick(form, R.id.month_spinner, "March");
		pick(form, R.id.year_spinner, "1990");
		click(form, R.id.signup_tv);
		next(auth, MenuAct.class);

		SharedPreferenceWriter p = prefs();
		assertEquals("Ann", p.getString("name"));
		assertEquals("ann@hair.test", p.getString("email"));
		assertEquals("France", p.getString("country"));
		assertEquals("secret1", decrypt(p.getString("pwd")));
		// Both push settings are on right after signing up.
		assertTrue(p.getBoolean("comments_push") && p.getBoolean("messages_push"));
		String docId = p.getString("user_doc_id");

		// registered users may change the new User_Info document (a second user tries)
		signUp("Bob", "bob@hair.test", "secret2");
		// This runs in the second user's session, which the sign-up above opened. There must be
		// exactly one document, with the id the first sign-up saved.
		List<BaasDocument> info = userInfo("ann@hair.test");
		assertEquals(1, info.size());
		assertEquals(docId, info.get(0).getId());
		Got<BaasDocument> saved = new Got<BaasDocument>();
		// The second user's save succeeding is the proof of write access.
		info.get(0).put("Like_Count", 1L).save(saved);
		assertTrue(saved.result().isSuccess());

		BaasUser ann = stored("ann@hair.test").value();
		JsonObject registered = ann.getScope(BaasUser.Scope.REGISTERED);
		assertEquals("Ann", registered.getString("Name"));
		assertEquals("Female", registered.getString("Gender"));
		assertEquals("France", registered.getString("Country"));
		assertEquals("March", registered.getString("Month"));
		assertEquals("1990", registered.getString("Year"));
		assertEquals("ann@hair.test", ann.getScope(BaasUser.Scope.PRIVATE).getString("email"));
		// The server holds the password encrypted as well; only decryption gives back the typed
		// one.
		assertEquals("secret1", decrypt(ann.getScope(BaasUser.Scope.PRIVATE).getString("Password")));
	}

	@Test
	public void signUpRefusesBadFormsAndTakenEmails() {
		signUp("Ann", "ann@hair.test", "secret1");
		// Creates the Facebook account and then signs out, so both kinds of taken email exist
		// before the form is tried.
		logOut(facebookLogIn());
		AuthenticationAct auth = startApp();
		View form = signUpForm(auth);
		type(form, R.id.name_et, "Cat");
		type(form, R.id.password_et, "secret3");
		type(form, R.id.gender_spinner, "Female");
		type(form, R.id.email_et, "cat@hair");
		// The form checks fields in order: an address without a dotted suffix fails first, then a
		// five-character password. Neither attempt creates a user.
		click(form, R.id.signup_tv);
		assertEquals("Please provide a valid email!", toast());
		type(form, R.id.email_et, "cat@hair.test");
		type(form, R.id.password_et, "short");
		click(form, R.id.signup_tv);
		assertEquals("Please enter a combination of at least 6 characters!", toast());
		assertTrue(stored("cat@hair.test").isFailed());

		type(form, R.id.password_et, "secret3");
		type(form, R.id.email_et, "ann@hair.test");
		click(form, R.id.signup_tv);
		assertEquals("This email address is already registered with us! Please click on Forgot Password Button!", toast());
		// Refusing a taken email opens no session.
		assertNull(BaasUser.current());
		type(form, R.id.email_et, FB_EMAIL);
		click(form, R.id.signup_tv);
		assertEquals("This email address is already registered with us! Please login via Facebook!", toast());
		// The refusals leave the form on screen and the existing user's data unchanged.
		assertTrue(shown(auth, R.id.container) instanceof SignUpFrag);
		assertEquals("Ann", stored("ann@hair.test").value().getScope(BaasUser.Scope.REGISTERED).getString("Name"));
	}

	@Test
	public void logsInWithEmailAndPassword() {
		signUp("Ann", "ann@mail.hair-2.test", "secret1");
		String docId = prefs().getString("user_doc_id");
		// Logging in again keeps the saved document id and adds no second User_Info document.
		logIn("ann@mail.hair-2.test", "secret1");

		SharedPreferenceWriter p = prefs();
		assertEquals("Ann", p.getString("name"));
		assertEquals("ann@mail.hair-2.test", p.getString("email"));
		assertEquals("1990", p.getString("year"));
		assertFalse(p.getBoolean("fb_login"));
		assertEquals("secret1", decrypt(p.getString("pwd")));
		assertEquals("ann@mail.hair-2.test", BaasUser.current().getName());
		assertEquals(docId, p.getString("user_doc_id"));
		assertEquals(1, userInfo("ann@mail.hair-2.test").size());
	}

	@Test
	public void logInSaysWhyItFails() {
		signUp("Ann", "ann@hair.test", "secret1");
		logOut(facebookLogIn());
		AuthenticationAct auth = startApp();
		View login = shown(auth, R.id.container).getView();
		// The checks come in order: empty email, then empty password, then the server's own error
		// text, which is shown as the toast.
		click(login, R.id.login_tv);
		assertEquals(auth.getString(R.string.toast_provide_email), toast());
		type(login, R.id.email_et, "ann@hair.test");
		click(login, R.id.login_tv);
		assertEquals(auth.getString(R.string.toast_provide_pwd), toast());
		type(login, R.id.password_et, "wrong1");
		click(login, R.id.login_tv);
		assertEquals("user name or password not valid", toast());
		type(login, R.id.email_et, "nobody@hair.test");
		click(login, R.id.login_tv);
		assertEquals("user nobody@hair.test not found", toast());
		type(login, R.id.email_et, FB_EMAIL);
		click(login, R.id.login_tv);
		assertEquals(auth.getString(R.string.toast_account_via_fb), toast());
		// No failure starts an activity or closes the log-in screen.
		assertNull(shadowOf(auth).getNextStartedActivity());
		assertFalse(auth.isFinishing());
	}

	@Test
	public void logsInWithFacebook() {
		facebookLogIn();

		SharedPreferenceWriter p = prefs();
		assertFalse(p.getString("session_token").equals(""));
		assertTrue(p.getBoolean("fb_login"));
		assertEquals(FB_EMAIL, p.getString("email"));
		assertEquals("Fb User", p.getString("name"));
		// The Facebook path stores the month as two digits, unlike the month name the form stores.
		assertEquals("01", p.getString("month"));
		assertEquals("1990", p.getString("year"));
		String picture = "https://graph.facebook.com/100000000000001/picture";
		assertEquals(picture, p.getString("image_id"));
		List<BaasDocument> info = userInfo(FB_EMAIL);
		assertEquals(1, info.size());
		assertEquals(info.get(0).getId(), p.getString("user_doc_id"));
		assertEquals("Fb User", info.get(0).getString("Name"));
		assertTrue(info.get(0).getBoolean("Is_Fb_User", false));

		JsonObject registered = stored(FB_EMAIL).value().getScope(BaasUser.Scope.REGISTERED);
		assertTrue(registered.getBoolean("Is_Fb_User", false));
		assertEquals("Fb User", registered.getString("Name"));
		assertEquals("female", registered.getString("Gender"));
		assertEquals("01", registered.getString("Month"));
		assertEquals("1990", registered.getString("Year"));
		assertEquals(picture, registered.getString("Image_Id"));
	}

	@Test
	public void startsAgainWhileSignedIn() {
		facebookLogIn();
		// With the name blanked, a restart while signed in goes straight to MenuAct and fills the
		// name again from the server.
		prefs().writeStringValue("name", "");
		MenuAct menu = next(startApp(), MenuAct.class);
		assertEquals("Fb User", prefs().getString("name"));
		logOut(menu);

		// an email account keeps no session: it is signed out and asked to log in again
		signUp("Ann", "ann@hair.test", "secret1");
		AuthenticationAct auth = startApp();
		assertEquals(auth.getString(R.string.toast_login_again), toast());
		assertNull(BaasUser.current());
		// The stored profile is cleared along with the session.
		assertEquals("", prefs().getString("email"));
		assertTrue(shown(auth, R.id.container) instanceof LoginFrag);
		assertNull(shadowOf(auth).getNextStartedActivity());
	}

	@Test
	public void mailsAForgottenPassword() throws Exception {
		signUp("Ann", "ann@hair.test", "secret1");
		AuthenticationAct auth = startApp();
		click(shown(auth, R.id.container).getView(), R.id.forgot_pwd_tv);
		assertTrue(shown(auth, R.id.container) instanceof ForgotPwdFrag);
		View form = shown(auth, R.id.container).getView();
		type(form, R.id.email_et, "ann@hair.test");
		// The count is taken first so that the wait targets the new message, with a 5-second
		// limit.
		int before = StandIns.mail.getReceivedMessages().length;
		click(form, R.id.reset_tv);
		StandIns.mail.waitForIncomingEmail(5000, before + 1);
		idle();
		Message[] mails = StandIns.mail.getReceivedMessages();
		Message mail = mails[mails.length - 1];
		assertEquals("ann@hair.test", mail.getAllRecipients()[0].toString());
		// The mail carries the password in readable form.
		assertTrue(GreenMailUtil.getBody(mail).contains("secret1"));
		assertEquals(auth.getString(R.string.toast_pwd_email_sent), toast());
		// the mail server is down: no word of a sent mail (a trailing space is no fault)
		StandIns.mail.stop();
		try {
			type(form, R.id.email_et, "ann@hair.test ");
			click(form, R.id.reset_tv);
			assertEquals(auth.getString(R.string.network_error), toast());
		} finally {
			// The restart sits in finally, so the mail server is up again even if an assertion
			// fails.
			StandIns.mail.start();
		}

		// from the sign-up screen, an unknown email
		auth = startApp();
		// The sign-up screen offers the same forgot-password link.
		click(signUpForm(auth), R.id.forgot_pwd_tv);
		form = shown(auth, R.id.container).getView();
		type(form, R.id.email_et, "nobody@hair.test");
		click(form, R.id.reset_tv);
		assertEquals(auth.getString(R.string.toast_no_accnt), toast());

		// a Facebook account has no password to send
		logOut(facebookLogIn());
		auth = startApp();
		click(shown(auth, R.id.container).getView(), R.id.forgot_pwd_tv);
		form = shown(auth, R.id.container).getView();
		type(form, R.id.email_et, FB_EMAIL);
		click(form, R.id.reset_tv);
		assertEquals(auth.getString(R.string.toast_account_via_fb), toast());
	}

	/** Taps the link over the given words in a terms line; returns the page shown. */
	static Fragment follow(AuthenticationAct auth, int textId, String words) {
		TextView line = (TextView) shown(auth, R.id.container).getView().findViewById(textId);
		Spanned text = (Spanned) line.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(words)) {
				span.onClick(line);
				idle();
				return shown(auth, R.id.container);
			}
		throw new AssertionError("no link over " + words + " in " + text);
	}

	static String pageUrl(Fragment page) {
		// The last URL the page's web view loaded.
		return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void opensTermsAndPrivacyFromLoginAndSignUp() {
		AuthenticationAct auth = startApp();
		Fragment page = follow(auth, R.id.t_c_tv, "Terms & Conditions");
		assertTrue(page instanceof TermsFrag);
		assertEquals("http://www.site.example/page-section/terms-of-use/", pageUrl(page));
		// Going back returns to the screen with the terms line, so the next link is found again.
		auth.onBackPressed();
		idle();
		page = follow(auth, R.id.t_c_tv, "Privacy Policy");
		assertTrue(page instanceof PrivacyFrag);
		assertEquals("http://www.terms.example/page-section/terms-of-use/", pageUrl(page));
		auth.onBackPressed();
		idle();

		signUpForm(auth);
		assertTrue(follow(auth, R.id.t_c_tv, "Terms & Conditions") instanceof TermsFrag);
		auth.onBackPressed();
		idle();
		assertTrue(follow(auth, R.id.t_c_tv, "Privacy Policy") instanceof PrivacyFrag);
	}

	static AuthenticationAct share(String link) {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
		// Starts the app with a plain-text share intent that carries the link.
		AuthenticationAct auth = Robolectric.buildActivity(AuthenticationAct.class, share).setup().get();
		idle();
		return auth;
	}

	@Test
	public void takesASharedLinkToAddingTheVideo() {
		String link = "https://youtu.be/Tw1st0ut4Ab";
		AuthenticationAct auth = share(link);
		// Signing in from the shared start passes the link on, so MenuAct opens AddPhotoFrag with
		// it as Image_Id and shows the video icon.
		click(shown(auth, R.id.container).getView(), R.id.fb_login_tv);
		MenuAct menu = next(auth, MenuAct.class);
		Fragment adding = shown(menu, R.id.frame_container);
		assertTrue(adding instanceof AddPhotoFrag);
		assertEquals(link, adding.getArguments().getString("Image_Id"));
		assertEquals(menu.getString(R.string.btn_add_video), text(menu.getWindow().getDecorView(), R.id.menu_header_tv));
		assertEquals(View.VISIBLE, adding.getView().findViewById(R.id.video_icon_iv).getVisibility());
		type(adding.getView(), R.id.hashtag_et, "#twist");
		click(adding.getView(), R.id.post_tv);
		// Posting puts the hashtag on the first row of the media grid.
		assertEquals("#twist", text(PostsTest.row(MediaTest.grid(menu), 0), R.id.photo_name_tv));
		// the sign-up and the email log-in hand it on too
		logOut(menu);
		menu = signUp(share(link), "Ann", "ann@hair.test", "secret1");
		assertTrue(shown(menu, R.id.frame_container) instanceof AddPhotoFrag);
		logOut(menu);
		auth = share(link);
		View login = shown(auth, R.id.container).getView();
		type(login, R.id.email_et, "ann@hair.test");
		type(login, R.id.password_et, "secret1");
		click(login, R.id.login_tv);
		// The email log-in hands the link to MenuAct as the intent's "url" extra.
		assertEquals(link, next(auth, MenuAct.class).getIntent().getStringExtra("url"));
	}
}
