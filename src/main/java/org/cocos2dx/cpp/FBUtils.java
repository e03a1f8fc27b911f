/*
 * Connects a game activity to Facebook sessions so it can log in for a chosen app id, invite
 * friends, and post to the user's feed or photos. Each public entry point either acts on an open
 * active session or opens one with a status callback. Once the session opens, that callback stores
 * the access token under curAppId and re-enters the matching action. Feed and photo calls keep
 * their Bundle in the params field so the publish callbacks can post the same content after login,
 * and isPostedWall turns later publishStory and publishPhoto calls into no-ops after one success.
 * Friend invites load two friend lists once into listFriends, then each call offers up to 50 ids,
 * continuing from a shared offset.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import com.capsule.rescuebird.R;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Used as a single shared instance from getInstance, so the token cache, current app id, friend
 * list, offset and posted flag carry over between calls.
 */
public class FBUtils
{
	/**
	 * Created on the first getInstance call and returned unchanged afterwards.
	 */
	private static FBUtils fbUtils = null;
	/**
	 * Permission that publishStory and publishPhoto look for in the session's granted list before
	 * posting; if it is missing, they request it.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	private static final int FACEBOOK_SEND_FRIEND_REQ = 0;
	private static final int FACEBOOK_POST_FEED = 1;
	private static final int FACEBOOK_POST_FEED_HIDDEN = -1;
	/**
	 * One callback instance per flow, reused for every session opened in that flow; each decides
	 * what runs after the session reports its state.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private Session.StatusCallback statusCallbackForInviteFriend = new SessionStatusCallbackForInviteFriend();
	private Session.StatusCallback statusCallbackForInviteFriendHiden = new SessionStatusCallbackForInviteFriendHiden();
	private Session.StatusCallback statusCallbackForPublishFeed = new SessionStatusCallbackForPublishFeed();
	private Session.StatusCallback statusCallbackForPublishPhoto = new SessionStatusCallbackForPublishPhoto();
	
	/**
	 * Token cache keyed by app id; every status callback writes to it, and the invite flows read
	 * it to reopen a session from a stored token. Entries are only added or overwritten here.
	 */
	private Map<String, String> mapAppIdToToken = new HashMap<String, String>();
	/**
	 * App id that the next status callback stores its token under; login() and the invite entry
	 * points set it before opening a session.
	 */
	private String curAppId = "";

	public static FBUtils getInstance()
	{
		if (fbUtils == null)
			return fbUtils = new FBUtils();
		else
			return fbUtils;
	}

	/**
	 * With no argument the app id comes from resources, otherwise from args[0]; either way the
	 * hidden-invite callback ends in getFriends with isHiden true once the session opens.
	 */
	public void inviteFriendHidenNoLogin(String... args)
	{
		if(args.length==0)
			curAppId = AppActivity.getInstance().getResources().getString(R.string.facebook_app_id);
		else 
			curAppId = args[0];
		// The session read here is replaced in both branches below.
		String token = mapAppIdToToken.get(curAppId);
		Session session = Session.getActiveSession();
		if (token != null)
		{
			AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null, null, null);
			// Sets the SDK's application id first so the session opened from the bare token
			// belongs to curAppId.
			Settings.setApplicationId(curAppId);
			Session.openActiveSessionWithAccessToken(AppActivity.getInstance(), accessToken, statusCallbackForInviteFriendHiden);
		}
		else
		{
			// A new session is built for curAppId instead of reusing the active one, which may
			// belong to a different app id.
			session = new Session.Builder(AppActivity.getInstance().getBaseContext()).setApplicationId(curAppId).build();
			Session.setActiveSession(session);
			// openForRead only applies to a session that is neither opened nor closed; otherwise
			// openActiveSession with the login UI allowed opens a fresh active session.
			if (!session.isOpened() && !session.isClosed())
			{
				session.openForRead(new Session.OpenRequest(AppActivity
						.getInstance())
						.setPermissions(
								Arrays.asList("public_profile,user_friends"))
						.setCallback(statusCallbackForInviteFriendHiden));
			}
			else
			{
				Session.openActiveSession(AppActivity.getInstance(), true,
						statusCallbackForInviteFriendHiden);
			}
		}
	}
	
	/**
	 * Same app id choice as the hidden variant, but the login callback ends in inviteFriend(),
	 * which shows invites for the default title, message and link.
	 */
	public void inviteFriendNoLogin(String... args)
	{
		if(args.length==0)
			curAppId = AppActivity.getInstance().getResources().getString(R.string.facebook_app_id);
		else 
			curAppId = args[0];
		loginForInviteFriend();
	}
	/**
	 * Reuses the active session and creates one with the activity's default app id only if none
	 * exists; on OPENED the callback caches the token under curAppId and requests the user's
	 * profile.
	 */
	public void signAccoutWithFacebook()
	{
		Session session = Session.getActiveSession();
		if (session == null)
		{
			session = new Session(AppActivity.getInstance());
			Session.setActiveSession(session);
		}
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(AppActivity
					.getInstance())
					.setPermissions(
							Arrays.asList("public_profile,user_friends"))
					.setCallback(new SessionStatusCallbackForSignAccount()));
		}
		else
		{
			Session.openActiveSession(AppActivity.getInstance(), true,
					new SessionStatusCallbackForSignAccount());
		}
	}
	/**
	 * Login path for feed posts, taken when publishStory finds no open session; its callback calls
	 * publishStory again with the saved params field.
	 */
	private void loginForPublishFeed()
	{
		Session session = Session.getActiveSession();
		if (session == null)
		{
			session = new Session(AppActivity.getInstance());
			Session.setActiveSession(session);
		}
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(AppActivity
					.getInstance())
					.setPermissions(
							Arrays.asList("public_profile,user_friends"))
					.setCallback(statusCallbackForPublishFeed));
		}
		else
		{
			Session.openActiveSession(AppActivity.getInstance(), true,
					statusCallbackForPublishFeed);
		}
	}
	/**
	 * Login path for photo posts; its callback calls publishPhoto again with the saved params
	 * field.
	 */
	private void loginForPublishPhoto()
	{
		Session session = Session.getActiveSession();
		if (session == null)
		{
			session = new Session(AppActivity.getInstance());
			Session.setActiveSession(session);
		}
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(AppActivity
					.getInstance())
					.setPermissions(
							Arrays.asList("public_profile,user_friends, publish_actions"))
					.setCallback(statusCallbackForPublishPhoto));
		}
		else
		{
			Session.openActiveSession(AppActivity.getInstance(), true,
					statusCallbackForPublishPhoto);
		}
	}
	/**
	 * Reopens from a cached token for curAppId when there is one, skipping the login prompt;
	 * otherwise builds and opens a session for that app id.
	 */
	private void loginForInviteFriend()
	{
		String token = mapAppIdToToken.get(curAppId);
		Session session = Session.getActiveSession();
		if (token != null)
		{
			AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null, null, null);
			Settings.setApplicationId(curAppId);
			Session.openActiveSessionWithAccessToken(AppActivity.getInstance(), accessToken, statusCallbackForInviteFriend);
		}
		else
		{
			session = new Session.Builder(AppActivity.getInstance().getBaseContext()).setApplicationId(curAppId).build();
			Session.setActiveSession(session);
			if (!session.isOpened() && !session.isClosed())
			{
				session.openForRead(new Session.OpenRequest(AppActivity
						.getInstance())
						.setPermissions(
								Arrays.asList("public_profile,user_friends"))
						.setCallback(statusCallbackForInviteFriend));
			}
			else
			{
				Session.openActiveSession(AppActivity.getInstance(), true,statusCallbackForInviteFriend);
			}
		}
		
	}
	/**
	 * Always resets curAppId to the resource app id, so the token from this login is cached under
	 * the default id even if an earlier invite call chose another.
	 */
	public void login()
	{
		curAppId = AppActivity.getInstance().getResources().getString(R.string.facebook_app_id);
		Session session = Session.getActiveSession();
		if (session == null)
		{
			session = new Session(AppActivity.getInstance());
			Session.setActiveSession(session);
		}
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(AppActivity
					.getInstance())
					.setPermissions(
							Arrays.asList("public_profile,user_friends"))
					.setCallback(statusCallback));
		}
		else
		{
			Session.openActiveSession(AppActivity.getInstance(), true, statusCallback);
		}
		
	}
	/**
	 * A null appId throws on length(), and an empty one falls back to the resource id. The session
	 * parameter is reassigned locally, so the caller's reference does not change.
	 */
	public void setApplicationId(Session session, String appId)
	{
		if(appId.length()==0)
			appId = AppActivity.getInstance().getResources().getString(R.string.facebook_app_id);
		session = new Session.Builder(AppActivity.getInstance().getBaseContext()).setApplicationId(appId).build();
		Session.setActiveSession(session);
	}
	/**
	 * Makes a newly built, unopened session for appId the active one; a later login() or sign-in
	 * call then finds it neither opened nor closed and opens it for read.
	 */
	public void setApplicationId(String appId)
	{
		if(appId.length()==0)
			appId = AppActivity.getInstance().getResources().getString(R.string.facebook_app_id);
		Session session = new Session.Builder(AppActivity.getInstance().getBaseContext()).setApplicationId(appId).build();
		Session.setActiveSession(session);
	}
	/**
	 * Fills in fixed invite text and routes through getFriends with isHiden false, so the friend
	 * list is loaded or advanced first.
	 */
	public void inviteFriend()
	{
		inviteFriend("Rescue Bird", "Invite you play king puzzle game in 2016","https://play.google.com/store/apps/details?id=com.capsule.quadris");
	}

	/**
	 * Called from the hidden-invite session callback; the same fixed text with isHiden true.
	 */
	private void inviteFriendHiden()
	{
		getFriends("Rescue Bird", "Invite you play king puzzle game in 2016","https://play.google.com/store/apps/details?id=com.capsule.quadris",true);
	}
	
	public void inviteFriend(String title, String message, String link)
	{
		getFriends(title, message, link, false);	
	}
	/**
	 * The to value is a comma-separated id list built by getFriends. The dialog is built and shown
	 * inside runOnUiThread, so it uses whichever session is active when the runnable runs, not
	 * when this method is called.
	 */
	public void inviteFriend(final String title,final String message,final String link,final String toStr,final boolean isHiden)
	{
		final Bundle params = new Bundle();
		params.putString("method", "apprequests");
		params.putString("title", title);
		params.putString("message", message);
		params.putString("link", link);
		params.putString("to", toStr);
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
						AppActivity.getInstance(), Session.getActiveSession(),
						params)).setOnCompleteListener(
						new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error == null) {
									// The notification ID is read but
									// not used.
									final String notificationId = values
											.getString("request");
									// Recipients are returned as
									// "to[n]" entries.
									ArrayList<String> requests = new ArrayList<String>();
									// Reads keys from index 0 up to the first missing one; with
									// to[0] and to[1] present and to[2] absent, requests ends with
									// two ids.
									int i = 0;
									while (true) {
										String to = values.getString("to["
												+ i + "]");
										if (to == null) {
											break;
										}
										requests.add(to);
										i++;
									}
									return;
								}
								if (error instanceof FacebookOperationCanceledException) {
								}
							}
						}).build();
				requestsDialog.show();
			}
		});
	}
	/**
	 * Sends a Graph me request on the active session; the callback acts only if that session is
	 * still the active one, so a response arriving after logout or a session switch is ignored.
	 */
	private synchronized void requestLogin()
	{
		final Session session = Session.getActiveSession();
		// Requires an active session, because getActiveSession() is dereferenced directly.
		String accessToken = Session.getActiveSession().getAccessToken();
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					// callback after Graph API response with user object
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (session == Session.getActiveSession()) {
							if (user != null) {
								String id = user.getId();
								String accessToken = Session
										.getActiveSession().getAccessToken();

							}
						}

					}
				});
		request.executeAsync();
	}

	private void requestFacebookAppId()
	{
	}

	/**
	 * Overwrites any earlier token stored for the same app id.
	 */
	private void addToken(String key, String token)
	{
		mapAppIdToToken.put(key, token);
	}
	/**
	 * Same me request as requestLogin, run by the sign-in callback.
	 */
	public void requestLoginForSignAccount()
	{
		final Session session = Session.getActiveSession();
		String accessToken = Session.getActiveSession().getAccessToken();
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					// callback after Graph API response with user object
					@Override
					public void onCompleted(GraphUser user, Response response)
					{
						if (session == Session.getActiveSession())
						{
							if (user != null)
							{
								String id = user.getId();
								String accessToken = Session
										.getActiveSession().getAccessToken();

							}
						}

					}
				});
		request.executeAsync();
	}
	/**
	 * args must hold at least five entries, in the order name, caption, description, link,
	 * picture; fewer throws ArrayIndexOutOfBoundsException.
	 */
	public void publishFeed(String[] args)
	{
		publishFeed(args[0], args[1], args[2], args[3], args[4]);
	}
	
	/**
	 * Same five-entry layout as publishFeed(String[]).
	 */
	public void publishFeedHiden(String[] args)
	{
		publishFeedHiden(args[0], args[1], args[2], args[3], args[4]);
	}
	
	/**
	 * The bundle is saved in params before publishing, so if publishStory has to log in first, the
	 * publish-feed callback posts the same content.
	 */
	public void publishFeed(String name, String caption, String description,
			String link, String picture)
	{
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);
		this.params = params;
		publishStory(params);

	}
	/**
	 * Sends the image as raw bytes under picture to me/photos; the bundle is saved for a retry
	 * after loginForPublishPhoto.
	 */
	public void publishFeed(String message, String link, byte[] arrayImage)
	{
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putByteArray("picture", arrayImage);
		params.putString("link", link);
		this.params = params;
		publishPhoto(params);

	}
	/**
	 * Posts straight to me/feed on the active session without checking whether it is open, its
	 * permissions or isPostedWall, and does nothing with the response.
	 */
	private void publishFeedHiden(String name, String caption,
			String description, String link, String picture)
	{
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);
		this.params = params;
		final Session session = Session.getActiveSession();
		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response)
			{

			}
		};
		Request request = new Request(session, "me/feed", params,
				HttpMethod.POST, callback);

		// Started from the UI thread through runOnUiThread, where AsyncTask execution is expected.
		final RequestAsyncTask task = new RequestAsyncTask(request);
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		});
	}
	/**
	 * Last feed or photo bundle; a newer publish call replaces it before an earlier login callback
	 * reads it.
	 */
	Bundle params = null;
	/**
	 * Set only by a successful feed or photo response and reset nowhere here, so after one post,
	 * further publishStory and publishPhoto calls do nothing for the life of the instance.
	 */
	boolean isPostedWall = false;
	/**
	 * With an open session, it checks the publish permission and then posts params to me/feed;
	 * with no open session, it logs in, and the publish-feed callback calls this method again.
	 */
	public void publishStory(Bundle params)
	{
		if(isPostedWall==false)
		{
			Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				// Check for publish permissions
				List<String> permissions = session.getPermissions();
				// The permission request is only issued; the post below is sent in the same call
				// without waiting for it to be granted.
				if (!isSubsetOf(PERMISSIONS, permissions)) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							AppActivity.getInstance(), PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);

				}
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {

						if (response.getError() == null) {
							isPostedWall = true;
						} else {

						}
					}
				};
				// Posts the bundle passed in, which may differ from the params field.
				Request request = new Request(session, "me/feed", params,
						HttpMethod.POST, callback);

				final RequestAsyncTask task = new RequestAsyncTask(request);
				AppActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						task.execute();
					}
				});
			} else
				loginForPublishFeed();
		}
	}
	/**
	 * Same flow as publishStory, but posts to me/photos and logs in through loginForPublishPhoto.
	 */
	public void publishPhoto(Bundle params)
	{
		if(isPostedWall==false)
		{
			Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				// Check for publish permissions
				List<String> permissions = session.getPermissions();
				if (!isSubsetOf(PERMISSIONS, permissions)) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							AppActivity.getInstance(), PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);

				}
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {

						if (response.getError() == null) {
							isPostedWall = true;
						} else {

						}
					}
				};
				Request request = new Request(session, "me/photos", params,
						HttpMethod.POST, callback);

				final RequestAsyncTask task = new RequestAsyncTask(request);
				AppActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						task.execute();
					}
				});
			} else
				loginForPublishPhoto();
		}
	}
	/**
	 * Requires an active session. It clears the session's token data and then unsets the active
	 * session, so the next login builds a new Session; mapAppIdToToken keeps its entries, so
	 * invite calls can still reopen from a cached token.
	 */
	public void logout()
	{
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.getActiveSession().close();
		Session.setActiveSession(null);
	}
	/**
	 * Returns false at the first element of subset not found in superset, and true for an empty
	 * subset; for example, publish_actions checked against a list holding only public_profile
	 * gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset)
	{
		for (String string : subset)
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Default login callback: on OPENED it caches the token and requests the profile, on
	 * CLOSED_LOGIN_FAILED it calls requestFacebookAppId, and it ignores other states.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.OPENED)
			{
				addToken(curAppId, session.getAccessToken());
				requestLogin();
			}
			else if (state == SessionState.CLOSED_LOGIN_FAILED)
			{
				requestFacebookAppId();
			}
		}
	}
	/**
	 * Acts only on OPENED, then runs the profile request for sign-in.
	 */
	private class SessionStatusCallbackForSignAccount implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.OPENED)
			{
				addToken(curAppId, session.getAccessToken());
				requestLoginForSignAccount();
			}
		}
	}
	/**
	 * On OPENED it caches the token and shows the visible invite flow.
	 */
	private class SessionStatusCallbackForInviteFriend implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.OPENED)
			{
				addToken(curAppId, session.getAccessToken());
				inviteFriend();
			}
		}
	}
	/**
	 * Runs on every state change reported without an exception, not only OPENED, so publishStory
	 * can be entered several times during one login.
	 */
	private class SessionStatusCallbackForPublishFeed implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if(exception==null)
			{
				addToken(curAppId, session.getAccessToken());
				publishStory(params);
			}
			
			
		}
	}
	/**
	 * Same pattern as the feed callback, but it re-runs publishPhoto with the saved params.
	 */
	private class SessionStatusCallbackForPublishPhoto implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if(exception==null)
			{
				addToken(curAppId, session.getAccessToken());
				publishPhoto(params);
			}
			
			
		}
	}
	/**
	 * On OPENED it caches the token and runs the hidden invite with the fixed text.
	 */
	private class SessionStatusCallbackForInviteFriendHiden implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.OPENED)
			{
				addToken(curAppId, session.getAccessToken());
				inviteFriendHiden();
			}
		}
	}
	
	/**
	 * Rotating position into listFriends, shared across calls; the modulo keeps it in range. With
	 * 120 friends, the first call takes indices 0 to 49, the second 50 to 99, and the third 100 to
	 * 119 and then 0 to 29.
	 */
	private int offset = 0;
	/**
	 * Null until the first getFriends call, then filled once by two asynchronous requests and not
	 * reloaded afterwards.
	 */
	ArrayList<String> listFriends = null;
	/**
	 * Comma-separated ids for the current invite; it is cleared at the start of every getFriends
	 * call.
	 */
	String toStr = "";
	/**
	 * Each load flag turns true when its response arrives, even on error, so whichever response
	 * comes second shuffles the list and opens the invite.
	 */
	boolean isInvitableFriendsLoaded = false;
	boolean isFriendsLoaded = false;
	
	// Loads friend ids once (invitable and app friends), then invites up to 50 of them per call
	public void getFriends(final String title,final String message,final String link,final boolean isHiden)
	{
		// Captured so each callback can drop a response that arrives after the active session has
		// changed.
		final Session session = Session.getActiveSession();
	    RequestBatch requestBatch = new RequestBatch();
	    toStr="";
		// The first call starts both requests in parallel and leaves the invite to the later
		// callback. Later calls reuse the list synchronously; a call made before both responses
		// arrive may see an empty list, so the loop runs zero times and the to value is empty.
		if(listFriends==null)
		{
			listFriends = new ArrayList<String>();
			Request requestInvitableFriends = new Request(session, "/me/invitable_friends", null, HttpMethod.GET,
			        new Request.Callback()
			{
				@Override
			    public void onCompleted(Response response)
			    {
					isInvitableFriendsLoaded=true;
					FacebookRequestError error = response.getError();
					if( error == null && session == Session.getActiveSession() && response != null)
			        {
						// Ids from the data array are appended in order; an entry without an id is
						// logged and skipped.
						JSONArray dataArray = (JSONArray)response.getGraphObject().getProperty("data");
				        if (dataArray.length() > 0)
				        {
				        	for(int j=0;j<dataArray.length();j++)
				        	{
					            try
								{
					            	listFriends.add(dataArray.optJSONObject(j).getString("id"));
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
				        	}
				        }
			        }
					// Runs only in whichever callback finishes last, once both flags are set; the
					// combined list is shuffled once here, and later calls do not reshuffle it.
					if(isFriendsLoaded &&isInvitableFriendsLoaded )
					{
						Collections.shuffle(listFriends);
						for(int k = 0;k<Math.min(listFriends.size(), 50);k++)
						{
							// With three ids and an offset of 0, the loop adds ids 0, 1 and 2,
							// leaves offset at 3, and builds a,b,c, followed by a trailing comma.
							toStr += listFriends.get(offset%listFriends.size())+",";
							offset++;
						}
						// Drops the trailing comma, so a,b,c, becomes a,b,c; an empty toStr is
						// passed as an empty string.
						inviteFriend(title,message,link,toStr.isEmpty() ? "" : toStr.substring(0, toStr.length()-1), isHiden);
					}
			    }
			});
			requestInvitableFriends.executeAsync();
			Request requestFriend = new Request(session, "/me/friends", null, HttpMethod.GET,
			        new Request.Callback()
			{
				@Override
			    public void onCompleted(Response response)
			    {
					isFriendsLoaded=true;
					FacebookRequestError error = response.getError();
					if( error == null && session == Session.getActiveSession() && response != null)
			        {
						JSONArray dataArray = (JSONArray)response.getGraphObject().getProperty("data");
				        if (dataArray.length() > 0)
				        {
				        	for(int j=0;j<dataArray.length();j++)
				        	{
					            try
								{
					            	listFriends.add(dataArray.optJSONObject(j).getString("id"));
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
				        	}
				        }
			        }
					if(isFriendsLoaded &&isInvitableFriendsLoaded )
					{
						Collections.shuffle(listFriends);
						for(int k = 0;k<Math.min(listFriends.size(), 50);k++)
						{
							
							toStr += listFriends.get(offset%listFriends.size())+",";
							offset++;
						}
						inviteFriend(title,message,link,toStr.isEmpty() ? "" : toStr.substring(0, toStr.length()-1), isHiden);
					}
			    }
			});
			requestFriend.executeAsync();
		}
		else
		{
			// Continues from the stored offset on the already shuffled list, so consecutive calls
			// offer the next up to 50 ids.
			for(int k = 0;k<Math.min(listFriends.size(), 50);k++)
			{
				toStr += listFriends.get(offset%listFriends.size())+",";
				offset++;
			}
			inviteFriend(title,message,link,toStr.isEmpty() ? "" : toStr.substring(0, toStr.length()-1), isHiden);
		}
	}
}
