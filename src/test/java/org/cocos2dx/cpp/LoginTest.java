/*
 * Robolectric tests of FBUtils' login, logout and application-id calls against FacebookServer.
 * Each test starts from a fresh app and server and drives the SDK's login screen through
 * Host.login. It then checks the active Session together with the tokens and Graph calls the
 * server recorded.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.capsule.rescuebird.R;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	FacebookServer server;

	@Before
	public void launch() throws Exception
	{
		server = new FacebookServer("1001", "Ada Player", Arrays.asList("1002"), Arrays.asList("2001"));
		Host.launch(server);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private void assertOpenedAndAskedMe()
	{
		// An open session is not enough: its token must be one the server issued, and a GET of me
		// must have been made with it, matching the "METHOD path token" entries in server.calls.
		Session session = Session.getActiveSession();
		assertEquals(SessionState.OPENED, session.getState());
		assertTrue(server.tokens.containsKey(session.getAccessToken()));
		assertTrue(server.calls.contains("GET me " + session.getAccessToken()));
	}

	@Test
	public void loginOpensTheSessionAndAsksForMe() throws Exception
	{
		FBUtils.getInstance().login();
		// Login goes through the SDK's LoginActivity, which AppActivity starts for a result.
		assertEquals(LoginActivity.class.getName(), Host.startedLogin().getComponent().getClassName());
		Host.login(true);
		assertOpenedAndAskedMe();
	}

	@Test
	public void signAccountOpensTheSessionAndAsksForMe() throws Exception
	{
		FBUtils.getInstance().signAccoutWithFacebook();
		Host.login(true);
		assertOpenedAndAskedMe();
	}

	@Test
	public void logoutEndsTheSessionAndTheNextLoginShowsTheLoginScreen() throws Exception
	{
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().logout();
		// Logout clears the active session, so the next login cannot reuse it and shows the login
		// screen again.
		assertNull(Session.getActiveSession());
		FBUtils.getInstance().login();
		assertNotNull(Host.startedLogin());
	}

	@Test
	public void setApplicationIdMakesANewActiveSessionForThatId()
	{
		FBUtils.getInstance().setApplicationId("555");
		assertEquals("555", Session.getActiveSession().getApplicationId());
		FBUtils.getInstance().setApplicationId(Session.getActiveSession(), "777");
		assertEquals("777", Session.getActiveSession().getApplicationId());
		String defaultId = AppActivity.getInstance().getString(R.string.facebook_app_id);
		// An empty id falls back to the facebook_app_id string resource, both in the one-argument
		// form and in the form given a null session.
		FBUtils.getInstance().setApplicationId("");
		assertEquals(defaultId, Session.getActiveSession().getApplicationId());
		FBUtils.getInstance().setApplicationId(null, "");
		assertEquals(defaultId, Session.getActiveSession().getApplicationId());
	}

	@Test
	public void closingTheLoginScreenEndsTheSessionAndNothingElse() throws Exception
	{
		FBUtils.getInstance().login();
		// Passing false cancels the login dialog instead of finishing it.
		Host.login(false);
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		// Cancelling issues no token and makes no request for me.
		assertTrue(server.tokens.isEmpty());
		assertFalse(server.calls.toString().contains("GET me"));
	}
}
