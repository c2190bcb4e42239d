package com.torvario.app;

import android.view.View;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.torvario.fragments.FlowFrag;
import com.torvario.fragments.WhatsOnFrag;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PostsTest extends AppTest {

	/** The documents of coll that match where, as the signed-in user reads them. */
	static List<BaasDocument> docs(String coll, String where, Object... params) {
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

	static View open(MenuAct act, int menuRow) {
		click(act.getWindow().getDecorView(), menuRow);
		return shown(act, R.id.frame_container).getView();
	}

	/** The row the list shows at i. */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** Types a text post, mentioning the user whose name starts with mention (picked from the suggestions). */
	static void postText(MenuAct act, String before, String mention, String after) {
		View form = open(act, R.id.menu_whatson_tv);
		type(form, R.id.post_et, before + "@" + mention);
		idle();
		ListView suggestions = (ListView) form.findViewById(R.id.suggestion_lv);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		suggestions.performItemClick(null, 0, 0);
		type(form, R.id.post_et, text(form, R.id.post_et) + after);
		click(form, R.id.post_tv);
	}

	@Test
	public void writesATextPostWithAMention() {
		signUp("Ann", "ann@hair.test", "secret1");
		MenuAct bob = signUp("Bob", "bob@hair.test", "secret2");
		postText(bob, "Hi ", "A", "how are you");
		assertTrue(shown(bob, R.id.frame_container) instanceof FlowFrag);
		List<BaasDocument> posts = docs("Text_Posts", "_author = ?", "bob@hair.test");
		assertEquals(1, posts.size());
		assertEquals("Hi  @Ann how are you", posts.get(0).getString("Message"));
		System.out.println("MENTIONS " + posts.get(0).getArray("Mentions"));
		List<BaasDocument> talk = docs("Talk_Posts", "Post_Id = ?", posts.get(0).getId());
		assertEquals("Post", talk.get(0).getString("Post_Type"));
		List<BaasDocument> notes = docs("Notifications", "To_Id = ? AND Type = ?", "ann@hair.test", "Mention");
		assertEquals(talk.get(0).getId(), notes.get(0).getString("Post_Id"));
		assertEquals("Bob mentioned you!", BaasBox.pushesTo("ann@hair.test").get(0).getString("push_msg"));
		idle();
		ListView feed = (ListView) bob.findViewById(R.id.trending_post_list);
		View r = row(feed, 0);
		assertEquals("Hi  @Ann how are you", text(r, R.id.post_tv));
		assertEquals("Bob", text(r, R.id.normal_profile_name_tv));
	}
}
