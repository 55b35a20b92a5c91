/*
 * Callback that receives either a parsed JSON response or an error message.
 */
package com.dormedor.rankmost.util;

import org.json.JSONObject;

public interface RequestListener {
    void onResponse(JSONObject response);
    void onError(String error);
}
