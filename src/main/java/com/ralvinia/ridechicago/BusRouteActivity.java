/*
 * Lists bus routes in a filterable list. Routes come from saved preferences first and are
 * downloaded only when none are stored or when the user taps refresh. A download runs a RestTask
 * given BUS_ROUTE_ACTION. The receiver registered for that action reads the httpResponse extra,
 * parses it with BusRouteHandler, refills the adapter, saves the routes and hides the progress
 * dialog. Typing in the search box reloads the saved routes and filters them, and tapping a route
 * opens BusStopActivity inside the parent TabGroupActivity.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;

public class BusRouteActivity extends Activity {

	private static final String TAG_BUS_ROUTE_ACTIVITY = "BUS_ROUTE_ACTIVITY";
	/**
	 * The same string is passed to RestTask and to the receiver's filter, and both must match for
	 * the download result to arrive.
	 */
	private static final String BUS_ROUTE_ACTION = "com.ralvinia.ridechicago.MAIN";
	private ProgressDialog progress;
	private ListView list;
	private EditText text_filter;
	private ImageView button_refresh;
	private BusRouteAdapter adapter;
	private TextView text_loading;
	/**
	 * Tracks registration so unregisterReceiver runs at most once per registration, since
	 * unregistering a receiver that is not registered throws.
	 */
	public boolean isReceiverRegistered = false;
	private boolean isFirstLoad = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bus_routes);
		// The progress dialog is shown before any views are bound. The load paths below dismiss it
		// through hideProgress, including the no-network path inside isNetwork.
		showProgress();

		// initialization
		list = (ListView) findViewById(R.id.list);
		text_loading = (TextView) findViewById(R.id.empty_list_title);
		text_filter = (EditText) findViewById(R.id.search_box);
		ImageView button_toggle_search = (ImageView) findViewById(R.id.button_search);
		button_refresh = (ImageView) findViewById(R.id.button_refresh);
		text_loading.setText("Loading...");
		text_filter.clearFocus();
		// Hiding the keyboard waits 200 ms so the window token exists, which keeps the soft
		// keyboard from covering the list at start.
		text_filter.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(text_filter.getWindowToken(),
						0);
			}
		}, 200);

		// events

		text_filter.addTextChangedListener(text_filter_watcher_event);
		button_toggle_search.setOnClickListener(button_toggle_search_event);
		button_refresh.setOnClickListener(button_refresh_event);

		// list initialization
		adapter = new BusRouteAdapter(this);
		// This view is shown in place of the list while the adapter has no rows.
		list.setEmptyView(findViewById(R.id.empty_list_layout));
		list.setOnItemClickListener(list_item_click_event);

		// data load
		loadListViewData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is removed on pause, so a response broadcast after the screen pauses is not
		// handled here.
		unregisterBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the watcher stops text-change callbacks from reaching a destroyed activity.
		text_filter.removeTextChangedListener(text_filter_watcher_event);
	}

	// event handles

	private OnItemClickListener list_item_click_event = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			try {
				showProgress();
				// The keyboard is hidden only while the search box is visible.
				if (text_filter.getVisibility() == View.VISIBLE) {
					hideKeyPad();
				}

				// get bus route
				BusRoute item = adapter.getItem(position);
				// create new activity
				Intent myIntent = new Intent(getParent(), BusStopActivity.class);
				// The extras carry the route number and name, with the direction fixed at 0.
				myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
				myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
				myIntent.putExtra("ASSET_ROUTE_DIRECTION", 0);
				((TabGroupActivity) getParent()).startChildActivity(
						"BusStopActivity", myIntent);
			} catch (Exception e) {
				Log.e(TAG_BUS_ROUTE_ACTIVITY, "Error: " + e.getMessage());
			}
			// Placed after the catch, so the dialog shown at the start of the tap is dismissed
			// even when starting the child activity fails.
			hideProgress();
		}
	};

	private int getBusDirectionCode(String route) {
		int direction = 0;
		TrainStopDataSource datasource = null;
		try {
			datasource = new TrainStopDataSource(getApplicationContext());
			datasource.open();
			direction = datasource.getBusDirection(route);
			datasource.close();
		} catch (Exception e) {
			if (datasource != null) {
				datasource.close();
			}
			e.printStackTrace();
		}
		return direction;
	}

	private OnClickListener button_refresh_event = new OnClickListener() {
		public void onClick(View v) {
			text_loading.setText("Loading...");
			showProgress();
			// Refresh always queries the server. The local rows are replaced only when a response
			// arrives.
			retreiveDataFromServer();
		}
	};

	private OnClickListener button_toggle_search_event = new View.OnClickListener() {
		public void onClick(View view) {
			// Toggles the search box between GONE and VISIBLE. When showing it, the box takes
			// focus before the keypad is requested, so the keyboard targets it.
			if (text_filter.getVisibility() == View.GONE) {
				text_filter.setVisibility(View.VISIBLE);
				text_filter.setFocusable(true);
				text_filter.requestFocus();
				text_filter.requestFocusFromTouch();
				showKeyPad();
			} else {
				hideKeyPad();
				text_filter.setVisibility(View.GONE);
			}
		}
	};

	private TextWatcher text_filter_watcher_event = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each keystroke reloads the full saved list before filtering, so shortening the query
			// widens the results again. Filtering is asynchronous, so "No Routes" is set right
			// away but is visible only if the list ends up empty.
			text_loading.setText("Loading...");
			retreiveDataFromLocal();
			adapter.notifyDataSetChanged();
			adapter.getFilter().filter(s);
			text_loading.setText("No Routes");
		}
	};

	public void unregisterBroadcastReceiver() {
		try {
			if (isReceiverRegistered == true) {
				unregisterReceiver(receiver);
				isReceiverRegistered = false;
			}
		} catch (Exception e) {
			Log.v(TAG_BUS_ROUTE_ACTIVITY, e.getMessage());
		}
	}

	// data load

	private void loadListViewData() {
		try {
			isFirstLoad = true;
			// Local data decides the path. With no saved routes, for example on first launch or
			// after the cache is cleared, the server is queried. Otherwise the saved list is bound
			// at once and any pending receiver is removed.
			retreiveDataFromLocal();
			if (adapter.getCount() == 0) {
				retreiveDataFromServer();
			} else {
				unregisterBroadcastReceiver();
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				hideProgress();
			}
		} catch (Exception e) {
			Log.v(TAG_BUS_ROUTE_ACTIVITY, "Error: " + e.getMessage());
		}
	}

	private void saveData() {
		// Persists the downloaded routes so the next load can skip the server.
		PreferenceManager.saveBusRoutes(getApplicationContext(),
				adapter.getAllItems());
	}

	private void retreiveDataFromLocal() {
		// get local data
		adapter.setItems(PreferenceManager
				.getBusRoutes(getApplicationContext()));
	}

	private void retreiveDataFromServer() {
		// With no network nothing is registered, because isNetwork has already hidden the progress
		// dialog and shown a message.
		if (isNetwork() == true) {
			// Any earlier registration is removed before registering, and registration happens
			// before the task starts, so the response broadcast cannot arrive with no listener.
			unregisterBroadcastReceiver();
			isReceiverRegistered = true;
			registerReceiver(receiver, new IntentFilter(BUS_ROUTE_ACTION));
			try {
				HttpGet restRequest = new HttpGet(new URI(
						AppSettings.GetBusRouteUrl()));
				RestTask task = new RestTask(this, BUS_ROUTE_ACTION);
				task.execute(restRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"*Data could not be downloaded from the server",
						Toast.LENGTH_SHORT).show();
				text_loading.setText("Download Error" + e.getMessage());
			}
		}
	}

	// broadcast actions
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String postString = intent.getStringExtra("httpResponse");
			try {
				// A missing httpResponse extra is treated as a server error.
				if (postString != null) {
					// create parser
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser p = factory.newSAXParser();
					BusRouteHandler parser = new BusRouteHandler();
					p.parse(new InputSource(new StringReader(postString)),
							parser);

					// update data
					adapter.clear();
					for (BusRoute item : parser.getParsedItems()) {
						adapter.add(item);
					}
					// set list adapter
					saveData();
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					if (adapter.getCount() == 0)
						text_loading.setText("No Routes");
				} else {
					Toast.makeText(getApplicationContext(),
							"Data could not be downloaded from the server",
							Toast.LENGTH_SHORT).show();
					text_loading.setText("Server Error");
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Data could not be downloaded from the server",
						Toast.LENGTH_SHORT).show();
				text_loading.setText("Download Error");
				Log.e(TAG_BUS_ROUTE_ACTIVITY, "Error: " + e.getMessage());
			}
			// Runs after the try and its catches, so the dialog is dismissed on every branch of
			// this handler.
			hideProgress();
		}
	};

	// common methods

	private void showKeyPad() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// With no focused view, toggleSoftInput forces the keyboard open. Otherwise the keyboard
		// is shown for the focused view.
		if (getCurrentFocus() == null) {
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);
		} else {
			inputMethodManager.showSoftInput(getCurrentFocus(),
					InputMethodManager.SHOW_FORCED);
		}
	}

	private void hideKeyPad() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() == null) {
			// Falls back to the decor view's window token when nothing has focus.
			inputMethodManager.hideSoftInputFromWindow(getWindow()
					.getDecorView().getWindowToken(), 0);
		} else {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	private void showProgress() {
		// Each call creates a new dialog on the parent activity, and hideProgress dismisses only
		// the most recent one.
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.show();
	}

	private void hideProgress() {
		progress.dismiss();
	}

	private boolean isNetwork() {
		// Starts as true, and a failure while querying connectivity also counts as connected, so
		// the download is still attempted. Only a missing or disconnected active network returns
		// false, after hiding the progress dialog and showing "No Network Connection".
		boolean status = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((cm.getActiveNetworkInfo() != null)
					&& (cm.getActiveNetworkInfo().isConnected()))
				status = true;
			else {
				hideProgress();
				text_loading.setText("No Network Connection");
				Toast.makeText(getApplicationContext(),
						"No Network Connection", Toast.LENGTH_SHORT).show();
				status = false;
			}
		} catch (Exception ex) {
			status = true;
		}
		return status;
	}
}
