/*
 * Tests searching from the top bar: the landing page's popular and recent chips, people search
 * with follow and unfollow, and product search with likes. search types a query and fires the
 * keyboard action, chips reads the landing chips' texts, and favouriteLinks counts every
 * favourites link on the server. Account and row helpers come from SocialTest and AppTest, and
 * each test builds its users and products from scratch.
 */
package com.torvario.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasUser;
import com.torvario.fragments.MemoProductsFrag;
import com.torvario.fragments.ProfileFrag;
import com.torvario.fragments.SearchFrag;
import com.torvario.utils.MyConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.torvario.app.SocialTest.ANN;
import static com.torvario.app.SocialTest.BEA;
import static com.torvario.app.SocialTest.editProfile;
import static com.torvario.app.SocialTest.openMenu;
import static com.torvario.app.SocialTest.row;
import static com.torvario.app.SocialTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search: the landing page's tags, then people, products and media found. */
public class SearchTest extends AppTest {

	/** Types the query in the top search box and presses the keyboard's search key; returns the results' view. */
	static View search(MenuAct menu, String query) {
		EditText box = (EditText) menu.findViewById(R.id.menu_top_search_et);
		box.setText(query);
		// later() runs between setting the text and pressing the key, and again before the shown
		// fragment's view is read.
		later();
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		later();
		return shown(menu, R.id.frame_container).getView();
	}

	static List<String> chips(View landing, int containerId) {
		// Every child of the container is read as a TextView; a child of another kind throws
		// ClassCastException.
		ViewGroup box = (ViewGroup) landing.findViewById(containerId);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < box.getChildCount(); i++)
			list.add(((TextView) box.getChildAt(i)).getText().toString());
		return list;
	}

	static int favouriteLinks() {
		final List<BaasLink> links = new ArrayList<BaasLink>();
		// With a null query, every favourites link is counted, whoever made it.
		BaasLink.fetchAll("favourites", null, 0, res -> links.addAll(res.value()));
		idle();
		return links.size();
	}

	@Test
	public void tagsAndPeopleSearchWithFollowAndUnfollow() {
		editProfile(signUp("Ann", ANN, "secret1"), R.id.hair_type_spinner, "Curly", R.id.condition1_spinner, "Dry",
				R.id.condition2_spinner, "Colored");
		MenuAct menu = signUp("Bea", BEA, "secret2");
		View landing = openMenu(menu, R.id.menu_search_tv);
		// Before any search, the landing page shows no popular chips.
		assertEquals(0, chips(landing, R.id.popular_flow_container).size());

		// The lower-case query still finds the one user with that name, and her row shows her hair
		// type and conditions joined as "#Dry #Colored".
		View results = search(menu, "@ann");
		assertTrue(shown(menu, R.id.frame_container) instanceof SearchFrag);
		assertEquals("People (1)", text(results, R.id.people_tab));
		View ann = row(results, R.id.search_lv, 0);
		assertEquals("Ann", text(ann, R.id.name_tv));
		assertEquals("Follow", text(ann, R.id.add_friend_btn));
		assertEquals("Curly", text(ann, R.id.type_tv));
		assertEquals("#Dry #Colored", text(ann, R.id.condition_tv));
		// Follow turns the button into Unfollow, sends one push and stores one Follow
		// notification; a second click turns it back.
		click(ann, R.id.add_friend_btn);
		assertEquals("You are now following Ann !", toast());
		assertEquals("Bea is now following you! ", BaasBox.pushesTo(ANN).get(0).getString("push_msg"));
		assertEquals(1, docs("Notifications", "To_Id =? AND Type =?", ANN, "Follow").size());
		ann = row(results, R.id.search_lv, 0);
		assertEquals("Unfollow", text(ann, R.id.add_friend_btn));
		click(ann, R.id.add_friend_btn);
		assertEquals("You no longer follow Ann !", toast());
		assertEquals("Follow", text(row(results, R.id.search_lv, 0), R.id.add_friend_btn));
		click(row(results, R.id.search_lv, 0), R.id.name_tv);
		assertTrue(shown(menu, R.id.frame_container) instanceof ProfileFrag);

		// An unknown name gives a zero count and an empty list.
		search(menu, "@zed");
		results = shown(menu, R.id.frame_container).getView();
		assertEquals("People (0)", text(results, R.id.people_tab));
		assertEquals(0, rows(results, R.id.search_lv));

		// the landing page now offers what was searched: @ann is popular, and users are not recent
		search(menu, "curls");
		assertEquals("No results found", toast());
		landing = openMenu(menu, R.id.menu_search_tv);
		List<String> popular = chips(landing, R.id.popular_flow_container);
		assertTrue(popular.toString(), popular.contains("@ann") && popular.contains("#curls"));
		assertEquals("[#curls]", chips(landing, R.id.recent_flow_container).toString());
		((ViewGroup) landing.findViewById(R.id.popular_flow_container)).getChildAt(popular.indexOf("@ann")).performClick();
		later();
		results = shown(menu, R.id.frame_container).getView();
		assertEquals("People (1)", text(results, R.id.people_tab));
		assertEquals(2, docs("Searched_Items", "Name =? AND type =?", "ann", "user").get(0).getInt("Count", 0));

		// a reused row shows its own user's conditions: Anne has none
		MenuAct anne = signUp("Anne", "anne@hair.test", "secret3");
		results = search(anne, "@ann");
		assertEquals("People (2)", text(results, R.id.people_tab));
		ListView list = (ListView) results.findViewById(R.id.search_lv);
		// Two users match, in no fixed order, so the first row's name chooses which position
		// belongs to whom.
		int first = text(row(results, R.id.search_lv, 0), R.id.name_tv).equals("Ann") ? 0 : 1;
		View annRow = list.getAdapter().getView(first, null, list);
		assertEquals("#Dry #Colored", text(annRow, R.id.condition_tv));
		// The first user's row is passed back as convertView for the other position, and its
		// conditions text must be cleared to empty.
		assertEquals("", text(list.getAdapter().getView(1 - first, annRow, list), R.id.condition_tv));
		// Ann may mark Bea's follow notification read, not delete it
		BaasDocument note = docs("Notifications", "To_Id =? AND Type =?", ANN, "Follow").get(0);
		// The notification's recipient may update it but not delete it.
		assertEquals("update", rightsOf(ANN, "secret1", note));
	}

	@Test
	public void productSearchLikesAndUnlikesAProduct() {
		MenuAct menu = signUp("Ann", ANN, "secret1");
		click(menu.getWindow().getDecorView(), R.id.menu_products_tv);
		MemoProductsFrag memo = (MemoProductsFrag) shown(menu, R.id.frame_container);
		click(memo.getView(), R.id.add_products_ll);
		View form = memo.getAddProductFrag().getView();
		type(form, R.id.brand_name_et, "Shea Moist");
		type(form, R.id.product_name_et, "Curl Cream");
		click(form, R.id.product_type_et);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 0);
		click(form, R.id.star_iv4);
		click(form, R.id.add_product_tv);
		// the app's own account lists a product of the same brand: searches leave it out
		BaasDocument listed = docs("Products", "Brand_Lowercase_Name LIKE ?", "shea%").get(0);
		listed.remove("id");
		BaasUser.withUserName(MyConstant.ADMIN_USERNAME).setPassword(MyConstant.ADMIN_PASSWORD).login(res -> {});
		idle();
		listed.save(res -> {});
		idle();

		menu = signUp("Bea", BEA, "secret2");
		openMenu(menu, R.id.menu_search_tv);
		View results = search(menu, "shea");
		assertEquals("Products (1)", text(results, R.id.product_tab));
		View product = row(results, R.id.search_lv, 0);
		assertEquals("Shea Moist / Curl Cream", text(product, R.id.product_name_tv));
		// The like adds a Products_Likes document, raises the original's count, adds one favourite
		// and one link, and the row shows 1; a second click undoes the like and the count.
		assertEquals("0", text(product, R.id.like_tv));
		click(product, R.id.like_tv);
		assertEquals(1, docs("Products_Likes", "User_id =?", BEA).size());
		assertEquals("1", docs("Products", "Brand_Lowercase_Name LIKE ? AND _author =?", "shea%", ANN).get(0).getString("Product_Like_Count"));
		assertEquals(1, docs("Favorite_Products", "_author =?", BEA).size());
		assertEquals(1, favouriteLinks());
		assertEquals("1", text(row(results, R.id.search_lv, 0), R.id.like_tv));
		click(row(results, R.id.search_lv, 0), R.id.like_tv);
		assertEquals(0, docs("Products_Likes", "User_id =?", BEA).size());
		assertEquals("0", docs("Products", "Brand_Lowercase_Name LIKE ? AND _author =?", "shea%", ANN).get(0).getString("Product_Like_Count"));
		// a people search right after it counts only people
		assertEquals(menu.getString(R.string.tab_search_product), text(search(menu, "@ann"), R.id.product_tab));
	}
}
