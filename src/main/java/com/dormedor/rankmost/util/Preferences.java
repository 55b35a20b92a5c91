package com.dormedor.rankmost.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * RANKmost Android Interface.
 * 
 * Keeps the library's values in the application's shared preferences.
 * 
 */

public class Preferences {
	
	
	/**Shared preferences file of the library.*/
	private SharedPreferences PREFERENCES;
	
	
	/**Opens the library's preferences.*/
	public Preferences(Context context) {
		PREFERENCES = context.getSharedPreferences("RANKmost", Context.MODE_PRIVATE);
	}
	
	
	/**Returns the value of the key, or an empty string when it was never set.*/
	public String get(String key) {
		return PREFERENCES.getString(key, "");
	}
	
	
	/**Stores the value of the key.*/
	public void set(String key, String value) {
		PREFERENCES.edit().putString(key, value).commit();
	}

}
