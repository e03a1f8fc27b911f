package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test scope: the host's part under Robolectric, what Android and its WebView do for the app.
 * It launches the app as Android does, grants INTERNET, gives the SDK Android's HTTPS stack, plays
 * the WebView of the SDK's dialogs against the stand-in server and runs the SDK's background
 * requests. Every decision stays in FBUtils and the SDK.
 */
public class Host
{
	/** Starts the app as in a fresh process, pointed at the given stand-in server. */
	public static void launch(FacebookServer server) throws Exception
	{
		Field fbUtils = FBUtils.class.getDeclaredField("fbUtils");
		fbUtils.setAccessible(true);
		fbUtils.set(null, null);
		Session.setActiveSession(null);
		Settings.setApplicationId(null);
		Settings.setFacebookDomain("localhost:" + server.port);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try
		{
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
			HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
		}
		catch (Error alreadySetInThisJvm)
		{
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(activity, launcher).setup();
	}

	/** Runs what the main thread has queued; the SDK's background requests run as they are started. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the login screen that the app has started, or null. */
	public static Intent startedLogin()
	{
		ShadowActivity.IntentForResult started = shadowOf(AppActivity.getInstance()).peekNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	/**
	 * Runs the login screen that the app started: the player logs in, or closes the screen, and
	 * its result goes back to the app.
	 */
	public static void login(boolean player) throws Exception
	{
		ShadowActivity app = shadowOf(AppActivity.getInstance());
		Intent started = app.getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started);
		shadowOf(controller.get()).setCallingPackage(AppActivity.getInstance().getPackageName());
		controller.setup();
		if (player)
			finishDialog();
		else
			ShadowDialog.getLatestDialog().cancel();
		idle();
		ShadowActivity login = shadowOf(controller.get());
		app.receiveResult(started, login.getResultCode(), login.getResultIntent());
		idle();
	}

	/** Loads the latest dialog's page from the stand-in and hands its redirect to the WebView's client. */
	public static void finishDialog() throws Exception
	{
		idle();
		WebView webView = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		String url = shadowOf(webView).getLastLoadedUrl().replace("%3A", ":");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		idle();
	}

	private static WebView webView(View view)
	{
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
