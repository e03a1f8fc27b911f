package org.cocos2dx.cpp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Facebook's login and Graph servers, which can't be had here. It serves HTTPS on
 * 127.0.0.1 for one player, with that player's app friends and invitable friends, issues access
 * tokens from the login dialog, records apprequests, answers Graph reads and keeps posts and
 * photos for the caller to read. Point the SDK at it with Settings.setFacebookDomain("localhost:" + port).
 */
public class FacebookServer implements HttpHandler
{
	public final int port;
	public final String playerId, playerName;
	public final List<String> friends, invitableFriends;
	/** Issued access token to the app id (client_id) it was issued for. */
	public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
	/** Every Graph call as "METHOD path access_token". */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** Every Graph answer as "METHOD path -> status body". */
	public final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	/** Recorded apprequests: app_id, title, message, link and to. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Stored posts: "path" (me/feed or me/photos), their fields and, for photos, the picture bytes. */
	public final List<Map<String, Object>> posts = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	private final HttpsServer server;

	public FacebookServer(String playerId, String playerName, List<String> friends, List<String> invitableFriends) throws Exception
	{
		this.playerId = playerId;
		this.playerName = playerName;
		this.friends = friends;
		this.invitableFriends = invitableFriends;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this);
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v2\\.2/+", "");
		String token = query.get("access_token");
		if (path.equals("dialog/oauth"))
		{
			token = "token" + (tokens.size() + 1) + "for" + playerId;
			tokens.put(token, query.get("client_id"));
			redirect(exchange, "fbconnect://success#access_token=" + token + "&expires_in=3600&granted_scopes="
					+ URLEncoder.encode(String.valueOf(query.get("scope")), "UTF-8"));
			return;
		}
		if (path.equals("dialog/apprequests"))
		{
			Map<String, String> request = new HashMap<String, String>();
			for (String field : Arrays.asList("app_id", "title", "message", "link", "to"))
				request.put(field, query.get(field));
			requests.add(request);
			String location = "fbconnect://success?request=" + requests.size();
			String[] to = request.get("to") == null ? new String[0] : request.get("to").split(",");
			for (int i = 0; i < to.length && !to[i].isEmpty(); i++)
				location += "&to[" + i + "]=" + to[i];
			redirect(exchange, location);
			return;
		}
		String method = exchange.getRequestMethod();
		calls.add(method + " " + path + " " + token);
		// Expiry is never checked, so a token stays valid until the server stops even though the
		// login answer sends expires_in=3600; on Facebook, tokens do expire.
		if (token == null || !tokens.containsKey(token))
			answer(exchange, 400, error("Invalid OAuth access token.", 190));
		else if (method.equals("GET") && path.equals("me"))
			answer(exchange, 200, "{\"id\":\"" + playerId + "\",\"name\":\"" + playerName + "\"}");
		else if (method.equals("GET") && (path.equals("me/friends") || path.equals("me/invitable_friends")))
		{
			String data = "";
			for (String id : path.equals("me/friends") ? friends : invitableFriends)
				data += (data.isEmpty() ? "" : ",") + "{\"id\":\"" + id + "\"}";
			answer(exchange, 200, "{\"data\":[" + data + "]}");
		}
		else if (method.equals("POST") && (path.equals("me/feed") || path.equals("me/photos")))
		{
			Map<String, Object> post = new HashMap<String, Object>(query);
			post.put("path", path);
			if (path.equals("me/photos"))
				post.put("picture", part(exchange, "picture"));
			posts.add(post);
			answer(exchange, 200, "{\"id\":\"" + playerId + "_" + posts.size() + "\"}");
		}
		else
			answer(exchange, 404, error("Unknown path components: /" + path, 2500));
	}

	private static Map<String, String> parse(String rawQuery) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		return values;
	}

	/** The bytes of one part of a multipart/form-data body. */
	private static byte[] part(HttpExchange exchange, String name) throws IOException
	{
		String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(boundary))
		{
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"" + name + "\""))
				return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static String error(String message, int code)
	{
		return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":" + code + "}}";
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException
	{
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void answer(HttpExchange exchange, int status, String json) throws IOException
	{
		answers.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + " " + json);
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
