/*
 * Shows a map for one bus stop with markers for the buses predicted to arrive there. onCreate
 * takes the stop name, ID, coordinates and route ID from the launching intent or from saved state,
 * then loadMap opens a progress dialog, clears old overlays and starts BusScheduleTask. The task
 * checks connectivity on the main thread, downloads prediction XML for the route and stop, then
 * requests positions for up to ten of the vehicles and copies them onto the predictions.
 * onPostExecute builds the marker overlays, centres and zooms the map, and dismisses the dialog;
 * tapping a marker fills and attaches one shared balloon view.
 */
package com.ralvinia.ridechicago;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class StopScheduleMapActivity extends MapActivity {
    private static final String TAG_BUS_MAP_ACTIVITY = "BUS_MAP_ACTIVITY";
    /**
     * Every overlay and the balloon are attached to this view; it is assigned in onCreate before
     * loadMap first runs.
     */
    private MapView map = null;
    /**
     * Replaced by a new dialog on each showProgress(); showProgress(String) and hideProgress act
     * on whichever dialog was created last, so showProgress() must run first.
     */
    private ProgressDialog progress;
    private MyLocationOverlay userLocationOverlay = null;
    /**
     * The stop fields come from the intent or saved bundle; a latitude and longitude of 0 both
     * mean the stop has no known position, which onPostExecute checks.
     */
    private int currentStopID;
    private float currentStopLat;
    private float currentStopLon;
    private String currentStopName;
    private String selectedRouteId;

    private ImageView baloon_imageview_close;
    /**
     * One balloon view is shared by every marker; onTap detaches and re-attaches it at the tapped
     * point.
     */
    private MapBaloonLayout baloon_layout;
    private SitesOverlay overlayBalloons = null;

    private boolean isGetAllRoutes = false;

    /** Refresh Button **/
    private View.OnClickListener button_refresh_event = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // A refresh repeats the whole load, including a new progress dialog and a cleared
                // set of overlays.
                loadMap();
            } catch (Exception e) {
                Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + e.getMessage());
            }
        }
    };

    /** Close Button **/
    private View.OnClickListener button_baloon_close_event = new View.OnClickListener() {
        public void onClick(View v) {
            // Only hides the balloon; it stays attached to the map until the next tap removes and
            // re-adds it.
            StopScheduleMapActivity.this.baloon_layout.setVisibility(View.GONE);
            StopScheduleMapActivity.this.map.setEnabled(true);
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_stop_activity);

        map = (MapView) findViewById(R.id.map1);
        // Find views
        ImageView button_refresh = (ImageView) findViewById(R.id.button_refresh);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        TextView label_header = (TextView) findViewById(R.id.label_header);

        // Load & Add Balloons
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baloon_layout = (MapBaloonLayout) inflater.inflate(R.layout.map_baloon_layout, null);
        // These 500 by 100 params only hold until the first tap, which re-adds the balloon with
        // 400 by 200 map params anchored to the marker.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(500, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.baloon_layout.setLayoutParams(params);
        baloon_imageview_close = (ImageView) baloon_layout.findViewById(R.id.balloon_button_close);
        baloon_imageview_close.setOnClickListener(button_baloon_close_event);

        // Register back event handler
        button_back.setOnClickListener(button_back_click_event);
        button_back.setVisibility(View.VISIBLE);

        button_refresh.setOnClickListener(button_refresh_event);

        // Load from intent
        if (savedInstanceState == null) {
            // Missing numeric extras default to 0, so a launch without coordinates takes the "no
            // stop position" path when rendering.
            currentStopName = getIntent().getStringExtra("ASSET_STOP_NAME");
            currentStopID = getIntent().getIntExtra("ASSET_STOP_ID", 0);
            currentStopLat = getIntent().getFloatExtra("ASSET_STOP_LAT", 0);
            currentStopLon = getIntent().getFloatExtra("ASSET_STOP_LON", 0);
            selectedRouteId = getIntent().getStringExtra("ASSET_ROUTE_ID");

        } else { // Recreate from last state
            // The keys match those written in onSaveInstanceState, so a recreated activity reloads
            // the same stop and route.
            currentStopName = savedInstanceState.getString("ASSET_STOP_NAME");
            currentStopID = savedInstanceState.getInt("ASSET_STOP_ID", 0);
            currentStopLat = savedInstanceState.getFloat("ASSET_STOP_LAT", 0);
            currentStopLon = savedInstanceState.getFloat("ASSET_STOP_LON", 0);
            selectedRouteId = savedInstanceState.getString("ASSET_ROUTE_ID");
        }
        map.setBuiltInZoomControls(true);

        // Load data
        loadMap(); // Main Loader

        // loadMap only starts the task, so the header is set before any prediction arrives.
        label_header.setText(currentStopName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same keys that onCreate reads back when savedInstanceState is not null.
        outState.putString("ASSET_STOP_NAME", currentStopName);
        outState.putInt("ASSET_STOP_ID", currentStopID);
        outState.putFloat("ASSET_STOP_LAT", currentStopLat);
        outState.putFloat("ASSET_STOP_LON", currentStopLon);
        outState.putString("ASSET_ROUTE_ID", selectedRouteId);
    }

    /**
     * Asks the Geocoder for at most one English address and joins each of its lines with a
     * trailing newline; a null list, an empty list or any exception leaves the result as an empty
     * string.
     */
    public String translateAddress(Context c, double lat, double lon) {
        StringBuilder temp = new StringBuilder();
        try {
            Geocoder geoCoder = new Geocoder(c, Locale.ENGLISH);
            List<Address> addresses = geoCoder.getFromLocation(lat, lon, 1);
            if (addresses != null) {
                Address currentAddr = addresses.get(0);
                for (int i = 0; i <= currentAddr.getMaxAddressLineIndex(); i++) {
                    temp.append(currentAddr.getAddressLine(i)).append("\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return temp.toString();
    }

    /**
     * Main loader
     */
    public void loadMap() {
        // Creates the dialog with "Loading...", which the call below at once changes to
        // "Schedules...".
        showProgress();

        // clear up previous items
        if (map.getOverlays() != null) {
            if (map.getOverlays().size() > 0) {
                // Removes the bus, stop and user-location overlays of the last load so that a
                // refresh does not stack duplicates.
                map.getOverlays().clear();
                map.postInvalidate();
            }
        }

        // Perform Task
        showProgress("Schedules");
        BusScheduleTask task = new BusScheduleTask(StopScheduleMapActivity.this);
        // The string parameter is not read by doInBackground; the route and stop come from the
        // activity's fields.
        task.execute("");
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
    public void onStop() {
        super.onStop();
    }

    protected boolean isRouteDisplayed() {
        // Required by MapActivity; this screen reports that no route is shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // S toggles satellite view and Z shows zoom controls, and both keys are reported handled;
        // any other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_S) {
            map.setSatellite(!map.isSatellite());
        } else if (keyCode == KeyEvent.KEYCODE_Z) {
            map.displayZoomControls(true);
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    private GeoPoint getPoint(double lat, double lon) {
        // Converts degrees to the integer microdegrees GeoPoint uses, truncating: 41.8781 becomes
        // 41878100.
        return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
    }

    boolean isFinishCalled = false;
    private View.OnClickListener button_back_click_event = new View.OnClickListener() {
        public void onClick(View v) {
            System.gc();
            StopScheduleMapActivity.this.finish();
        }
    };

    private void showProgress() {
        // The dialog is built on getParent(), the activity that embeds this one, rather than on
        // this activity.
        progress = new ProgressDialog((getParent()));
        progress.setMessage("Loading...");
        progress.setCanceledOnTouchOutside(false);
        progress.show();
    }

    private void showProgress(String msg) {
        progress.setMessage(msg + "...");
    }

    private void hideProgress() {
        progress.dismiss();
    }

    /**
     * Marker overlay backed by a plain list; populate() is called after every change so the base
     * class re-reads size() and createItem().
     */
    private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> items = new ArrayList<OverlayItem>();
        private String RouteType = "T";
        private Context mContext;

        public SitesOverlay(Context context, Drawable marker, GeoPoint geo, String title, String desc, String routeType) {
            super(marker);
            this.mContext = context;
            // Anchors the marker at its bottom centre and holds exactly one item, used for the
            // stop marker.
            boundCenterBottom(marker);
            this.RouteType = routeType;
            this.items.add(new OverlayItem(geo, title, desc));
            populate();
        }

        public SitesOverlay(Drawable marker, Context context, String routeType) {
            // Starts empty; bus predictions are then added one at a time through addOverlay.
            super(boundCenterBottom(marker));
            this.mContext = context;
            this.RouteType = routeType;
            populate();
        }

        public void addOverlay(OverlayItem overlay) {
            items.add(overlay);
            // populate runs on each add, so n predictions cause n repopulations.
            populate();
        }

        public void clear() {
            items.clear();
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return (items.get(i));
        }

        @Override
        protected boolean onTap(int i) {
            // The balloon is detached before it is re-added so the same view is never attached
            // twice; the address line comes from translateAddress, which runs a Geocoder lookup in
            // this tap handler. true is returned even when an exception occurs, so the tap is
            // always consumed.
            try {
                OverlayItem item = items.get(i);
                StopScheduleMapActivity.this.map.removeView(baloon_layout);
                StopScheduleMapActivity.this.baloon_layout.setVisibility(View.VISIBLE);
                ((TextView) StopScheduleMapActivity.this.baloon_layout.findViewById(R.id.balloon_title)).setText(item.getTitle());
                ((TextView) StopScheduleMapActivity.this.baloon_layout.findViewById(R.id.balloon_legend)).setText(item.getSnippet());

                ((TextView) StopScheduleMapActivity.this.baloon_layout.findViewById(R.id.balloon_desc)).setText(translateAddress(getApplicationContext(),
                        item.getPoint().getLatitudeE6() / 1e6, item.getPoint().getLongitudeE6() / 1e6));

                StopScheduleMapActivity.this.map.getController().animateTo(item.getPoint());
                StopScheduleMapActivity.this.map.addView(baloon_layout, new MapView.LayoutParams(400, 200, item.getPoint(), Gravity.BOTTOM | Gravity.CENTER));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (true);
        }

        @Override
        public int size() {
            return (items.size());
        }
    }

    private String GetMins(Date creationTime, Date scheduleTime) {

        // Splits the millisecond gap into whole days, hours, minutes and seconds; a gap of 0 or
        // less gives an empty string.
        long difference = scheduleTime.getTime() - creationTime.getTime();

        int days = (int) (difference / (1000 * 60 * 60 * 24));
        int hours = (int) ((difference - (1000 * 60 * 60 * 24) * days) / (1000 * 60 * 60));
        int min = (int) (difference - (1000 * 60 * 60 * 24) * days - (1000 * 60 * 60) * hours) / (1000 * 60);
        int sec = (int) (difference - (1000 * 60 * 60 * 24) * days - (1000 * 60 * 60) * hours - (60 * 1000) * min) / (1000);

        // With 190000 ms, min is 3 and sec is 10, giving " (3 min - " plus the scheduled time;
        // with 95000 ms, min 1 and sec 35 round up to 2; with 45000 ms only seconds remain and the
        // "1 min - Approaching" branch is taken.
        if (hours > 0 || min > 0) {
            // Round up to the next minute past 30 seconds
            min = min + (hours * 60) + (sec > 30 ? 1 : 0);
            String result = Integer.toString(min) + " min";
            if (min == 1)
                result += " - Approaching";
            else
                result += " - " + Helper.GetTimeString(scheduleTime);
            return " (" + result + ")";
        } else if (sec > 0) {
            String result = "1 min - Approaching";
            return " (" + result + ")";
        }
        return "";
    }

    private boolean isNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Hides the dialog and shows a toast itself, so it must run on the main thread; any
            // exception during the check counts as connected.
            if ((activeNetwork == null) || (!activeNetwork.isConnected())) {
                hideProgress();
                Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    protected class BusScheduleTask extends AsyncTask<String, Integer, ArrayList<BusSchedule>> {
        Context mContext;
        private boolean isNetworkAvailable;

        public BusScheduleTask(Context context) {

            mContext = context;
        }

        // The check hides the dialog and shows a toast, so it runs on the main thread.
        @Override
        protected void onPreExecute() {
            // The result is read later by doInBackground to skip the download and by onPostExecute
            // to choose the empty-result message.
            isNetworkAvailable = isNetwork();
        }

        @Override
        protected ArrayList<BusSchedule> doInBackground(String... params) {
            ArrayList<BusSchedule> items = new ArrayList<BusSchedule>();

            try {
                // Offline, an empty list goes back so onPostExecute shows "No Network."
                if (!isNetworkAvailable)
                    return items;

                // Get Records
                String url = AppSettings.GetBusPredictionUrl(selectedRouteId, currentStopID);
                // Get XML values from URL
                XmlParser xml = new XmlParser();
                // A null response also yields an empty list.
                String response = xml.getXmlFromRestUrl(url);
                if (response != null) {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();

                    // Main Route Import
                    BusScheduleHandler parser = new BusScheduleHandler();
                    // The same SAXParser is reused for the vehicle response below.
                    saxParser.parse(new InputSource(new StringReader(response)), parser);

                    // Finally Get Addional Bus Locations
                    String vehicleIds = "";
                    int i =0 ;
                    // Every prediction is kept, but only the first ten vehicle IDs are joined,
                    // each followed by a comma, for example "1234,5678,".
                    for (BusSchedule item : parser.getParsedItems()) { // Import
                                                                       // items
                        items.add(item);
                        // Build vehicle ID
                        if (i < 10) {
                            vehicleIds += Integer.toString(item.VehicleId) + ",";
                            i++;
                        }
                    }
                    // Code 2 switches the dialog message to "Locations..." on the main thread.
                    publishProgress(2);
                    // vehicleIds is still the original empty literal only when no prediction was
                    // parsed, so the vehicle request runs once at least one ID was appended.
                    if (vehicleIds != "") {
                        url = AppSettings.GetBusVehicleUrl(vehicleIds);
                        response = xml.getXmlFromRestUrl(url);
                        if (response != null) {
                            BusVehicleHandler parserVeh = new BusVehicleHandler();
                            saxParser.parse(new InputSource(new StringReader(response)), parserVeh);

                            // Each vehicle's position is copied onto every prediction with the
                            // same VehicleId; predictions with no match keep the Lat and Lon they
                            // were parsed with.
                            for (BusVehicle item : parserVeh.getParsedItems()) {
                                for (BusSchedule sch : items) {
                                    if (sch.VehicleId == item.VehicleId) {
                                        sch.Lat = item.Lat;
                                        sch.Lon = item.Lon;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // Any exception is swallowed and whatever predictions were gathered so far are
            // returned.
            return items;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only code 2 is published, so no other value has a case.
            switch (values[0].intValue()) {
            case 2:
                showProgress("Locations");
                break;
            }
        }

        protected void onPostExecute(ArrayList<BusSchedule> items) {
            super.onPostExecute(items);
            try {
                // doInBackground always returns a list, so items is never null here.
                int len = items.size();
                // Holds the largest DistanceToTravel among the predictions and stays 0 when there
                // are none, which then leads to zoom 17.
                int maxDistance = 0;
                GeoPoint g;
                if (len > 0) {
                    showProgress("Rendering");
                    Drawable marker = getResources().getDrawable(R.drawable.ic_baloon_bus);
                    marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
                    overlayBalloons = new SitesOverlay(marker, mContext, "B");

                    for (int i = 0; i < len; i++) {
                        // Get item
                        BusSchedule item = items.get(i);
                        // Draw Marker
                        OverlayItem overlayitem = new OverlayItem(StopScheduleMapActivity.this.getPoint(item.Lat, item.Lon), "Route " + item.RouteNumber
                                + GetMins(item.CreationTime, item.ScheduleTime), "#" + item.VehicleId + " " + item.RouteDirection + " to " + item.RouteDestination);
                        // Max distance
                        if (item.DistanceToTravel > maxDistance) {
                            maxDistance = item.DistanceToTravel;
                        }
                        overlayBalloons.addOverlay(overlayitem);
                    }
                    map.getOverlays().add(overlayBalloons);
                    // Find Current Position:
                    if ((currentStopLat == 0) && (currentStopLon == 0)) {
                        // With no stop position, the map centres on the first prediction's bus
                        // instead.
                        g = StopScheduleMapActivity.this.getPoint(items.get(0).Lat, items.get(0).Lon);
                        map.getController().setCenter(g);
                    }
                } else {
                    // An empty list means either the network check failed or the server returned
                    // no predictions, and each case gets its own toast.
                    if (isNetworkAvailable)
                        Toast.makeText(getApplicationContext(), "No predictions available at this time.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(), "No Network.", Toast.LENGTH_SHORT).show();
                }
                // Center on the stop
                if ((currentStopLat != 0) && (currentStopLon != 0)) {
                    // When the stop has a position, centring on it overrides any centring on a bus
                    // above, and a person marker is added; for 3 predictions the title reads "Your
                    // Bus Stop (3 Arrivals Scheduled)".
                    g = StopScheduleMapActivity.this.getPoint(currentStopLat, currentStopLon);
                    map.getController().setCenter(g);
                    // Draw person marker
                    /* Draw Person Location */
                    Drawable markerStation = getResources().getDrawable(R.drawable.ic_baloon_person);
                    markerStation.setBounds(0, 0, markerStation.getIntrinsicWidth(), markerStation.getIntrinsicHeight());
                    String title;
                    if (len == 0)
                        title = "Your Bus Stop (No Arrivals)";
                    else
                        title = String.format("Your Bus Stop (%s Arrivals Scheduled)", Integer.toString(len));
                    SitesOverlay so = new SitesOverlay(getApplicationContext(), markerStation, g, title, currentStopName, "");
                    map.getOverlays().add(so);
                }
                // A larger spread of travel distances zooms further out: maxDistance 8000 exceeds
                // 7000 but not 10000, so zoom 15 is used.
                if (maxDistance > 20000) {
                    map.getController().setZoom(13);
                } else if (maxDistance > 10000) {
                    map.getController().setZoom(14);
                } else if (maxDistance > 7000) {
                    map.getController().setZoom(15);
                } else if (maxDistance > 5000) {
                    map.getController().setZoom(16);
                } else {
                    map.getController().setZoom(17);
                }
                map.setBuiltInZoomControls(true);
                // User Location
                userLocationOverlay = new MyLocationOverlay(mContext, map);
                map.getOverlays().add(userLocationOverlay);
            } catch (Exception e) {

                // Any failure while rendering ends up here, and the dialog is still dismissed
                // below.
                Toast.makeText(getApplicationContext(), "Data could not be downloaded from the server", Toast.LENGTH_SHORT).show();
            }
            // Outside the try, so the dialog closes after both success and failure.
            hideProgress();
        }

    }
    
}
