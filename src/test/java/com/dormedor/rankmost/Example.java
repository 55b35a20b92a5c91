/*
 * Runs the library as a game would and prints each answer. It points Request at a local
 * LeaderboardServer and sends a score before anyone is logged in. It then opens the score-board
 * portal, logs in through the page's JavaScript interface, sends a lower score and a trophy, and
 * closes the portal. Answer.await pumps the main looper so each reply reaches its listener.
 */
package com.dormedor.rankmost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dormedor.rankmost.util.Request;

import java.util.Map;

import leaderboard.LeaderboardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library used as a game uses it, against the stand-in server: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		LeaderboardServer server = new LeaderboardServer(Map.of("player-1", "secret-1"));
		// Set before the first send, since every Request reads this static address.
		Request.REQUEST_URL = server.url();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		RANKmost rankmost = RANKmost.newInstance(game, "game-1");

		Answer first = new Answer();
		rankmost.sendScore("level-1", 1500, "{\"lives\":2}", first);
		System.out.println("score before login: status " + first.status + " (" + first.text + ")");

		rankmost.startPortal(RANKmost.PORTAL_SCORE_BOARD);
		RANKmostPortal portal = Robolectric.buildActivity(RANKmostPortal.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) portal.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		System.out.println("portal loaded " + shadowOf(web).getLastLoadedUrl());

		RANKmostPortal.WebAppInterface page =
				(RANKmostPortal.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
		// Cleared so await waits for the reply that the login triggers on this listener.
		first.status = null;
		page.sendUserInfo("player-1", "secret-1");
		first.await();
		System.out.println("score after login: status " + first.status + ", record " + first.value + " (" + first.text + ")");

		Answer second = new Answer();
		// 900 is below the stored 1500 for player-1, so the server answers RECORD_BREAK_NONE and
		// reports the kept best of 1500.
		rankmost.sendScore("level-1", 900, second);
		second.await();
		System.out.println("second score: status " + second.status + ", record " + second.value + " (" + second.text + ")");

		Answer trophy = new Answer();
		// The server keeps the highest completion per user and trophy, which here is 60.
		rankmost.sendTrophy("trophy-1", 60, trophy);
		trophy.await();
		System.out.println("trophy: status " + trophy.status + ", completion " + trophy.value + " (" + trophy.text + ")");

		page.exitPortal();
		System.out.println("portal closed: " + portal.isFinishing());
		server.stop();
	}
}
