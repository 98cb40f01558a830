/*
 * Callback that receives the JSON object a background fetch produced, on the main thread.
 */
package com.ra.mynamelivewallpaper.RecAppsLoadFromServer;

import org.json.JSONObject;

public interface AsyncResult {
	void onResult(JSONObject object);
}
