/*
 * Runs one HTTP request off the main thread and broadcasts the response body to the app.
 * doInBackground executes the request with the held client and reads the body as a string;
 * onPostExecute then sends an Intent with the constructor's action, carrying that string, or null
 * after any failure, under HTTP_RESPONSE.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestTask extends AsyncTask<HttpUriRequest, Void, String> {
	
	public static final String HTTP_RESPONSE = "httpResponse";
	private String TAG_REST_TASK = "BUS_REST_TASK";
	private String mAction = null;
	private HttpClient mClient = null;
	private Context mContext;

	public RestTask(Context context, String action) {
		mContext = context;
		mAction = action;
		mClient = new DefaultHttpClient();
	}
	
	/**
	 * Lets a caller supply its own client instead of a new DefaultHttpClient.
	 */
	public RestTask(Context context, String action, HttpClient client) {
		mContext = context;
		mAction = action;
		mClient = client;
	}

	@Override
	protected String doInBackground(HttpUriRequest... params) {
		String response = null;

		try {

			// Only the first request runs; an empty call throws here and yields null.
			HttpUriRequest httpRequest = params[0];
			HttpResponse httpResponse = mClient.execute(httpRequest);
			BasicResponseHandler handler = new BasicResponseHandler();
			// BasicResponseHandler throws for status 300 or above, so error replies also yield
			// null.
			response = handler.handleResponse(httpResponse);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.v(TAG_REST_TASK, "Rest Error :" + ex.getMessage());
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		Intent intent = new Intent(mAction);
		intent.putExtra(HTTP_RESPONSE, result);
		mContext.sendBroadcast(intent);
	}

}
