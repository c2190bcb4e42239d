package com.torvario.app;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.torvario.fragments.CommunityFrag;
import com.torvario.fragments.HomeFrag;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** People: the home page, others' profiles, the community lists and the invites. */
public class SocialTest extends AppTest {

	@Test
	public void explore() {
		long t = System.currentTimeMillis();
		signUp("Ann", "ann@hair.test", "secret1");
		System.out.println("signup1 " + (System.currentTimeMillis() - t));
		MenuAct menu = signUp("Bea", "bea@hair.test", "secret2");
		System.out.println("signup2 " + (System.currentTimeMillis() - t));
		Fragment home = shown(menu, R.id.frame_container);
		System.out.println("shown " + home);
		click(menu.findViewById(android.R.id.content), R.id.menu_community_tv);
		Fragment f = shown(menu, R.id.frame_container);
		System.out.println("community " + f + " toast " + toast());
		for (Fragment x : menu.getSupportFragmentManager().getFragments()) System.out.println(" frag " + x + " " + x.isAdded());
	}
}
