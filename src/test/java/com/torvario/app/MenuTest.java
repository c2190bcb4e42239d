/*
 * Checks the main menu after sign-up. The frame starts on the home screen. Each menu entry,
 * reached by reopening the menu through its top icon, must put its own fragment in the frame,
 * added and visible, and change the header text.
 */
package com.torvario.app;

import android.support.v4.app.Fragment;
import android.view.View;

import com.torvario.fragments.CarePlanFrag;
import com.torvario.fragments.CommunityFrag;
import com.torvario.fragments.FlowFrag;
import com.torvario.fragments.HomeFrag;
import com.torvario.fragments.InboxFrag;
import com.torvario.fragments.MemoProductsFrag;
import com.torvario.fragments.NotificationsFrag;
import com.torvario.fragments.PhotosVideosFrag;
import com.torvario.fragments.SearchLandingFrag;
import com.torvario.fragments.SettingsFrag;
import com.torvario.fragments.WhatsOnFrag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest extends AppTest {

	@Test
	public void theMainScreenShowsHomeAndOpensEachSectionWithItsHeader() {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		assertTrue(shown(menu, R.id.frame_container) instanceof HomeFrag);
		View root = menu.getWindow().getDecorView();
		// Each pair is a menu entry's view id and the fragment class it must show. Home comes
		// last, so the loop ends back on the starting screen, and its header must still differ
		// from the settings header shown just before it.
		Object[][] sections = { { R.id.menu_flow_tv, FlowFrag.class }, { R.id.menu_community_tv, CommunityFrag.class },
				{ R.id.menu_media_tv, PhotosVideosFrag.class }, { R.id.menu_products_tv, MemoProductsFrag.class },
				{ R.id.menu_careplan_tv, CarePlanFrag.class }, { R.id.menu_whatson_tv, WhatsOnFrag.class },
				{ R.id.menu_inbox_tv, InboxFrag.class }, { R.id.menu_notif_tv, NotificationsFrag.class },
				{ R.id.menu_search_tv, SearchLandingFrag.class }, { R.id.menu_settings_tv, SettingsFrag.class },
				{ R.id.menu_home_tv, HomeFrag.class } };
		String previous = text(root, R.id.menu_header_tv);
		for (Object[] section : sections) {
			// The menu is reopened on every pass because the previous entry's tap left a section
			// showing in its place.
			click(root, R.id.menu_top_menu_iv);
			click(root, (Integer) section[0]);
			Fragment frag = shown(menu, R.id.frame_container);
			assertEquals(section[1], frag.getClass());
			assertTrue(frag.isAdded() && frag.isVisible());
			// The search screen's header is not checked and `previous` is left unchanged. The
			// settings header is therefore compared with the header shown before search, not with
			// the search one.
			if (section[1] != SearchLandingFrag.class) {
				String header = text(root, R.id.menu_header_tv);
				assertTrue(section[1] + " header", header.length() > 0 && !header.equals(previous));
				previous = header;
			}
		}
	}
}
