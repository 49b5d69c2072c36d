/*
 * Shows the train stops of one route, or of every route when the route id is "All", in a list
 * hosted inside a parent TabGroupActivity. onCreate reads stops from TrainStopDataSource into a
 * new adapter, marks favourites and saves the list through PreferenceManager. Later searches and
 * resume reloads read that saved copy back. The nearby button asks MyLocation for a fix; when one
 * arrives, each stop gets its distance in miles and the list is reordered. Tapping a stop opens
 * TrainScheduleActivity as a child of the same tab group.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class TrainStopActivity extends Activity {

	private static final String TAG_TRAIN_STOP_ACTIVITY = "TAG_TRAIN_STOP_ACTIVITY";

	private ImageView buttonBack;
	private ListView list;
	private EditText text_filter;
	private TextView text_loading;
	private ImageView button_toggle_search;
	private String selectedRouteId;
	private String selectedRouteName;
	private TrainStopWithConnectionAdapter adapter;
	private ProgressDialog progress;
	private ImageView button_nearbystops;
	protected LocationManager locationManager;

	/**
	 * Opens the schedule of the tapped stop in the parent tab group. The route, parent stop id,
	 * name, favourite flag and coordinates are passed as extras. Errors are only logged, and the
	 * progress dialog is dismissed either way.
	 */
	private AdapterView.OnItemClickListener list_item_click_event = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				showProgress();
                if (text_filter.getVisibility() == View.VISIBLE) {
                    hideKeyPad();
                }
				TrainStop item = (TrainStop) adapter.getItem(position);

				Intent myIntent = new Intent(getParent(),
						TrainScheduleActivity.class);

				myIntent.putExtra("ASSET_ROUTE_ID", selectedRouteId);
				myIntent.putExtra("ASSET_STOP_ID", item.ParentStopId);
                // For the "All" list, text from the first "(" to the last ")" is removed greedily,
                // so "Clark/Lake (Blue, Brown)" becomes "Clark/Lake " with its trailing space
                // kept.
                if(selectedRouteId.equalsIgnoreCase("All"))
                    myIntent.putExtra("ASSET_STOP_NAME", item.StopName.replaceAll("\\(.+\\)",""));
                else
				    myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
				myIntent.putExtra("ASSET_IS_FAV", item.IsFavourite);
				myIntent.putExtra("ASSET_STOP_LAT", item.Lat);
				myIntent.putExtra("ASSET_STOP_LON", item.Lon);

				((TabGroupActivity) getParent()).startChildActivity(
						"TrainScheduleActivity", myIntent);
			} catch (Exception e) {
				Log.v(TAG_TRAIN_STOP_ACTIVITY, "Error: " + e.getMessage());
			}

			hideProgress();
		}

	};

	/**
	 * onCreate sets this so the onResume that directly follows creation skips reloading. Every
	 * later resume reloads only when PreferenceManager.IsFavouritesModified is set.
	 */
	private boolean isFirstLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		showProgress();
		isFirstLoad = true;
		setContentView(R.layout.train_stops);

		try {
			text_loading = (TextView) this.findViewById(R.id.empty_list_title);
			text_loading.setText("Loading...");
			list = (ListView) this.findViewById(R.id.list);
			selectedRouteId = getIntent().getStringExtra("ASSET_ROUTE_ID");
			selectedRouteName = getIntent()
					.getStringExtra("ASSET_ROUTE_NAME");

			text_filter = (EditText) this.findViewById(R.id.search_box);
			text_filter.addTextChangedListener(text_filter_watcher_event);

			text_filter.clearFocus();
			// The keyboard is hidden 200 ms later, posted on the search box and using its window
			// token, so it runs after onCreate has returned.
			text_filter.postDelayed(new Runnable() {
				public void run() {

					InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(
							text_filter.getWindowToken(), 0);
				}
			}, 200);

			button_toggle_search = (ImageView) this
					.findViewById(R.id.button_search);
			button_toggle_search.setOnClickListener(button_toggle_search_event);

			TextView text_title = (TextView) this.findViewById(R.id.text_title);

			// The ids "All" and "Loop" get fixed titles; any other route uses its name, so a route
			// named "Red" gives "Red Stops".
			if ("All".equals(selectedRouteId))
				text_title.setText("All Stops");
			else if ("Loop".equals(selectedRouteId))
				text_title.setText("Loop Stops");
			else
				text_title.setText(selectedRouteName + " Stops");

			buttonBack = (ImageView) this.findViewById(R.id.button_back);
			buttonBack.setOnTouchListener(button_back_click_event);

			list.setEmptyView(findViewById(R.id.empty_list_layout));
			list.setOnItemClickListener(list_item_click_event);

			// Builds the adapter. The filter watcher, back button, nearby-stops callback and item
			// clicks all call it, so it has to exist before any of them fire.
			retreiveDataFromServer();

			button_nearbystops = (ImageView) this
					.findViewById(R.id.button_nearbystops);
			button_nearbystops.setOnClickListener(button_nearbystops_event);

			myLocation = new MyLocation(this);

            hideProgress();

		} catch (Exception e) {
			// Reports the failure through the empty-list text.
			isFirstLoad = true;
			Log.v(TAG_TRAIN_STOP_ACTIVITY, "Error: " + e.getMessage());
			hideProgress();
			text_loading.setText("Server Error");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		text_filter.removeTextChangedListener(text_filter_watcher_event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same keys the intent extras use.
		outState.putString("ASSET_ROUTE_ID", selectedRouteId);
		outState.putString("ASSET_ROUTE_NAME", selectedRouteName);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isFirstLoad) {
			isFirstLoad = false;
		} else {
			if (PreferenceManager.IsFavouritesModified) {
				if (!isFirstLoad) {
					loadListViewData();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Touch events arrive for both ACTION_DOWN and ACTION_UP, so this flag limits one press to a
	 * single finish().
	 */
	boolean isFinishCalled = false;

	/*
	 * Select Train Stop events
	 */

	private View.OnTouchListener button_back_click_event = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View buttonBack, MotionEvent event) {
			try {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!isFinishCalled) {
						System.gc();
						adapter.clear();
						finish();
						isFinishCalled = true;
					}
				}
			} catch (Exception e) {
			}

			// Returns false, so the touch is not consumed.
			return false;
		}
	};

	private View.OnClickListener button_refresh_event = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			showProgress();
			retreiveDataFromServer();
			hideProgress();
		}

	};

	private View.OnClickListener button_toggle_search_event = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A hidden box is shown, focused and given the keyboard. A visible one first hides the
			// keyboard while it still has focus, and is then removed from the layout.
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
		public void onTextChanged(CharSequence sequence, int start, int before,
				int count) {
			try {
				text_loading.setText("Loading...");
				// Each change refills the adapter with the saved stops before filtering, so the
				// search runs over the full saved list rather than over the previous keystroke's
				// result. Filter.filter works asynchronously, so "No Stops" is set as the
				// empty-view text before results arrive and shows only if the filtered list is
				// empty.
				retreiveDataFromLocal();
				adapter.notifyDataSetChanged();
				adapter.getFilter().filter(sequence);
				text_loading.setText("No Stops");
			} catch (Exception e) {
				Log.v(TAG_TRAIN_STOP_ACTIVITY, "Error: " + e.getMessage());
				text_loading.setText("Server Error");
			}
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable editable) {
		}

	};

    /**
     * Method used when activity is reloaded
     */
	private void loadListViewData() {
		try {
			// An empty saved list falls back to a full rebuild from the data source. Otherwise,
			// when PreferenceManager reports a change, the favourite flags are cleared and
			// reapplied from DataSourceManager.
			retreiveDataFromLocal();
			if (adapter.getCount() == 0) {
				retreiveDataFromServer();
			} else {
				if (PreferenceManager.IsFavouritesModified) {
					adapter.clearFavouriteFlags();
					adapter.setFavouriteFlags(selectedRouteId, DataSourceManager
							.getFavouriteStops(getApplicationContext()));
				}

				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				if (adapter.getCount() == 0) {
					text_loading.setText("No Stops");
				}
			}
		} catch (Exception e) {
            hideProgress();
		}
	}

	/**
	 * Persists every stop the adapter holds; retreiveDataFromLocal reads them back.
	 */
	private void saveData() {
		PreferenceManager.saveTrainStops(this.getApplicationContext(), adapter
				.getAllItems());
	}

	private void retreiveDataFromLocal() {
		adapter.setItems(PreferenceManager
				.getTrainStops(this.getApplicationContext()));
	}

	/**
	 * Reads stops from TrainStopDataSource: every stop for "All", otherwise those of the selected
	 * route. If a query fails, values stays empty, so a new adapter is still built and "No Stops"
	 * is shown.
	 */
	private void retreiveDataFromServer() {
		TrainRoute currentRoute = new TrainRoute(selectedRouteId,
				selectedRouteName);

		ArrayList<TrainStop> values = new ArrayList<TrainStop>();

		TrainStopDataSource datasource = null;

		try {
			datasource = new TrainStopDataSource(this);
			datasource.open();

			try {
				if ("All".equals(selectedRouteId))
					values = datasource.getAllTrainStops();
				else
					values = datasource.getTrainStopsByRoute(selectedRouteId);

			} catch (Exception e) {
				Log.v(TAG_TRAIN_STOP_ACTIVITY, "Error: " + e.getMessage());
			}

			// On the success path the source is closed here; the outer catch closes it when
			// opening or closing throws after construction.
			datasource.close();
		} catch (Exception e) {
			Log.v(TAG_TRAIN_STOP_ACTIVITY, "Error: " + e.getMessage());
			if (datasource != null)
				datasource.close();
		}

		// Each call builds a fresh adapter, dropping any filter or distance ordering applied to
		// the old one.
		adapter = new TrainStopWithConnectionAdapter(this, this.selectedRouteId,
				values);

		adapter.setFavouriteFlags(selectedRouteId, PreferenceManager
				.getFavouriteStops(this.getApplicationContext()));

		// Saves the list with favourites flagged, so later local reloads start from it.
		saveData();

		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		if (adapter.getCount() == 0) {
			text_loading.setText("No Stops");
		}
	}

	private void showKeyPad() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// With nothing focused there is no view to pass, so the keyboard is toggled on at window
		// level instead.
		if (getCurrentFocus() == null) {
			inputMethodManager
					.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			inputMethodManager.showSoftInput(this.getCurrentFocus(),
					InputMethodManager.SHOW_FORCED);
		}
	}

    private void hideKeyPad() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // With no focused view the window's own token is passed.
        if (getCurrentFocus() == null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow()
                    .getDecorView().getWindowToken(), 0);
        } else {
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

	private void showProgress() {
		// Each call creates a new dialog owned by the parent activity, and hideProgress dismisses
		// the one most recently created.
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.show();
	}

	/**
	 * Changes the text of the dialog already created, appending "...": "Rendering" shows
	 * "Rendering...". It needs an earlier showProgress() call.
	 */
	private void showProgress(String message) {
		progress.setMessage(message + "...");
	}

	private void hideProgress() {
		progress.dismiss();
	}

	/*
	 * Select Nearby Stops events
	 */
	private boolean isNetwork() {
		// Reports whether an active network is connected or connecting. When none is, it also
		// dismisses the dialog, sets the empty-list text and shows a toast. Any exception counts
		// as connected.
		try {

			boolean isNetwork = true;
			ConnectivityManager cm = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((cm.getActiveNetworkInfo() == null)
					|| (!cm.getActiveNetworkInfo().isConnectedOrConnecting())) {
				hideProgress();
				text_loading.setText("No Network Connection");
				isNetwork = false;
				Toast.makeText(this.getApplicationContext(),
						"No Network Connection", Toast.LENGTH_SHORT).show();
			}

			return isNetwork;
		} catch (Exception e) {
			return true;
		}
	}

	private MyLocation myLocation = null;

	// Called when the location has been acquired.
	MyLocation.MyLocationResult locationResult = new MyLocation.MyLocationResult() {
		@Override
		public void gotLocation(Location location) {

			// A null location only dismisses the dialog.
			if (location != null) {
				try {
					showProgress("Acquiring Stops");

					ArrayList<TrainStop> data = adapter.getAllItems();

					for (int i = 0; i < data.size(); i++) {
						TrainStop item = data.get(i);

						Location endLocation = new Location("end" + i);
						endLocation.setLongitude(item.Lon);
						endLocation.setLatitude(item.Lat);

						float distanceMeters = location
								.distanceTo(endLocation);

						// Converts metres to miles, so 1609 m × 0.000621371 gives about 1.00 mile.
						double miles = distanceMeters * 0.000621371;

						item.DistanceFromCurrent = miles;
					}

					// Sorts by TrainStop's natural ordering, now that DistanceFromCurrent is
					// filled in.
					Collections.sort(data);

					// setItems resets showDistance to false, so showDistance() has to come after
					// it or every legend stays blank.
					adapter.clear();
					adapter.setItems(data);
					adapter.showDistance();

					showProgress("Rendering");

					adapter.notifyDataSetChanged();

				} catch (Exception ex) {
					Log.v(TAG_TRAIN_STOP_ACTIVITY, ex.getMessage() + "");
				}
			}

			hideProgress();
		}
	};

	private View.OnClickListener button_nearbystops_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            boolean result = false;
			try {

				showProgress();

				showProgress("Acquiring Location");

				boolean isConnected = isNetwork();

				// On a false result the dialog is closed and the user is asked to enable GPS.
				result = myLocation.getLocation(
						getApplicationContext(), locationResult, isConnected);

                if(!result){
                    hideProgress();
                    Toast.makeText(v.getContext(), "Enable GPS location service on your device", Toast.LENGTH_LONG).show();
                }
			} catch (Exception e) {
				Log.v(TAG_TRAIN_STOP_ACTIVITY, "Error: " + e.getMessage());
				hideProgress();
			}
		}
	};

}
