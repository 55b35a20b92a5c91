/*
 * Shows the portal's web pages full-screen in a WebView, opened by the Intent that RANKmost builds
 * with the game guid, user guid, page number and, for the leaderboard page, a leaderboard guid.
 * The page URL is built from those extras in onCreate. WebClient shows or hides a spinner overlay
 * as pages load, and sends links to other sites to an outside viewer. The page's script reaches
 * WebAppInterface as "Android" to store the user's guid and hash in Preferences and to send any
 * score or trophy still held in Temp.
 */
package com.dormedor.rankmost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dormedor.rankmost.util.Preferences;
import com.dormedor.rankmost.util.Temp;

/**
 * 
 * RANKmost Android Interface.
 * 
 * Portal activity showing the RANKmost web pages.
 * 
 */

public class RANKmostPortal extends Activity {
	
 
    /**
     * Besides being the start page, its scheme and host decide in shouldOverrideUrlLoading which
     * links stay inside the WebView.
     */
    private final String PORTAL_HOST = "https://m.leaderboard.example/Common/LoginApproval.aspx";

    private WebView webview;

    private LinearLayout loading;
    
    /**
     * Counts page starts since the last finish; loading() shows the spinner only at exactly 1 and
     * hides it only at 0, so a count of 2 or more leaves it as it was.
     */
    private int show = 0;
    
    private String gameGuid;
    
    private String userGuid;
    
    private String leaderGuid;
    
    private int portalPage;
        
    /**Called when the activity is first created.*/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView below, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent SETTINGS = getIntent();
		gameGuid = SETTINGS.getStringExtra("GAME_GUID");
		userGuid = SETTINGS.getStringExtra("USER_GUID");
		leaderGuid = SETTINGS.getStringExtra("LEADER_BOARD_GUID");
		portalPage = SETTINGS.getIntExtra("PORTAL_PAGE", RANKmost.PORTAL_DEFAULT);
		
		RelativeLayout main = new RelativeLayout(this);
		
		webview = new WebView(this);
	    WebSettings webSettings = webview.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    // The page's script calls sendUserInfo and exitPortal through the global name "Android".
	    webview.addJavascriptInterface(new WebAppInterface(this), "Android");
	    webview.setWebViewClient(new WebClient());
	    
	    int height = getResources().getDisplayMetrics().heightPixels;
	    
	    // The width is fixed at 240 while the height is the screen's: on a 1920-pixel-high screen
	    // with page 1 the query ends "&w=240&h=1920&sp=1".
	    String portalURL =
	    PORTAL_HOST + "?ug=" + userGuid + "&gg=" + gameGuid
	    + "&w=" + 240 + "&h=" + height + "&sp=" + portalPage;
	    
	    if (portalPage == RANKmost.PORTAL_LEADER_BOARD) {
	    	if (leaderGuid != null && !leaderGuid.equals("")) {
	    		portalURL = portalURL + "&lg=" + leaderGuid;
	    	}
	    }
	    webview.loadUrl(portalURL);
	
	    loading = new LinearLayout(this);
	    loading.setGravity(Gravity.CENTER);
	    loading.setOrientation(LinearLayout.VERTICAL);
	    loading.setWeightSum(1);
	    loading.addView(new ProgressBar(this), wrap());
	
	    main.addView(webview, match());
	    // Added after the WebView so the spinner is drawn on top of it.
	    main.addView(loading, match());
	
	    setContentView(main);
     
    }

	/**Shows or hides loading..*/
	private void loading() {
		if (show == 0) {
			loading.setVisibility(View.GONE);
		}
		else if (show == 1) {
			loading.setVisibility(View.VISIBLE);
		}
	}
 
	/**Returns view params with WRAP_CONTENT.*/
	private RelativeLayout.LayoutParams wrap() {
		RelativeLayout.LayoutParams PARAMS =
        new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
		PARAMS.addRule(RelativeLayout.CENTER_IN_PARENT);
        return PARAMS;
	}
 
	/**Returns view params with MATCH_PARENT.*/
	private RelativeLayout.LayoutParams match() {
		RelativeLayout.LayoutParams PARAMS =
        new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
		PARAMS.addRule(RelativeLayout.CENTER_IN_PARENT);
        return PARAMS;
	}

    /**Use back key for webview back.*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a page whose URL contains "Login.aspx" Back closes the portal, elsewhere it steps
        // back in the WebView history; either way false is returned.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	String url = webview.getUrl();
        	if (url != null) {
        		if (url.contains("Login.aspx")) {
        			finish();
        		}
        		else {
        			webview.goBack();
        		}
        	}
        }
        return false;
    }
 
    /**WebViewClient for loading.*/
    private class WebClient extends WebViewClient {
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		show = show + 1;
    		loading();
    		super.onPageStarted(view, url, favicon);
    	}
    	@Override
		public void onPageFinished(WebView view, String url) {
    		// Resets rather than decrements, so one finished page hides the spinner even if more
    		// loads had started.
    		show = 0;
    		loading();
			super.onPageFinished(view, url);
		}
    	@Override
    	public void onReceivedError(WebView view, int errorCode,
    	String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    		// Any load error closes the portal outright.
    		finish();
    	}
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		Uri page = Uri.parse(url), portal = Uri.parse(PORTAL_HOST);
    		// Only a link with both the same scheme and the same host as the portal stays in the
    		// WebView; any other link goes to an ACTION_VIEW Intent.
    		if (portal.getScheme().equals(page.getScheme()) && portal.getHost().equals(page.getHost())) {
    			return false;
    		}
    		startActivity(new Intent(Intent.ACTION_VIEW, page));
    		return true;
    	}
    }
	
    /**Interface for Javascript client connection.*/
	public class WebAppInterface {
		private WebAppInterface(Context context) {
		}
		@JavascriptInterface
		public void sendUserInfo(String ug, String uh) {	
			Preferences PREFERENCES = new Preferences(RANKmostPortal.this);
			PREFERENCES.set("USER_GUID", ug);
			PREFERENCES.set("USER_HASH", uh);
			// Temp.LEVEL and Temp.TROPHY are still non-empty only when RANKmost had no user guid
			// and returned before sending, so logging in here sends that score or trophy again
			// with the stored listener.
			if (Temp.LEVEL.length() > 0) {
				RANKmost.getInstance().sendScore(Temp.LEVEL, Long.parseLong(Temp.SCORE), Temp.DATA, Temp.SCORE_LISTENER);
			}
			if (Temp.TROPHY.length() > 0) {
				RANKmost.getInstance().sendTrophy(Temp.TROPHY, Temp.COMPLETION, Temp.TROPHY_LISTENER);
			}
		}
		@JavascriptInterface
		public void exitPortal() {
			finish();
		}
	}

}
