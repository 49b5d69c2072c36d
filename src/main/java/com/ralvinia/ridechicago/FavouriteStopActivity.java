/*
 * Screen listing the user's favourite stops. onCreate loads them through DataSourceManager into a
 * FavouriteStopAdapter. The refresh button reloads the list, and so does onResume while
 * PreferenceManager.IsFavouritesModified is set. Tapping a row first fills in coordinates that are
 * still 0 from the stop database and writes them back. It then opens the train or bus schedule as
 * a child activity of the enclosing TabGroupActivity.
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

public class FavouriteStopActivity extends Activity {
	private static final String TAG_FAV_ACTIVITY = "BUS_FAV_ACTIVITY";
	private ListView list;	
	private FavouriteStopAdapter adapter;	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // requestWindowFeature has to run before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
		setContentView(R.layout.fav_stops);
		
		// Any setup failure is swallowed without a log, which can leave the list without an
		// adapter.
		try{
			
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		    list = (ListView)this.findViewById(R.id.list);		    
		    
			ImageView button_refresh = (ImageView)findViewById(R.id.button_refresh);		
			button_refresh.setOnClickListener(button_refresh_onclick);
			
			ArrayList<FavouriteStop> values = DataSourceManager.getFavouriteStops(this.getApplicationContext(),true);		    
			adapter = new FavouriteStopAdapter(this , values);	
			list.setAdapter(adapter);
			list.setOnItemClickListener(list_item_click_event);
		    // The empty layout is shown whenever the adapter count is 0, which also covers a null
		    // list.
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
	    // The flag is not cleared here, so once it is true every resume reloads from the store.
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
	    	FavouriteStop item = adapter.getItem(position);	    	
			try{
				// Coordinates are filled in before the intent is built, so the schedule screen
				// receives the looked-up values rather than 0.
				if(item.Lat==0.0f)
					item = updateMissingLatAndLon(v,item);
				// Only "T" opens the train schedule; every other route type goes to the bus
				// schedule. A null RouteType throws here and the tap is silently ignored.
				if(item.RouteType.equals("T")){
					// getParent() must be the TabGroupActivity that hosts this screen, because the
					// cast below launches the schedule inside that tab.
					Intent myIntent = new Intent(getParent(), TrainScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
			    	myIntent.putExtra("ASSET_STOP_ID", item.StopId);
			    	myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
			    	myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
			    	myIntent.putExtra("ASSET_IS_FAV",true);
			    	myIntent.putExtra("DISPLAY_FAV_BACK_BUTTON",true);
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
 * Looks the stop up by StopId, using getTrainStopByStopId for trains and getBusStopByStopId
 * otherwise. It copies Lat/Lon onto the same object the adapter holds, then stores them with
 * updateFavouriteStopGeo keyed by stop id and route name. On failure it closes the data sources it
 * opened and returns the item, possibly still without coordinates.
 */
private FavouriteStop updateMissingLatAndLon(View v , FavouriteStop item){
		TrainStopDataSource traindb = null;
		FavouriteStopDataSource favdb = null;
		try{
			Log.i(TAG_FAV_ACTIVITY , "UPDATING FAV GEO INFO "+ item.StopName + ":" +item.StopId );
			traindb = new TrainStopDataSource(v.getContext());			
			traindb.open();			
			
			if(item.RouteType.equals("T")){
				TrainStop ts = traindb.getTrainStopByStopId(item.StopId);
				// The source is closed before the result is read; a null stop then throws and is
				// handled by the catch.
				traindb.close();
				item.Lat = ts.Lat;
				item.Lon = ts.Lon;
			}
			else{
				BusStop bs = traindb.getBusStopByStopId(item.StopId);
				traindb.close();
				item.Lat = bs.Lat;
				item.Lon = bs.Lon;
			}
						
			favdb = new FavouriteStopDataSource(v.getContext());
			favdb.open();
			favdb.updateFavouriteStopGeo(item.StopId,item.RouteName,item.Lat,item.Lon);
			favdb.close();
			// Makes the next onResume reload the list, in this screen or another one that checks
			// the flag.
			PreferenceManager.IsFavouritesModified = true;
			return item;
		}
		catch(Exception ex){
			Log.v(TAG_FAV_ACTIVITY ,""+ ex.getMessage());
			if(favdb!=null) favdb.close();
			if(traindb!=null) traindb.close();
		}
		
		return item;
	}
	/**
	 * Replaces the adapter's list with a fresh load and re-attaches the adapter, so the rows are
	 * rebuilt.
	 */
	public void retreiveDataFromStore(){
		try{			
			ArrayList<FavouriteStop> values = DataSourceManager.getFavouriteStops(this.getApplicationContext(),true);
			adapter.setItems(values);		
			list.setAdapter(adapter);			
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex){
			Log.v("BUS_FAV_ACTIVITY" , "Error: "+ex.getMessage());
		}
		
	}
}
