/*
 * Tests messaging end to end, from taps on the screens down to the stored Messages and
 * Notifications documents and the pushes sent. Covered are sending in a chat, the inbox listing
 * one row per conversation, and the notifications list with its badges, paging and the screens
 * each row opens. Small static helpers each turn one user action into a single call: opening a
 * chat and sending, reading a bubble, tapping or scrolling a list, reading a menu badge. Each test
 * signs up several users in turn, then logs one back in to check what the others left for her.
 */
package com.torvario.app;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.json.JsonObject;
import com.torvario.fragments.AlikeFrag;
import com.torvario.fragments.MessageBoxFrag;
import com.torvario.fragments.ProfileFrag;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import static com.torvario.app.SocialTest.ANN;
import static com.torvario.app.SocialTest.BEA;
import static com.torvario.app.SocialTest.CID;
import static com.torvario.app.SocialTest.openMenu;
import static com.torvario.app.SocialTest.openProfile;
import static com.torvario.app.SocialTest.row;
import static com.torvario.app.SocialTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages: the inbox, a chat, and the notifications. */
public class MessagesTest extends AppTest {

	/** From the profile of the user named so, opens the chat and sends each text; returns the chat's view. */
	static View chat(MenuAct menu, String name, String... texts) {
		// The profile's message button replaces the profile with the chat, so the chat's view is
		// then read from the frame container.
		click(openProfile(menu, name), R.id.profile_message_tv);
		View chat = shown(menu, R.id.frame_container).getView();
		// With no texts the chat is only opened. Otherwise each text is typed and sent in argument
		// order, so the history rows follow that order.
		for (String t : texts) {
			type(chat, R.id.msg_et, t);
			click(chat, R.id.send_iv);
		}
		return chat;
	}

	static String bubble(View chat, int pos) {
		View row = row(chat, R.id.msg_history_list, pos);
		// A history row shows either the partner's bubble on the left or the user's own on the
		// right. A visible left layout picks the "them: " prefix. For example, the user's own "Hi"
		// reads "me: Hi".
		return row.findViewById(R.id.left_ll).getVisibility() == View.VISIBLE ? "them: " + text(row, R.id.sender_msg_tv)
				: "me: " + text(row, R.id.right_sender_msg_tv);
	}

	static View menuView(MenuAct menu) {
		return menu.getWindow().getDecorView();
	}

	static void tapRow(View root, int listId, int pos) {
		((ListView) root.findViewById(listId)).performItemClick(null, pos, 0);
		later();
	}

	/** The user drags the list to its last row. */
	static void scrollToEnd(View root, int listId) throws ReflectiveOperationException {
		ListView list = (ListView) root.findViewById(listId);
		// Moves the selection to the last adapter position. With 12 rows that is position 11.
		list.setSelection(list.getAdapter().getCount() - 1);
		later();
		// Reads the scroll listener the screen registered on the list. It is then called directly
		// with a touch-scroll state and the list's current visible window, so the code behind it
		// reacts as it would to a finger drag to the end.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(list);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		l.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getAdapter().getCount());
		later();
	}

	static String count(MenuAct menu, int id) {
		View v = menuView(menu).findViewById(id);
		// A hidden badge counts as empty. The result is therefore either the shown badge text or
		// "", never the text left in a hidden view.
		return v.getVisibility() == View.VISIBLE ? text(menuView(menu), id) : "";
	}

	@Test
	public void chatShowsTheHistoryAndSendsToThePartner() {
		// This extra account exists before the sign-ups, so that further down it can be chatted
		// with as the partner named "Fb User".
		AccountsTest.facebookLogIn();
		signUp("Ann", ANN, "secret1");
		MenuAct menu = signUp("Bea", BEA, "secret2");
		View chat = chat(menu, "Ann");
		assertEquals("Ann", text(chat, R.id.name_tv));
		assertEquals("France", text(chat, R.id.info_tv));
		// Sending with an empty field must only show the empty-message toast and add no row.
		click(chat, R.id.send_iv);
		assertEquals(menu.getString(R.string.toast_empty_msg), toast());
		type(chat, R.id.msg_et, "Hi Ann");
		click(chat, R.id.send_iv);
		type(chat, R.id.msg_et, "How are you?");
		click(chat, R.id.send_iv);
		// Each send clears the field. Two sends give two rows, the newer at index 1.
		assertEquals("", text(chat, R.id.msg_et));
		assertEquals(2, rows(chat, R.id.msg_history_list));
		assertEquals("me: How are you?", bubble(chat, 1));

		// Every message is its own Messages document, tagged "sender/recipient".
		List<BaasDocument> sent = docs("Messages", "From_Id =? AND To_Id =?", BEA, ANN);
		assertEquals(2, sent.size());
		assertEquals(BEA + "/" + ANN, sent.get(0).getString("Message_Tag"));
		// The recipient has only one Message notification per sender. Its Count reaches "2" after
		// the two messages instead of a second document being added.
		List<BaasDocument> notes = docs("Notifications", "To_Id =? AND Type =?", ANN, "Message");
		assertEquals(1, notes.size());
		assertEquals("2", notes.get(0).getString("Count"));
		// Each send pushes once to the recipient. Push 1 therefore belongs to the second message
		// and carries that message document's id.
		List<JsonObject> pushes = BaasBox.pushesTo(ANN);
		assertEquals(2, pushes.size());
		assertEquals("Bea sent you a message!", pushes.get(1).getString("push_msg"));
		assertEquals("Bea", pushes.get(1).getString("push_from_name"));
		assertEquals(BEA, pushes.get(1).getString("push_from_id"));
		assertEquals("message", pushes.get(1).getString("push_type"));
		assertEquals(sent.get(1).getId(), pushes.get(1).getString("push_id"));
		// a partner with a picture is sent the sender's picture, not her own
		chat(menu, "Fb User", "Hi");
		assertEquals(AccountsTest.prefs().getString("image_id"),
				BaasBox.pushesTo(AccountsTest.FB_EMAIL).get(0).getString("Image_Id"));

		// Ann, signed in, finds the chat in her inbox
		menu = logIn(ANN, "secret1");
		View inbox = openMenu(menu, R.id.menu_inbox_tv);
		assertEquals("Bea", text(row(inbox, R.id.msg_history_list, 0), R.id.sender_name_tv));
		tapRow(inbox, R.id.msg_history_list, 0);
		chat = shown(menu, R.id.frame_container).getView();
		assertEquals("Bea", text(chat, R.id.name_tv));
		assertEquals(2, rows(chat, R.id.msg_history_list));
		assertEquals("them: Hi Ann", bubble(chat, 0));
		assertEquals("them: How are you?", bubble(chat, 1));
		type(chat, R.id.msg_et, "Fine, thanks");
		click(chat, R.id.send_iv);
		assertEquals(3, rows(chat, R.id.msg_history_list));
		assertEquals("me: Fine, thanks", bubble(chat, 2));
		// The reply pushes to the first sender, and the push names the one replying.
		assertEquals("Ann", BaasBox.pushesTo(BEA).get(0).getString("push_from_name"));

		// the same chat opened again over this one, from the inbox, and left: this one still sends to Bea
		tapRow(openMenu(menu, R.id.menu_inbox_tv), R.id.msg_history_list, 0);
		menu.onBackPressed();
		later();
		menu.onBackPressed();
		later();
		assertEquals(chat, shown(menu, R.id.frame_container).getView());
		type(chat, R.id.msg_et, "Still there?");
		click(chat, R.id.send_iv);
		assertEquals(2, docs("Messages", "From_Id =? AND To_Id =?", ANN, BEA).size());
	}

	@Test
	public void inboxListsOneRowPerConversationNewestFirst() {
		signUp("Ann", ANN, "secret1");
		// One partner sends two messages and a later one sends one, giving two conversations. The
		// later sender's row comes first, and each row shows its conversation's last message.
		chat(signUp("Bea", BEA, "secret2"), "Ann", "Hi from Bea", "Bye from Bea");
		chat(signUp("Cid", CID, "secret3"), "Ann", "Hi from Cid");

		MenuAct menu = logIn(ANN, "secret1");
		// The badge reads "2", one for each sender. This matches one Message notification per
		// sender, not one per message.
		assertEquals("2", count(menu, R.id.menu_inbox_count_tv));
		View inbox = openMenu(menu, R.id.menu_inbox_tv);
		assertEquals(2, rows(inbox, R.id.msg_history_list));
		View first = row(inbox, R.id.msg_history_list, 0), second = row(inbox, R.id.msg_history_list, 1);
		assertEquals("Cid", text(first, R.id.sender_name_tv));
		assertEquals("Hi from Cid", text(first, R.id.sender_msg_tv));
		assertEquals("Bea", text(second, R.id.sender_name_tv));
		assertEquals("Bye from Bea", text(second, R.id.sender_msg_tv));
		// Opening the inbox hides the badge and leaves the user no Unread notifications.
		assertEquals("", count(menu, R.id.menu_inbox_count_tv));
		assertEquals(0, docs("Notifications", "To_Id =? AND Status =?", ANN, "Unread").size());
		tapRow(inbox, R.id.msg_history_list, 1);
		assertEquals("Bea", text(shown(menu, R.id.frame_container).getView(), R.id.name_tv));
	}

	@Test
	public void notificationsListNewestFirstInPagesAndOpenWhatTheyTellOf() throws Exception {
		signUp("Ann", ANN, "secret1");
		MenuAct menu = signUp("Bea", BEA, "secret2");
		// The second user follows, messages and mentions the first; the mention is picked as the
		// first suggestion for "@A". Then the third user follows once and toggles the follow eight
		// more times, off and on. That gives 1 + 8 = 9 follow notifications, plus 3 from the
		// second user, 12 in all.
		click(openProfile(menu, "Ann"), R.id.profile_add_to_contact_tv);
		chat(menu, "Ann", "Hello");
		View form = openMenu(menu, R.id.menu_whatson_tv);
		type(form, R.id.post_et, "Look @A");
		idle();
		((ListView) form.findViewById(R.id.suggestion_lv)).performItemClick(null, 0, 0);
		click(form, R.id.post_tv);
		menu = signUp("Cid", CID, "secret3");
		View profile = openProfile(menu, "Ann");
		click(profile, R.id.profile_add_to_contact_tv);
		for (int i = 0; i < 8; i++) {
			click(profile, R.id.profile_add_to_contact_tv);
			click(profile, R.id.profile_add_to_contact_tv);
		}

		menu = logIn(ANN, "secret1");
		// Of the 12 notifications, 11 count on the notifications badge. The message one counts on
		// the inbox badge instead.
		assertEquals("11", count(menu, R.id.menu_notif_count_tv));
		assertEquals("1", count(menu, R.id.menu_inbox_count_tv));
		View notifs = openMenu(menu, R.id.menu_notif_tv);
		assertEquals("", count(menu, R.id.menu_notif_count_tv));
		assertEquals("", count(menu, R.id.menu_inbox_count_tv));
		assertEquals(0, docs("Notifications", "To_Id =? AND Status =?", ANN, "Unread").size());
		// The first page holds 10 rows, newest first. Rows 0 to 8 are the third user's follows,
		// and row 9 is the second user's mention.
		assertEquals(10, rows(notifs, R.id.notif_list));
		assertEquals("Cid", text(row(notifs, R.id.notif_list, 0), R.id.sender_name_tv));
		assertEquals("Is now following you!", text(row(notifs, R.id.notif_list, 0), R.id.sender_msg_tv));
		assertEquals("Bea", text(row(notifs, R.id.notif_list, 9), R.id.sender_name_tv));
		// back from what the first one tells of, the next page still follows the first
		click(row(notifs, R.id.notif_list, 0), R.id.parent);
		later();
		menu.onBackPressed();
		later();
		scrollToEnd(notifs, R.id.notif_list);
		assertEquals(12, rows(notifs, R.id.notif_list));
		assertEquals("Sent you 1 Messages.", text(row(notifs, R.id.notif_list, 10), R.id.sender_msg_tv));
		assertEquals("Is now following you!", text(row(notifs, R.id.notif_list, 11), R.id.sender_msg_tv));

		// The message notification opens the chat with its sender and sets the notification's
		// Temp_Status to "Read".
		click(row(notifs, R.id.notif_list, 10), R.id.parent);
		assertEquals("Bea", text(shown(menu, R.id.frame_container).getView(), R.id.name_tv));
		assertEquals("Read", docs("Notifications", "To_Id =? AND Type =?", ANN, "Message").get(0).getString("Temp_Status"));
		menu.onBackPressed();
		later();
		// The mention opens an AlikeFrag holding just the post it tells of. In that post the
		// picked mention reads "  @Ann", with two spaces.
		click(row(notifs, R.id.notif_list, 9), R.id.parent);
		later();
		assertTrue(shown(menu, R.id.frame_container) instanceof AlikeFrag);
		View post = shown(menu, R.id.frame_container).getView();
		assertEquals(1, rows(post, R.id.post_list));
		assertEquals("Look  @Ann", text(row(post, R.id.post_list, 0), R.id.post_tv));
		menu.onBackPressed();
		later();
		click(row(notifs, R.id.notif_list, 0), R.id.parent);
		later();
		assertEquals("Cid", text(shown(menu, R.id.frame_container).getView(), R.id.profile_username_tv));

		// Ann leaves the notifications for the inbox before their first page has come, and comes back
		menuView(menu).findViewById(R.id.menu_notif_tv).performClick();
		menu.getSupportFragmentManager().executePendingTransactions();
		menuView(menu).findViewById(R.id.menu_inbox_tv).performClick();
		menu.getSupportFragmentManager().executePendingTransactions();
		idle();
		menu.onBackPressed();
		later();
		assertEquals(10, rows(shown(menu, R.id.frame_container).getView(), R.id.notif_list));
	}
}
