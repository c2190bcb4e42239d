/*
 * Robolectric tests that drive the settings screen of MenuAct. Each test signs up a user, opens
 * settings through the top menu with openSettings, and taps controls. It then checks the fragment
 * in frame_container, the header text, the launched intents, the preferences and the user's
 * REGISTERED scope. back presses back and idles before reading the shown fragment, so assertions
 * see the finished transaction. choosePicture and shownBitmap feed a generated PNG through the
 * gallery result path and wait until the image view holds a bitmap.
 */
package com.torvario.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.torvario.fragments.AboutFrag;
import com.torvario.fragments.EditProfileFrag;
import com.torvario.fragments.HelpFrag;
import com.torvario.fragments.HomeFrag;
import com.torvario.fragments.LanguageFrag;
import com.torvario.fragments.PrivacyFrag;
import com.torvario.fragments.SettingsFrag;
import com.torvario.fragments.TermsFrag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static com.torvario.app.AccountsTest.logOut;
import static com.torvario.app.AccountsTest.pageUrl;
import static com.torvario.app.AccountsTest.pick;
import static com.torvario.app.AccountsTest.prefs;
import static com.torvario.app.AccountsTest.stored;
import static com.torvario.app.AccountsTest.userInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: push switches, its pages and intents, log out, language, edit profile. */
public class SettingsTest extends AppTest {

	/**
	 * Taps the top menu icon and then the settings entry, asserts that frame_container now holds a
	 * SettingsFrag, and returns that fragment's root view for the caller to tap into.
	 */
	static View openSettings(MenuAct menu) {
		View screen = menu.getWindow().getDecorView();
		click(screen, R.id.menu_top_menu_iv);
		click(screen, R.id.menu_settings_tv);
		assertTrue(shown(menu, R.id.frame_container) instanceof SettingsFrag);
		return shown(menu, R.id.frame_container).getView();
	}

	/**
	 * Reads the activity-wide header; tests compare it with upper-cased string resources, such as
	 * menu_settings for this screen.
	 */
	static String header(MenuAct menu) {
		return text(menu.getWindow().getDecorView(), R.id.menu_header_tv);
	}

	/**
	 * Idling after the back press lets the fragment transaction finish, so the returned fragment
	 * is the one now in frame_container rather than the page being left.
	 */
	static Fragment back(MenuAct menu) {
		menu.onBackPressed();
		idle();
		return shown(menu, R.id.frame_container);
	}

	@Test
	public void savesEachPushSwitch() {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		View settings = openSettings(menu);
		// ids and keys are parallel arrays: ids[i] is the switch whose state is saved under
		// keys[i], so the email alert switch writes "messages_push".
		int[] ids = { R.id.comments_set_tv, R.id.likes_set_tv, R.id.followers_set_tv, R.id.mentions_set_tv,
				R.id.email_alert_set_tv };
		String[] keys = { "comments_push", "likes_push", "followers_push", "mentions_push", "messages_push" };
		// Every switch starts selected; one tap must clear it both in the view and in the
		// preference of the same index.
		for (int i = 0; i < ids.length; i++) {
			assertTrue(keys[i], settings.findViewById(ids[i]).isSelected());
			click(settings, ids[i]);
			assertFalse(keys[i], settings.findViewById(ids[i]).isSelected());
			assertFalse(keys[i], prefs().getBoolean(keys[i]));
		}
		// Tapping likes a second time turns it back on, so from here only index 1 is expected to
		// be true.
		click(settings, R.id.likes_set_tv);
		assertTrue(settings.findViewById(R.id.likes_set_tv).isSelected());
		assertTrue(prefs().getBoolean("likes_push"));

		// Leaving and reopening settings builds the view again, so the states must be read back
		// from saved data: only likes (i == 1) is selected.
		back(menu);
		settings = openSettings(menu);
		for (int i = 0; i < ids.length; i++)
			assertEquals(keys[i], i == 1, settings.findViewById(ids[i]).isSelected());
		// The default passed to getBoolean is the opposite of the expected value, so an absent key
		// fails the check. For example, for i = 0 the default is true and the expected value is
		// false.
		JsonObject registered = stored("ann@hair.test").value().getScope(BaasUser.Scope.REGISTERED);
		for (int i = 0; i < ids.length; i++)
			assertEquals(keys[i], i == 1, registered.getBoolean(keys[i], !(i == 1)));
	}

	@Test
	public void opensItsPagesAndIntents() {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		View settings = openSettings(menu);
		// The header is the upper-cased menu_settings string, and the about row appends " (v1.0)"
		// to text_about.
		assertEquals(menu.getString(R.string.menu_settings).toUpperCase(), header(menu));
		assertEquals(menu.getString(R.string.text_about) + " (v1.0)", text(settings, R.id.about_tv));

		// Each page is opened from settings, checked, and left with back. The last back must
		// return to SettingsFrag, so the settings view used for the rate and report taps below is
		// still live.
		click(settings, R.id.about_set_tv);
		Fragment page = shown(menu, R.id.frame_container);
		assertTrue(page instanceof AboutFrag);
		assertEquals(menu.getString(R.string.about), text(page.getView(), R.id.tv));
		back(menu);
		click(settings, R.id.help_set_tv);
		page = shown(menu, R.id.frame_container);
		assertTrue(page instanceof HelpFrag);
		assertEquals("http://www.app-site.example/help", pageUrl(page));
		back(menu);
		click(settings, R.id.t_c_set_tv);
		assertTrue(shown(menu, R.id.frame_container) instanceof TermsFrag);
		assertEquals(menu.getString(R.string.text_terms).toUpperCase(), header(menu));
		back(menu);
		click(settings, R.id.policy_set_tv);
		assertTrue(shown(menu, R.id.frame_container) instanceof PrivacyFrag);
		assertEquals(menu.getString(R.string.text_privacy).toUpperCase(), header(menu));
		assertTrue(back(menu) instanceof SettingsFrag);

		// Rate and report open no fragment; getNextStartedActivity pops the intents the shadow
		// activity recorded, in launch order.
		click(settings, R.id.rate_set_tv);
		Intent rate = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.torvario.app", rate.getDataString());
		click(settings, R.id.report_set_tv);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The report mail is wrapped in a chooser, so the ACTION_SEND intent with the address and
		// subject is read from EXTRA_INTENT.
		Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertEquals("contact@site.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Join me on the Hair App", report.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void logsOutAfterConfirming() {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		View settings = openSettings(menu);
		click(settings, R.id.logout_tv);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.dialog_logout_msg), ((TextView) dialog.findViewById(R.id.report_tv)).getText().toString());
		// Cancelling must close the confirmation dialog and keep the session: the current user
		// stays set and the activity is not finishing.
		dialog.findViewById(R.id.cancel_tv).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNotNull(BaasUser.current());
		assertFalse(menu.isFinishing());

		back(menu);
		// After logOut, the email and user_doc_id preferences read as empty strings and
		// comments_push reads false.
		logOut(menu);
		assertEquals("", prefs().getString("email"));
		assertEquals("", prefs().getString("user_doc_id"));
		assertFalse(prefs().getBoolean("comments_push"));
	}

	@Test
	public void showsTheChosenLanguage() {
		MenuAct signedUp = signUp("Ann", "ann@hair.test", "secret1");
		// A second MenuAct is built from the sign-up activity's intent. After French is chosen,
		// main.get() returns a different instance, as the check menu != signedUp below asserts.
		ActivityController<MenuAct> main = Robolectric.buildActivity(MenuAct.class, signedUp.getIntent()).setup();
		idle();
		View settings = openSettings(main.get());
		click(settings, R.id.language_tv);
		View languages = shown(main.get(), R.id.frame_container).getView();
		// English is the marked language before any choice is made.
		assertTrue(languages.findViewById(R.id.eng_chk).isSelected());
		click(languages, R.id.fr_tv);

		// Choosing French stores "fr" and rebuilds the activity. The rebuilt activity still shows
		// LanguageFrag with fr_chk marked, and its header and menu texts come from French
		// resources.
		assertEquals("fr", prefs().getString("language"));
		MenuAct menu = main.get();
		assertTrue(menu != signedUp);
		assertTrue(shown(menu, R.id.frame_container) instanceof LanguageFrag);
		assertEquals("LANGUE", header(menu));
		assertTrue(shown(menu, R.id.frame_container).getView().findViewById(R.id.fr_chk).isSelected());
		assertEquals("Paramètres", text(menu.getWindow().getDecorView(), R.id.menu_settings_tv));
		// Going back from the language page shows settings with French labels and the header
		// upper-cased to "PARAMÈTRES".
		settings = back(menu).getView();
		assertEquals("PARAMÈTRES", header(menu));
		assertEquals("Alertes par e-mail", text(settings, R.id.email_alert_set_tv));
		assertEquals("Se déconnecter", text(settings, R.id.logout_tv));
	}

	/**
	 * Writes a width×height PNG filled with a single RGB colour to the activity's cache directory
	 * and returns the file. Tests tell pictures apart by width: 40 is the face and 60 is the
	 * background.
	 */
	static File png(Activity act, String name, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		File file = new File(act.getCacheDir(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Taps a picture, picks the gallery in the dialog and returns TakeImage's answer as the system would. */
	static void choosePicture(MenuAct menu, View form, int pictureId, File file) {
		// Tapping the picture opens a chooser dialog; its gallery entry must start TakeImage for a
		// result, with the extra from set to "gallery".
		click(form, pictureId);
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery_tv).performClick();
		idle();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(TakeImage.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals("gallery", asked.intent.getStringExtra("from"));
		// Delivers RESULT_OK with the file under "path", then idles so the form can load the
		// picture.
		shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
		idle();
	}

	/**
	 * Polls up to 50 times, idling between reads, until the ImageView holds a BitmapDrawable,
	 * because the picture can be set after later main-looper tasks. If no bitmap arrives, it fails
	 * with "no picture loaded".
	 */
	static Bitmap shownBitmap(View root, int id) {
		for (int i = 0; i < 50; i++) {
			Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
			if (d instanceof BitmapDrawable)
				return ((BitmapDrawable) d).getBitmap();
			idle();
		}
		throw new AssertionError("no picture loaded");
	}

	@Test
	public void editsTheProfileWithPictures() throws Exception {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		click(openSettings(menu), R.id.edit_profile_tv);
		assertTrue(shown(menu, R.id.frame_container) instanceof EditProfileFrag);
		View form = shown(menu, R.id.frame_container).getView();
		assertEquals("Ann", text(form, R.id.name_et));
		assertEquals("France", text(form, R.id.country_spinner));
		// A name containing a space and parentheses is refused with a toast; "Ann_B" uses only
		// letters and an underscore, so the next save passes.
		type(form, R.id.name_et, "Ann (B)");
		click(form, R.id.save_changes_tv);
		assertEquals("Username can only contain letters, numbers, underscore and period", toast());

		type(form, R.id.name_et, "Ann_B");
		pick(form, R.id.country_spinner, "Spain");
		pick(form, R.id.hair_type_spinner, "Curly");
		pick(form, R.id.condition1_spinner, "Dry");
		pick(form, R.id.condition2_spinner, "Damaged");
		// The face is a red 40×30 PNG and the background a blue 60×20 PNG, so each image view can
		// be checked by its bitmap width.
		choosePicture(menu, form, R.id.profile_pic_iv, png(menu, "face.png", 40, 30, 0xFF0000));
		assertEquals(40, shownBitmap(form, R.id.profile_pic_iv).getWidth());
		choosePicture(menu, form, R.id.profile_pic_bg_iv, png(menu, "back.png", 60, 20, 0x0000FF));
		assertEquals(60, shownBitmap(form, R.id.profile_pic_bg_iv).getWidth());
		// A successful save shows toast_profile_updated and returns to SettingsFrag, the screen
		// the edit page was opened from.
		click(form, R.id.save_changes_tv);
		assertEquals(menu.getString(R.string.toast_profile_updated), toast());
		assertTrue(shown(menu, R.id.frame_container) instanceof SettingsFrag);

		click(menu.getWindow().getDecorView(), R.id.menu_top_menu_iv);
		click(menu.getWindow().getDecorView(), R.id.menu_home_tv);
		assertTrue(shown(menu, R.id.frame_container) instanceof HomeFrag);
		View home = shown(menu, R.id.frame_container).getView();
		assertEquals("Ann_B", text(home, R.id.username_tv));
		assertEquals("Spain", text(home, R.id.country_tv));
		assertEquals("Curly", text(home, R.id.hair_type_tv));
		assertEquals("#Dry #Damaged", text(home, R.id.condition_tv));
		Bitmap face = shownBitmap(home, R.id.profile_pic_iv);
		assertEquals(40, face.getWidth());
		// Pixel (20, 15) is the centre of the 40×30 face, and a high red with a low blue value
		// shows it is the red file rather than the blue background.
		assertTrue(Color.red(face.getPixel(20, 15)) > 200 && Color.blue(face.getPixel(20, 15)) < 50);
		assertEquals(60, shownBitmap(home, R.id.profile_pic_bg_iv).getWidth());

		// The edits are checked in the stored REGISTERED scope and in the first userInfo document.
		// The image ids there must match the ids the app saved in preferences.
		JsonObject registered = stored("ann@hair.test").value().getScope(BaasUser.Scope.REGISTERED);
		assertEquals("Ann_B", registered.getString("Name"));
		assertEquals("Curly", registered.getString("Hair_Type"));
		assertEquals("Damaged", registered.getString("Condition2"));
		assertEquals(prefs().getString("image_id"), registered.getString("Image_Id"));
		assertEquals(prefs().getString("bg_image_id"), registered.getString("Bg_Image_Id"));
		List<BaasDocument> info = userInfo("ann@hair.test");
		assertEquals("Ann_B", info.get(0).getString("Name"));
		assertEquals("Spain", info.get(0).getString("Country"));
		assertEquals("Dry", info.get(0).getString("Condition1"));
		assertEquals(registered.getString("Image_Id"), info.get(0).getString("Image_Id"));
	}

	@Test
	public void changesOnlyTheBackgroundFromHome() throws Exception {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		assertTrue(shown(menu, R.id.frame_container) instanceof HomeFrag);
		// Tapping the home profile picture opens the edit form directly, and saving from there
		// returns to HomeFrag rather than settings.
		click(shown(menu, R.id.frame_container).getView(), R.id.profile_pic_iv);
		assertTrue(shown(menu, R.id.frame_container) instanceof EditProfileFrag);
		View form = shown(menu, R.id.frame_container).getView();
		choosePicture(menu, form, R.id.profile_pic_bg_iv, png(menu, "back.png", 60, 20, 0x00FF00));
		click(form, R.id.save_changes_tv);
		assertEquals(menu.getString(R.string.toast_profile_updated), toast());

		assertTrue(shown(menu, R.id.frame_container) instanceof HomeFrag);
		View home = shown(menu, R.id.frame_container).getView();
		assertEquals(60, shownBitmap(home, R.id.profile_pic_bg_iv).getWidth());
		assertEquals("Ann", text(home, R.id.username_tv));
		JsonObject registered = stored("ann@hair.test").value().getScope(BaasUser.Scope.REGISTERED);
		assertEquals(prefs().getString("bg_image_id"), registered.getString("Bg_Image_Id"));
		// Only the background was chosen, so no Image_Id is stored. Country keeps "France" from
		// sign-up because it was never picked.
		assertFalse(registered.contains("Image_Id"));
		assertEquals("France", registered.getString("Country"));
	}
}
