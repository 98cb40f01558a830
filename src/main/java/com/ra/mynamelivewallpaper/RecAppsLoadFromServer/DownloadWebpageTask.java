/*
 * Downloads one URL on a background thread and keeps the text between the first '(' and the last
 * ')' as JSON. From that JSON it returns only the "table" object. onPostExecute then passes a
 * non-null result to the callback. Network, cutting and parsing failures are all logged and become
 * null, so on failure the callback is simply never called.
 */
package com.ra.mynamelivewallpaper.RecAppsLoadFromServer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// Fetches a Google Visualization query answer, "google.visualization.Query.setResponse({...});",
// and hands its "table" object to the AsyncResult on the main thread.
public class DownloadWebpageTask extends AsyncTask<String, Void, JSONObject> {
	private static final String TAG = "DownloadWebpageTask";

	private final AsyncResult callback;

	public DownloadWebpageTask(AsyncResult callback) {
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		try {
			String page = downloadUrl(urls[0]);
			// For "setResponse({...});" the first '(' and last ')' bracket exactly the JSON
			// object. If there is no ')', lastIndexOf gives -1 and substring throws
			// IndexOutOfBoundsException, which is caught below.
			String json = page.substring(page.indexOf('(') + 1, page.lastIndexOf(')'));
			return new JSONObject(json).getJSONObject("table");
		} catch (IOException | JSONException | IndexOutOfBoundsException e) {
			Log.d(TAG, "doInBackground: no table from " + urls[0] + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject table) {
		if (table != null) {
			callback.onResult(table);
		}
	}

	private String downloadUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(15000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// The body is decoded only after every byte has been read, so a multi-byte UTF-8
			// character split across two 4096-byte reads still decodes intact.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
