/*
 * Feeds a ListView with BusStop rows, where train stations are stored as BusStop entries with ids
 * of 30000 or more. getView reuses row views through a tag-based holder and fills them from the
 * current list. setItems replaces the list reference, so the caller must call notifyDataSetChanged
 * afterwards, as StopNearbyListActivity does.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StopNearbyListAdapter extends BaseAdapter {
	private Activity activity;
    private ArrayList<BusStop> data;
    /**
     * Static, so every new adapter overwrites the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
 
    static class NearbyStopViewHolder {
    	TextView title;
    	TextView routeType;
    	TextView routes;
    	TextView legend;
    }
    
    public StopNearbyListAdapter(Activity a) {
        activity = a;
        data = new ArrayList<BusStop>();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<BusStop> getAllItems(){
    	return data;
    }
    
    public void setItems(ArrayList<BusStop> items){
    	data = items;
    }
    
    public int getCount() {
    	return data == null ? 0 : data.size();
    }

    public BusStop getItem(int position) {
    	// A position outside the list throws from ArrayList.get; only a null list gives null.
    	return data == null ? null : data.get(position);
    }
   
    public void add(BusStop item){
    	data.add(item);
    }
    
    /**
     * Swaps in a new empty list without notifying the ListView.
     */
    public void clear(){
    	data = new ArrayList<BusStop>();
    }

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated and their child views looked up only once; recycled views bring their
		// holder in the tag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.nearby_stops_list_row, null);

			NearbyStopViewHolder holder = new NearbyStopViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.routeType = (TextView)convertView.findViewById(R.id.route_type);
			holder.legend = (TextView)convertView.findViewById(R.id.legend);
			holder.routes = (TextView)convertView.findViewById(R.id.routes);
			convertView.setTag(holder);

		}

		NearbyStopViewHolder holder = (NearbyStopViewHolder)convertView
				.getTag();

		BusStop item = getItem(position);
		

		if(item != null)
		{
			if(item.StopId<30000){
				holder.routeType.setText("B");
				holder.routes.setText("Route " + item.Routes);
			}else {// train stop
				holder.routeType.setText("T");
				holder.routes.setText("");
			}			
			holder.title.setText(item.StopName);
			// Rounds to two decimals, so 0.456 shows as "0.46 miles".
			holder.legend.setText(String.format("%.2f miles", item.DistanceFromCurrent));
		}
		return convertView;
		
	}
}
