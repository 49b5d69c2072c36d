/*
 * Shows live arrival predictions for one saved group of bus and train stops in a two-level
 * expandable list, with groups as stops and predictions as rows. Each onResume or refresh press
 * runs retreiveDataFromServer, which checks connectivity, clears the adapter, starts a background
 * server-time fetch, then starts one bus download and one train download per train stop. Each
 * AsyncTask fetches XML over HTTP on a background thread, then parses it with SAX in onPostExecute
 * on the UI thread and adds rows to the shared adapter. All tasks share serverResponseTime as the
 * cutoff for stale predictions and share one progress dialog. A task built with isCheckRecords
 * true runs the final step that re-enables the controls and expands or sorts the groups.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;

public class GroupScheduleExpandableActivity extends Activity {

	private static final String	TAG_BUS_SCHEDULE_ACTIVITY	= "BUS_GROUP_SCHEDULE_ACTIVITY";

	private int									selectedGroupId;
	private String								selectedGroupName;
	/**
	 * Either empty or one or two parts separated by ";"; the parts become the two arguments of the
	 * bus prediction URL.
	 */
	private String								selectedBusStops;
	/**
	 * Entries separated by ";", each being a number or "number,name"; each entry becomes one train
	 * request.
	 */
	private String								selectedTrainStops;

	private GroupScheduleExpandableAdapter	adapter;
	private ExpandableListView					list;
	private ImageView							button_refresh;
	private ImageView							button_togglelistgroups;
	private boolean							isReceiverRegistered		= false;
	private ProgressDialog					progress;
	private TextView							text_loading;
	private TextView							text_progress;
	private boolean							isPreviousPageFav;
	/**
	 * Starts true, so the first press of the toggle button expands every group.
	 */
	private boolean							isCollapsed					= true;
	/**
	 * Reference time for dropping past predictions: reset to null before each load, then set by
	 * ServerTimeTask or, failing that, by the first parsed feed.
	 */
	private Date								serverResponseTime;
	private boolean							isFirstLoad;
	private RadioButton						radio_stops;
	private RadioButton						radio_time;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.group_schedule);

		list = (ExpandableListView) findViewById(R.id.list);
		button_refresh = (ImageView) findViewById(R.id.button_refresh);
		text_loading = (TextView) findViewById(R.id.empty_list_view);
		text_progress = (TextView) findViewById(R.id.text_progress);
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		TextView text_title = (TextView) findViewById(R.id.text_title);
		button_togglelistgroups = (ImageView) findViewById(R.id.button_togglelistgroups);

		radio_stops = (RadioButton) findViewById(R.id.radio_stops);
		radio_time = (RadioButton) findViewById(R.id.radio_time);

		// The dialog is opened before any data is requested and is dismissed by the first download
		// task to finish, or by isNetwork when offline.
		showProgress();

		// A fresh launch reads the group from the intent; a recreated activity reads the same keys
		// from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			selectedGroupId = getIntent().getIntExtra("ASSET_GROUP_ID", 0);
			selectedGroupName = getIntent().getStringExtra("ASSET_GROUP_NAME");
			selectedBusStops = getIntent().getStringExtra("ASSET_GROUP_BUS_STOPS");
			selectedTrainStops = getIntent().getStringExtra("ASSET_GROUP_TRAIN_STOPS");
		} else {
			selectedGroupId = savedInstanceState.getInt("ASSET_GROUP_ID", 0);
			selectedGroupName = savedInstanceState.getString("ASSET_GROUP_NAME");
			selectedBusStops = savedInstanceState.getString("ASSET_GROUP_BUS_STOPS");
			selectedTrainStops = savedInstanceState.getString("ASSET_GROUP_TRAIN_STOPS");
			isPreviousPageFav = savedInstanceState.getBoolean("DISPLAY_FAV_BACK_BUTTON", false);
		}
		text_title.setText("Groups > " + selectedGroupName);
		button_back.setOnClickListener(button_back_event);
		button_refresh.setOnClickListener(button_refresh_event);
		button_togglelistgroups.setOnClickListener(button_togglelistgroups_event);

		adapter = new GroupScheduleExpandableAdapter(this, list);
		list.setEmptyView(findViewById(R.id.empty_list_layout));
		list.setAdapter(adapter);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		isFirstLoad = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("ASSET_GROUP_ID", selectedGroupId);
		outState.putString("ASSET_GROUP_NAME", selectedGroupName);
		outState.putString("ASSET_GROUP_BUS_STOPS", selectedBusStops);
		outState.putString("ASSET_GROUP_TRAIN_STOPS", selectedTrainStops);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to the foreground, so predictions are downloaded again each time
		// the screen is shown.
		loadListViewData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onRadioButtonClicked(View view) {

		try {
			// Is the button now checked?
			boolean checked = ((RadioButton) view).isChecked();
			// Check which radio button was clicked
			switch (view.getId()) {
			// Regroups the rows with generateGroupNames(false) and hides the toggle button;
			// isCollapsed becomes false, so a later press of the toggle collapses first.
			case R.id.radio_time:
				if (checked) {
					adapter.generateGroupNames(false);
					adapter.notifyDataSetChanged();
					isCollapsed = false;
					button_togglelistgroups.setVisibility(View.GONE);
				}
				break;
			// Regroups the rows by stop and re-sorts them; the toggle shows only when there is
			// something to expand, e.g. 1 group hides it and 3 groups show it.
			case R.id.radio_stops:
				if (checked) {
					adapter.generateGroupNames(true);
					adapter.sortGroups();
					adapter.notifyDataSetChanged();
					if (adapter.getGroupCount() < 2) {
						button_togglelistgroups.setVisibility(View.GONE);
					} else {
						button_togglelistgroups.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		} catch (Exception ex) {
			Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + ex.getMessage());
		}
	}

	/**
	 * Refresh disables the radio buttons and hides the toggle; the finishing download step enables
	 * them again only if at least one group arrived.
	 */
	private void toggleFilterControls(boolean isVisible) {

		if (isVisible) {
			button_togglelistgroups.setVisibility(View.VISIBLE);
		} else {
			button_togglelistgroups.setVisibility(View.GONE);
		}

		radio_stops.setClickable(isVisible);
		radio_time.setClickable(isVisible);
	}

	private void loadListViewData() {
		retreiveDataFromServer();
	}

	private void retreiveDataFromServer() {
		// When offline, isNetwork has already hidden the dialog and shown the message, so nothing
		// is requested.
		if (isNetwork()) {
			// reset the data feed time to check for update time.
			serverResponseTime = null;
			downloadServerTime();

			// New rows arrive grouped by stop, so the radio selection is forced back to stops to
			// match.
			if (radio_time.isChecked()) {
				radio_time.setChecked(false);
				radio_stops.setChecked(true);
			}

			text_loading.setText("Loading...");
			isReceiverRegistered = true;
			showProgress("Downloading");

			try {
				adapter.clear();
				adapter.notifyDataSetChanged();

				String url = null;
				// Example: "A;B" gives GetBusPredictionUrl("A", "B") and "A" gives
				// GetBusPredictionUrl("A", "").
				if (selectedBusStops != null && !selectedBusStops.equals("")) {
					String[] parts = selectedBusStops.split(";");
					if (parts.length == 1) {
						url = AppSettings.GetBusPredictionUrl(parts[0], "");
					} else if (parts.length == 2) {
						url = AppSettings.GetBusPredictionUrl(parts[0], parts[1]);
					}

					DownloadBusSchedules busTask = new DownloadBusSchedules(true);
					busTask.execute(url);
				}

				if (selectedTrainStops != null && !selectedTrainStops.equals("")) {
					url = null;
					String[] stops = selectedTrainStops.split(";");
					for (int i = 0; i < stops.length; i++) {
						// Example: "40380,Loop;41320" starts two requests: the first has a null
						// name because "All" and "Loop" are treated as no filter, and the second
						// has only the number. A non-numeric first part makes parseInt throw, and
						// the catch below stops any remaining requests from starting.
						String[] parts = stops[i].split(",");

						if (parts.length == 1) {
							url = AppSettings.GetTrainPredictionUrl(null, Integer.parseInt(parts[0]));
						} else if (parts.length == 2) {
							if (parts[1].equalsIgnoreCase("All") || parts[1].equalsIgnoreCase("Loop")) {
								url = AppSettings.GetTrainPredictionUrl(null, Integer.parseInt(parts[0]));
							} else {
								url = AppSettings.GetTrainPredictionUrl(parts[1].trim(), Integer.parseInt(parts[0]));
							}
						}

						// Only the last train request runs the finishing step; request numbers are
						// 1-based and appear in the progress text.
						if (i == stops.length - 1) {
							DownloadTrainSchedules trainTask = new DownloadTrainSchedules(true, i + 1);
							trainTask.execute(url);
						} else {
							DownloadTrainSchedules trainTask = new DownloadTrainSchedules(i + 1);
							trainTask.execute(url);
						}
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + ex.getMessage());
				text_progress.setText("");
			}
		}
	}

	private void setUpdateTime(String time) {
		TextView text_last_update = (TextView) findViewById(R.id.text_last_update);
		text_last_update.setText(time);
	}

	private void showProgress() {
		// A new dialog is built on the parent activity's context on every call, and the String
		// overload only renames the current one.
		progress = new ProgressDialog(this.getParent());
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
	 * Shows a fresh dialog and locks the filter controls before reloading; they are unlocked by
	 * the finishing download step.
	 */
	private OnClickListener	button_refresh_event			= new OnClickListener() {
		public void onClick(View v) {

			try {
				showProgress();
				toggleFilterControls(false);
				retreiveDataFromServer();
			} catch (Exception ex) {
				hideProgress();
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + ex.getMessage());
			}
		}
	};

	/**
	 * Flips between expanding and collapsing all groups and swaps the arrow image to match the new
	 * state.
	 */
	private OnClickListener	button_togglelistgroups_event	= new OnClickListener() {
																		public void onClick(View v) {
																			try {
																				if (isCollapsed) {
																					adapter.expandAllGroups();
																					isCollapsed = false;
																					((ImageView) v)
																							.setImageResource(R.drawable.button_arrowup_selector);
																				} else {
																					adapter.collapseAllGroups();
																					isCollapsed = true;
																					((ImageView) v)
																							.setImageResource(R.drawable.button_arrowdown_selector);
																				}
																				adapter.notifyDataSetChanged();
																			} catch (Exception ex) {
																				ex.printStackTrace();
																			}
																		}
																	};

	/**
	 * Clears the rows before finishing; any exception is ignored, so it never blocks leaving the
	 * screen.
	 */
	private OnClickListener	button_back_event				= new OnClickListener() {
																		public void onClick(View v) {
																			try {
																				adapter.clear();
																				finish();
																			} catch (Exception ex) {

																			}
																		}
																	};

	private boolean isNetwork() {

		// Starts as true, so if the connectivity query itself throws, the load goes ahead as
		// though a network exists.
		boolean isNetworkAvailable = true;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null || !connectivityManager.getActiveNetworkInfo().isConnected()) {
				hideProgress();
				text_loading.setText("No Network Connection");
				Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT)
						.show();
				isNetworkAvailable = false;
			}
		} catch (Exception ex) {

		}
		return isNetworkAvailable;
	}

	/**
	 * Downloads the bus predictions for the group's bus stop URL; it is always built with
	 * isCheckRecords true, so it always runs the finishing step.
	 */
	private class DownloadBusSchedules extends AsyncTask<String, Integer, String> {

		private boolean	isCheckRecords	= false;

		public DownloadBusSchedules(boolean isCheckRecords) {
			this.isCheckRecords = isCheckRecords;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;

			try {
				HttpGet httpget = new HttpGet(new URI(params[0]));

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpresponse = httpclient.execute(httpget);

				ResponseHandler<String> handler = new BasicResponseHandler();
				response = handler.handleResponse(httpresponse);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * fileName holds the response body; when it is null, the StringReader throws and the catch
		 * below reports "Connection Failed".
		 */
		protected void onPostExecute(String fileName) {

			try {

				text_progress.setText("Retreiving Bus Schedule");
				showProgress("Parsing");

				// Create a SAX parser from SAXParserFactory
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser saxParser = spf.newSAXParser();
				// Create a new ContentHandler and parse the response with it
				BusScheduleHandler handler = new BusScheduleHandler();
				saxParser.parse(new InputSource(new StringReader(fileName)), handler);

				// Get Parsed Data
				for (BusSchedule item : handler.getParsedItems()) {
					// fall back to the feed time when the server time is unknown
					if (serverResponseTime == null) {
						serverResponseTime = item.CreationTime;
					}

					// Predictions earlier than the reference time are already past and are
					// skipped.
					if (item.ScheduleTime.before(serverResponseTime)) {
						continue;
					}

					// The same vehicle is kept only once per stop.
					if (adapter.isVehicleExists(item.StopId, item.VehicleId)) {
						continue;
					}
					adapter.add(item.StopId, item.StopName, convertBusSchedule(item));
				}

				adapter.setResponseTime(serverResponseTime);
				// With no rows at all, the empty view shows the feed's error message if it has
				// one, otherwise "No Arrival Times".
				if (adapter.getTotalChildrenCount() == 0) {
					if (handler.hasError()) {
						text_loading.setText(handler.Error.ErrorMessage);
					} else {
						text_loading.setText("No Arrival Times");
					}
				} else {
					adapter.setResponseTime(serverResponseTime);
				}

				showProgress("Rendering");
				adapter.notifyDataSetChanged();

				if (isCheckRecords) {
					text_progress.setText("");
					if (adapter.getGroupCount() > 0) {
						toggleFilterControls(true);

						// A single group is expanded at once and needs no toggle; two or more
						// groups are sorted instead.
						if (adapter.getGroupCount() == 1) {
							list.expandGroup(0);
							button_togglelistgroups.setVisibility(View.GONE);
						} else {
							adapter.sortGroups();
						}
						setUpdateTime("Updated at " + Helper.GetTimeString(serverResponseTime));
					}
				}
			} catch (Exception e) {

				if (fileName == null) {
					text_loading.setText("Connection Failed");
				} else {
					text_loading.setText("Server Error");
				}
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + e.getMessage());
				text_progress.setText("");
			}
			// Runs after both success and failure, so the dialog never stays open because of this
			// task.
			hideProgress();
		}
	}

	/**
	 * Copies a bus prediction into the shared row type; RouteType "B" marks it as bus, against "T"
	 * for train rows.
	 */
	private GroupSchedule convertBusSchedule(BusSchedule item) {
		GroupSchedule s = new GroupSchedule();
		s.CreationTime = item.CreationTime;
		s.DistanceToTravel = item.DistanceToTravel;
		s.Lat = item.Lat;
		s.Lon = item.Lon;
		s.RouteDestination = item.RouteDestination;
		s.RouteDirection = item.RouteDirection;
		s.RouteNumber = item.RouteNumber;
		s.RouteType = "B";
		s.ScheduleTime = item.ScheduleTime;
		s.StopId = item.StopId;
		s.StopName = item.StopName;
		s.StopType = item.Type;
		s.VehicleId = item.VehicleId;
		s.ScheduleTime = item.ScheduleTime;
		s.IsDelayed = item.IsDelayed;
		return s;
	}

	/**
	 * Unlike the bus mapping, RouteDirection and StopType are not set, RouteDestination comes from
	 * the destination stop name, and StopNameDescription is filled.
	 */
	private GroupSchedule convertTrainSchedule(TrainSchedule item) {
		GroupSchedule s = new GroupSchedule();
		s.CreationTime = item.CreationTime;
		s.DistanceToTravel = item.DistanceToTravel;
		s.Lat = item.Lat;
		s.Lon = item.Lon;
		s.RouteDestination = item.DestinationStopName;
		s.RouteNumber = item.RouteNumber;
		s.RouteType = "T";
		s.ScheduleTime = item.ScheduleTime;
		s.StopId = item.StopId;
		s.StopName = item.StopName;
		s.StopNameDescription = item.StopNameDescription;
		s.ScheduleTime = item.ScheduleTime;
		s.IsDelayed = item.IsDelayed;
		return s;
	}

	/**
	 * One request per train stop entry; requestCount is the 1-based position of that entry and is
	 * used only in progress text.
	 */
	private class DownloadTrainSchedules extends AsyncTask<String, Integer, String> {

		boolean	isCheckRecords	= false;
		int		requestCount	= 0;

		public DownloadTrainSchedules(int requestNumber) {
			this.requestCount = requestNumber;
		}

		public DownloadTrainSchedules(boolean isCheckRecords, int requestNumber) {
			this.requestCount = requestNumber;
			this.isCheckRecords = isCheckRecords;
		}

		@Override
		protected String doInBackground(String... params) {

			String response = null;

			try {
				// Sends the request number to onProgressUpdate, which runs on the UI thread,
				// before the network call blocks.
				publishProgress(requestCount);

				HttpGet httpget = new HttpGet(new URI(params[0]));

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpresponse = httpclient.execute(httpget);

				ResponseHandler<String> handler = new BasicResponseHandler();
				response = handler.handleResponse(httpresponse);
			} catch (URISyntaxException e) {
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + e.getMessage());
			} catch (Exception e) {
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + e.getMessage());
			}

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			text_progress.setText("Downloading Train Schedule " + requestCount);

		}

		protected void onPostExecute(String fileName) {
			try {
				// A failed request skips parsing and says so, but the finishing step below still
				// runs if this is the last request.
				if (fileName != null) {

					text_progress.setText("Processing Train Schedule " + requestCount);
					showProgress("Parsing");

					// Create a SAX parser from SAXParserFactory
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser saxParser = spf.newSAXParser();
					// Create a new ContentHandler and parse the response with it
					TrainScheduleHandler handler = new TrainScheduleHandler();
					saxParser.parse(new InputSource(new StringReader(fileName)), handler);

					List<TrainSchedule> list = null;
					// When no cutoff exists yet, the train feed's own response time becomes the
					// cutoff.
					if (serverResponseTime == null) {
						serverResponseTime = handler.serverResponseTime;
					}
					// Get Parsed Data
					list = handler.getParsedItems();
					for (TrainSchedule item : list) {

						if (item.ScheduleTime.before(serverResponseTime)) {
							continue;
						}

						// Each kept train row is stamped with the reference time in place of its
						// own creation time.
						item.CreationTime = serverResponseTime;
						// Train groups are labelled with the stop name, a dash, and the trimmed
						// stop description, so two platforms of one station form separate groups.
						adapter.add(item.StopId, item.StopName + "-"
								+ Helper.GetTrimmedStopName(item.StopNameDescription),
								convertTrainSchedule(item));
					}

					adapter.setResponseTime(serverResponseTime);
					// Unlike the bus path, the update time is shown after every successful train
					// parse, not only in the finishing step.
					String updatedTime = "Updated at " + Helper.GetTimeString(serverResponseTime);
					if (adapter.getTotalChildrenCount() == 0) {
						if (handler.hasError()) {
							text_loading.setText(handler.Error.ErrorMessage);
						} else {
							text_loading.setText("No Arrival Times");
						}
					}
					showProgress("Rendering");
					GroupScheduleExpandableActivity.this.setUpdateTime(updatedTime);
				} else {
					text_loading.setText("Train Connection Failed");
				}
				// The finishing step runs even when this request failed, so the last train task
				// still unlocks the controls for rows added by earlier tasks.
				if (isCheckRecords) {
					text_progress.setText("");
					if (adapter.getGroupCount() > 0) {
						toggleFilterControls(true);

						if (adapter.getGroupCount() == 1) {
							list.expandGroup(0);
							button_togglelistgroups.setVisibility(View.GONE);
						} else {
							adapter.sortGroups();
						}
					}
				}
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				// A null body points to a network failure; a non-null body that failed to parse is
				// reported as a server error.
				if (fileName == null) {
					text_loading.setText("Train Connection Failed");
				} else {
					text_loading.setText("Server Error");
				}
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + e.getMessage());
				text_progress.setText("");
			}
			hideProgress();
		}
	}

	/**
	 * The "" argument is ignored by ServerTimeTask.
	 */
	private void downloadServerTime() {
		ServerTimeTask task = new ServerTimeTask();
		task.execute("");
	}

	private class ServerTimeTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... ids) {

			try {
				// Writes the shared cutoff from a background thread with no UI step afterwards; on
				// failure the field stays null and the parsers fall back to feed times.
				serverResponseTime = CTAServerTime.getServerTime();
			} catch (Exception ex) {
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + ex.getMessage());
				return false;
			}

			return true;
		}
	}
}
