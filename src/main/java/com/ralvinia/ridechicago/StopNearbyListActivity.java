/*
 * Shows the transit stops nearest the device's current location as a list, hosted as a child of a
 * TabGroupActivity. loadList asks MyLocation for a fix, and the locationResult callback looks up
 * the street address and queries TrainStopDataSource for nearby bus and train stops. It then
 * merges the train stops into the bus-stop list, computes distances in miles, sorts, and hands the
 * result to StopNearbyListAdapter. A single ProgressDialog field is shared by every step, and the
 * isRunning flag keeps a refresh from starting while a lookup is pending. Tapping a row opens the
 * bus or train schedule screen for that stop.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StopNearbyListActivity extends Activity  {

	private static final String TAG_BUS_MAP_ACTIVITY = "BUS_NEARBY_MAP_ACTIVITY";
	private StopNearbyListAdapter adapter;	
	
	private MyLocation myLocation = null;
	private ProgressDialog progress;
	private ListView list;
	private TextView text_currentaddress;
	/**
	 * Cleared after the first loadList so later loads first drop the previous GPS listener.
	 */
	private boolean isFirstLoad = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_stops_list);
           
        // Must come before loadList, because the message-only showProgress overload updates this
        // dialog rather than creating one.
        showProgress();
       
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list_view));     
        
        adapter = new StopNearbyListAdapter(this);
        
        list.setAdapter(adapter);
        list.setOnItemClickListener(list_item_click_event);
        
        ImageView button_refresh = (ImageView) findViewById(R.id.button_refresh);
        button_refresh.setOnClickListener(button_refresh_event);
        
        Button button_showview = (Button) findViewById(R.id.button_showview);
        button_showview.setOnClickListener(button_showview_event);
        
        text_currentaddress = (TextView) findViewById(R.id.text_currentaddress);
        
        myLocation = new MyLocation(this);
        loadList(); 
        isFirstLoad = false;
		
	}


	/**
	 * Builds a multi-line address from the first geocoder match, joining its address lines with
	 * newlines and trimming the trailing one. Any geocoder failure is swallowed, and an empty
	 * match list makes get(0) throw into the same catch, so both cases return an empty string.
	 */
	public String translateAddress(Context ctx, double LATITUDE, double LONGITUDE) {
		
		Geocoder geoCoder = new Geocoder(ctx, Locale.ENGLISH);
		StringBuilder sb = new StringBuilder();
		List<Address> addresses;
		try  
        {  
		    
			addresses = geoCoder.getFromLocation(LATITUDE, LONGITUDE,1);  
		
	        if (addresses!=null){
	        Address currentAddr = addresses.get(0);  	          
				for (int i = 0; i<=currentAddr.getMaxAddressLineIndex(); i++)  
	             {  
	                	 sb.append(currentAddr.getAddressLine(i)).append("\n");  
	             } 
	        
	                
	        }
	        
        }catch(Exception e1){        	  
        }  
		return sb.toString().trim();	     
        
	}
	/**
	 * Runs when MyLocation reports a fix; a null location skips the lookup but still clears
	 * isRunning and dismisses the dialog.
	 */
	MyLocation.MyLocationResult locationResult = new MyLocation.MyLocationResult() {
	    @Override
	    public void gotLocation(Location location) {
	        if (location != null) {
	        	showProgress("Acquiring Stops");
	        	try{
		            double current_lon = location.getLongitude();
		            double current_lat = location.getLatitude();
		            text_currentaddress.setText(translateAddress(getApplicationContext(), current_lat, current_lon));
		            showProgress("Acquiring Stops");		           
		            getPoint(current_lat, current_lon);
		            TrainStopDataSource datasource;		                 
		            try{		            	
		            	datasource = new TrainStopDataSource(getApplicationContext());
		            	datasource.open();
		                // Bus and train stops are fetched with separate open/close pairs on the
		                // same data source, each passing 20 to the query.
		                ArrayList<BusStop> busStops = datasource.getNearbyBusStops(current_lat, current_lon, 20);
		                datasource.close();
		                
		                
		                datasource.open();
		                ArrayList<TrainStop> trainStops = datasource.getNearbyTrainStops(current_lat, current_lon, 20);
		                datasource.close();
		                
		                
		                showProgress("Calculating Distance");
		                // distances are converted from meters to miles
		                for(int i = 0; i<busStops.size(); i++){
		                	BusStop busStop = (BusStop)busStops.get(i);
		                	Location end = new Location("end" + i);
		                	end.setLongitude(busStop.Lon);
		                	end.setLatitude(busStop.Lat);
		                	location.distanceTo(end);
		                	// The factor is miles per meter, so a stop 1609 m away gets 1609 *
		                	// 0.000621371 ≈ 1.00 mile.
		                	busStop.DistanceFromCurrent =  0.000621371 * location.distanceTo(end);
		                }
		                
		                for(int i = 0; i<trainStops.size(); i++){		                	
		                	TrainStop trainStop = (TrainStop)trainStops.get(i);
		                	Location end = new Location("end" + i);
		                	end.setLongitude(trainStop.Lon);
		                	end.setLatitude(trainStop.Lat);
		                	location.distanceTo(end);
		                	float tempDistInMeter = location.distanceTo(end);
		                	// Train stops are wrapped as BusStop entries keyed by their parent
		                	// stop id, so one list and one adapter can hold both kinds.
		                	BusStop addStop = new BusStop();		                	
		                	addStop.DistanceFromCurrent = 0.000621371 * tempDistInMeter;
		                	addStop.StopId = trainStop.ParentStopId;
		                	addStop.StopName = trainStop.StopName;
		                	busStops.add(addStop);

		                }
		                // Ordering comes from BusStop's own compareTo, which the shown code relies
		                // on but does not define.
		                Collections.sort(busStops);		                 
						adapter.setItems(busStops);
		                adapter.notifyDataSetChanged();		                
		            }catch(Exception ex2){
		            	Log.v(TAG_BUS_MAP_ACTIVITY, "" + ex2.getMessage());            	
		            }
		            
		          
		        	
		            showProgress("Rendering");
		           
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		Log.v(TAG_BUS_MAP_ACTIVITY, "" + e.getMessage());
	        	}
	        }
	         isRunning = false;
		     hideProgress();
	    }
	}; 
	
	
	
	
	
	
	
	private boolean isRunning = false;
	
	/**
	 * Ignored while a location lookup is still pending (isRunning), so repeated taps do not stack
	 * requests.
	 */
	private View.OnClickListener button_refresh_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!v.isSelected() && !isRunning) {
					showProgress();
					loadList();
				}
			} catch (Exception ex) {
				Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + ex.getMessage());
			}

		}
	};

	private View.OnClickListener button_showview_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!v.isSelected()) {
					showProgress();

					// Uses the parent TabGroupActivity so the map view opens inside the same tab.
					Intent myIntent = new Intent(getParent(),
							StopNearbyMapActivity.class);
					((TabGroupActivity) getParent()).startChildActivity(
							"StopNearbyMapActivity", myIntent);
				}
			} catch (Exception ex) {
				Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + ex.getMessage());
			}
			hideProgress();
		}
	};

	
	
	private AdapterView.OnItemClickListener list_item_click_event = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				showProgress();
				BusStop busStop = adapter.getItem(position);
				// The favourite flag is re-read on every tap so the schedule screen shows the
				// current state.
				busStop.IsFavourite = DataSourceManager.isFavouriteStop(getApplicationContext(), busStop.StopId, "All");
				
				
				// Ids of 30000 and above are treated as train stations, matching the split in
				// StopNearbyListAdapter; for example, a stop with id 30001 opens
				// TrainScheduleActivity.
				if (busStop.StopId > 29999) {// train stop
					Intent myIntent = new Intent(getParent(),
							TrainScheduleActivity.class);

					myIntent.putExtra("ASSET_ROUTE_ID", "All");
					myIntent
							.putExtra("ASSET_STOP_ID", busStop.StopId);
					myIntent.putExtra("ASSET_STOP_NAME",
							busStop.StopName.replaceAll("\\(.+\\)", ""));
					myIntent.putExtra("ASSET_IS_FAV", busStop.IsFavourite);
					myIntent.putExtra("ASSET_STOP_LAT", busStop.Lat);
					myIntent.putExtra("ASSET_STOP_LON", busStop.Lon);					
					myIntent.putExtra("HIDE_MAP_ICON", true);
					
	
					((TabGroupActivity) getParent()).startChildActivity(
							"TrainScheduleActivity_Nearby", myIntent);
				} else {
					Intent myIntent = new Intent(getParent(),
							BusScheduleActivity.class);
	
					myIntent.putExtra("ASSET_ROUTE_ID", "All");
					myIntent
							.putExtra("ASSET_STOP_ID", busStop.StopId);
					myIntent.putExtra("ASSET_STOP_NAME",
							busStop.StopName.replaceAll("\\(.+\\)", ""));
					myIntent.putExtra("ASSET_IS_FAV", busStop.IsFavourite);
					myIntent.putExtra("ASSET_STOP_LAT", busStop.Lat);
					myIntent.putExtra("ASSET_STOP_LON", busStop.Lon);
					myIntent.putExtra("HIDE_MAP_ICON", true);
					
	
					((TabGroupActivity) getParent()).startChildActivity(
							"BusScheduleActivity_Nearby", myIntent);
				}
			} catch (Exception ex) {
				Log.e(TAG_BUS_MAP_ACTIVITY, "Error: " + ex.getMessage());
			}
			hideProgress();
		}
	};
	
	
	/**
	 * Starts one location request whose result arrives in locationResult, which clears isRunning.
	 * If MyLocation reports no usable provider, the dialog is closed and the user is asked to
	 * enable GPS.
	 */
	public void loadList() {
		try {
			if(!isFirstLoad){
				removeGPSListener();
			}
			isRunning = true;
			// Whether a network is connected is passed to MyLocation so it can decide which
			// providers to use.
			boolean isNetwork = isNetwork();
			showProgress("Acquiring Location");
			boolean result = myLocation.getLocation(getApplicationContext(), locationResult, isNetwork);
			if(!result){
				hideProgress();
				Toast.makeText(getApplicationContext(), "Enable GPS location service on your device",
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.v(TAG_BUS_MAP_ACTIVITY, "Error: " + ex.getMessage());
			hideProgress();
		}
	}
	
	/**
	 * Returns true only for a connected active network; otherwise it closes the dialog, shows a
	 * toast and returns false. If the connectivity check itself throws, it assumes a network is
	 * present.
	 */
	private boolean isNetwork() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connectivityManager.getActiveNetworkInfo();
			if (mWifi != null && mWifi.isConnected()) {
				return true;
			} else {
				hideProgress();
				Toast.makeText(getApplicationContext(), "No Network Connection",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}
	 
	
	/**
	 * Also resets isRunning, so a cancelled request does not block the next refresh.
	 */
	private void removeGPSListener(){
		try{
			
			isRunning = false;
			if(myLocation!=null)
				myLocation.removeUpdates();
		}catch(Exception ex){
			Log.v(TAG_BUS_MAP_ACTIVITY, "Error " + ex.getMessage());
		}
	}
	
	 
 
	 
	/**
	 * Converts degrees to integer microdegrees, so 41.88 becomes 41880000.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return (new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
	}
	

	
	public void onResume() {
		super.onResume();
	}
	
	public void onPause() {
		super.onPause();
	}
	  
	
	  
	private void showProgress() {
		// The dialog is attached to the parent activity, since this activity runs inside a tab
		// group; each call replaces the field with a new dialog.
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}
	
	/**
	 * Only changes the text of the dialog most recently created by showProgress().
	 */
	private void showProgress(String text) {
		progress.setMessage(text + "...");
	}

	private void hideProgress() {
		progress.dismiss();
	}

	 
}
