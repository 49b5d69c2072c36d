/*
 * Shows a map of bus and train stops near the device's current position, with a popup balloon for
 * whichever stop is tapped. onCreate builds the balloon view and button listeners, then loadMap
 * asks MyLocation for a fix; the locationResult callback loads nearby stops from
 * TrainStopDataSource, computes their distances, sorts them and adds one SitesOverlay for trains,
 * one for buses and a marker for the user. Tapping a marker fills and places the balloon, tagging
 * it with a type letter and list index; tapping the balloon opens a schedule screen through the
 * parent TabGroupActivity. One ProgressDialog field is shared by every step, so showProgress()
 * must create it before the message and dismiss helpers run.
 */
package com.ralvinia.ridechicago;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StopNearbyMapActivity extends MapActivity {

	private static final String TAG_BUS_MAP_ACTIVITY = "BUS_NEARBY_MAP_ACTIVITY";
	private MapView map = null;
	private MapActivity mActivity = null;
	private MyLocationOverlay userLocationOverlay = null;
	private SitesOverlay overlayBalloons = null;
	private MapBaloonLayout baloon_layout = null;
	private ImageView baloon_imageview_close = null;
	private ProgressDialog progress = null;
	/**
	 * Filled by the location callback and read by index from the balloon click handler, so its
	 * order must match the order the markers were added.
	 */
	private ArrayList<BusStop> busItems;
	ArrayList<TrainStop> trainItems;
	private MyLocation myLocation = null;
	private boolean isFirstLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.map_stop_activity);
		showProgress();

		map = (MapView) findViewById(R.id.map1);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused for every tap; onTap moves it between markers instead of
		// creating new balloons.
		baloon_layout = (MapBaloonLayout) inflater.inflate(R.layout.map_baloon_layout, null);
		// Placeholder params only; onTap replaces them with MapView.LayoutParams anchored at the
		// tapped point.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(500, 100);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		baloon_layout.setLayoutParams(params);

		ImageView button_refresh = (ImageView) findViewById(R.id.button_refresh);
		button_refresh.setOnClickListener(button_refresh_event);
		baloon_imageview_close = (ImageView) baloon_layout.findViewById(R.id.balloon_button_close);
		baloon_imageview_close.setOnClickListener(button_baloon_close_event);
		baloon_layout.setOnClickListener(button_view_schedules_event);
		Button button_showview = (Button) findViewById(R.id.button_showview);
		button_showview.setOnClickListener(button_showview_event);
		button_showview.setVisibility(View.VISIBLE);
		myLocation = new MyLocation(this);
		map.setBuiltInZoomControls(true);
		loadMap();
		isFirstLoad = false;
	}

	/**
	 * Reverse-geocodes to the first matching address and joins its lines with newlines. A null
	 * result, an empty list (get(0) throws) or any geocoder failure all yield an empty string.
	 */
	public String translateAddress(Context ct, double lat, double lng) {
		Geocoder geoCoder = new Geocoder(ct, Locale.ENGLISH);
		StringBuilder sb = new StringBuilder();
		try {
			List<Address> addresses = geoCoder.getFromLocation(lat, lng, 1);
			if (addresses != null) {
				Address currentAddr = addresses.get(0);
				for (int i = 0; i <= currentAddr.getMaxAddressLineIndex(); i++) {
					sb.append(currentAddr.getAddressLine(i)).append("\n");
				}
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	private OnClickListener button_refresh_event = new OnClickListener() {
		public void onClick(View v) {
			try {
				// isRunning blocks a second lookup while a location request or stop load is still
				// in progress.
				if (!v.isSelected() && !isRunning) {
					showProgress();
					userLocationOverlay = new MyLocationOverlay(StopNearbyMapActivity.this.mActivity, StopNearbyMapActivity.this.map);
					if (!map.getOverlays().isEmpty()) {
						map.getOverlays().clear();
						// Only the overlay that overlayBalloons currently points to, the bus one
						// after a full load, has its items emptied here; clearing the map's
						// overlay list removes all of them from view.
						overlayBalloons.items.clear();
						map.invalidate();
					}
					loadMap();
				}
			} catch (Exception e) {

				Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + e.getMessage());
				// Resets the guard so a failed refresh does not leave the button blocked.
				isRunning = false;
			}

		}
	};

	private OnClickListener button_showview_event = new OnClickListener() {
		public void onClick(View v) {
			try {
				if (!v.isSelected()) {
					showProgress();
					Intent myIntent = new Intent(getParent(), StopNearbyListActivity.class);

					TabGroupActivity parentActivity = (TabGroupActivity) getParent();
					parentActivity.startChildActivity("StopNearbyListActivity", myIntent);
				}
			} catch (Exception e) {
				Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + e.getMessage());
			}
			// Runs whether or not the child activity started, so the dialog from showProgress() is
			// always dismissed.
			hideProgress();
		}
	};

	private OnClickListener button_baloon_close_event = new OnClickListener() {
		public void onClick(View v) {
			baloon_layout.setVisibility(View.GONE);
			// Re-enables map input, which stays on while the balloon is shown.
			map.setEnabled(true);
		}
	};

	private OnClickListener button_view_schedules_event = new OnClickListener() {
		public void onClick(View v) {
			try {
				// The tag is the overlay type letter plus the marker's index, e.g. "T3"; the
				// user-position marker has an empty type, so its tag "0" matches neither branch
				// and nothing opens.
				String key = v.getTag().toString();
				// First letter T or B
				if (key.charAt(0) == 'T') {
					int stopid = Integer.parseInt(key.substring(1));

					// The index refers to the sorted list, which lines up because markers were
					// added in that same sorted order.
					TrainStop item = trainItems.get(stopid);

					Intent myIntent = new Intent(StopNearbyMapActivity.this.getParent(), TrainScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", "All");
					myIntent.putExtra("ASSET_STOP_ID", item.ParentStopId);
					// The greedy pattern strips everything from the first "(" to the last ")",
					// e.g. "Main St (Loop)" becomes "Main St " with its trailing space kept.
					myIntent.putExtra("ASSET_STOP_NAME", item.StopName.replaceAll("\\(.+\\)",""));
					myIntent.putExtra("ASSET_IS_FAV", item.IsFavourite);
					myIntent.putExtra("ASSET_STOP_LAT", item.Lat);
					myIntent.putExtra("ASSET_STOP_LON", item.Lon);
					myIntent.putExtra("HIDE_MAP_ICON", true);

					TabGroupActivity parentActivity = (TabGroupActivity) StopNearbyMapActivity.this.getParent();
					parentActivity.startChildActivity("TrainScheduleActivity", myIntent);

				} else if (key.charAt(0) == 'B') {
					int stopid = Integer.parseInt(key.substring(1));

					BusStop item = busItems.get(stopid);

					Intent myIntent = new Intent(StopNearbyMapActivity.this.getParent(), BusScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", "All");
					// Bus stops pass StopId, whereas the train branch passes ParentStopId.
					myIntent.putExtra("ASSET_STOP_ID", item.StopId);
					myIntent.putExtra("ASSET_STOP_NAME", item.StopName.replaceAll("\\(.+\\)",""));
					myIntent.putExtra("ASSET_IS_FAV", item.IsFavourite);
					myIntent.putExtra("ASSET_STOP_LAT", item.Lat);
					myIntent.putExtra("ASSET_STOP_LON", item.Lon);
					myIntent.putExtra("HIDE_MAP_ICON", true);
					
					TabGroupActivity parentActivity = (TabGroupActivity) StopNearbyMapActivity.this.getParent();
					parentActivity.startChildActivity("BusScheduleActivity", myIntent);
				}

			} catch (Exception e) {
				Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + e.getMessage());
			}
		}
	};

	private boolean isRunning = false;

	public void loadMap() {

		try {
			// isFirstLoad is false here, so any earlier location listener is removed before a new
			// request; removeGPSListener also clears isRunning, which is set again just below.
			if (!isFirstLoad)
				removeGPSListener();
			if (overlayBalloons != null && overlayBalloons.size() > 0)
				overlayBalloons.clear();
			isRunning = true;
			// A missing network does not stop the lookup; the flag is only handed on to
			// MyLocation.getLocation.
			boolean isNetworkAvailable = isNetwork();
			showProgress("Acquiring Location");
			// A false return means no location request could be made, so the dialog is closed here
			// because the callback will never run.
			if (!myLocation.getLocation(getApplicationContext(), locationResult, isNetworkAvailable)) {
				hideProgress();
				Toast.makeText(getApplicationContext(), "Enable GPS location service on your device", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + e.getMessage());
			hideProgress();
		}

	}

	private boolean isNetwork() {
		// Starts true, so a failure while querying ConnectivityManager is treated as connected.
		boolean isNetwork = true;
		try {
			ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
				hideProgress();
				Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
				isNetwork = false;
			}
		} catch (Exception e) {

		}
		return isNetwork;
	}

	MyLocation.MyLocationResult locationResult = new MyLocation.MyLocationResult() {
		@Override
		public void gotLocation(Location location) {
			// With a null location nothing is drawn, but the guard is still reset and the dialog
			// closed below.
			if (location != null) {
				showProgress("Acquiring Stops");
				try {
					double mlon = location.getLongitude();
					double mlat = location.getLatitude();

					GeoPoint geoPoint = getPoint(mlat, mlon);
					try {
						TrainStopDataSource datasource = new TrainStopDataSource(getApplicationContext());
						datasource.open();
						// Both queries pass 20 along with the position; the source is reopened for
						// the second query because it is closed after the first.
						busItems = datasource.getNearbyBusStops(mlat, mlon, 20);
						datasource.close();
						
						datasource.open();
						trainItems = datasource.getNearbyTrainStops(mlat, mlon, 20);
						datasource.close();
						
						showProgress("Calculating Distance");

						Drawable marker = getResources().getDrawable(R.drawable.ic_baloon_train);
						marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
						overlayBalloons = new SitesOverlay(marker, mActivity, "T");

						// Distances are set before sorting so TrainStop's compareTo can use them.
						// Example: 1000 metres times 0.000621371 gives 0.621371 miles.
						for (int i = 0; i < trainItems.size(); i++) {
							TrainStop item = trainItems.get(i);
							Location endLocation = new Location("end" + i);
							endLocation.setLongitude(item.Lon);
							endLocation.setLatitude(item.Lat);
							location.distanceTo(endLocation);
							float distance = location.distanceTo(endLocation);
							double distanceMiles = 0.000621371 * distance;
							item.DistanceFromCurrent = distanceMiles;
						}

						// Sorting must happen before markers are added, because a marker's index
						// becomes its balloon tag and is used to look the stop up again.
						Collections.sort(trainItems);

						for (int i = 0; i < trainItems.size(); i++) {
							TrainStop item = trainItems.get(i);
							
							OverlayItem overlayitem = new OverlayItem(getPoint(item.Lat, item.Lon), item.StopName, "");
							// Train markers carry an empty snippet; bus markers below carry their
							// Routes for the balloon text.
							overlayBalloons.addOverlay(overlayitem, item.ParentStopId);
						}

						map.getOverlays().add(overlayBalloons);
						
						// Show the closest bus stops
						marker = getResources().getDrawable(R.drawable.ic_baloon_bus);
						marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
						// overlayBalloons is reassigned here, so the field ends up holding the bus
						// overlay while the train overlay is reachable only through the map's
						// overlay list.
						overlayBalloons = new SitesOverlay(marker, mActivity, "B");

						for (int i = 0; i < busItems.size(); i++) {
							BusStop item = busItems.get(i);
							Location endLocation = new Location("end" + i);
							endLocation.setLongitude(item.Lon);
							endLocation.setLatitude(item.Lat);
							location.distanceTo(endLocation);
							float distance = location.distanceTo(endLocation);
							double distanceMiles = 0.000621371 * distance;
							item.DistanceFromCurrent = distanceMiles;
						}

						Collections.sort(busItems);

						for (int i = 0; i < busItems.size(); i++) {
							BusStop item = busItems.get(i);
							
							OverlayItem overlayitem = new OverlayItem(getPoint(item.Lat, item.Lon), item.StopName, item.Routes);
							overlayBalloons.addOverlay(overlayitem, item.StopId);
						}

						map.getOverlays().add(overlayBalloons);

					} catch (Exception ex) {
						// Catching here lets the user's position still be centred and marked even
						// when loading stops fails.
						Log.v(TAG_BUS_MAP_ACTIVITY, "" + ex.getMessage());
					}

					// Mark the current position
					showProgress("Rendering");
					map.getController().setCenter(geoPoint);
					Drawable marker = getResources().getDrawable(R.drawable.ic_baloon_person);
					marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
					// Built with an empty route type, so tapping it shows the "You are here!"
					// branch in onTap.
					SitesOverlay curLocMarker = new SitesOverlay(getApplicationContext(), marker, geoPoint, "", "", "");
					map.getOverlays().add(curLocMarker);
					// Zoom 17 keeps the surrounding streets and nearby stops in view.
					map.getController().setZoom(17);
					map.setBuiltInZoomControls(true);

					// Add the user overlay to the map
					userLocationOverlay = new MyLocationOverlay(StopNearbyMapActivity.this.mActivity, map);
					map.getOverlays().add(userLocationOverlay);
				} catch (Exception e) {
					Log.v(TAG_BUS_MAP_ACTIVITY, "" + e.getMessage());
				}
			}
			isRunning = false;
			hideProgress();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	private void removeGPSListener() {
		try {
			isRunning = false;
			// Also clears the busy flag so a later refresh is allowed.
			if (myLocation != null)
				myLocation.removeUpdates();
		} catch (Exception ex) {
			Log.v(TAG_BUS_MAP_ACTIVITY, "Error " + ex.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected boolean isRouteDisplayed() {
		// Required by MapActivity; this map draws stop markers, not a route.
		return false;
	}

	// use the S key to toggle satellite mode
	// use the Z key to show the zoom controls
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_S) {
			map.setSatellite(!map.isSatellite());
		} else if (keyCode == KeyEvent.KEYCODE_Z) {
			map.displayZoomControls(true);
		} else {
			// Keys other than S and Z go to the default handling; those two return true to consume
			// the key.
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private GeoPoint getPoint(double lat, double lon) {
		// GeoPoint takes integer microdegrees; the cast truncates, e.g. 41.5, -87.25 becomes
		// 41500000, -87250000.
		return new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0));
	}

	/**
	 * Holds one kind of marker; RouteType picks the balloon wording and the tag letter.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		/**
		 * Runs parallel to items when addOverlay with a stop id is used; clear() empties only
		 * items.
		 */
		private List<Integer> stopids = new ArrayList<Integer>();
		private String RouteType = "T";

		public SitesOverlay(Context context, Drawable marker, GeoPoint geo, String name, String desc, String routeType) {
			super(marker);
			// Sets the marker's bounds so its bottom centre sits on the point; the returned
			// drawable is not needed here.
			boundCenterBottom(marker);
			RouteType = routeType;
			items.add(new OverlayItem(geo, name, desc));
			// ItemizedOverlay caches items, so populate() must follow every change to items for
			// size() and createItem to be re-read.
			populate();
		}

		public SitesOverlay(Drawable marker, Context context) {
			super(boundCenterBottom(marker));
		}

		public SitesOverlay(Drawable marker, Context context, String routeType) {
			super(boundCenterBottom(marker));
			RouteType = routeType;
		}

		public void addOverlay(OverlayItem overlay) {
			items.add(overlay);
			populate();
		}

		public void addOverlay(OverlayItem overlay, int stopid) {
			items.add(overlay);
			stopids.add(stopid);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		public void clear() {
			items.clear();
			populate();
		}

		@Override
		protected boolean onTap(int i) {
			try {
				OverlayItem item = items.get(i);

				// Removing first keeps the single balloon view from being added to the map twice.
				StopNearbyMapActivity.this.map.removeView(baloon_layout);
				baloon_layout.setVisibility(View.VISIBLE);
				TextView balloon_title = (TextView) baloon_layout.findViewById(R.id.balloon_title);
				TextView balloon_legend = (TextView) baloon_layout.findViewById(R.id.balloon_legend);
				if (RouteType == "T") {
					balloon_title.setText("Train Stop");
					balloon_legend.setText(item.getTitle());
				} else if (RouteType == "B") {
					balloon_title.setText("Bus Stop");
					balloon_legend.setText(item.getTitle() + "(Route " + item.getSnippet() + ")");
				} else {
					balloon_title.setText("You are here!");
					balloon_legend.setText(item.getTitle());
				}
				
				// This tag is what the balloon click handler parses to find the stop in trainItems
				// or busItems.
				baloon_layout.setTag(RouteType + i);
				TextView balloon_desc = (TextView) baloon_layout.findViewById(R.id.balloon_desc);
				// The E6 coordinates are divided back into degrees for the geocoder, e.g. 41500000
				// becomes 41.5.
				balloon_desc.setText(translateAddress(getApplicationContext(), item.getPoint().getLatitudeE6() / 1E6, item.getPoint().getLongitudeE6() / 1E6));
				map.getController().animateTo(item.getPoint());
				StopNearbyMapActivity.this.map.addView(baloon_layout,
						new MapView.LayoutParams(400, 200, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));

			} catch (Exception ex) {
				Log.v(TAG_BUS_MAP_ACTIVITY, "" + ex.getMessage());
			}

			// Returning true marks the tap as handled even when filling the balloon failed.
			return (true);
		}

		public int size() {
			return items.size();
		}
	}

	private void showProgress() {
		// Displays a progress dialog
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}

	private void showProgress(String message) {
		// Updates the message of the progress dialog
		progress.setMessage(message + "...");

	}

	/**
	 * Acts on whichever dialog showProgress() last created.
	 */
	private void hideProgress() {
		progress.dismiss();
	}
}
