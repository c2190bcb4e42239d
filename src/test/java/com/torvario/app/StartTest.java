/*
 * Checks that starting the app through AppTest's startApp puts a LoginFrag in the container, whose
 * view has an empty e-mail field, a visible password field and all four of the login, Facebook,
 * register and forgot-password views shown.
 */
package com.torvario.app;

import com.torvario.fragments.LoginFrag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

	@Test
	public void startsToTheLoginScreenWhenNobodyIsSignedIn() {
		AuthenticationAct act = startApp();
		assertTrue(shown(act, R.id.container) instanceof LoginFrag);
		android.view.View login = shown(act, R.id.container).getView();
		assertEquals("", text(login, R.id.email_et));
		assertTrue(login.findViewById(R.id.password_et).isShown());
		for (int id : new int[] { R.id.login_tv, R.id.fb_login_tv, R.id.register_tv, R.id.forgot_pwd_tv })
			assertTrue(login.findViewById(id).isShown());
	}
}
