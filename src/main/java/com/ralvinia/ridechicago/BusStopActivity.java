/*
 * Lists the stops of one bus route in one direction, inside a TabGroupActivity, and opens a stop's
 * schedule when a stop is tapped. onCreate reads the route from the launching intent and gets
 * direction names in one of two ways: it derives them from a code, or RouteDirectionTask fetches
 * them in the background. InitDirection then labels the two direction buttons and calls
 * loadListViewData, which uses stops cached in PreferenceManager or else starts a RestTask
 * download. The download's reply comes back as a broadcast to receiver, which parses the XML,
 * fills the adapter and refreshes the cache. One shared ProgressDialog field is created by
 * showProgress() and then updated or dismissed by the other steps.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;

/**
 * Runs as a child of a TabGroupActivity: dialogs are attached to getParent() and the schedule
 * screen is started through the parent, so getParent() must be non-null for these calls.
 */
public class BusStopActivity extends Activity {

	/**
	 * Action name that RestTask broadcasts on and receiver listens for; the two must match for a
	 * download to reach the list.
	 */
	private static final String BUS_STOP_ACTION = "com.ralvinia.ridechicago.BUSSTOP";
	private static final String TAG_BUS_STOP_ACTIVITY = "BUS_STOP_ACTIVITY";

	private EditText text_filter;
	private ListView list;
	private BusStopAdapter adapter;

	private Button button_left;
	private Button button_right;
	private ImageView button_refresh;

	/**
	 * Tracks whether receiver is registered, so that it is never registered twice and never
	 * unregistered while not registered.
	 */
	public boolean isReceiverRegistered = false;
	private boolean isConnectionToServerFailed = false;
	/**
	 * Set at the end of onCreate, so the first onResume after creation skips the favourites
	 * reload.
	 */
	private boolean isFirstLoad = false;
	private ProgressDialog progress;
	private boolean isRunning = false;

	private String selectedDirection, selectedRouteId, selectedRouteName;
	/**
	 * selectedDirectionIndex is 0 for the left button and 1 for the right. selectedDirectionCode
	 * comes from the intent, where 0 means the directions must be downloaded.
	 */
	private int selectedDirectionIndex, selectedDirectionCode;
	private ArrayList<String> directions;

	private TextView text_loading;

	private OnItemClickListener list_item_click_event = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The progress dialog is dismissed after the try block, whether or not the schedule
			// screen starts.
			try {
				showProgress();
				if (text_filter.getVisibility() == View.VISIBLE)
					hideKeyPad();
				text_filter.setVisibility(View.GONE);

				BusStop item = adapter.getItem(position);

				// Stop and route details travel as extras, so the schedule screen needs no lookup;
				// it is started through the parent tab group so it opens within the same tab.
				Intent myIntent = new Intent(getParent(),
						BusScheduleActivity.class);
				myIntent.putExtra("ASSET_ROUTE_ID", selectedRouteId);
				myIntent.putExtra("ASSET_ROUTE_DIRECTION",
						selectedDirection);
				myIntent.putExtra("ASSET_STOP_ID", item.StopId);
				myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
				myIntent.putExtra("ASSET_ROUTE_NAME",
						selectedRouteName);
				myIntent.putExtra("ASSET_IS_FAV", item.IsFavourite);
				myIntent.putExtra("ASSET_STOP_LAT", item.Lat);
				myIntent.putExtra("ASSET_STOP_LON", item.Lon);
				((TabGroupActivity) getParent()).startChildActivity(
						"BusScheduleActivity", myIntent);
			} catch (Exception ex) {
				Log.v(TAG_BUS_STOP_ACTIVITY, "Error: " + ex.getMessage());
			}
			hideProgress();
		}
	};

	/**
	 * Guards the back handler, because both the down and the up touch events reach it and finish
	 * should run once.
	 */
	boolean isFinishCalled = false;
	private OnTouchListener button_back_event = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!isFinishCalled) {
						System.gc();
						adapter.clear();
						BusStopActivity.this.finish();
						isFinishCalled = true;
					}
				}
			} catch (Exception ex) {
			}
			// Returns false so the touch is not consumed.
			return false;
		}
	};

	private OnClickListener button_left_event = new View.OnClickListener() {

		public void onClick(View v) {
			// A click on the button that is already selected does nothing, which avoids reloading
			// the same direction.
			if (!v.isSelected()) {

				// The index is read again by InitDirection, so a later refresh keeps the side the
				// user picked.
				selectedDirectionIndex = 0;
				showProgress();
				selectedDirection = (String) button_left.getText();
				adapter.setRouteDirection(selectedDirection);
				loadListViewData();
				v.setBackgroundResource(R.drawable.button_underline_small_np);
				button_right.setBackgroundResource(R.drawable.button_transparent_np);
				v.setSelected(true);
				button_right.setSelected(false);
			}
		}
	};

	private OnClickListener button_right_event = new View.OnClickListener() {

		public void onClick(View v) {
			if (!v.isSelected()) {
				selectedDirectionIndex = 1;
				showProgress();
				selectedDirection = (String) button_right.getText();
				adapter.setRouteDirection(selectedDirection);
				loadListViewData();
				v.setBackgroundResource(R.drawable.button_underline_small_np);
				button_left.setBackgroundResource(R.drawable.button_transparent_np);
				v.setSelected(true);
				button_left.setSelected(false);
			}
		}
	};

	private OnClickListener button_refresh_event = new View.OnClickListener() {

		public void onClick(View v) {
			showProgress();
			// Downloads the directions again; onPostExecute then calls InitDirection, which
			// reloads the stops for the current direction index.
			RouteDirectionTask task = new RouteDirectionTask(v.getContext());
			task.execute(selectedRouteId);
		}
	};

	private OnClickListener button_toggle_search_event = new View.OnClickListener() {

		public void onClick(View v) {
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

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// On each keystroke the full cached list is reloaded before the filter is applied, so
			// deleting characters can bring back stops that an earlier filter removed. Once the
			// filter starts, the empty-view text becomes "No Stops" for the case where nothing
			// matches.
			text_loading.setText("Loading...");
			retreiveDataFromLocal();
			adapter.notifyDataSetChanged();
			adapter.getFilter().filter(s);
			text_loading.setText("No Stops");
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Callback from MyLocation once a fix arrives, or with null when none does. It fills in each
	 * stop's distance from the device and sorts the stops with BusStop's natural ordering.
	 */
	MyLocation.MyLocationResult locationResult = new MyLocation.MyLocationResult() {
		public void gotLocation(Location location) {
			if (location != null) {
				try {
					showProgress("Acquiring Stops");
					ArrayList<BusStop> data = adapter.getAllItems();
					for (int index = 0; index < data.size(); index++) {
						BusStop item = data.get(index);
						Location dest = new Location("end" + index);
						dest.setLongitude(item.Lon);
						dest.setLatitude(item.Lat);

						float distance = location.distanceTo(dest);
						// Converts metres to miles; for example, 1609 m × 0.000621371 gives about
						// 1.0 mile.
						double distanceInMiles = distance * 0.000621371;
						item.DistanceFromCurrent = distanceInMiles;
					}
					Collections.sort(data);

					// The sorted list replaces the adapter's items, and showDistance switches the
					// rows to show the computed miles.
					adapter.clear();
					adapter.setItems(data);
					adapter.showDistance();
					showProgress("Rendering");
					adapter.notifyDataSetChanged();
				} catch (Exception ex) {
					Log.v(TAG_BUS_STOP_ACTIVITY, ex.getMessage() + "");
				}
			}
			// Runs even for a null location, so the dialog opened by the nearby-stops button is
			// always closed.
			hideProgress();
		}
	};

	private MyLocation myLocation;

	private OnClickListener button_nearbystops_event = new OnClickListener() {
		public void onClick(View v) {
			try {
				showProgress();
				showProgress("Acquiring Location");
				boolean isNetworkAvailable = isNetwork();
				// A false return means no location could be requested, so the dialog is closed at
				// once and the user is told to enable GPS. A true return leaves the dialog open
				// until locationResult is called.
				if (!myLocation.getLocation(v.getContext(), locationResult,
						isNetworkAvailable)) {
					hideProgress();
					Toast.makeText(v.getContext(),
							"Enable GPS location service on your device",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				Log.v(TAG_BUS_STOP_ACTIVITY, "Error: " + ex.getMessage());
				hideProgress();
			}

		}
	};

	/**
	 * Receives the download started by retreiveDataFromServer. The raw body arrives in the
	 * "httpResponse" extra and may be null when the request failed.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String response;
			response = intent.getStringExtra("httpResponse");

			try {
				showProgress("Parsing");
				SAXParserFactory fac = SAXParserFactory.newInstance();
				// keep external entities of the server response unresolved
				try {
					fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
					fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception featureEx) {
					// feature not supported by this parser
				}
				SAXParser parser = fac.newSAXParser();
				BusStopHandler handler = new BusStopHandler();
				parser.parse(new InputSource(new StringReader(response)),
						handler);
				// Parsed stops replace the current items, favourites are marked, and the result is
				// saved as the cache for selectedDirection, so the next loadListViewData for this
				// direction skips the network.
				adapter.clear();
				for (BusStop item : handler.getParsedItems()) {
					adapter.add(item);
				}
				adapter.setFavouriteFlags(DataSourceManager
						.getFavouriteStops(context));
				saveData();
				showProgress("Rendering");
				adapter.notifyDataSetChanged();
				// An empty result shows the server's error message if the handler found one,
				// otherwise "No Stops".
				if (adapter.getCount() == 0) {
					if (handler.hasError())
						text_loading.setText(handler.Error.ErrorMessage);
					else
						text_loading.setText("No Stops");
				}

			} catch (Exception ex) {
				// A null response makes the StringReader constructor throw, so that case lands
				// here and shows "Connection Failed"; any other parse failure shows "Server
				// Error".
				if (response == null)
					text_loading.setText("Connection Failed");
				else
					text_loading.setText("Server Error");
				isConnectionToServerFailed = false;
				Log.v(TAG_BUS_STOP_ACTIVITY, "**Error:" + ex.getMessage());
			}
			hideProgress();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bus_stops);
		// A progress dialog opens before any loading starts, and the later steps change its
		// message or dismiss it.
		showProgress();

		button_left = (Button) findViewById(R.id.button_left);
		button_right = (Button) findViewById(R.id.button_right);
		list = (ListView) findViewById(R.id.list);
		text_filter = (EditText) findViewById(R.id.search_box);
		TextView text_title = (TextView) findViewById(R.id.text_title);
		ImageView button_toggle_Search = (ImageView) findViewById(R.id.button_search);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		ImageView button_nearbystops = (ImageView) findViewById(R.id.button_nearbystops);
		button_nearbystops.setOnClickListener(button_nearbystops_event);

		text_loading = (TextView) findViewById(R.id.empty_list_title);
		text_loading.setText("Loading...");
		text_filter.addTextChangedListener(text_filter_watcher_event);
		text_filter.clearFocus();
		// Hides the soft keyboard 200 ms after creation, once the window has a token; hiding it
		// immediately could run before the window is attached.
		text_filter.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(text_filter.getWindowToken(), 0);
			}
		}, 200);

		button_right.setOnClickListener(button_right_event);
		button_left.setOnClickListener(button_left_event);

		list.setEmptyView(findViewById(R.id.empty_list_view));
		list.setOnItemClickListener(list_item_click_event);
		button_back.setOnTouchListener(button_back_event);
		button_toggle_Search.setOnClickListener(button_toggle_search_event);

		button_refresh = (ImageView) findViewById(R.id.button_refresh);
		button_refresh.setOnClickListener(button_refresh_event);

		// get route info from intent
		selectedRouteId = getIntent().getStringExtra("ASSET_ROUTE_ID");
		selectedRouteName = getIntent().getStringExtra(
				"ASSET_ROUTE_NAME");
		selectedDirectionCode = getIntent().getIntExtra(
				"ASSET_ROUTE_DIRECTION", 0);
		text_title.setText(selectedRouteId);

		try {

			BusRoute route = new BusRoute();
			route.RouteName = selectedRouteName;
			route.RouteNumber = selectedRouteId;
			adapter = new BusStopAdapter(this, route);
			list.setAdapter(adapter);
			list.setEmptyView(findViewById(R.id.empty_list_layout));

			// Code 0 means the directions are unknown and are fetched in the background. Code 1
			// gives Northbound/Southbound, and any other code gives Eastbound/Westbound.
			if (selectedDirectionCode == 0) {
				RouteDirectionTask task = new RouteDirectionTask(this);
				task.execute(selectedRouteId);
			} else {
				InitDirectionCode(selectedDirectionCode);
			}
		} catch (Exception ex) {
			Log.v(TAG_BUS_STOP_ACTIVITY, "Error: " + ex.getMessage());
		}
		// Created after the adapter and listeners are set up, and used only by the nearby-stops
		// button.
		myLocation = new MyLocation(this);
		isFirstLoad = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the route under the same keys that onCreate reads from the launching intent.
		outState.putString("ASSET_ROUTE_ID", selectedRouteId);
		outState.putString("ASSET_ROUTE_NAME", selectedRouteName);
		outState.putInt("ASSET_ROUTE_DIRECTION", selectedDirectionCode);
		// to save the state
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		text_filter.removeTextChangedListener(text_filter_watcher_event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Later resumes reload the list only while PreferenceManager.IsFavouritesModified is set,
		// so favourite stars changed elsewhere are shown here.
		if (isFirstLoad) {
			isFirstLoad = false;
		} else if (PreferenceManager.IsFavouritesModified) {
			if (!isFirstLoad)
				loadListViewData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here means a download that finishes while the screen is paused is not
		// received, and onResume does not register again.
		unregisterBroadcastReceiver();
	}

	/**
	 * Uses the local cache first and goes to the server only when it yields no stops.
	 */
	private void loadListViewData() {
		try {
			retreiveDataFromLocal();
			if (adapter.getCount() == 0) {
				retreiveDataFromServer();
			} else {
				// With cached data shown, any pending download receiver is dropped, so a late
				// reply cannot overwrite the list.
				unregisterBroadcastReceiver();
				// Favourite flags are cleared and then set again so that stops which lost their
				// favourite status are unmarked.
				if (PreferenceManager.IsFavouritesModified) {
					adapter.clearFavouriteFlags();
					adapter.setFavouriteFlags(DataSourceManager
							.getFavouriteStops(getApplicationContext()));
				}
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (adapter.getCount() == 0)
					text_loading.setText("No Stops");
				hideProgress();
			}
		} catch (Exception ex) {
			hideProgress();
			Toast.makeText(getApplicationContext(),
					"Data could not be downloaded from the server",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void saveData() {
		PreferenceManager.saveBusStops(getApplicationContext(),
				adapter.getAllItems(), selectedDirection);
	}

	private void retreiveDataFromLocal() {
		// With no direction chosen yet the adapter is left as it is.
		if (selectedDirection != null)
			adapter.setItems(PreferenceManager.getBusStops(
					getApplicationContext(), selectedDirection));
	}

	private void retreiveDataFromServer() {
		// isNetwork has already closed the dialog and shown the offline message when it returns
		// false; the else branch closes it again.
		if (isNetwork()) {
			// Unregisters before registering so the receiver is never registered twice, and
			// registers before the task starts so its broadcast cannot be missed.
			unregisterBroadcastReceiver();
			registerReceiver(receiver, new IntentFilter(BUS_STOP_ACTION));
			isReceiverRegistered = true;

			showProgress("Downloading");
			try {
				String url = AppSettings.GetBusStopUrl(selectedRouteId,
						selectedDirection);
				HttpGet restRequest = new HttpGet(new URI(url));

				RestTask task = new RestTask(this, BUS_STOP_ACTION);
				task.execute(restRequest);

			} catch (URISyntaxException ex) {
				// do nothing
			} catch (Exception ex) {
				// do nothing
			}
		} else {
			hideProgress();
		}

	}

	public void unregisterBroadcastReceiver() {
		try {
			// unregisterReceiver throws for a receiver that is not registered, so the flag decides
			// whether to call it.
			if (isReceiverRegistered) {
				unregisterReceiver(receiver);
				isReceiverRegistered = false;
			}
		} catch (Exception e) {
			Log.v(TAG_BUS_STOP_ACTIVITY, e.getMessage());
		}
	}

	private void InitDirectionCode(int directionCode) {
		ArrayList<String> directions = new ArrayList<String>();
		if (directionCode == 1) {
			directions.add("Northbound");
			directions.add("Southbound");
		} else {
			directions.add("Eastbound");
			directions.add("Westbound");
		}

		InitDirection(directions);
	}

	/**
	 * Reduces a list of exactly four direction names to one name per compass point; lists of any
	 * other size are returned unchanged. Names equal to north, south, east or west (ignoring case
	 * and outer spaces) are kept first.
	 */
	private ArrayList<String> Cleanup(ArrayList<String> directions) {
		ArrayList<String> list;
		if (directions.size() == 4) {
			list = new ArrayList<String>();
			for (String dir : directions) {
				String temp = dir.toLowerCase().trim();
				if (temp.equals("north"))
					list.add(dir);
				else if (temp.equals("south"))
					list.add(dir);
				else if (temp.equals("east"))
					list.add(dir);
				else if (temp.equals("west"))
					list.add(dir);
			}
			if (list.size() < directions.size() % 2) {
				for (String dir : directions) {
					String temp = dir.toLowerCase().trim();
					if (temp.startsWith("north") && !list.contains("north"))
						list.add(dir);
					else if (temp.startsWith("south")
							&& !list.contains("south"))
						list.add(dir);
					else if (temp.startsWith("east") && !list.contains("east"))
						list.add(dir);
					else if (temp.startsWith("west") && !list.contains("west"))
						list.add(dir);
					else
						list.add(dir);
				}
			}
			// When no exact names were found, the first name starting with each compass word is
			// kept. For example, [Northbound, Northbound Express, Southbound, Southbound Express]
			// becomes [Northbound, Southbound], because the second name of each pair finds its
			// prefix already in the list.
			if (list.size() == 0) {
				for (String dir : directions) {
					String temp = dir.toLowerCase().trim();
					if (temp.startsWith("north")
							&& !ArrayItemStartsWith(list, "north"))
						list.add(dir);
					else if (temp.startsWith("south")
							&& !ArrayItemStartsWith(list, "south"))
						list.add(dir);
					else if (temp.startsWith("east")
							&& !ArrayItemStartsWith(list, "east"))
						list.add(dir);
					else if (temp.startsWith("west")
							&& !ArrayItemStartsWith(list, "west"))
						list.add(dir);
				}
			}

			// Falls back to the original four names if the reduction left nothing.
			if (list.size() > 0)
				return list;
		}
		return directions;

	}

	/**
	 * Case-insensitive prefix test over the names already kept, used to allow one entry per
	 * compass point.
	 */
	private boolean ArrayItemStartsWith(ArrayList<String> items, String item) {
		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).toLowerCase()
					.startsWith(item.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * An empty list shows an error dialog on the grandparent activity and stops. Otherwise the
	 * first name labels the left button, and the second labels the right button, which is hidden
	 * when there is only one name.
	 */
	private void InitDirection(ArrayList<String> directions) {
		ArrayList<String> list = Cleanup(directions);
		if (list.size() == 0) {
			new AlertDialog.Builder(getParent().getParent())
					.setTitle("Server Error!")
					.setMessage(
							"An error occurred while downloading bus directions.")
					.setNeutralButton("OK", null).show();
			hideProgress();
			text_loading.setText("Server Error");
		} else {
			button_left.setText(list.get(0));

			if (list.size() == 1) {
				button_right.setVisibility(View.INVISIBLE);
			} else {
				button_right.setVisibility(View.VISIBLE);
				button_right.setText(list.get(1));
			}

			// Only index 0 sets selectedDirection from the new list; with index 1 the right button
			// is marked selected and selectedDirection keeps its current value.
			if (selectedDirectionIndex == 0) {
				selectedDirection = list.get(0);
				button_left.setSelected(true);
				button_left
						.setBackgroundResource(R.drawable.button_underline_small_np);
			} else {
				button_right.setSelected(true);
				button_right
						.setBackgroundResource(R.drawable.button_underline_small_np);
			}

			// Hands the new direction list to PreferenceManager.clearBusStops before
			// loadListViewData reads the cache.
			PreferenceManager.clearBusStops(getApplicationContext(), list);
			adapter.setRouteDirection(selectedDirection);
			loadListViewData();
		}
	}

	protected class RouteDirectionTask extends
			AsyncTask<String, Integer, ArrayList<String>> {

		private Context mContext;

		public RouteDirectionTask(Context context) {
			mContext = context;
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			// Writes the shared directions field, which onPostExecute reads. The route id comes
			// from the selectedRouteId field, and any exception leaves the field as an empty list.
			directions = new ArrayList<String>();
			try {

				BusDirectionHandler handler = new BusDirectionHandler();
				directions = handler.getRouteDirections(selectedRouteId);

			} catch (Exception e) {

			}

			return directions;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);

			// An empty list counts as a download failure and shows "Download Error"; otherwise
			// InitDirection sets up the buttons and loads the stops.
			if (directions.size() == 0) {
				text_loading.setText("Download Error");
				Toast.makeText(mContext,
						"Data could not be downloaded from the server",
						Toast.LENGTH_SHORT).show();
				isConnectionToServerFailed = true;
				hideProgress();
			} else {
				isConnectionToServerFailed = false;
				InitDirection(directions);
			}

		}

	}

	private void showKeyPad() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Without a focused view, the input is toggled at window level; otherwise it is shown for
		// the focused view.
		if (getCurrentFocus() == null) {
			inputMethodManager.toggleSoftInput(2, 0);
		} else {
			inputMethodManager.showSoftInput(getCurrentFocus(), 2);
		}
	}

	private void hideKeyPad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() == null) {
			// Without a focused view, the window's own token is passed.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		} else {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void showProgress() {
		// Each call creates a new dialog on the parent activity and replaces the field. The String
		// overload and hideProgress act on the latest dialog, so one of them run before any
		// showProgress() call would find the field null.
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}

	private void showProgress(String text) {
		progress.setMessage(text + "...");
	}

	private void hideProgress() {
		progress.dismiss();
	}

	/**
	 * Going offline has side effects: the dialog is closed, the empty-view text changes and a
	 * toast appears. If the check itself throws, the method reports the network as available.
	 */
	private boolean isNetwork() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo == null || !activeNetInfo.isConnected()) {
				hideProgress();
				text_loading.setText("No Network Connection");
				Toast.makeText(getApplicationContext(),
						"No Network Connection", Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (Exception ex) {

		}
		return true;
	}
}
