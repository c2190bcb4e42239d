/*
 * Drives the product screens end to end under Robolectric. Each test signs users up, opens the
 * products page from the menu and works its widgets by click and type. It then checks what the
 * rows show and the BaasBox documents, links, pushes and mails the app leaves behind. The static
 * helpers carry that path: openProducts yields the page holder, fillAndAdd walks the add form, and
 * rows builds list rows from the adapter. links, awaitMail and scrollToEnd read back server, mail
 * or scroll state after idle() lets pending work run. Within a test, order matters, since later
 * users act on documents that earlier users created.
 */
package com.torvario.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.torvario.fragments.AddProductFrag;
import com.torvario.fragments.MemoProductsFrag;
import com.torvario.fragments.ProductsFrag;
import com.torvario.utils.MyConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductsTest extends AppTest {

	/**
	 * The five star views in rating order, so a rating of n is clicked as STARS[n - 1]; a rating
	 * outside 1..5 throws ArrayIndexOutOfBoundsException.
	 */
	static final int[] STARS = { R.id.star_iv1, R.id.star_iv2, R.id.star_iv3, R.id.star_iv4, R.id.star_iv5 };

	/**
	 * Casts whatever fragment fills frame_container after the menu click, so the cast fails if the
	 * products entry opened something else.
	 */
	static MemoProductsFrag openProducts(MenuAct menu) {
		click(menu.findViewById(android.R.id.content), R.id.menu_products_tv);
		return (MemoProductsFrag) shown(menu, R.id.frame_container);
	}

	/**
	 * The list page is the view of the fragment returned by getViewProductFrag, not the holder's
	 * own view.
	 */
	static View listPage(MemoProductsFrag memo) {
		return memo.getViewProductFrag().getView();
	}

	/** The rows the list shows, made by its adapter. */
	static List<View> rows(View page, int listId) {
		// Each row is built by the adapter with a null convertView, so every returned view is
		// freshly inflated and reflects the adapter's data at call time.
		ListView list = (ListView) page.findViewById(listId);
		List<View> rows = new ArrayList<View>();
		// The adapter is rechecked on every turn, so a list with no adapter yields an empty list
		// instead of a NullPointerException.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	static List<View> rows(MemoProductsFrag memo) {
		return rows(listPage(memo), R.id.products_list);
	}

	/** Fills the add page (the type is the list's second, "Shampoo") and adds the product. */
	static void fillAndAdd(MemoProductsFrag memo, String brand, String name, int stars, boolean natural) {
		// Clicking add_products_ll must come first, because the add page's view is read from the
		// holder only after the switch.
		click(memo.getView(), R.id.add_products_ll);
		View form = memo.getAddProductFrag().getView();
		type(form, R.id.brand_name_et, brand);
		type(form, R.id.product_name_et, name);
		click(form, R.id.product_type_et);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 0);
		// A rating of 3, for example, clicks STARS[2], the third star.
		click(form, STARS[stars - 1]);
		if (natural)
			click(form, R.id.chem_free_chk);
		// No picture is attached on this path before the form is sent.
		click(form, R.id.add_product_tv);
	}

	/** The review screen's own rating row (its list's rows have one too). */
	static View ratingRow(View review) {
		// Only direct children are scanned, so rating rows nested deeper inside the review list
		// are never matched.
		for (int i = 0; i < ((android.view.ViewGroup) review).getChildCount(); i++)
			if (((android.view.ViewGroup) review).getChildAt(i).getId() == R.id.rating_ll)
				return ((android.view.ViewGroup) review).getChildAt(i);
		throw new AssertionError("no rating row");
	}
	/**
	 * Counts links with the given label whose where clause matches the single id parameter, such
	 * as in.id = ? for links that point at a document. The handler fills the list, and idle() lets
	 * pending work run, so the size is read after the fetch has answered.
	 */
	static int links(String label, String where, String id) {
		final List<BaasLink> list = new ArrayList<BaasLink>();
		BaasLink.fetchAll(label, BaasQuery.builder().where(where).whereParams(id).criteria(), 0,
				new BaasHandler<List<BaasLink>>() {
					public void handle(BaasResult<List<BaasLink>> res) {
						list.addAll(res.value());
					}
				});
		idle();
		return list.size();
	}

	/** Waits for the report mail that the app sends from a background task; returns its body. */
	static String awaitMail(int before) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds in all, until the received count rises
		// above before; idle() inside lets main-looper work move on.
		for (int i = 0; i < 200 && StandIns.mail.getReceivedMessages().length == before; i++) {
			Thread.sleep(50);
			idle();
		}
		MimeMessage[] all = StandIns.mail.getReceivedMessages();
		// Exactly one new message is required, with the report subject and the reports recipient
		// as its first address.
		assertEquals(before + 1, all.length);
		assertEquals("Reported Post", all[before].getSubject());
		assertEquals("reports@hairapp.test", all[before].getAllRecipients()[0].toString());
		// Up to 20 idle passes wait for the app's toast, and one more lets the main thread finish
		// what follows it.
		for (int i = 0; i < 20 && toast() == null; i++)
			idle();
		idle();
		return GreenMailUtil.getBody(all[before]).trim();
	}

	@Test
	public void addsAProductWithItsPictureAndShowsItInTheList() throws Exception {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		MemoProductsFrag memo = openProducts(menu);
		click(memo.getView(), R.id.add_products_ll);
		View form = memo.getAddProductFrag().getView();

		// a missing brand or name is refused
		click(form, R.id.add_product_tv);
		// Brand is checked before name: with only the brand filled, the name toast appears.
		assertEquals(menu.getString(R.string.toast_enter_brand_name), toast());
		type(form, R.id.brand_name_et, "Curlx");
		click(form, R.id.add_product_tv);
		assertEquals(menu.getString(R.string.toast_enter_product_name), toast());

		type(form, R.id.product_name_et, "Silk Wash");
		click(form, R.id.product_type_et);
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The type dialog offers four entries beginning with Conditioner, and clicking position 1
		// writes Shampoo into the field.
		assertEquals("Conditioner", types.getAdapter().getItem(0));
		assertEquals(4, types.getAdapter().getCount());
		types.performItemClick(null, 1, 0);
		assertEquals("Shampoo", text(form, R.id.product_type_et));
		click(form, R.id.star_iv4);
		click(form, R.id.chem_free_chk);

		// the picture: the camera through TakeImage, whose result MenuAct hands to the add page
		click(form, R.id.upload_photo_tv);
		// The positive button of the picture dialog takes the camera route, which the from extra
		// confirms below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult started;
		// Started activities are drained until TakeImage turns up, since others may have been
		// started before it.
		do
			started = shadowOf(menu).getNextStartedActivityForResult();
		while (!started.intent.getComponent().getClassName().equals(TakeImage.class.getName()));
		assertEquals(AddProductFrag.REQUEST_CODE_IMAGEPIC, started.requestCode);
		assertEquals("camera", started.intent.getStringExtra("from"));
		File picture = new File(menu.getCacheDir(), "IMG_1.png");
		// A real 40×30 PNG in the cache directory is returned as the result's path, so the add
		// page has a readable file to show and upload.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The result is delivered to the activity, yet the add page's image view must become
		// visible, so the activity has to forward it.
		shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
		idle();
		assertEquals(View.VISIBLE, form.findViewById(R.id.product_img_iv).getVisibility());

		click(form, R.id.add_product_tv);
		assertEquals(menu.getString(R.string.toast_product_added), toast());
		BaasDocument product = docs("Products", null).get(0);
		assertEquals("Curlx", product.getString("Brand_Name"));
		assertEquals("Silk Wash", product.getString("Product_Name"));
		assertEquals("Shampoo", product.getString("Product_Type"));
		// The four-star pick is stored as the string "4", while the row later shows it as "4.0".
		assertEquals("4", product.getString("Product_Rating"));
		assertTrue(product.getBoolean("Product_Chem_Free", false));
		// The stored image field is a file id appended to FILE_URL; reading at least one byte
		// shows the upload exists.
		InputStream image = new URL(MyConstant.FILE_URL + product.getString("Product_Image")).openStream();
		assertTrue(image.read(new byte[64]) > 0);
		image.close();

		// its feed entry, linked to the product and to its owner
		BaasDocument talk = docs("Talk_Posts", null).get(0);
		assertEquals(product.getId(), talk.getString("Post_Id"));
		assertEquals("Product", talk.getString("Post_Type"));
		// The talk_posts link is found by its in side, the product; the owned_by link by its out
		// side, the feed entry.
		assertEquals(1, links("talk_posts", "in.id = ?", product.getId()));
		assertEquals(1, links("owned_by", "out.id = ?", talk.getId()));

		// the form is cleared and the list shows the product, its picture full size on a tap
		assertEquals("", text(form, R.id.brand_name_et));
		List<View> rows = rows(memo);
		assertEquals(1, rows.size());
		assertEquals("Curlx / Silk Wash", text(rows.get(0), R.id.product_name_tv));
		assertEquals("4.0", text(rows.get(0), R.id.rating_count_tv));
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.chem_free_iv).getVisibility());
		// Tapping the row's picture opens a dialog that holds iv_userImage.
		click(rows.get(0), R.id.product_iv);
		android.app.Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing() && full.findViewById(R.id.iv_userImage) != null);
	}

	@Test
	public void likesAndUnlikesAProductAndTellsTheOwnerOnce() {
		// The first user adds a product, then a second user likes it from the list; this makes one
		// Like notification to the owner and one push.
		fillAndAdd(openProducts(signUp("Ann", "ann@hair.test", "secret1")), "Curlx", "Silk Wash", 4, false);
		MemoProductsFrag memo = openProducts(signUp("Ben", "ben@hair.test", "secret2"));
		rows(memo).get(0).findViewById(R.id.like_tv).performClick();
		idle();
		// Rows are fetched again after each action, so the test reads views built from the
		// adapter's current data.
		assertEquals("1", text(rows(memo).get(0), R.id.like_tv));
		assertEquals("1", docs("Products", null).get(0).getString("Product_Like_Count"));
		List<BaasDocument> notes = docs("Notifications", null);
		assertEquals(1, notes.size());
		assertEquals("ann@hair.test", notes.get(0).getString("To_Id"));
		assertEquals("Like", notes.get(0).getString("Type"));
		List<JsonObject> pushes = BaasBox.pushesTo("ann@hair.test");
		assertEquals(1, pushes.size());
		assertEquals("Ben liked your post!", pushes.get(0).getString("push_msg"));

		// unlike: the count goes back, and the owner hears nothing more
		rows(memo).get(0).findViewById(R.id.like_tv).performClick();
		idle();
		assertEquals("", text(rows(memo).get(0), R.id.like_tv));
		assertEquals("0", docs("Products", null).get(0).getString("Product_Like_Count"));
		assertEquals("1", docs("Notifications", null).get(0).getString("Count"));
		assertEquals(1, BaasBox.pushesTo("ann@hair.test").size());
		// the like made it one of Ben's favourites
		click(listPage(memo), R.id.my_favorite_products_tv);
		assertEquals("Curlx / Silk Wash", text(rows(memo).get(0), R.id.product_name_tv));
	}

	@Test
	public void reportsAnothersProductOnceAndDeletesMine() throws Exception {
		// Newest first: the second user's own product is row 0 with no report icon, and the other
		// product is row 1 with no delete icon.
		fillAndAdd(openProducts(signUp("Ann", "ann@hair.test", "secret1")), "Curlx", "Silk Wash", 4, false);
		MemoProductsFrag memo = openProducts(signUp("Ben", "ben@hair.test", "secret2"));
		fillAndAdd(memo, "Nordi", "Oil", 3, false);
		List<View> rows = rows(memo);
		assertEquals("Nordi / Oil", text(rows.get(0), R.id.product_name_tv));
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.report_iv).getVisibility());
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.delete_iv).getVisibility());
		String annsId = docs("Products", null).get(0).getId();

		// report Ann's product: saved, mailed by the admin's account, and Ben is signed in again
		int before = StandIns.mail.getReceivedMessages().length;
		rows.get(1).findViewById(R.id.report_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
		// The mail body names the reported document by its id.
		assertEquals("Reported PostId - " + annsId, awaitMail(before));
		assertEquals(menu(memo).getString(R.string.thanks_for_reporting), toast());
		assertEquals("ben@hair.test", BaasUser.current().getName());
		assertEquals(annsId, docs("Reported_Posts", null).get(0).getString("Post_Id"));
		// A second report of the same post shows already_reported and sends no further mail.
		rows(memo).get(1).findViewById(R.id.report_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
		idle();
		assertEquals(menu(memo).getString(R.string.already_reported), toast());
		assertEquals(before + 1, StandIns.mail.getReceivedMessages().length);

		// delete mine, with its feed entry
		rows(memo).get(0).findViewById(R.id.delete_iv).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(memo).size());
		assertEquals("Curlx / Silk Wash", text(rows(memo).get(0), R.id.product_name_tv));
		assertEquals(1, docs("Products", null).size());
		for (BaasDocument talk : docs("Talk_Posts", null))
			assertEquals(annsId, talk.getString("Post_Id"));
	}

	static MenuAct menu(MemoProductsFrag memo) {
		return (MenuAct) memo.getActivity();
	}

	@Test
	public void reviewsAProductWithARatingAndAMentionThenWithoutARating() throws Exception {
		// A third user is signed up first so that the mention typed later has a name to match.
		signUp("Cara", "cara@hair.test", "secret3");
		fillAndAdd(openProducts(signUp("Ann", "ann@hair.test", "secret1")), "Curlx", "Silk Wash", 4, false);
		MenuAct menu = signUp("Ben", "ben@hair.test", "secret2");
		MemoProductsFrag memo = openProducts(menu);
		rows(memo).get(0).findViewById(R.id.like_tv).performClick();
		idle();
		rows(memo).get(0).findViewById(R.id.comment_tv).performClick();
		idle();
		View review = shown(menu, R.id.frame_container).getView();
		// The header counts the likes: the single like made just before gives "1 hair buddy".
		assertEquals("Hey... 1 hair buddy ", text(review, R.id.header_tv));
		assertEquals(" this product rated 4.0", text(review, R.id.half_tv));
		assertEquals(View.VISIBLE, ratingRow(review).getVisibility());

		// Typing "@Ca" fills the suggestion list with the one matching user, and choosing it
		// rewrites the fragment as " @Cara " with spaces around it.
		type(review, R.id.add_review_et, "Soft hair, ask @Ca");
		idle();
		ListView suggestions = (ListView) review.findViewById(R.id.suggestion_lv);
		assertEquals(1, suggestions.getAdapter().getCount());
		suggestions.performItemClick(null, 0, 0);
		assertEquals("Soft hair, ask  @Cara ", text(review, R.id.add_review_et));
		click(review, R.id.star_iv5);
		click(review, R.id.send_iv);
		assertEquals(menu.getString(R.string.toast_review_added), toast());
		BaasDocument product = docs("Products", null).get(0);
		assertEquals("1", product.getString("Product_Review_Count"));
		// A five-star review of a product rated 4 gives (4 + 5) / 2 = 4.5, with the review count
		// at 1.
		assertEquals("4.5", product.getString("Product_Avg_Rating"));
		List<View> rows = rows(review, R.id.review_list);
		assertEquals(1, rows.size());
		assertEquals("Soft hair, ask  @Cara ", text(rows.get(0), R.id.post_content_tv));
		// After this user's rated review, the screen's own rating row is hidden.
		assertEquals(View.GONE, ratingRow(review).getVisibility());
		// The owner's comment push is at index 1, because index 0 is the like push.
		assertEquals("Ben commented on your post!", BaasBox.pushesTo("ann@hair.test").get(1).getString("push_msg"));
		assertEquals("Ben mentioned you!", BaasBox.pushesTo("cara@hair.test").get(0).getString("push_msg"));
		List<String> kinds = new ArrayList<String>();
		for (BaasDocument n : docs("Notifications", null))
			kinds.add(n.getString("Type") + " to " + n.getString("To_Id"));
		assertTrue(kinds.toString(), kinds.contains("Comment to ann@hair.test") && kinds.contains("Mention to cara@hair.test"));

		// a second review, unrated, counts as a review only; Cara, mentioned again, is told again
		type(review, R.id.add_review_et, "Still great @Ca");
		idle();
		suggestions.performItemClick(null, 0, 0);
		click(review, R.id.send_iv);
		assertEquals(2, BaasBox.pushesTo("cara@hair.test").size());
		assertEquals("Ben mentioned you!", BaasBox.pushesTo("cara@hair.test").get(1).getString("push_msg"));
		product = docs("Products", null).get(0);
		// The unrated review raises the count to 2, but the average stays 4.5 and
		// Product_Review_Ratings stays "5", the only rating given.
		assertEquals("2", product.getString("Product_Review_Count"));
		assertEquals("4.5", product.getString("Product_Avg_Rating"));
		assertEquals("5", product.getString("Product_Review_Ratings"));
		assertEquals(2, rows(review, R.id.review_list).size());

		// back on the list, its rows and documents still pair up
		menu.onBackPressed();
		idle();
		// After going back, the static productDocs list must be as long as the list's rows.
		List<?> productDocs = ReflectionHelpers.getStaticField(ProductsFrag.class, "productDocs");
		assertEquals(rows(memo).size(), productDocs.size());

		// Cara reports Ben's review from its row
		MenuAct cara = logIn("cara@hair.test", "secret3");
		memo = openProducts(cara);
		rows(memo).get(0).findViewById(R.id.comment_tv).performClick();
		idle();
		review = shown(cara, R.id.frame_container).getView();
		rows = rows(review, R.id.review_list);
		// To a user who did not write the review, its row shows no delete icon.
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.delete_iv).getVisibility());
		int before = StandIns.mail.getReceivedMessages().length;
		rows.get(0).findViewById(R.id.report_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
		// The report mail names the review document's id, and only one Reported_Posts document is
		// kept.
		assertEquals("Reported PostId - " + docs("Reviews", null).get(0).getId(), awaitMail(before));
		assertEquals(1, docs("Reported_Posts", null).size());
		assertEquals("cara@hair.test", BaasUser.current().getName());
	}

	@Test
	public void browsesAllMineAndNaturalProductsInPagesWithPullToRefresh() {
		MemoProductsFrag memo = openProducts(signUp("Ann", "ann@hair.test", "secret1"));
		// Eleven products by the first user, with only the eleventh marked natural, plus one by
		// the second user: twelve in all.
		for (int i = 1; i <= 11; i++)
			fillAndAdd(memo, "Brand" + i, "Product" + i, 3, i == 11);
		memo = openProducts(signUp("Ben", "ben@hair.test", "secret2"));
		fillAndAdd(memo, "Nordi", "Oil", 3, false);
		View page = listPage(memo);

		// all: ten a page, newest first; the end of the list loads the next page
		List<View> rows = rows(memo);
		// The first page holds 10 rows; scrolling to the end adds the remaining 2 for 12, and a
		// further scroll loads nothing.
		assertEquals(10, rows.size());
		assertEquals("Nordi / Oil", text(rows.get(0), R.id.product_name_tv));
		scrollToEnd(page);
		assertEquals(12, rows(memo).size());
		assertEquals("Brand1 / Product1", text(rows(memo).get(11), R.id.product_name_tv));
		scrollToEnd(page);
		assertEquals(12, rows(memo).size());
		// pull to refresh: the first page again, and paging goes on
		pullToRefresh(page);
		assertEquals(10, rows(memo).size());
		scrollToEnd(page);
		assertEquals(12, rows(memo).size());
		// refreshed again, the end of the same ten rows loads the next page again
		pullToRefresh(page);
		assertEquals(10, rows(memo).size());
		scrollToEnd(page);
		assertEquals(12, rows(memo).size());

		// The own-products tab shows only the second user's product with its delete icon; the
		// natural filter shows only Brand11.
		click(page, R.id.my_product_tv);
		rows = rows(memo);
		assertEquals(1, rows.size());
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.delete_iv).getVisibility());
		click(page, R.id.special_products_iv);
		rows = rows(memo);
		assertEquals(1, rows.size());
		assertEquals("Brand11 / Product11", text(rows.get(0), R.id.product_name_tv));
	}

	/** Searches from the top bar as the user would (the search key); returns the results' screen. */
	static View search(MenuAct menu, String query) {
		// Sets the box text and fires the search action directly, then idles before reading the
		// shown fragment's view.
		android.widget.EditText search = (android.widget.EditText) menu.findViewById(R.id.menu_top_search_et);
		search.setText(query);
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idle();
		return shown(menu, R.id.frame_container).getView();
	}

	@Test
	public void keepsAFavouriteUntilRemovedAndShowsAnotherUsersProducts() {
		fillAndAdd(openProducts(signUp("Ann", "ann@hair.test", "secret1")), "Curlx", "Silk Wash", 4, false);
		MenuAct ben = signUp("Ben", "ben@hair.test", "secret2");

		// a product Ben likes from the search screen becomes his favourite
		View found = search(ben, "curlx");
		click(found, R.id.product_ll);
		rows(found, R.id.search_lv).get(0).findViewById(R.id.like_tv).performClick();
		idle();
		// The like creates one Favorite_Products document, and one favourites link leaves it.
		String favourite = docs("Favorite_Products", null).get(0).getId();
		assertEquals(1, links("favourites", "out.id = ?", favourite));
		MemoProductsFrag memo = openProducts(ben);
		click(listPage(memo), R.id.my_favorite_products_tv);
		List<View> rows = rows(memo);
		assertEquals(1, rows.size());
		assertEquals("Curlx / Silk Wash", text(rows.get(0), R.id.product_name_tv));

		// a long press shows the remove icon; removing asks first, then drops the favourite and its link
		rows.get(0).performLongClick();
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.close_iv).getVisibility());
		rows.get(0).findViewById(R.id.close_iv).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After the confirm, the row, the document and its link are all gone.
		assertEquals(0, rows(memo).size());
		assertEquals(0, docs("Favorite_Products", null).size());
		assertEquals(0, links("favourites", "out.id = ?", favourite));

		// Ann's profile opens her products
		found = search(ben, "@Ann");
		// Tapping the user's name opens the profile, and its products icon adds a ProductsFrag
		// child whose arguments carry Name.
		rows(found, R.id.search_lv).get(0).findViewById(R.id.name_tv).performClick();
		idle();
		click(shown(ben, R.id.frame_container).getView(), R.id.profile_memo_products_iv);
		View page = null;
		// The page stays null if no such child exists, and the text() check below would then fail.
		for (android.support.v4.app.Fragment f : shown(ben, R.id.frame_container).getChildFragmentManager().getFragments())
			if (f instanceof ProductsFrag && f.getArguments().containsKey("Name"))
				page = f.getView();
		// The tab title carries the owner's name and is selected, and the one row offers reporting
		// because the viewer is not the owner.
		assertEquals("Ann's products", text(page, R.id.my_product_tv));
		assertTrue(page.findViewById(R.id.my_product_tv).isSelected());
		rows = rows(page, R.id.products_list);
		assertEquals(1, rows.size());
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.report_iv).getVisibility());
	}

	/** Scrolls the products list by touch to its last row, as far as the list's scroll listener sees it. */
	static void scrollToEnd(View page) {
		// The list's private mOnScrollListener is read by reflection and called directly, not
		// reached through a real touch.
		ListView list = (ListView) page.findViewById(R.id.products_list);
		android.widget.AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		int count = list.getAdapter().getCount();
		list.setSelection(count - 1);
		// setSelection plus a 320×400 measure and layout give the list a real size and position
		// before the listener is called.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		l.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The first visible row count - 3 plus 3 visible rows equals the total; with 10 rows, 7 +
		// 3 = 10, which is the end of the list.
		l.onScroll(list, count - 3, 3, count);
		idle();
	}
}
