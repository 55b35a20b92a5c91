/*
 * Checks the RANKmost singleton, score and trophy sending, and the portal activity under
 * Robolectric, against a local LeaderboardServer that knows user-1 with hash-1. setUp clears
 * shared static state so one test doesn't leak into the next. The helpers build the portal from
 * the intent the game last started and find its WebView and loading view by child position. logIn
 * writes the preference keys that the portal login is expected to fill.
 */
package com.dormedor.rankmost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dormedor.rankmost.util.Preferences;
import com.dormedor.rankmost.util.Request;
import com.dormedor.rankmost.util.Temp;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import leaderboard.LeaderboardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RANKmostTest {

	private LeaderboardServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		// INSTANCE is reset by reflection; otherwise newInstance would hand back the singleton of
		// an earlier test, bound to its old activity.
		Field instance = RANKmost.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		// The chained assignment empties both Temp fields, so values an earlier test left there
		// don't carry over.
		Temp.LEVEL = Temp.TROPHY = "";
		server = new LeaderboardServer(Map.of("user-1", "hash-1"));
		// The server takes a free port, so the address changes with each test and must be set
		// again.
		Request.REQUEST_URL = server.url();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private RANKmost rankmost() {
		return RANKmost.newInstance(game, "game-1");
	}

	private RANKmostPortal portal() {
		// Takes the next intent the game started, so call it once per startPortal.
		return Robolectric.buildActivity(RANKmostPortal.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private static ViewGroup layout(RANKmostPortal portal) {
		// The layout is the first child of the content view; its child 0 is the WebView and child
		// 1 the loading view.
		return (ViewGroup) ((ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static WebView webView(RANKmostPortal portal) {
		return (WebView) layout(portal).getChildAt(0);
	}

	/** Stores the user as the portal's login does. */
	private void logIn(String guid, String hash) {
		Preferences preferences = new Preferences(game);
		preferences.set("USER_GUID", guid);
		preferences.set("USER_HASH", hash);
	}

	private Answer sendScore(String customField) throws InterruptedException {
		Answer answer = new Answer();
		RANKmost.getInstance().sendScore("level-1", 120, customField, answer);
		return answer.await();
	}

	@Test
	public void instanceIsCreatedOnce() {
		assertNull(RANKmost.getInstance());
		RANKmost rankmost = rankmost();
		assertSame(rankmost, RANKmost.getInstance());
		assertSame(rankmost, RANKmost.newInstance(game, "game-2"));
	}

	@Test
	public void scoreGetsTheServersRecordBreak() throws Exception {
		rankmost();
		logIn("user-1", "hash-1");
		// Level-1 is empty on a new server, so allMatch over no scores is true and 120 counts as
		// the overall best.
		Answer answer = sendScore("{\"lives\":3}");
		assertEquals(RANKmost.STATUS_OK, (int) answer.status);
		assertEquals(RANKmost.RECORD_BREAK_OVERALL_ALL_TIME, answer.value);
		assertEquals("Score 120 is the best on this level.", answer.text);
	}

	@Test
	public void scoreWithAWrongHashIsRefused() throws Exception {
		rankmost();
		// The server's md5 check uses hash-1 for user-1, so it fails for a user stored with
		// hash-2.
		logIn("user-1", "hash-2");
		Answer answer = sendScore("");
		assertEquals(RANKmost.STATUS_ERROR, (int) answer.status);
		assertEquals(RANKmost.RECORD_BREAK_NONE, answer.value);
		assertEquals("Wrong hash.", answer.text);
	}

	@Test
	public void scoreWithoutUserIsNotSent() throws Exception {
		rankmost();
		Answer answer = new Answer();
		RANKmost.getInstance().sendScore("level-1", 120, answer);
		// There is no await here: with no user stored, the answer is already set when the call
		// returns.
		assertEquals(RANKmost.STATUS_USER_NOT_FOUND, (int) answer.status);
	}

	@Test
	public void unreachableOrNonJsonServerIsAConnectionError() throws Exception {
		rankmost();
		logIn("user-1", "hash-1");
		server.stop();
		// With the server stopped, the connection fails and the exception's text goes to onError.
		assertEquals(RANKmost.STATUS_CONNECTION_ERROR, (int) sendScore("").status);
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			// A 200 answer that isn't JSON makes the JSONObject constructor throw inside Request,
			// which also ends as a connection error.
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		page.start();
		Request.REQUEST_URL = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
		try {
			assertEquals(RANKmost.STATUS_CONNECTION_ERROR, (int) sendScore("").status);
		}
		finally {
			// Stopped in finally so the port is freed even when the assertion fails.
			page.stop(0);
		}
	}

	@Test
	public void trophyGetsItsCompletion() throws Exception {
		rankmost();
		logIn("user-1", "hash-1");
		Answer answer = new Answer();
		RANKmost.getInstance().sendTrophy("trophy-1", 40, answer);
		answer.await();
		assertEquals(RANKmost.STATUS_OK, (int) answer.status);
		// 40 is the first completion for this trophy, so the server's max merge keeps it.
		assertEquals(40, answer.value);
	}

	@Test
	public void portalLoadsThePageOfTheGame() {
		rankmost().startPortal(RANKmost.PORTAL_FORUM);
		RANKmostPortal portal = portal();
		String url = shadowOf(webView(portal)).getLastLoadedUrl();
		int height = portal.getResources().getDisplayMetrics().heightPixels;
		// With no user stored, ug is empty; gg carries the game id and h the display height.
		assertTrue(url, url.startsWith("https://") && url.endsWith("?ug=&gg=game-1&w=240&h=" + height + "&sp=3"));
		RANKmost.getInstance().startPortalWithLeaderBoard("board-1");
		WebView web = webView(portal());
		url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&sp=1&lg=board-1"));
		// The client lets the WebView load the portal's own pages and returns true for another
		// host.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.replace("LoginApproval", "Forum")));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/"));
	}

	@Test
	public void portalOpensFromTheApplicationContext() {
		RANKmost.newInstance(game.getApplication(), "game-1").startPortal(RANKmost.PORTAL_DEFAULT);
		Intent portal = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(RANKmostPortal.class.getName(), portal.getComponent().getClassName());
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue(portal.toString(), (portal.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void loginThroughThePortalSendsTheWaitingScore() throws Exception {
		Answer waiting = new Answer();
		Answer trophy = new Answer();
		rankmost().sendScore("level-1", 120, waiting);
		RANKmost.getInstance().sendTrophy("trophy-1", 40, trophy);
		// The score waits for a login instead of reaching the server.
		assertEquals(RANKmost.STATUS_USER_NOT_FOUND, (int) waiting.status);
		RANKmost.getInstance().startPortal(RANKmost.PORTAL_DEFAULT);
		RANKmostPortal.WebAppInterface android =
				(RANKmostPortal.WebAppInterface) shadowOf(webView(portal())).getJavascriptInterface("Android");
		// Cleared so await waits for the replies that the login sends.
		waiting.status = trophy.status = null;
		android.sendUserInfo("user-1", "hash-1");
		assertEquals(RANKmost.STATUS_OK, (int) waiting.await().status);
		assertEquals(40, trophy.await().value);
		// The login stores the guid under the same key that logIn writes.
		assertEquals("user-1", new Preferences(game).get("USER_GUID"));
		waiting.status = null;
		android.sendUserInfo("user-1", "hash-1");
		sendScore("");
		// A second login with nothing waiting sends no score to the earlier listener, even after
		// sendScore pumps the looper.
		assertNull(waiting.status);
	}

	@Test
	public void portalShowsLoadingAndCloses() {
		rankmost().startPortal(RANKmost.PORTAL_DEFAULT);
		RANKmostPortal portal = portal();
		WebView web = webView(portal);
		View loading = layout(portal).getChildAt(1);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://m.leaderboard.example/Home.aspx", null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.leaderboard.example/Home.aspx");
		assertEquals(View.GONE, loading.getVisibility());
		web.loadUrl("http://m.leaderboard.example/Home.aspx");
		shadowOf(web).setCanGoBack(true);
		// With history, back goes back instead of closing.
		portal.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(portal.isFinishing());
		// On the login page, back closes the portal even though canGoBack is still true.
		web.loadUrl("http://m.leaderboard.example/Common/Login.aspx");
		portal.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(portal.isFinishing());
		rankmost().startPortal(RANKmost.PORTAL_DEFAULT);
		RANKmostPortal other = portal();
		((RANKmostPortal.WebAppInterface) shadowOf(webView(other)).getJavascriptInterface("Android")).exitPortal();
		assertTrue(other.isFinishing());
	}
}
