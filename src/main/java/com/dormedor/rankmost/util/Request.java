package com.dormedor.rankmost.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 
 * RANKmost Android Interface.
 * 
 * Posts a request to the RANKmost server off the main thread and hands the answer to its listener.
 * 
 */

public class Request extends AsyncTask<String, Void, Object> {
	
	
	/**Address of the RANKmost server's request page.*/
	public static String REQUEST_URL = "https://m.leaderboard.example/Common/Request.aspx";
	
	
	/**Listener that gets the answer.*/
	private RequestListener LISTENER;
	
	
	/**New request answering to the listener.*/
	public Request(RequestListener listener) {
		LISTENER = listener;
	}
	
	
	/**Posts the request and returns the server's JSON, or the error message.*/
	@Override
	protected Object doInBackground(String... data) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(REQUEST_URL).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(data[0].getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "HTTP error " + connection.getResponseCode();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int read; (read = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, read);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		}
		catch (Exception ex) {
			return ex.toString();
		}
	}
	
	
	/**Hands the answer to the listener on the main thread.*/
	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof JSONObject) {
			LISTENER.onResponse((JSONObject) result);
		}
		else {
			LISTENER.onError((String) result);
		}
	}

}
