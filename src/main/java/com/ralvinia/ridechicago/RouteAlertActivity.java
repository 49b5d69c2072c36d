/*
 * Shows the service alerts for one route in a list and opens a tapped alert's link in a browser.
 * onCreate reads the route id and name from the launching intent, shows a progress dialog and
 * starts a RouteAlertTask. The refresh button starts another task that skips the alert cache. Each
 * task checks connectivity on the main thread and fetches the route's alerts through
 * RouteAlertDataSource in the background. It then hands them to the shared RouteAlertAdapter,
 * updates the last-update label and dismisses the dialog held in the progress field.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class RouteAlertActivity extends Activity {

	private static final String TAG_ROUTE_ALERT_ACTIVITY = "ROUTE_ALERT_ACTIVITY";
	private static final String ROUTE_ALERT_ACTION = "com.ralvinia.ridechicago.ALERT";

	private ListView list;
	private RouteAlertAdapter adapter;
	private ProgressDialog progress;
	private TextView text_loading;
	private TextView text_last_update;

	private String assetType;
	private String routeId;
	private String routeName;

	/**
	 * Looks up the tapped row in the adapter and starts a view intent for its link. A non-web link
	 * is logged and ignored, and any exception is only logged, so a bad row cannot crash the list.
	 */
	private OnItemClickListener list_item_click_event = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				RouteAlert item = adapter.getItem(position);
				Log.v(TAG_ROUTE_ALERT_ACTIVITY, "URL: " + item.AlertUrl);
				Uri alertUri = Uri.parse(item.AlertUrl);
				if (!isWebUri(alertUri)) {
					Log.e(TAG_ROUTE_ALERT_ACTIVITY, "Error: unsupported URL " + item.AlertUrl);
					return;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, alertUri);
				startActivity(browserIntent);
			} catch (Exception ex) {
				Log.e(TAG_ROUTE_ALERT_ACTIVITY, "Error:" + ex.getMessage());
			}
		}
	};

	/**
	 * Accepts only the http and https schemes, ignoring case, so an upper-case "HTTPS" link
	 * passes, while a mailto link or a string with no scheme (getScheme() returns null) is
	 * rejected.
	 */
	private static boolean isWebUri(Uri uri) {
		if (uri == null)
			return false;
		String scheme = uri.getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.route_alerts);
		// The dialog must exist before the task starts, because onPostExecute calls
		// showProgress(String) and hideProgress() on the progress field.
		showProgress();

		list = (ListView) findViewById(R.id.list);
		text_loading = (TextView) findViewById(R.id.empty_list_title);
		text_loading.setText("Loading...");

		// Extras may be absent: a null routeName falls back to the plain "Alerts" title, while
		// routeId is passed to the task as it is.
		assetType = getIntent().getStringExtra("ASSET_PREVIOUS_TAB_NAME");
		routeId = getIntent().getStringExtra("ASSET_ROUTE_ID");
		routeName = getIntent().getStringExtra("ASSET_ROUTE_NAME");

		TextView text_title = (TextView) findViewById(R.id.text_title);
		text_last_update = (TextView) findViewById(R.id.text_last_update);
		text_title.setText(routeName == null ? "Alerts" : routeName + " Alerts");

		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnTouchListener(button_back_event_click);

		ImageView button_refresh = (ImageView) findViewById(R.id.button_refresh);
		button_refresh.setOnClickListener(button_refresh_event);

		adapter = new RouteAlertAdapter(this);
		// The empty-list layout holds text_loading, so its loading or no-network text is what
		// shows while the adapter has no rows.
		list.setEmptyView(findViewById(R.id.empty_list_layout));
		list.setOnItemClickListener(list_item_click_event);
		// With a single parameter the data source may serve cached alerts instead of downloading.
		RouteAlertTask alert = new RouteAlertTask();
		alert.execute(routeId);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the tab name is saved; the route id and name are read again from the intent in
		// onCreate.
		outState.putString("ASSET_PREVIOUS_TAB_NAME", assetType);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Set after the first finish() so later touch events do not call it again. The listener acts
	 * on either press or release and returns false, so the touch is not consumed.
	 */
	boolean isFinishCalled = false;
	private OnTouchListener button_back_event_click = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!isFinishCalled) {
					finish();
					isFinishCalled = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isFinishCalled) {
					finish();
					isFinishCalled = true;
				}
			}
			return false;
		}
	};

	private OnClickListener button_refresh_event = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog replaces the reference in progress before its text is changed to
			// "Downloading...".
			showProgress();
			showProgress("Downloading");
			RouteAlertTask alert = new RouteAlertTask();
			// The second argument "true" makes doInBackground request a fresh server load,
			// bypassing the thirty-minute cache.
			alert.execute(routeId, "true");
		}
	};

	private void showProgress() {
		// The dialog is built on the activity returned by getParent(), and touches outside it do
		// not dismiss it.
		progress = new ProgressDialog(getParent());
		progress.setMessage("Loading...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}

	private void showProgress(String message) {
		progress.setMessage(message + "...");
	}

	private void hideProgress() {
		progress.dismiss();
	}

	/**
	 * Reports a connection unless the active network is missing or not connecting. In that case it
	 * also writes the empty-list text and shows a toast, so it must run on the main thread. Any
	 * exception during the check counts as connected.
	 */
	private boolean isNetwork() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() == null
					|| !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
				text_loading.setText("No Network Connection");
				Toast.makeText(getApplicationContext(),
						"No Network Connection", Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	protected class RouteAlertTask extends
			AsyncTask<String, Integer, Boolean> {

		private boolean isNetworkAvailable;
		private Date serverResponseTime = null;
		// Handed to the adapter on the main thread, where the list is told of the change.
		private ArrayList<RouteAlert> alerts = null;
		@SuppressWarnings("unused")
		private boolean hasAlerts;

		public RouteAlertTask() {}

		// The check touches views and shows a toast, so it runs on the main thread.
		protected void onPreExecute() {
			isNetworkAvailable = isNetwork();
		}

		protected Boolean doInBackground(String... params) {
			// When the network is down or the fetch throws, alerts stays null and the adapter
			// keeps its previous items. The method returns true in every case, so the result
			// carries no meaning.
			ArrayList<RouteAlert> items = new ArrayList<RouteAlert>();
			try {
				if (isNetworkAvailable) {
					RouteAlertDataSource alert = new RouteAlertDataSource();
					// With two parameters, the second is parsed as a boolean that chooses whether
					// to force a server load.
					if (params.length == 2)
						items = alert.getRouteAlerts(getApplicationContext(),
								params[0], Boolean.parseBoolean(params[1]));
					else
						items = alert
								.getRouteAlerts(getApplicationContext(),
										params[0]);
					// Reads the static timestamp the data source kept from the last parsed
					// response; it is null if no response has been parsed in this process.
					serverResponseTime = alert.getLastUpdate();

					alerts = items;
				}
			} catch (Exception ex) {
				Log.e(TAG_ROUTE_ALERT_ACTIVITY, "Error:" + ex.getMessage());
			}
			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Without a network only the messages change; the list keeps whatever adapter it
				// already had.
				if (!isNetworkAvailable) {
					Toast.makeText(getApplicationContext(),
							"Data could not be downloaded from the server",
							Toast.LENGTH_LONG).show();
					text_loading.setText("No Network");
				} else {
					showProgress("Rendering");
					if (alerts != null)
						adapter.setItems(alerts);
					// Setting the adapter and then notifying it makes the list redraw with the new
					// items.
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();

					String updateText = Helper.GetDateString(
							serverResponseTime, "MMM dd yyyy hh:mm a");
					// An empty formatted string clears the label instead of showing a bare "Last
					// Update:" prefix.
					if (updateText.equals(""))
						text_last_update.setText("");
					else
						text_last_update.setText("Last Update: " + updateText);
				}
				hideProgress();
			} catch (Exception ex) {
				Log.e(TAG_ROUTE_ALERT_ACTIVITY, "Error:" + ex.getMessage());
				text_last_update.setText("");
				hideProgress();
			}
			hideProgress();
		}
	}
}
