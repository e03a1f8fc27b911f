/*
 * Robolectric tests of FBUtils' invite calls, each run against a fresh FacebookServer and app
 * started through Host. A test logs in, or lets the invite call start the login itself, then
 * triggers an invite. It then uses invited() to finish the apprequests dialog and read back the
 * recipients the server recorded, so the server's requests list is the evidence for every
 * assertion.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteTest
{
	FacebookServer server;

	/**
	 * Friend ids are "10" followed by the index and invitable ids are "20" followed by the index,
	 * so no two ids collide across the two lists.
	 */
	private void launch(int friends, int invitableFriends) throws Exception
	{
		List<String> friendIds = new ArrayList<String>(), invitableIds = new ArrayList<String>();
		for (int i = 0; i < friends; i++)
			friendIds.add("10" + i);
		for (int i = 0; i < invitableFriends; i++)
			invitableIds.add("20" + i);
		server = new FacebookServer("1001", "Ada Player", friendIds, invitableIds);
		Host.launch(server);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** Finishes the open apprequests dialog and returns the ids that it was sent to. */
	private List<String> invited() throws Exception
	{
		Host.finishDialog();
		// Only the last recorded request is read, so each call must come right after the invite it
		// checks; an empty "to" becomes an empty list rather than a list holding one empty string.
		String to = server.requests.get(server.requests.size() - 1).get("to");
		return to.isEmpty() ? new ArrayList<String>() : Arrays.asList(to.split(","));
	}

	@Test
	public void inviteFriendSendsTheFriendsInWindowsOfFiftyThatWrapAround() throws Exception
	{
		// 10 friends plus 60 invitable friends make 70 ids, more than one window of 50.
		launch(10, 60);
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().inviteFriend();
		List<String> first = invited();
		assertEquals(50, new HashSet<String>(first).size());
		FBUtils.getInstance().inviteFriend("Title", "Message", "https://example.com/game");
		List<String> second = invited();
		assertEquals(50, second.size());
		HashSet<String> all = new HashSet<String>(first);
		all.addAll(second.subList(0, 20));
		assertEquals(70, all.size());
		// The second window first takes the 20 ids the first one missed and then wraps back to the
		// start, so its entries 20 to 49 equal the first window's entries 0 to 29.
		assertEquals(first.subList(0, 30), second.subList(20, 50));
		// Index 1 is the second dialog, the only one given a title and a link.
		assertEquals("Title", server.requests.get(1).get("title"));
		assertEquals("https://example.com/game", server.requests.get(1).get("link"));
	}

	@Test
	public void inviteFriendWithRecipientsSendsExactlyThose() throws Exception
	{
		launch(1, 1);
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().inviteFriend("Title", "Message", "https://example.com/game", "7,8", false);
		assertEquals(Arrays.asList("7", "8"), invited());
	}

	@Test
	public void aPlayerWithNoFriendsStillGetsTheDialogWithNoRecipients() throws Exception
	{
		launch(0, 0);
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().inviteFriend();
		assertEquals(new ArrayList<String>(), invited());
	}

	@Test
	public void inviteFriendNoLoginLogsInForTheAppIdThenInvites() throws Exception
	{
		launch(1, 1);
		// No login is done first; the invite call starts it, and the one token issued must be for
		// app id 555.
		FBUtils.getInstance().inviteFriendNoLogin("555");
		Host.login(true);
		assertEquals(Arrays.asList("555"), new ArrayList<String>(server.tokens.values()));
		assertEquals(2, invited().size());
		assertEquals("555", server.requests.get(0).get("app_id"));
	}

	@Test
	public void inviteFriendNoLoginReusesTheTokenCachedByLogin() throws Exception
	{
		launch(1, 1);
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().logout();
		FBUtils.getInstance().inviteFriendNoLogin();
		// No login screen is started, because the token cached by the earlier login is reused
		// after logout.
		assertNull(Host.startedLogin());
		assertEquals(2, invited().size());
	}

	@Test
	public void inviteFriendHidenNoLoginLogsInThenInvitesAndLaterReusesTheToken() throws Exception
	{
		launch(1, 1);
		FBUtils.getInstance().inviteFriendHidenNoLogin();
		Host.login(true);
		assertEquals(2, invited().size());
		FBUtils.getInstance().inviteFriendHidenNoLogin();
		assertNull(Host.startedLogin());
		assertEquals(2, invited().size());
		// Each of the two calls recorded exactly one apprequests entry.
		assertEquals(2, server.requests.size());
	}
}
