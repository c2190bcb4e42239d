/*
 * Drives a signed-up user through the photos and videos screens by their own views and checks the
 * outcome both on screen and in the server's documents. Small helpers built on AppTest's click,
 * type and idle and on PostsTest's open, screen and row add a photo or a YouTube link, find a row
 * by its hashtag and send a horizontal swipe. The tests always sign up first, then open the media
 * screen and post, and only after that read the grid or the search list. The three tests cover
 * posting a photo and a link, browsing the all, mine and favourite tabs, and liking, reporting and
 * deleting media found by search.
 */
package com.torvario.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasDocument;
import com.google.android.youtube.player.YouTubePlayerView;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.torvario.fragments.AddPhotoFrag;
import com.torvario.fragments.MyYouTubePlayerFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.ReviewsFrag;
import com.torvario.fragments.SearchFrag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.torvario.app.PostsTest.dialog;
import static com.torvario.app.PostsTest.jpeg;
import static com.torvario.app.PostsTest.open;
import static com.torvario.app.PostsTest.pickFromGallery;
import static com.torvario.app.PostsTest.row;
import static com.torvario.app.PostsTest.screen;
import static com.torvario.app.PostsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos and videos: the grid's tabs, adding a photo or a YouTube link, and media found by search. */
public class MediaTest extends AppTest {

	/** A shared link: a parameter comes before the video's. */
	static final String VIDEO = "http://www.youtube.com/watch?feature=share&v=Tw1st0ut4Ab";

	/**
	 * Registers a bare package named com.google.android.youtube with the shadow package manager
	 * before each test, so package lookups for that name find it.
	 */
	@Before
	public void installYoutube() {
		PackageInfo youtube = new PackageInfo();
		youtube.packageName = "com.google.android.youtube";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
	}

	/** Adds a photo from the photos and videos screen: TakeImage (103) then AddPhotoFrag. */
	static void addPhoto(MenuAct act, String hashtag) throws Exception {
		// The picked JPEG must bring AddPhotoFrag into the frame container before the hashtag is
		// typed and the post is sent.
		click(open(act, R.id.menu_media_tv), R.id.add_photo_tv);
		pickFromGallery(act, jpeg("photo.jpg"));
		assertTrue(shown(act, R.id.frame_container) instanceof AddPhotoFrag);
		type(screen(act), R.id.hashtag_et, hashtag);
		click(screen(act), R.id.post_tv);
	}

	/** Pastes a YouTube link on the photos and videos screen; returns the screen shown next. */
	static View pasteLink(MenuAct act, String link) {
		// screen(act) is read again after each click because a click can replace the shown
		// fragment; the extra idle gives queued work another round to settle.
		click(screen(act), R.id.add_video_tv);
		type(screen(act), R.id.menu_youtube_link_et, link);
		click(screen(act), R.id.menu_youtube_add_tv);
		idle();
		return screen(act);
	}

	static void addVideo(MenuAct act, String hashtag) {
		open(act, R.id.menu_media_tv);
		View add = pasteLink(act, VIDEO);
		// The video icon must be visible, which confirms that the pasted link was taken as a video
		// before the post is sent.
		assertEquals(View.VISIBLE, add.findViewById(R.id.video_icon_iv).getVisibility());
		type(add, R.id.hashtag_et, hashtag);
		click(add, R.id.post_tv);
	}

	static AbsListView grid(MenuAct act) {
		// Idles first so the adapter reflects the latest load before the grid is returned.
		idle();
		return (AbsListView) act.findViewById(R.id.grid_view);
	}

	/**
	 * Scans rows in order by the text of view nameId and returns the first match, so with
	 * duplicate hashtags the lowest index wins; a missing hashtag fails with AssertionError.
	 */
	static int rowOf(AbsListView grid, String hashtag, int nameId) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (text(row(grid, i), nameId).equals(hashtag))
				return i;
		throw new AssertionError("no " + hashtag);
	}

	/**
	 * Sends down at x 160, move and up 10 ms apart, all at y 200; dx 200 gives x 260 then 360, and
	 * a negative dx goes left.
	 */
	static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
		idle();
	}

	@Test
	public void addsAPhotoAndAYoutubeLink() throws Exception {
		MenuAct ann = signUp("Ann", "ann@hair.test", "secret1");
		addPhoto(ann, "#curls");
		assertEquals(ann.getString(R.string.toast_posted), toast());
		// Ann's only Media document is at index 0, and its id keys the Talk_Posts entry whose
		// Post_Type must be Media.
		BaasDocument photo = docs("Media", "_author = ?", "ann@hair.test").get(0);
		assertEquals("Media", docs("Talk_Posts", "Post_Id = ?", photo.getId()).get(0).getString("Post_Type"));
		assertEquals("#curls", text(row(grid(ann), 0), R.id.photo_name_tv));
		pasteLink(ann, "not a link");
		assertEquals(ann.getString(R.string.toast_invalid_url), toast());
		// the last link pasted stays on the screen to be posted
		for (String link : new String[] {"https://youtu.be/Tw1st0ut4Ab", "https://www.youtube.com/watch?v=Tw1st0ut4Ab"}) {
			open(ann, R.id.menu_media_tv);
			View add = pasteLink(ann, link);
			assertEquals(View.VISIBLE, add.findViewById(R.id.video_icon_iv).getVisibility());
			click(add, R.id.preview_tv);
			// Preview puts a player in the frame container whose root view is a YouTubePlayerView
			// holding the id parsed from either link form.
			assertEquals("Tw1st0ut4Ab", ((YouTubePlayerView) shown(ann, R.id.frame_container).getView()).getVideoId());
			PostsTest.back(ann);
		}
		// the player as the system makes it again, from its class and arguments
		Bundle args = new Bundle();
		args.putString("video_id", "Tw1st0ut4Ab");
		// Fragment.instantiate builds the fragment from the class name and arguments alone, so the
		// id can only come from video_id.
		Fragment player = Fragment.instantiate(ann, MyYouTubePlayerFrag.class.getName(), args);
		ann.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, player).addToBackStack(null).commit();
		idle();
		assertEquals("Tw1st0ut4Ab", ((YouTubePlayerView) player.getView()).getVideoId());
		PostsTest.back(ann);
		type(screen(ann), R.id.hashtag_et, "#twist");
		click(screen(ann), R.id.post_tv);
		// The last link pasted was the watch?v= form, so the posted video is stored under that
		// exact string.
		List<BaasDocument> media = docs("Media", "Media_File_Id = ?", "https://www.youtube.com/watch?v=Tw1st0ut4Ab");
		assertEquals("#twist", media.get(0).getString("Media_Name"));
		AbsListView grid = grid(ann);
		// The grid holds the photo and the video; their order is not fixed, hence rowOf.
		assertEquals(2, grid.getAdapter().getCount());
		View video = row(grid, rowOf(grid, "#twist", R.id.photo_name_tv));
		assertEquals(View.VISIBLE, video.findViewById(R.id.video_icon_iv).getVisibility());
		SettingsTest.shownBitmap(video, R.id.media_iv);
	}

	@Test
	public void browsesAllMineAndFavouriteMedia() throws Exception {
		addPhoto(signUp("Ann", "ann@hair.test", "secret1"), "#curls");
		MenuAct bob = signUp("Bob", "bob@hair.test", "secret2");
		click(open(bob, R.id.menu_media_tv), R.id.my_media_tv);
		// Bob has posted nothing yet, so the mine tab shows empty_ll.
		assertEquals(View.VISIBLE, screen(bob).findViewById(R.id.empty_ll).getVisibility());
		addVideo(bob, "#twist");
		View media = screen(bob);
		AbsListView grid = grid(bob);
		assertEquals(2, grid.getAdapter().getCount());
		int curls = rowOf(grid, "#curls", R.id.photo_name_tv);
		assertEquals("Ann", text(row(grid, curls), R.id.name_tv));
		// Liking sets the photo's count to 1. Bob likes both items, so the favourites tab later
		// lists two rows.
		click(row(grid, curls), R.id.like_count_tv);
		assertEquals("1", text(row(grid, curls), R.id.like_count_tv));
		click(row(grid, rowOf(grid, "#twist", R.id.photo_name_tv)), R.id.like_count_tv);
		click(media, R.id.my_media_tv);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("#twist", text(row(grid, 0), R.id.photo_name_tv));
		// From mine, a right swipe selects all; two left swipes then reach favourites.
		swipe(grid, 200);
		assertTrue(media.findViewById(R.id.all_media_tv).isSelected());
		assertEquals(2, grid.getAdapter().getCount());
		swipe(grid, -200);
		swipe(grid, -200);
		assertTrue(media.findViewById(R.id.my_favorites_tv).isSelected());
		assertEquals(2, grid.getAdapter().getCount());
		click(row(grid, 0), R.id.comment_count_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof ReviewsFrag);
		PostsTest.back(bob);
		// Rows are looked up again after going back. With two rows the other one is 1 - curls, so
		// curls 0 puts Bob at 1.
		curls = rowOf(grid, "#curls", R.id.photo_name_tv);
		assertEquals("Ann", text(row(grid, curls), R.id.name_tv));
		assertEquals("Bob", text(row(grid, 1 - curls), R.id.name_tv));
		View fav = row(grid, curls);
		fav.findViewById(R.id.media_iv).performLongClick();
		click(fav, R.id.close_iv);
		// Confirming removes only Bob's favourite: one row and one Favorite_Media document are
		// left, and Ann's Media document stays.
		yes(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, docs("Favorite_Media", "_author = ?", "bob@hair.test").size());
		assertEquals(1, docs("Media", "_author = ?", "ann@hair.test").size());
		// a favourite already removed elsewhere: an error, and the row stays until the list is loaded again
		docs("Favorite_Media", "_author = ?", "bob@hair.test").get(0).delete(BaasHandler.NOOP);
		idle();
		fav = row(grid, 0);
		fav.findViewById(R.id.media_iv).performLongClick();
		click(fav, R.id.close_iv);
		yes(DialogInterface.BUTTON_POSITIVE);
		// Removing a favourite already deleted on the server shows the network error toast and
		// leaves the row count at 1.
		assertEquals(bob.getString(R.string.network_error), toast());
		assertEquals(1, grid.getAdapter().getCount());
		click(media, R.id.all_media_tv);
		click(row(grid, rowOf(grid, "#curls", R.id.photo_name_tv)), R.id.media_iv);
		// A photo opens a dialog with the image shown, while a video opens MyYouTubePlayerFrag
		// with its id in the arguments.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.iv_userImage).isShown());
		ShadowDialog.getLatestDialog().dismiss();
		click(row(grid, rowOf(grid, "#twist", R.id.photo_name_tv)), R.id.media_iv);
		assertTrue(shown(bob, R.id.frame_container) instanceof MyYouTubePlayerFrag);
		assertEquals("Tw1st0ut4Ab", shown(bob, R.id.frame_container).getArguments().getString("video_id"));
		PostsTest.back(bob);
		click(media, R.id.my_media_tv);
		View mine = row(grid, 0);
		mine.findViewById(R.id.media_iv).performLongClick();
		click(mine, R.id.close_iv);
		yes(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, grid.getAdapter().getCount());
		// Deleting from mine removes Bob's Media document itself; the pull to refresh then reloads
		// an empty list and shows empty_ll.
		assertEquals(0, docs("Media", "_author = ?", "bob@hair.test").size());
		pullToRefresh(media);
		assertEquals(View.VISIBLE, media.findViewById(R.id.empty_ll).getVisibility());
	}

	@Test
	public void actsOnMediaFoundBySearch() throws Exception {
		// Purging mail makes the report sent below the only received message, index 0.
		StandIns.mail.purgeEmailFromAllMailboxes();
		addPhoto(signUp("Ann", "ann@hair.test", "secret1"), "#curls");
		MenuAct bob = signUp("Bob", "bob@hair.test", "secret2");
		addVideo(bob, "#curly");
		EditText search = bob.getTopSearchEt();
		search.setText("#curl");
		// The search action runs the search, and "#curl" matches both "#curls" and "#curly", hence
		// two rows.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertTrue(shown(bob, R.id.frame_container) instanceof SearchFrag);
		ListView found = (ListView) bob.findViewById(R.id.search_lv);
		assertEquals(2, found.getAdapter().getCount());
		// With two rows, Bob's video is at whichever index Ann's photo is not.
		int curls = rowOf(found, "#curls", R.id.media_tag_tv), curly = 1 - curls;
		String photoId = docs("Media", "_author = ?", "ann@hair.test").get(0).getId();
		click(row(found, curls), R.id.media_like_count_tv);
		assertEquals("1", text(row(found, curls), R.id.media_like_count_tv));
		// A like from search stores a Like notification for Ann with Post_Type Media and sends her
		// a push with the liker's name.
		assertEquals("Media", docs("Notifications", "To_Id = ? AND Type = ?", "ann@hair.test", "Like").get(0)
				.getString("Post_Type"));
		assertEquals("Bob liked your post!", BaasBox.pushesTo("ann@hair.test").get(0).getString("push_msg"));
		click(row(found, curls), R.id.media_comment_count_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof ReviewsFrag);
		PostsTest.back(bob);
		click(row(found, curly), R.id.media_iv);
		assertTrue(shown(bob, R.id.frame_container) instanceof MyYouTubePlayerFrag);
		// A player opened from search keeps SearchFrag as its target fragment.
		assertTrue(shown(bob, R.id.frame_container).getTargetFragment() instanceof SearchFrag);
		PostsTest.back(bob);
		click(row(found, curls), R.id.media_iv);
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview.findViewById(R.id.iv_userImage).isShown());
		preview.dismiss();
		click(row(found, curls), R.id.media_report_iv);
		dialog(R.id.ok_tv);
		idle();
		// Confirming the report with ok_tv mails a body that names the photo's document id.
		assertEquals("Reported PostId - " + photoId, GreenMailUtil.getBody(StandIns.mail.getReceivedMessages()[0]).trim());
		View mine = row(found, curly);
		// Bob's own row hides its menu until media_menu_iv is clicked; deleting through the menu
		// drops the row and Bob's Media document.
		assertEquals(View.GONE, mine.findViewById(R.id.media_menu_layout).getVisibility());
		click(mine, R.id.media_menu_iv);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.media_menu_layout).getVisibility());
		click(mine, R.id.media_delete_iv);
		dialog(R.id.ok_tv);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(0, docs("Media", "_author = ?", "bob@hair.test").size());
		// The row left is Ann's photo, and tapping her name opens ProfileFrag with her email as an
		// argument.
		click(row(found, 0), R.id.media_profile_name_tv);
		assertTrue(shown(bob, R.id.frame_container) instanceof ProfileFrag);
		assertEquals("ann@hair.test", shown(bob, R.id.frame_container).getArguments().getString("email"));
		// Ann may mark the like's notification read, not delete it
		BaasDocument note = docs("Notifications", "To_Id = ? AND Type = ?", "ann@hair.test", "Like").get(0);
		assertEquals("update", rightsOf("ann@hair.test", "secret1", note));
	}
}
