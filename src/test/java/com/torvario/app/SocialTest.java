/*
 * Robolectric tests of the people features. Several users sign up in turn, and the resulting
 * MenuAct drives the home page, another user's profile, the community tabs and the invite buttons.
 * openMenu and tab tap and then call later(), so deferred work runs before views are read. page
 * finds a tab's fragment by class among the activity's fragments, while shown reads
 * frame_container. rows and row read list adapters directly instead of laid-out children. Outcomes
 * are checked in views, toasts, preferences, stored documents from docs and pushes returned by
 * BaasBox.pushesTo.
 */
package com.torvario.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.json.JsonObject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.torvario.fragments.AddFriendsFrag;
import com.torvario.fragments.CarePlanFrag;
import com.torvario.fragments.CommunityFrag;
import com.torvario.fragments.ContactsFrag;
import com.torvario.fragments.EditProfileFrag;
import com.torvario.fragments.HistoryFrag;
import com.torvario.fragments.HomeFrag;
import com.torvario.fragments.MainProductsFrag;
import com.torvario.fragments.MemoProductsFrag;
import com.torvario.fragments.MessageBoxFrag;
import com.torvario.fragments.PhotosVideosFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.RecipeFrag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.content.pm.PackageInfo;
import com.twitterstandin.TwitterServer;

import android.os.Looper;
import java.time.Duration;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.fragments.BuddiesFrag;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** People: the home page, others' profiles, the community lists and the invites. */
public class SocialTest extends AppTest {

	/**
	 * Sign-up emails reused for logging in and for querying notifications, profile views and
	 * pushes.
	 */
	static final String ANN = "ann@hair.test", BEA = "bea@hair.test", CID = "cid@hair.test";

	// ---- what the people tests share

	static <T extends Fragment> T page(FragmentActivity act, Class<T> type) {
		// Returns the first attached fragment of the given class and fails with the class name if
		// none is found.
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static int rows(View root, int listId) {
		ListView list = (ListView) root.findViewById(listId);
		// A list whose adapter is still null counts as zero rows, so a list that has not loaded
		// reads as empty instead of throwing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static View row(View root, int listId, int pos) {
		ListView list = (ListView) root.findViewById(listId);
		// Asks the adapter for a fresh row with no recycled view, independent of what the ListView
		// has laid out; pos must be below rows().
		return list.getAdapter().getView(pos, null, list);
	}
	static View openMenu(MenuAct menu, int rowId) {
		// Taps a side-menu entry, runs pending work, and returns the root view of whatever
		// frame_container then shows.
		click(menu.getWindow().getDecorView(), rowId);
		later();
		return shown(menu, R.id.frame_container).getView();
	}

	static void tab(View community, int tabId) {
		click(community, tabId);
		later();
	}
	/** The signed-in user opens Community, the add-friends tab, and taps the given control of the user named so. */
	static void onSuggestion(MenuAct menu, String name, int controlId) {
		View community = openMenu(menu, R.id.menu_community_tv);
		tab(community, R.id.friends_ll);
		View friends = page(menu, AddFriendsFrag.class).getView();
		// Scans the suggestions in list order and taps the control in the first row whose name
		// matches; the early return leaves the other rows untouched.
		for (int i = 0; i < rows(friends, R.id.people_may_know_list); i++) {
			View row = row(friends, R.id.people_may_know_list, i);
			if (text(row, R.id.name_tv).equals(name)) {
				click(row, controlId);
				return;
			}
		}
		throw new AssertionError(name + " not suggested");
	}

	static void followFromSuggestions(MenuAct menu, String name) {
		// add_friend_btn is the follow control on a suggestion row.
		onSuggestion(menu, name, R.id.add_friend_btn);
	}

	/** Opens the profile of the user named so, from the suggestions; returns its view. */
	static View openProfile(MenuAct menu, String name) {
		// Tapping the name opens that user's profile in frame_container.
		onSuggestion(menu, name, R.id.name_tv);
		return shown(menu, R.id.frame_container).getView();
	}

	/** From the home page, the user edits the profile: each pair is a pick list and the entry to pick. */
	static void editProfile(MenuAct menu, Object... picks) {
		// Starts from the home page: the profile picture opens the edit form.
		click(shown(menu, R.id.frame_container).getView(), R.id.profile_pic_iv);
		later();
		View form = shown(menu, R.id.frame_container).getView();
		// picks alternates a spinner id and the entry to choose. For example, (hair_type_spinner,
		// "Curly", condition1_spinner, "Dry") makes two picks, so the array length must be even.
		for (int i = 0; i < picks.length; i += 2) {
			click(form, (Integer) picks[i]);
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
			// Clicks the dialog item equal to the wanted entry by its position; if no entry is
			// equal, nothing is clicked.
			for (int j = 0; j < list.getAdapter().getCount(); j++)
				if (picks[i + 1].equals(list.getAdapter().getItem(j)))
					list.performItemClick(null, j, j);
			idle();
		}
		// Saves once after all picks, then runs pending work so the stored profile is updated
		// before the next sign-up.
		click(form, R.id.save_changes_tv);
		later();
	}

	/**
	 * Returns the suggested names in list order, so tests can compare the ordering as a string.
	 */
	static List<String> suggested(MenuAct menu) {
		View community = openMenu(menu, R.id.menu_community_tv);
		tab(community, R.id.friends_ll);
		View friends = page(menu, AddFriendsFrag.class).getView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows(friends, R.id.people_may_know_list); i++)
			names.add(text(row(friends, R.id.people_may_know_list, i), R.id.name_tv));
		return names;
	}

	static String header(MenuAct menu) {
		return text(menu.getWindow().getDecorView(), R.id.menu_header_tv);
	}

	// ---- the jobs

	@Test
	public void homePageShowsTheUserAndCountsAndOpensEachSection() {
		signUp("Ann", ANN, "secret1");
		MenuAct bea = signUp("Bea", BEA, "secret2");
		// Bea follows Ann before Ann logs in, so Ann's home shows one follower, no followings, no
		// posts and no views.
		followFromSuggestions(bea, "Ann");
		assertEquals("You are now following Ann !", toast());

		MenuAct menu = logIn(ANN, "secret1");
		View root = ((HomeFrag) shown(menu, R.id.frame_container)).getView();
		assertEquals("Ann", text(root, R.id.username_tv));
		assertEquals("France", text(root, R.id.country_tv));
		assertTrue(root.findViewById(R.id.edit_tv).isShown());
		assertEquals("1", text(root, R.id.followers_count_tv));
		assertEquals("0", text(root, R.id.following_count_tv));
		assertEquals("0", text(root, R.id.posts_count_tv));
		assertEquals("0", text(root, R.id.views_count_tv));

		// the slide-up panel opens the flow
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) root.findViewById(R.id.slidinguppanel);
		// The panel animates toward its new state. Each loop step advances the main looper by 20
		// ms and calls computeScroll, 50 steps or one second in all, so the slide ends before the
		// header is read. Expanded shows "FLOW" and collapsed shows "PROFILE".
		panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			panel.computeScroll();
		}
		assertEquals("FLOW", header(menu));
		panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			panel.computeScroll();
		}
		assertEquals("PROFILE", header(menu));

		// tiles and opens are parallel arrays. The followers and followings tiles both open
		// CommunityFrag, and each page is left with back, which must return to HomeFrag.
		int[] tiles = { R.id.profile_pic_iv, R.id.followers_ll, R.id.posts_ll, R.id.followings_ll, R.id.care_plan_iv,
				R.id.memo_products_iv, R.id.photos_videos_iv, R.id.recipes_iv };
		Class<?>[] opens = { EditProfileFrag.class, CommunityFrag.class, HistoryFrag.class, CommunityFrag.class,
				CarePlanFrag.class, MemoProductsFrag.class, PhotosVideosFrag.class, RecipeFrag.class };
		for (int i = 0; i < tiles.length; i++) {
			click(shown(menu, R.id.frame_container).getView(), tiles[i]);
			assertTrue(opens[i].isInstance(shown(menu, R.id.frame_container)));
			menu.onBackPressed();
			idle();
			assertTrue(shown(menu, R.id.frame_container) instanceof HomeFrag);
		}
	}

	@Test
	public void anotherUsersProfileShowsThemAndFollowsUnfollowsAndMessages() {
		signUp("Ann", ANN, "secret1");
		MenuAct menu = signUp("Bea", BEA, "secret2");
		View community = openMenu(menu, R.id.menu_community_tv);
		tab(community, R.id.friends_ll);
		// Ann is the only other user, so she is the single suggestion at index 0.
		click(row(page(menu, AddFriendsFrag.class).getView(), R.id.people_may_know_list, 0), R.id.name_tv);
		View root = shown(menu, R.id.frame_container).getView();
		assertEquals("Ann", text(root, R.id.profile_username_tv));
		assertEquals("France", text(root, R.id.profile_country_tv));
		assertEquals("0", text(root, R.id.profile_followers_count_tv));
		assertEquals("0", text(root, R.id.profile_following_count_tv));
		// Opening the profile stores one Profile_Views document for Ann.
		assertEquals(1, docs("Profile_Views", "User_id =?", ANN).size());
		SharedPreferenceWriter prefs = SharedPreferenceWriter.getInstance(menu);
		// Counts from before the follow; following raises following_count by one and unfollowing
		// restores it.
		int following = prefs.getInt("following_count");

		click(root, R.id.profile_add_to_contact_tv);
		assertEquals("You are now following Ann !", toast());
		assertEquals("Unfollow", text(root, R.id.profile_add_to_contact_tv));
		assertEquals("1", text(root, R.id.profile_followers_count_tv));
		assertEquals(following + 1, prefs.getInt("following_count"));
		// The follow leaves one Unread "Follow" notification for Ann and exactly one push, which
		// carries the message, Bea as sender and the type "follow".
		List<BaasDocument> notes = docs("Notifications", "To_Id =? AND Type =?", ANN, "Follow");
		assertEquals(1, notes.size());
		assertEquals("Unread", notes.get(0).getString("Status"));
		List<JsonObject> pushes = BaasBox.pushesTo(ANN);
		assertEquals(1, pushes.size());
		assertEquals("Bea is now following you! ", pushes.get(0).getString("push_msg"));
		assertEquals(BEA, pushes.get(0).getString("push_from_id"));
		assertEquals("follow", pushes.get(0).getString("push_type"));

		// The same button toggles: a second tap unfollows, relabels it "Follow" and returns the
		// follower count to 0.
		click(root, R.id.profile_add_to_contact_tv);
		assertEquals("You no longer follow Ann !", toast());
		assertEquals("Follow", text(root, R.id.profile_add_to_contact_tv));
		assertEquals("0", text(root, R.id.profile_followers_count_tv));
		assertEquals(following, prefs.getInt("following_count"));

		// Messaging opens MessageBoxFrag, and the products tile on another user's profile opens
		// MainProductsFrag rather than the MemoProductsFrag seen on one's own home page.
		int[] tiles = { R.id.profile_message_tv, R.id.profile_followers_ll, R.id.profile_posts_ll, R.id.profile_followings_ll,
				R.id.profile_care_plan_iv, R.id.profile_memo_products_iv, R.id.profile_photos_videos_iv, R.id.profile_recipes_iv };
		Class<?>[] opens = { MessageBoxFrag.class, CommunityFrag.class, HistoryFrag.class, CommunityFrag.class,
				CarePlanFrag.class, MainProductsFrag.class, PhotosVideosFrag.class, RecipeFrag.class };
		for (int i = 0; i < tiles.length; i++) {
			click(root, tiles[i]);
			assertTrue(opens[i].isInstance(shown(menu, R.id.frame_container)));
			menu.onBackPressed();
			later();
			assertTrue(shown(menu, R.id.frame_container) instanceof ProfileFrag);
		}
		// Coming back to the profile after each tile records no further view: Ann still has one
		// Profile_Views document.
		assertEquals(1, docs("Profile_Views", "User_id =?", ANN).size());
	}

	@Test
	public void communityListsFollowersFollowingSuggestionsAndBuddies() {
		signUp("Ann", ANN, "secret1");
		MenuAct menu = signUp("Bea", BEA, "secret2");
		// Bea follows Ann, then Cid follows Bea, so Bea has Cid as follower and Ann as following.
		followFromSuggestions(menu, "Ann");
		View friends = page(menu, AddFriendsFrag.class).getView();
		// Ann was Bea's only suggestion, so the list empties once she is followed.
		assertEquals(0, rows(friends, R.id.people_may_know_list));
		menu = signUp("Cid", CID, "secret3");
		followFromSuggestions(menu, "Bea");

		menu = logIn(BEA, "secret2");
		View community = openMenu(menu, R.id.menu_community_tv);
		View followers = ((Fragment) ((CommunityFrag) shown(menu, R.id.frame_container)).getFollowersFrag()).getView();
		assertEquals(1, rows(followers, R.id.followers_list));
		assertEquals("Cid", text(row(followers, R.id.followers_list, 0), R.id.name_tv));
		assertEquals("1", text(community, R.id.followers_count));
		tab(community, R.id.following_ll);
		View following = ((Fragment) ((CommunityFrag) shown(menu, R.id.frame_container)).getFollowingFrag()).getView();
		assertEquals(1, rows(following, R.id.followers_list));
		assertEquals("Ann", text(row(following, R.id.followers_list, 0), R.id.name_tv));
		tab(community, R.id.buddies_ll);
		View buddies = page(menu, BuddiesFrag.class).getView();
		// Cid follows Bea but Bea does not follow Cid, so the buddies list starts empty.
		assertEquals(0, rows(buddies, R.id.buddies_list));

		// Bea follows Cid back from the suggestions: the following tab has both, and Cid is a buddy
		tab(community, R.id.friends_ll);
		friends = page(menu, AddFriendsFrag.class).getView();
		assertEquals(1, rows(friends, R.id.people_may_know_list));
		click(row(friends, R.id.people_may_know_list, 0), R.id.add_friend_btn);
		assertEquals(0, rows(friends, R.id.people_may_know_list));
		// The following view fetched earlier now has two rows, and the community header count
		// reads "2".
		assertEquals(2, rows(following, R.id.followers_list));
		assertEquals("2", text(community, R.id.following_count));
		assertEquals(1, docs("Notifications", "To_Id =? AND Type =?", CID, "Follow").size());
		assertEquals("Bea is now following you! ", BaasBox.pushesTo(CID).get(0).getString("push_msg"));
		tab(community, R.id.buddies_ll);
		// The buddies list is refreshed before it is read. Tapping follow on Cid's row gives the
		// follow toast and a second push to Cid at index 1, and the row leaves the list.
		pullToRefresh(buddies);
		assertEquals(1, rows(buddies, R.id.buddies_list));
		click(row(buddies, R.id.buddies_list, 0), R.id.follow_ll);
		assertEquals("You are now following Cid !", toast());
		assertEquals("Bea is now following you! ", BaasBox.pushesTo(CID).get(1).getString("push_msg"));
		assertEquals(0, rows(buddies, R.id.buddies_list));
		// Cid may mark the follow notifications read, not delete them
		List<BaasDocument> notes = docs("Notifications", "To_Id =? AND Type =?", CID, "Follow");
		// Cid has two Follow notifications, and rightsOf reports "update" for Cid on each.
		assertEquals(2, notes.size());
		assertEquals("update", rightsOf(CID, "secret3", notes.get(0)));
		assertEquals("update", rightsOf(CID, "secret3", notes.get(1)));
	}

	@Test
	public void suggestionsComeBackWhenTheTabIsShownAgainAndOnRefresh() {
		signUp("Ann", ANN, "secret1");
		MenuAct menu = signUp("Bea", BEA, "secret2");
		// Bea follows nobody: the flow's contacts tab sends her to the add-friends tab
		click(openMenu(menu, R.id.menu_flow_tv), R.id.contacts_ll);
		later();
		click(page(menu, ContactsFrag.class).getView(), R.id.empty_info_tv);
		later();
		View community = shown(menu, R.id.frame_container).getView();
		assertEquals(1, rows(page(menu, AddFriendsFrag.class).getView(), R.id.people_may_know_list));
		// the followers tab is two pages away: the add-friends page's view is made again
		tab(community, R.id.followers_ll);
		tab(community, R.id.friends_ll);
		// The add-friends page is fetched again after switching tabs, since the earlier view is
		// replaced.
		View friends = page(menu, AddFriendsFrag.class).getView();
		assertEquals(1, rows(friends, R.id.people_may_know_list));

		click(row(friends, R.id.people_may_know_list, 0), R.id.add_friend_btn);
		assertEquals(0, rows(friends, R.id.people_may_know_list));
		// Bea unfollows Ann from her profile, opened from the following tab, and comes back
		tab(community, R.id.following_ll);
		View following = ((Fragment) ((CommunityFrag) shown(menu, R.id.frame_container)).getFollowingFrag()).getView();
		click(row(following, R.id.followers_list, 0), R.id.name_tv);
		click(shown(menu, R.id.frame_container).getView(), R.id.profile_add_to_contact_tv);
		menu.onBackPressed();
		later();
		tab(community, R.id.friends_ll);
		pullToRefresh(friends);
		assertEquals(1, rows(friends, R.id.people_may_know_list));
		assertEquals("Ann", text(row(friends, R.id.people_may_know_list, 0), R.id.name_tv));
		assertTrue(!friends.findViewById(R.id.p_bar).isShown());
	}

	@Test
	public void invitesGoThroughFacebookWhatsAppEmailAndTwitter() throws Exception {
		MenuAct menu = signUp("Ann", ANN, "secret1");
		View community = openMenu(menu, R.id.menu_community_tv);
		tab(community, R.id.friends_ll);
		View friends = page(menu, AddFriendsFrag.class).getView();
		// Expected share text: a fixed message followed by the market link for this app's package
		// name.
		String invite = "Hello, check out this cool app for Naturalistas - get the word out!\nhttp://market.android.com/details?id="
				+ menu.getPackageName();

		// Facebook sharing launches a chooser whose EXTRA_INTENT is an ACTION_SEND intent carrying
		// the invite.
		click(friends, R.id.facebook_iv);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT));

		click(friends, R.id.whatsapp_iv);
		// Without com.whatsapp installed only a toast appears; once the package is registered, the
		// share intent is addressed to that package.
		assertEquals("WhatsApp is not installed", toast());
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(menu.getPackageManager()).installPackage(whatsApp);
		click(friends, R.id.whatsapp_iv);
		share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT));

		click(friends, R.id.email_iv);
		share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Email uses the message/rfc822 type with the subject "Hair App"; its text is read as a
		// CharSequence and only the link is checked.
		assertEquals("message/rfc822", share.getType());
		assertEquals("Hair App", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("market.android.com/details?id="));

		TwitterServer.start();
		// Records the status count before the tap. The tweet arrives asynchronously, so the loop
		// below waits up to 100 × 50 ms, or five seconds, for one more status.
		int tweets = TwitterServer.getStatuses().size();
		click(friends, R.id.twitter_iv);
		next(menu, PrepareRequestTokenActivity.class);
		for (int i = 0; i < 100 && TwitterServer.getStatuses().size() == tweets; i++)
			Thread.sleep(50);
		List<String> statuses = TwitterServer.getStatuses();
		assertEquals(tweets + 1, statuses.size());
		// The new status sits at index tweets and must equal the invite text.
		assertEquals(invite, statuses.get(tweets));
	}

	@Test
	public void suggestionsPutTheSameHairTypeFirstThenTheConditionThenTheRest() {
		// Ann and Cid get Curly hair, Dan gets condition Dry, and Eve, the viewer, gets both; Bea
		// matches nothing.
		editProfile(signUp("Ann", ANN, "secret1"), R.id.hair_type_spinner, "Curly");
		signUp("Bea", BEA, "secret2");
		editProfile(signUp("Cid", CID, "secret3"), R.id.hair_type_spinner, "Curly");
		editProfile(signUp("Dan", "dan@hair.test", "secret4"), R.id.condition1_spinner, "Dry");
		MenuAct eve = signUp("Eve", "eve@hair.test", "secret5");
		editProfile(eve, R.id.hair_type_spinner, "Curly", R.id.condition1_spinner, "Dry");
		// The Curly matches, Cid and then Ann, come before Dan, who matches only the condition,
		// and Bea comes last.
		assertEquals("[Cid, Ann, Dan, Bea]", suggested(eve).toString());
		// each suggestion shows its own conditions, in a reused row too
		ListView list = (ListView) page(eve, AddFriendsFrag.class).getView().findViewById(R.id.people_may_know_list);
		// Position 2 is Dan, showing "#Dry". Building position 3 (Bea) into Dan's view must show
		// an empty condition, so the adapter has to overwrite the reused row's text.
		View dan = list.getAdapter().getView(2, null, list);
		assertEquals("#Dry", text(dan, R.id.condition_tv));
		assertEquals("", text(list.getAdapter().getView(3, dan, list), R.id.condition_tv));
	}

	@Test
	public void suggestionsStopLoadingOnceTheCountryFillsTheList() {
		// Signs up twenty users, 'a' through 't' inclusive, before Ann. Ann then sees twenty
		// suggestions, and the progress bar is hidden.
		for (char c = 'a'; c <= 't'; c++)
			signUp("User " + c, "user" + c + "@hair.test", "secret");
		MenuAct menu = signUp("Ann", ANN, "secret1");
		assertEquals(20, suggested(menu).size());
		assertTrue(!page(menu, AddFriendsFrag.class).getView().findViewById(R.id.p_bar).isShown());
	}
}
