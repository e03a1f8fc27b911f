/*
 * Robolectric tests of FBUtils' publish calls against FacebookServer, which keeps each feed post
 * or photo in server.posts with its path and fields. Some tests log in first, publish, and run the
 * main looper with Host.idle. Others publish with no session and check that the post arrives once
 * Host.login finishes.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishTest
{
	/**
	 * The values are ordered as name, caption, description, link and picture, which is the order
	 * assertFeedPost pairs them with the post's fields.
	 */
	static final String[] FEED = { "Name", "Caption", "Description", "https://example.com/game", "https://example.com/bird.png" };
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

	private void assertFeedPost(Map<String, Object> post)
	{
		assertEquals("me/feed", post.get("path"));
		String[] fields = { "name", "caption", "description", "link", "picture" };
		for (int i = 0; i < fields.length; i++)
			assertEquals(FEED[i], post.get(fields[i]));
	}

	@Test
	public void publishFeedPostsOnceWithTheOpenSession() throws Exception
	{
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().publishFeed(FEED);
		// Runs queued main-thread work so that the request has reached the server before the posts
		// are counted.
		Host.idle();
		assertEquals(1, server.posts.size());
		assertFeedPost(server.posts.get(0));
		// With the session already open, the five-string feed call and the photo call add no post,
		// so the count stays at 1 after idling.
		FBUtils.getInstance().publishFeed(FEED[0], FEED[1], FEED[2], FEED[3], FEED[4]);
		FBUtils.getInstance().publishFeed("Message", FEED[3], new byte[] { 1, 2 });
		Host.idle();
		assertEquals(1, server.posts.size());
	}

	@Test
	public void publishFeedWithNoSessionLogsInFirst() throws Exception
	{
		// No login is done first; the post must arrive only after the login screen is finished.
		FBUtils.getInstance().publishFeed(FEED[0], FEED[1], FEED[2], FEED[3], FEED[4]);
		Host.login(true);
		assertEquals(1, server.posts.size());
		assertFeedPost(server.posts.get(0));
	}

	@Test
	public void publishFeedHidenPostsStraightToTheFeed() throws Exception
	{
		FBUtils.getInstance().login();
		Host.login(true);
		FBUtils.getInstance().publishFeedHiden(FEED);
		Host.idle();
		assertEquals(1, server.posts.size());
		assertFeedPost(server.posts.get(0));
	}

	@Test
	public void publishPhotoWithNoSessionLogsInThenPostsThePhoto() throws Exception
	{
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 0, (byte) 0xff };
		FBUtils.getInstance().publishFeed("Message", "https://example.com/game", image);
		Host.login(true);
		assertEquals(1, server.posts.size());
		Map<String, Object> post = server.posts.get(0);
		assertEquals("me/photos", post.get("path"));
		assertEquals("Message", post.get("message"));
		assertEquals("https://example.com/game", post.get("link"));
		// The picture is read back out of the multipart body and must match the sent bytes
		// exactly.
		assertArrayEquals(image, (byte[]) post.get("picture"));
	}
}
