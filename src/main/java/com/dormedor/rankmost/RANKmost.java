package com.dormedor.rankmost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dormedor.rankmost.util.Preferences;
import com.dormedor.rankmost.util.Request;
import com.dormedor.rankmost.util.RequestListener;
import com.dormedor.rankmost.util.Temp;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 
 * RANKmost Android Interface.
 * 
 * Sends scores and trophies and opens the RANKmost portal.
 * 
 */

public class RANKmost {
	
	
	public final static String RANKmost = "RANKmost";
	
	
	/**Status OK result code.*/
	public final static int STATUS_OK = 224;
	
	
	/**Status ERROR result code.*/
	public final static int STATUS_ERROR = 225;
	
	
	/**Status CONNECTION ERROR result code.*/
	public final static int STATUS_CONNECTION_ERROR = 226;
	
	
	/**Status USER NOT FOUND result code.*/
	public final static int STATUS_USER_NOT_FOUND = 227;
	
	
	
	/**Constant for default portal page.*/
	public final static int PORTAL_DEFAULT = 0;
	
	
	/**Constant for leaderboards portal page.*/
	public final static int PORTAL_LEADER_BOARD = 1;
	
	
	/**Constant for scoreboards portal page.*/
	public final static int PORTAL_SCORE_BOARD = 2;
	
	
	/**Constant for forum portal page.*/
	public final static int PORTAL_FORUM = 3;
	

	/**Constant for trophy room portal page.*/
	public final static int PORTAL_TROPHY = 4;
	
	
	
	/**When there are no records beaten in current score request.*/
	public final static int RECORD_BREAK_NONE = -1;
	
	
	/**When beaten record is PERSONAL on HOUR level.*/
	public final static int RECORD_BREAK_PERSONAL_HOURLY = 1;
	
	
	/**When beaten record is PERSONAL on DAY level.*/
	public final static int RECORD_BREAK_PERSONAL_DAILY = 2;

	
	/**When beaten record is PERSONAL on WEEK level.*/
	public final static int RECORD_BREAK_PERSONAL_WEEKLY = 3;
	
	
	/**When beaten record is PERSONAL on MONTH level.*/
	public final static int RECORD_BREAK_PERSONAL_MONTHLY = 4;

	
	/**When beaten record is PERSONAL on ALL_TIME level.*/
	public final static int RECORD_BREAK_PERSONAL_ALL_TIME = 5;
	
	
	/**When beaten record is OVERALL on HOUR level.*/
	public final static int RECORD_BREAK_OVERALL_HOURLY = 6;
	
	
	/**When beaten record is OVERALL on DAY level.*/
	public final static int RECORD_BREAK_OVERALL_DAILY = 7;

	
	/**When beaten record is OVERALL on WEEK level.*/
	public final static int RECORD_BREAK_OVERALL_WEEKLY = 8;
	
	
	/**When beaten record is OVERALL on MONTH level.*/
	public final static int RECORD_BREAK_OVERALL_MONTHLY = 9;

	
	/**When beaten record is OVERALL on ALL_TIME level.*/
	public final static int RECORD_BREAK_OVERALL_ALL_TIME = 10;
	
	

	/**Singleton instance.*/
	private static RANKmost INSTANCE = null;
	
	
	/**Context to communicate with the application. Could be activity or application context.*/
	private Context CONTEXT;
	
	
	/**Preferences instance.*/
	private Preferences PREFERENCES;
	
	
	/**Private static game guid.*/
	private static String GAME_GUID = "";
	
	
	/**New instance of RANKmost. Must be allowed by minimum Android SDK 8.*/
	public static RANKmost newInstance(Object activityOrContext, String gameGuid) {
		if (Build.VERSION.SDK_INT < 8) {
			Log.i(RANKmost, "Minimum Android SDK version must be 8.");
			return null;
		}
		Activity activity = null;
		Context context = null;
		if (activityOrContext instanceof Activity) {
			activity = (Activity) activityOrContext;
		}
		else if (activityOrContext instanceof Context) {
			context = (Context) activityOrContext;
		}
		if (INSTANCE == null) {
			if (activity != null) {
				INSTANCE = new RANKmost(activity, gameGuid);
			}
			else if (context != null) {
				INSTANCE = new RANKmost(context, gameGuid);
			}
		}
		return INSTANCE;
	}
	
	
	/**Returns RANKmost instance.*/
	public static RANKmost getInstance() {
		if (isCreated()) {
			return INSTANCE;
		}
		else {
			return null;
		}
	}
	
	
	/**Starts default portal.*/
	public void startPortal(int portalPage) {
		if (isCreated()) {
			Intent PORTAL = new Intent(CONTEXT, RANKmostPortal.class);
			PORTAL.putExtra("GAME_GUID", GAME_GUID);
			PORTAL.putExtra("USER_GUID", userGuid());
			PORTAL.putExtra("PORTAL_PAGE", portalPage);
			if (!(CONTEXT instanceof Activity)) {
				PORTAL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			CONTEXT.startActivity(PORTAL);
		}
	}

	
	/**Starts portal on leaderboards page.*/
	public void startPortalWithLeaderBoard(String leaderGuid) {
		if (isCreated()) {
			Intent PORTAL = new Intent(CONTEXT, RANKmostPortal.class);
			PORTAL.putExtra("GAME_GUID", GAME_GUID);
			PORTAL.putExtra("USER_GUID", userGuid());
			PORTAL.putExtra("LEADER_BOARD_GUID", leaderGuid);
			PORTAL.putExtra("PORTAL_PAGE", PORTAL_LEADER_BOARD);
			if (!(CONTEXT instanceof Activity)) {
				PORTAL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			CONTEXT.startActivity(PORTAL);
		}
	}
	

	/**Sends score to leaderboard.*/
	public void sendScore(String levelGuid, long score, RANKmostScoreListener scoreListener) {
		sendScore(levelGuid, score, "", scoreListener);
	}
	
	
	/**Sends score to leaderboard. Also sends a custom field. Could be used for sending additional
	 * information as JSON etc.*/
	public void sendScore(String levelGuid, long score, String cf, RANKmostScoreListener scoreListener) {
		Temp.LEVEL = levelGuid;
		Temp.SCORE = score + "";
		Temp.DATA = cf;
		Temp.SCORE_LISTENER = scoreListener;
		if (isCreated()) {
			newScoreRequest(requestSendScore(levelGuid, score, cf), scoreListener);
		}
	}
	
	
	/**Sends trophy. Gives trophy with 100% completion.*/
	public void sendTrophy(String trophyGuid, RANKmostTrophyListener trophyListener) {
		Temp.TROPHY = trophyGuid;
		Temp.COMPLETION = 100;
		Temp.TROPHY_LISTENER = trophyListener;
		if (isCreated()) {
			newTrophyRequest(requestSendTrophy(trophyGuid, 100), trophyListener);
		}
	}	
	
	
	public void sendTrophy(String trophyGuid, int completion, RANKmostTrophyListener trophyListener) {
		Temp.TROPHY = trophyGuid;
		Temp.COMPLETION = completion;
		Temp.TROPHY_LISTENER = trophyListener;
		if (isCreated()) {
			newTrophyRequest(requestSendTrophy(trophyGuid, completion), trophyListener);
		}
	}	
	
	
	
	/**Constructor of RANKmost.*/
	private RANKmost(Object activityOrContext, String gameGuid) {
		if (activityOrContext instanceof Activity) {
			CONTEXT = (Activity) activityOrContext;
		}
		else if (activityOrContext instanceof Context) {
			CONTEXT = (Context) activityOrContext;
		}
		PREFERENCES = new Preferences(CONTEXT);
		GAME_GUID = gameGuid;
	}
	
	
	/**Returns if RANKmost instance is created.*/
	private static boolean isCreated() {
		boolean created = (INSTANCE != null);
		if (created == false) {
			Log.i(RANKmost, "Instance is not created.");
		}
		return created;
	}

			
	/**Creates a new trophy request.*/
	private void newTrophyRequest(String data, final RANKmostTrophyListener trophyListener) {
		if (userGuid().length() < 1) {
			trophyListener.onAction(STATUS_USER_NOT_FOUND, 0, "RANKmost user not found.");
			return;
		}
		Temp.TROPHY = "";
		Request request = new Request(new RequestListener() {
			@Override
			public void onResponse(JSONObject result) {
				try {
					int error = result.getInt("e");
					int completion = result.getInt("co");
					String response = result.getString("r");
					if (error == 0) {
						trophyListener.onAction(STATUS_OK, completion, response);
					}
					else {
						trophyListener.onAction(STATUS_ERROR, completion, response);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					trophyListener.onAction(STATUS_CONNECTION_ERROR, 0, ex.getMessage());
				}
			}
			@Override
			public void onError(String error) {
				trophyListener.onAction(STATUS_CONNECTION_ERROR, 0, error);
			}
		});
		request.execute(data);
	}
	
	
	/**Creates a new score request.*/
	private void newScoreRequest(String data, final RANKmostScoreListener scoreListener) {
		if (userGuid().length() < 1) {
			scoreListener.onAction(STATUS_USER_NOT_FOUND, RECORD_BREAK_NONE, "RANKmost user not found.");
			return;
		}
		Temp.LEVEL = "";
		Request request = new Request(new RequestListener() {
			@Override
			public void onResponse(JSONObject result) { 
				try {
					int error = result.getInt("e");
					int recordBreak = result.getInt("rr");
					String response = result.getString("r");
					if (error == 0) {
						scoreListener.onAction(STATUS_OK, recordBreak, response);
					}
					else {
						scoreListener.onAction(STATUS_ERROR, recordBreak, response);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					scoreListener.onAction(STATUS_CONNECTION_ERROR, RECORD_BREAK_NONE, ex.getMessage());
				}
			} 
			@Override
			public void onError(String error) { 
				scoreListener.onAction(STATUS_CONNECTION_ERROR, RECORD_BREAK_NONE, error);
			}
		});
		request.execute(data);
	}
	

	/**Returns send score request.*/
	private String requestSendScore(String levelGuid, long score, String cf) {
		if (cf.length() > 0) {
			cf = Base64.encodeToString(cf.getBytes(), Base64.NO_WRAP);
		}
		String requestWithoutHash = "{\"T\":2,\"lg\":\"" + levelGuid + "\",\"s\":" + score + ",\"ug\":\""
				+ userGuid() + "\",\"c\":\"" + cf + "\"}" + userHash();
		String hash = md5(requestWithoutHash);
		return "{\"T\":2,\"lg\":\"" + levelGuid + "\",\"s\":" + score + ",\"ug\":\""
				+ userGuid() + "\",\"c\":\"" + cf + "\",\"h\":\"" + hash + "\"}";
	}
	
	
	/**Returns send trophy request.*/
	private String requestSendTrophy(String trophyGuid, int completion) {
		String requestWithoutHash = "{\"T\":3,\"tg\":\"" + trophyGuid + "\",\"ug\":\""
				+ userGuid() + "\",\"co\":" + completion + "}" + userHash();
		String hash = md5(requestWithoutHash);
		return "{\"T\":3,\"tg\":\"" + trophyGuid + "\",\"ug\":\"" + userGuid()
				+ "\",\"co\":" + completion + ",\"h\":\"" + hash + "\"}";
	}
	
	
	/**Returns user guid.*/
	private String userGuid() {
		return PREFERENCES.get("USER_GUID");
	}
	
	
	/**Returns user hash.*/
	private String userHash() {
		return PREFERENCES.get("USER_HASH");
	}

	
	/**Returns the md5 hash value of the string.*/
	private String md5(String data) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(data.getBytes());
			byte[] digest = m.digest();
			StringBuffer hexString = new StringBuffer();
			for (byte b : digest) {
				hexString.append(Integer.toHexString((b & 0xff) | 0x100).substring(1, 3));
			}
			return hexString.toString();
		}
		catch (Exception ex) {
			Log.i(RANKmost, ex.getMessage());
			return "";
		}
	}

}
