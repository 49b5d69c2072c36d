/*
 * Shows the fixed list of train routes in a portrait-locked list and, when a row is tapped, opens
 * the stop list for that route as a child screen inside the parent tab group. The rows come from a
 * new TrainRouteDataSource built each time the activity is created.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TrainRouteActivity extends Activity {

	private ListView list;
	private TrainRouteAdapter adapter;
	private String TAG_TRAIN_ROUTE_ACTIVITY = "TRAIN_ROUTE_ACTIVITY";
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.train_routes);
 
        list = (ListView) findViewById(R.id.list);

        TrainRouteDataSource trainRouteDataSource = new TrainRouteDataSource();
        adapter = new TrainRouteAdapter(this, trainRouteDataSource.getAllTrainRoutes());

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id){
                try {
                	TrainRoute item = adapter.getItem(position);
                    // The intent uses the parent activity as its context and is started through
                    // TabGroupActivity.startChildActivity, so this activity must be hosted by a
                    // TabGroupActivity; if it is not, the cast throws and the tap is only logged
                    // with Log.v.
                    Intent myIntent = new Intent(TrainRouteActivity.this.getParent(), TrainStopActivity.class);
                    // The extras carry the short service id, such as "Brn", and the display name
                    // for the stop screen.
                    myIntent.putExtra("ASSET_ROUTE_ID", item.ServiceId);
                    myIntent.putExtra("ASSET_ROUTE_NAME", item.ServiceName);
                    ((TabGroupActivity)TrainRouteActivity.this.getParent()).startChildActivity("TrainStopActivity", myIntent);
                } catch (Exception e) {
					Log.v(TAG_TRAIN_ROUTE_ACTIVITY, "Error: " + e.getMessage());
				}
            }
        });
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    }

}
