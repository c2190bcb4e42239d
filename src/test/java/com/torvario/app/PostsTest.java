/*
 * Tests posting and the feeds, from taps on the screens down to the stored BaasBox documents,
 * notifications, pushes and mails. Covered are text, photo and product posts, paging of the
 * trending, contacts and history feeds, likes, comments with mentions, reports, edits and deletes,
 * and a post kept through a Parcel. Static helpers open menu sections, press dialog buttons,
 * scroll a feed to its end, type a mention picked from the suggestion list, and feed a gallery
 * picture back through TakeImage's activity result. Most tests sign up users in turn, then log one
 * back in to check what the others did.
 */
package com.torvario.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.torvario.beans.Post;
import com.torvario.beans.User;
import com.torvario.fragments.FlowFrag;
import com.torvario.fragments.PostReviewFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.ReviewsFrag;
import com.torvario.fragments.WhatsOnFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;
import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posts and feeds: What's On, Flow, likes, comments, reports, edits and history. */
public class PostsTest extends AppTest {
	/** Opens a section from the menu panel; returns its screen. */
	static View open(MenuAct act, int menuRow) {
		// Menu entries are found from the window's decor view. The section the tap puts in the
		// frame container is returned.
		click(act.getWindow().getDecorView(), menuRow);
		return screen(act);
	}

	static View screen(MenuAct act) {
		return shown(act, R.id.frame_container).getView();
	}

	static void back(MenuAct act) {
		act.onBackPressed();
		idle();
	}

	/** The row a list or grid shows at i. */
	static View row(AbsListView list, int i) {
		// Passes no view to recycle, so the row is built from the adapter's data at the time of
		// the call.
		return list.getAdapter().getView(i, null, list);
	}

	static void yes(int button) {
		// Presses the given button of the latest alert dialog. For example, BUTTON_NEGATIVE in the
		// picture picker is the gallery choice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Taps a view of the latest custom dialog (report_dialog, image preview). */
	static Dialog dialog(int id) {
		// Returns the dialog, so the caller can still inspect it after the tap.
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		idle();
		idle();
		return d;
	}

	/** Scrolls a feed to its last row, as a finger does, so that it loads its next page. */
	static void scrollToEnd(AbsListView list) throws Exception {
		// Takes the scroll listener the screen registered on the list, to be called by hand as a
		// finger drag would call it.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(list);
		list.setSelection(list.getAdapter().getCount() - 1);
		// Gives the list a fixed 320×480 size and layout after the selection moves to its last
		// row.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		int n = list.getAdapter().getCount();
		// Reports the last two rows as visible. For a feed of 10 rows that is first visible 8,
		// count 2, total 10, which reaches the end and asks for the next page.
		l.onScroll(list, n - 2, 2, n);
		idle();
	}

	static void postText(MenuAct act, String message) {
		View form = open(act, R.id.menu_whatson_tv);
		type(form, R.id.post_et, message);
		click(form, R.id.post_tv);
	}

	/** Types a text, mentioning the user whose name starts with mention, picked from the suggestions. */
	static void mention(View form, int et, String before, String mention, String after) {
		// Types the text up to the "@" and the name's start, then picks the first suggestion. The
		// rest is appended to whatever the field now holds, because the pick rewrites it: "Hi @A"
		// becomes "Hi  @Ann" with two spaces.
		type(form, et, before + "@" + mention);
		idle();
		ListView suggestions = (ListView) form.findViewById(R.id.suggestion_lv);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		suggestions.performItemClick(null, 0, 0);
		type(form, et, text(form, et) + after);
	}

	/** A small JPEG in the app's cache, as TakeImage leaves a picked picture. */
	static String jpeg(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A 16×12 RGB picture written as JPEG gives the upload a real image file in the app's
		// cache.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getAbsolutePath();
	}

	/** Picks a picture from the gallery in the open picker dialog: TakeImage returns its path to MenuAct. */
	static void pickFromGallery(MenuAct act, String path) {
		// The picker's negative button chooses the gallery. The activity started for a result must
		// be TakeImage with "from" set to "gallery", and its result returns the file's path under
		// "path".
		yes(DialogInterface.BUTTON_NEGATIVE);
		Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(TakeImage.class.getName(), asked.getComponent().getClassName());
		assertEquals("gallery", asked.getStringExtra("from"));
		shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("path", path));
		idle();
	}

	/** Opens Flow and returns its trending feed. */
	static ListView trending(MenuAct act) {
		open(act, R.id.menu_flow_tv);
		idle();
		return (ListView) act.findViewById(R.id.trending_post_list);
	}

	static int rowOf(ListView feed, String type) {
		// Returns the first row of the given post type ("Post", "Media" or "Product"), so the
		// checks don't depend on where each type lands in the feed.
		for (int i = 0; i < feed.getAdapter().getCount(); i++)
			if (((Post) feed.getAdapter().getItem(i)).getPostType().equals(type))
				return i;
		throw new AssertionError("no " + type + " row");
	}

	@Test
	public void writesATextPostWithAMention() {
		signUp("Ann", "ann@hair.test", "secret1");
		MenuAct bob = signUp("Bob", "bob@hair.test", "secret2");
		View form = open(bob, R.id.menu_whatson_tv);
		// The pick yields "Hi  @Ann how are you". The stored post keeps the mentioned user's email
		// in Mentions and gets a Talk_Posts entry of type "Post". The mentioned user gets a
		// Mention notification holding that Talk_Posts id, and a push.
		mention(form, R.id.post_et, "Hi ", "A", "how are you");
		click(form, R.id.post_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof FlowFrag);
		List<BaasDocument> posts = docs("Text_Posts", "_author = ?", "bob@hair.test");
		assertEquals("Hi  @Ann how are you", posts.get(0).getString("Message"));
		assertEquals("ann@hair.test", posts.get(0).getArray("Mentions").getObject(0).getString("email"));
		BaasDocument talk = docs("Talk_Posts", "Post_Id = ?", posts.get(0).getId()).get(0);
		assertEquals("Post", talk.getString("Post_Type"));
		BaasDocument note = docs("Notifications", "To_Id = ? AND Type = ?", "ann@hair.test", "Mention").get(0);
		assertEquals(talk.getId(), note.getString("Post_Id"));
		assertEquals("Bob mentioned you!", BaasBox.pushesTo("ann@hair.test").get(0).getString("push_msg"));
		idle();
		View r = row((ListView) bob.findViewById(R.id.trending_post_list), 0);
		assertEquals("Hi  @Ann how are you", text(r, R.id.post_tv));
		assertEquals("Bob", text(r, R.id.normal_profile_name_tv));
		// Posting from the empty form must show the add-post toast.
		open(bob, R.id.menu_whatson_tv);
		click(screen(bob), R.id.post_tv);
		assertEquals(bob.getString(R.string.toast_add_post), toast());
	}

	@Test
	public void flowPagesTrendingAndShowsContactsPosts() throws Exception {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		// Eleven posts fill a first page of 10 and leave one row for the second page.
		for (int i = 1; i <= 11; i++)
			postText(ann, "Post " + i);
		MenuAct bob = signUp("Bob", "bob@hair.test", "secret2");
		ListView feed = trending(bob);
		assertEquals(10, feed.getAdapter().getCount());
		scrollToEnd(feed);
		assertEquals(11, feed.getAdapter().getCount());
		// after a refresh the end of the first page loads the next one again
		pullToRefresh((View) feed.getParent());
		assertEquals(10, feed.getAdapter().getCount());
		scrollToEnd(feed);
		assertEquals(11, feed.getAdapter().getCount());
		View r = row(feed, 0);
		assertEquals("Ann", text(r, R.id.normal_profile_name_tv));
		click(r, R.id.normal_profile_name_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof ProfileFrag);
		// Following the poster from her profile makes her posts show in the contacts feed, newest
		// first and 10 to a page.
		click(screen(bob), R.id.profile_add_to_contact_tv);
		back(bob);
		click(screen(bob), R.id.contacts_ll);
		idle();
		ListView contacts = (ListView) bob.findViewById(R.id.history_list);
		assertEquals(10, contacts.getAdapter().getCount());
		assertEquals("Post 11", text(row(contacts, 0), R.id.post_tv));
		// Bob's own post, shown in a row that held Ann's, opens no profile
		postText(bob, "Bob's tip");
		feed = trending(bob);
		int mine = 0;
		// Finds the row of the user's own post. Any other row, row 1 when his is row 0 and row 0
		// otherwise, holds the poster's post.
		while (!((Post) feed.getAdapter().getItem(mine)).getAuthor().equals("bob@hair.test"))
			mine++;
		View anns = feed.getAdapter().getView(mine == 0 ? 1 : 0, null, feed);
		assertEquals("Ann", text(anns, R.id.normal_profile_name_tv));
		// The own post is drawn into the view that held the other author's row. A tap on its name
		// must not leave a profile in the frame.
		click(feed.getAdapter().getView(mine, anns, feed), R.id.normal_profile_name_tv);
		assertTrue(!(shown(bob, R.id.frame_container) instanceof ProfileFrag));
	}

	@Test
	public void alikeShowsOtherUsersPostsOfTheSameHairType() throws Exception {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		// The poster and the viewer share the same hair type, and a third user keeps the default
		// one. Alike must list only the poster's post, leaving out the viewer's own and the third
		// user's: 1 row.
		SocialTest.editProfile(ann, R.id.hair_type_spinner, "Curly");
		postText(ann, "Curly tip");
		postText(signUp("Cid", "cid@hair.test", "secret3"), "Another tip");
		MenuAct bob = signUp("Bob", "bob@hair.test", "secret2");
		SocialTest.editProfile(bob, R.id.hair_type_spinner, "Curly");
		postText(bob, "My own tip");
		open(bob, R.id.menu_flow_tv);
		click(screen(bob), R.id.alike_ll);
		later();
		ListView alike = (ListView) screen(bob).findViewById(R.id.post_list);
		assertEquals(1, alike.getAdapter().getCount());
		assertEquals("Curly tip", text(row(alike, 0), R.id.post_tv));
	}

	@Test
	public void postsAPhotoWithAHashtagAndAFirstComment() throws Exception {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		View form = open(ann, R.id.menu_whatson_tv);
		click(form, R.id.gallery_iv);
		pickFromGallery(ann, jpeg("pick.jpg"));
		assertEquals(View.VISIBLE, form.findViewById(R.id.img_ll).getVisibility());
		// A hashtag without "#" is refused with the add-hash toast, and nothing is posted.
		type(form, R.id.hashtag_et, "curls");
		click(form, R.id.post_tv);
		assertEquals(ann.getString(R.string.toast_add_hash), toast());
		type(form, R.id.hashtag_et, "#curls");
		type(form, R.id.post_et, "Wash day");
		click(form, R.id.post_tv);
		idle();
		// The text typed with the photo is stored as its first review. This makes
		// Media_Review_Count "1" and the Talk_Posts Comment_Count "1", and the hashtag becomes
		// Media_Name.
		BaasDocument media = docs("Media", "_author = ?", "ann@hair.test").get(0);
		assertEquals("#curls", media.getString("Media_Name"));
		assertTrue(media.getString("Media_File_Id").length() > 0);
		assertEquals("1", media.getString("Media_Review_Count"));
		assertEquals("Wash day", docs("Media_Reviews", "Post_Id = ?", media.getId()).get(0).getString("Review"));
		assertEquals("1", docs("Talk_Posts", "Post_Id = ?", media.getId()).get(0).getString("Comment_Count"));
		ListView feed = (ListView) ann.findViewById(R.id.trending_post_list);
		assertEquals("#curls", text(row(feed, rowOf(feed, "Media")), R.id.media_tag_tv));
	}

	@Test
	public void postsAProductWithItsFirstReview() {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		View form = open(ann, R.id.menu_whatson_tv);
		click(form, R.id.memo_products_iv);
		View add = ann.findViewById(R.id.add_product_tv).getRootView();
		type(add, R.id.brand_name_et, "Shea Co");
		type(add, R.id.product_name_et, "Curl Cream");
		type(add, R.id.product_type_et, "Styling");
		// The fourth star sets the product's rating, stored as "4.0".
		click(add, R.id.star_iv4);
		click(add, R.id.add_product_tv);
		assertTrue(shown(ann, R.id.frame_container) instanceof WhatsOnFrag);
		// The form shows the product as "brand/name", while the feed row further down shows "brand
		// / name".
		assertEquals("Shea Co/Curl Cream", text(form, R.id.product_name_tv));
		type(form, R.id.post_et, "Soft curls all day");
		click(form, R.id.post_tv);
		idle();
		BaasDocument product = docs("Products", "_author = ?", "ann@hair.test").get(0);
		assertEquals("Curl Cream", product.getString("Product_Name"));
		assertEquals("4.0", product.getString("Product_Rating"));
		assertEquals("1", product.getString("Product_Review_Count"));
		assertEquals("Soft curls all day", docs("Reviews", "Product_Id = ?", product.getId()).get(0).getString("Comment"));
		assertEquals("Product", docs("Talk_Posts", "Post_Id = ?", product.getId()).get(0).getString("Post_Type"));
		ListView feed = (ListView) ann.findViewById(R.id.trending_post_list);
		assertEquals("Shea Co / Curl Cream", text(row(feed, rowOf(feed, "Product")), R.id.product_name_tv));
	}

	/** Ann's text post and photo, then Bob signed in. */
	static MenuAct annPostsThenBobSignsUp() throws Exception {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		postText(ann, "Ann's news");
		View form = open(ann, R.id.menu_whatson_tv);
		click(form, R.id.gallery_iv);
		pickFromGallery(ann, jpeg("ann.jpg"));
		type(form, R.id.hashtag_et, "#annpic");
		click(form, R.id.post_tv);
		return signUp("Bob", "bob@hair.test", "secret2");
	}

	@Test
	public void likesAndUnlikesPostsInTheFeed() throws Exception {
		MenuAct bob = annPostsThenBobSignsUp();
		ListView feed = trending(bob);
		int text = rowOf(feed, "Post"), media = rowOf(feed, "Media");
		// Liking the text post sets its count to "1" and pushes a like message to the author.
		click(row(feed, text), R.id.normal_like_count_tv);
		assertEquals("1", text(row(feed, text), R.id.normal_like_count_tv));
		assertEquals("Bob liked your post!", BaasBox.pushesTo("ann@hair.test").get(0).getString("push_msg"));
		click(row(feed, media), R.id.media_like_count_tv);
		assertEquals("1", text(row(feed, media), R.id.media_like_count_tv));
		// A second tap on the photo's like removes it, and a zero count shows as "".
		click(row(feed, media), R.id.media_like_count_tv);
		assertEquals("", text(row(feed, media), R.id.media_like_count_tv));
		// one like, one notification: the unlike sends none
		List<BaasDocument> notes = docs("Notifications", "To_Id = ? AND Post_Type = ?", "ann@hair.test", "Media");
		assertEquals(1, notes.size());
		assertEquals("1", notes.get(0).getString("Count"));
		assertEquals(2, BaasBox.pushesTo("ann@hair.test").size());
		// the like is Bob's: Ann's own like of her post adds to it
		MenuAct ann = logIn("ann@hair.test", "secret1");
		feed = trending(ann);
		text = rowOf(feed, "Post");
		assertEquals("1", text(row(feed, text), R.id.normal_like_count_tv));
		// The author's own like adds to the other user's, taking the count from 1 to 2.
		click(row(feed, text), R.id.normal_like_count_tv);
		assertEquals("2", text(row(feed, text), R.id.normal_like_count_tv));
		// Ann may mark the like's notification read, not delete it
		assertEquals("update", rightsOf("ann@hair.test", "secret1", notes.get(0)));
	}

	@Test
	public void commentsOnATextPostAndOnMedia() throws Exception {
		MenuAct bob = annPostsThenBobSignsUp();
		ListView feed = trending(bob);
		click(row(feed, rowOf(feed, "Post")), R.id.normal_comments_count_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof PostReviewFrag);
		View comments = screen(bob);
		// Two comments, each mentioning the author, give two Post_Reviews and one Comment
		// notification whose Count reaches "2". There is also a single Mention notification.
		mention(comments, R.id.review_et, "Love it ", "A", "");
		click(comments, R.id.send_iv);
		mention(comments, R.id.review_et, "And again ", "A", "");
		click(comments, R.id.send_iv);
		String postId = ((Post) feed.getAdapter().getItem(rowOf(feed, "Post"))).getPostId();
		assertEquals(2, docs("Post_Reviews", "Post_Id = ?", postId).size());
		List<BaasDocument> notes = docs("Notifications", "To_Id = ? AND Type = ?", "ann@hair.test", "Comment");
		assertEquals(1, notes.size());
		assertEquals("2", notes.get(0).getString("Count"));
		assertEquals(1, docs("Notifications", "To_Id = ? AND Type = ?", "ann@hair.test", "Mention").size());
		assertEquals("2", docs("Talk_Posts", "Post_Id = ?", postId).get(0).getString("Comment_Count"));
		back(bob);
		// Back on the feed, the row shows the updated comment count of 2.
		assertEquals("2", text(row(feed, rowOf(feed, "Post")), R.id.normal_comments_count_tv));
		click(row(feed, rowOf(feed, "Media")), R.id.media_comment_count_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof ReviewsFrag);
		comments = screen(bob);
		mention(comments, R.id.review_et, "Nice ", "A", "");
		click(comments, R.id.send_iv);
		mention(comments, R.id.review_et, "Really nice ", "A", "");
		click(comments, R.id.send_iv);
		// each mention of Ann, on either post, tells her she was mentioned
		int mentions = 0;
		for (JsonObject push : BaasBox.pushesTo("ann@hair.test"))
			if (push.getString("push_msg").equals("Bob mentioned you!"))
				mentions++;
		assertEquals(4, mentions);
		notes = docs("Notifications", "To_Id = ? AND Type = ? AND Post_Type = ?", "ann@hair.test", "Comment", "Media");
		assertEquals(1, notes.size());
		assertEquals("2", notes.get(0).getString("Count"));
		back(bob);
		assertEquals("2", text(row(feed, rowOf(feed, "Media")), R.id.media_comment_count_tv));
		// Ann's notification of the text post's comments opens that post
		MenuAct ann = logIn("ann@hair.test", "secret1");
		View notifs = open(ann, R.id.menu_notif_tv);
		int note = 0;
		// The comment notification's text starts with a space, so the match includes it.
		while (!text(SocialTest.row(notifs, R.id.notif_list, note), R.id.sender_msg_tv).equals(" commented on your post."))
			note++;
		click(SocialTest.row(notifs, R.id.notif_list, note), R.id.parent);
		later();
		assertEquals("Ann's news", text(SocialTest.row(screen(ann), R.id.post_list, 0), R.id.post_tv));
		// Ann's own comment, shown in a row that held Bob's, opens no profile
		click(SocialTest.row(screen(ann), R.id.post_list, 0), R.id.normal_comments_count_tv);
		comments = screen(ann);
		type(comments, R.id.review_et, "Thanks");
		click(comments, R.id.send_iv);
		ListView reviews = (ListView) comments.findViewById(R.id.review_list);
		assertEquals(3, reviews.getAdapter().getCount());
		View bobs = reviews.getAdapter().getView(0, null, reviews);
		assertEquals("Bob", text(bobs, R.id.name_tv));
		// The author's own comment is drawn into the view that held the other user's comment. A
		// tap on its name must leave the comments screen in place and open no profile.
		View mine = reviews.getAdapter().getView(2, bobs, reviews);
		assertEquals("Ann", text(mine, R.id.name_tv));
		click(mine, R.id.name_tv);
		assertTrue(shown(ann, R.id.frame_container) instanceof PostReviewFrag);
		// Ann's password changed on another device: logging her back in after reporting Bob's comment fails, which is said
		BaasUser.current().changePassword("secret9", BaasHandler.NOOP);
		idle();
		click(reviews.getAdapter().getView(0, null, reviews), R.id.report_iv);
		dialog(R.id.ok_tv);
		idle();
		assertEquals(ann.getString(R.string.network_error), toast());
	}

	@Test
	public void reportsAPostOnceByMail() throws Exception {
		// Empties every mailbox so the counts below start at zero.
		StandIns.mail.purgeEmailFromAllMailboxes();
		MenuAct bob = annPostsThenBobSignsUp();
		ListView feed = trending(bob);
		Post post = (Post) feed.getAdapter().getItem(rowOf(feed, "Post"));
		click(row(feed, rowOf(feed, "Post")), R.id.normal_report_iv);
		dialog(R.id.ok_tv);
		idle();
		assertEquals(bob.getString(R.string.thanks_for_reporting), toast());
		// After reporting, the reporter is still the current user.
		assertEquals("bob@hair.test", BaasUser.current().getName());
		assertEquals(post.getPostId(), docs("Reported_Posts", "_author = ?", "bob@hair.test").get(0).getString("Post_Id"));
		MimeMessage[] mails = StandIns.mail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("Reported Post", mails[0].getSubject());
		// The report mail names the reported post's id in its body.
		assertEquals("Reported PostId - " + post.getPostId(), GreenMailUtil.getBody(mails[0]).trim());
		// A second report of the same post shows the already-reported toast and sends no second
		// mail.
		click(row(feed, rowOf(feed, "Post")), R.id.normal_report_iv);
		dialog(R.id.ok_tv);
		assertEquals(bob.getString(R.string.already_reported), toast());
		assertEquals(1, StandIns.mail.getReceivedMessages().length);
		// Bob's password changed on another device: logging him back in after the report fails, which is said
		BaasUser.current().changePassword("secret9", BaasHandler.NOOP);
		idle();
		click(row(feed, rowOf(feed, "Media")), R.id.media_report_iv);
		dialog(R.id.ok_tv);
		idle();
		assertEquals(2, StandIns.mail.getReceivedMessages().length);
		assertEquals(bob.getString(R.string.network_error), toast());
	}

	@Test
	public void editsAndDeletesMyPost() {
		signUp("Bob", "bob@hair.test", "secret2");
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		View form = open(ann, R.id.menu_whatson_tv);
		mention(form, R.id.post_et, "Hi ", "B", "see you");
		click(form, R.id.post_tv);
		ListView feed = (ListView) ann.findViewById(R.id.trending_post_list);
		View r = row(feed, 0);
		// The report icon is hidden on the user's own post. The row menu offers edit, which opens
		// the form filled with the post's text.
		assertEquals(View.GONE, r.findViewById(R.id.normal_report_iv).getVisibility());
		click(r, R.id.normal_menu_iv);
		click(r, R.id.normal_edit_iv);
		View edit = screen(ann);
		assertEquals("Hi  @Bob see you", text(edit, R.id.post_et));
		type(edit, R.id.post_et, "Hello everyone");
		click(edit, R.id.post_tv);
		assertTrue(shown(ann, R.id.frame_container) instanceof FlowFrag);
		assertEquals("Hello everyone", text(row(feed, 0), R.id.post_tv));
		assertEquals("Hello everyone", docs("Text_Posts", "_author = ?", "ann@hair.test").get(0).getString("Message"));
		// Confirming the delete dialog empties the feed and removes both the Text_Posts and the
		// Talk_Posts documents.
		click(row(feed, 0), R.id.normal_delete_iv);
		dialog(R.id.ok_tv);
		assertEquals(0, feed.getAdapter().getCount());
		assertEquals(0, docs("Text_Posts", "_author = ?", "ann@hair.test").size());
		assertEquals(0, docs("Talk_Posts", "_author = ?", "ann@hair.test").size());
	}

	@Test
	public void aPostToEditKeepsItsMentionsThroughAParcel() {
		Post post = new Post("p1", "ann@hair.test", "", "p1", "Text", "0", "0");
		post.addMentionedUser(new User("bob@hair.test", "Bob", null, null, null, null, null));
		Parcel parcel = Parcel.obtain();
		post.writeToParcel(parcel, 0);
		// Writing left the parcel's position at its end, so it is rewound to 0 before the copy is
		// read.
		parcel.setDataPosition(0);
		Post copy = Post.CREATOR.createFromParcel(parcel);
		assertEquals("Bob", copy.getMentionedUsers().get(0).getName());
		// The copy must accept starting indices after being rebuilt from the parcel. The test
		// passes as long as this call doesn't throw.
		copy.addStartingIndices(3);
	}

	@Test
	public void historyListsAUsersPostsNewestFirstPaged() throws Exception {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		open(ann, R.id.menu_home_tv);
		click(screen(ann), R.id.posts_ll);
		View none = screen(ann);
		// With no posts, the history shows its empty layout. After 11 posts, refreshing the same
		// screen hides it.
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty_ll).getVisibility());
		for (int i = 1; i <= 11; i++)
			postText(ann, "Post " + i);
		pullToRefresh(none);
		assertEquals(View.GONE, none.findViewById(R.id.empty_ll).getVisibility());
		open(ann, R.id.menu_home_tv);
		click(screen(ann), R.id.posts_ll);
		ListView history = (ListView) ann.findViewById(R.id.history_list);
		assertEquals(10, history.getAdapter().getCount());
		assertEquals("Post 11", text(row(history, 0), R.id.post_tv));
		assertEquals("Ann", text(row(history, 0), R.id.normal_profile_name_tv));
		scrollToEnd(history);
		assertEquals(11, history.getAdapter().getCount());
		// The history is newest first, so the second page's only row, index 10, is the oldest
		// post.
		assertEquals("Post 1", text(row(history, 10), R.id.post_tv));
		// A refresh resets the history to 10 rows, and the end of that page must load the 11th
		// again.
		pullToRefresh(screen(ann));
		assertEquals(10, history.getAdapter().getCount());
		scrollToEnd(history);
		assertEquals(11, history.getAdapter().getCount());
	}
}
