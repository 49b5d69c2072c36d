/*
 * Favourites screen backed by FavouriteStopAsyncAdapter. It loads through DataSourceManager,
 * reloads on the refresh button, and reloads on resume while
 * PreferenceManager.IsFavouritesModified is set. Tapping a row opens the train or bus schedule in
 * the enclosing TabGroupActivity with the stored coordinates as they are. No stop database lookup
 * happens, so a stop saved without coordinates is passed with 0.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class FavouriteStopAsyncActivity extends Activity {
	private static final String TAG_FAV_ACTIVITY = "BUS_FAV_ACTIVITY";
	private ListView list;	
	private FavouriteStopAsyncAdapter adapter;			
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
		setContentView(R.layout.fav_stops);
		
		// Setup failures are swallowed without logging, as in FavouriteStopActivity.
		try{
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		    list = (ListView)this.findViewById(R.id.list);
		    
			ImageView button_refresh = (ImageView)findViewById(R.id.button_refresh);
			button_refresh.setOnClickListener(button_refresh_onclick);
			ArrayList<FavouriteStop> values = DataSourceManager.getFavouriteStops(this.getApplicationContext(),true);
			adapter = new FavouriteStopAsyncAdapter(this , values);	
			list.setAdapter(adapter);
			list.setOnItemClickListener(list_item_click_event);
		    list.setEmptyView(findViewById(R.id.empty_list_layout));
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex){
		}
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);        
   }
	
	@Override
	public void onResume(){
	    super.onResume();       
	    // The flag is only read here, so once it is set every resume triggers a reload.
	    if(PreferenceManager.IsFavouritesModified)
	    	retreiveDataFromStore();	    
	}
	
	@Override
	public void onPause(){
	    super.onPause();    	
	}
	
	private OnClickListener button_refresh_onclick = new OnClickListener(){		
		@Override
		public void onClick(View view) {		
			retreiveDataFromStore();
		}	
	};
	
   private OnItemClickListener list_item_click_event = new OnItemClickListener(){
    	@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id){			
	    	// getItem reads the adapter's current list, so the position must match the rows being
	    	// shown.
	    	FavouriteStop item = adapter.getItem(position);	    	
			try{			
				// Only "T" goes to the train schedule; anything else, including unknown types,
				// goes to the bus schedule.
				if(item.RouteType.equals("T")){
					Intent myIntent = new Intent(getParent(), TrainScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
			    	myIntent.putExtra("ASSET_STOP_ID", item.StopId);
			    	myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
			    	myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
			    	myIntent.putExtra("ASSET_IS_FAV",true);
			    	myIntent.putExtra("DISPLAY_FAV_BACK_BUTTON",true);
			    	// Lat/Lon are passed unchanged, so they may be 0 for stops saved without
			    	// coordinates.
			    	myIntent.putExtra("ASSET_STOP_LAT",item.Lat);
			    	myIntent.putExtra("ASSET_STOP_LON",item.Lon);
			    	((TabGroupActivity)getParent()).startChildActivity("TrainScheduleActivity", myIntent);					
				}
				else{
					Intent myIntent = new Intent(getParent(), BusScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
					myIntent.putExtra("ASSET_STOP_ID", item.StopId);
					myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
					myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
					myIntent.putExtra("ASSET_IS_FAV",true);
					myIntent.putExtra("DISPLAY_FAV_BACK_BUTTON",true);	
					myIntent.putExtra("ASSET_STOP_LAT",item.Lat);
					myIntent.putExtra("ASSET_STOP_LON",item.Lon);
					((TabGroupActivity)getParent()).startChildActivity("BusScheduleActivity", myIntent);			
				}
			}
			catch(Exception ex){
			}
    	}
    };
	
	/**
	 * Loads a fresh list, hands it to the adapter and re-attaches the adapter so every row is
	 * rebound; errors are only logged.
	 */
	public void retreiveDataFromStore(){
		try{			
			ArrayList<FavouriteStop> values = DataSourceManager.getFavouriteStops(this.getApplicationContext(),true);
			adapter.setItems(values);		
			list.setAdapter(adapter);			
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex){
			Log.v(TAG_FAV_ACTIVITY , "Error: "+ex.getMessage());
		}		
	}
}
