package org.cocos2dx.cpp;

import com.facebook.Session;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AppActivity under Robolectric against the stand-in server, logs in as the game
 * does and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		FacebookServer server = new FacebookServer("1001", "Ada Player", Arrays.asList("1002"), Arrays.asList("2001", "2002"));
		Host.launch(server);
		FBUtils.getInstance().login();
		Host.login(true);
		System.out.println("Session: " + Session.getActiveSession().getState() + ", token " + Session.getActiveSession().getAccessToken());
		for (String answer : server.answers)
			System.out.println(answer);
		server.stop();
	}
}
