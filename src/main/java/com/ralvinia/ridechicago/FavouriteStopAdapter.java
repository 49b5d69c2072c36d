/*
 * ListView adapter for favourite stops. Train rows show a coloured circle and a service name
 * looked up in TrainRouteDataSource; bus rows show the route number and a direction legend. Each
 * row's delete button carries its position in its tag. A delete removes the row from the database
 * by UniqueKey, drops it from the list, saves the remaining list to preferences and refreshes the
 * view. The list is shared with the owning activity, which swaps it through setItems.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FavouriteStopAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Static, so every adapter instance shares it; each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<FavouriteStop> data;
	private String TAG_FAV_STOP_ADAPTER = "TAG_FAV_STOP_ADAPTER";
	private TrainRouteDataSource trainDataSource;
	
	public FavouriteStopAdapter(Activity activity ,  ArrayList<FavouriteStop> values){
		this.activity = activity;
		this.data = values;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		trainDataSource = new TrainRouteDataSource();
	}
	@Override
	public int getCount() {
		// A null list yields zero rows, so the ListView shows its empty view instead of failing.
		if(this.data==null) return 0;
		return this.data.size();
	}
	
	@Override
	public FavouriteStop getItem(int position) {
		return this.data.get(position);
	}
	
	public void setItems(ArrayList<FavouriteStop> items) {
		this.data = items;
	}
	/**
	 * add and remove change the list object the activity passed in, and the caller has to call
	 * notifyDataSetChanged.
	 */
	public void add(FavouriteStop item) {
		 this.data.add(item);			
	}
	
	public void remove(FavouriteStop item) {
		 this.data.remove(item);			
	}
	
	public void clear() {
		 // Replaces the list rather than emptying it, so other holders of the old list keep its
		 // contents.
		 this.data = new ArrayList<FavouriteStop>();			
	}
	

	@Override
	public long getItemId(int position) {
		// The item id is the row position, not UniqueKey.
		return position;
	}

	  public View getView(int position, View v, ViewGroup parent) {
		  
			FavouriteStopViewHolder holder;
		    // Child views are found once per inflated row and cached in its tag. Recycled rows
		    // keep the visibility the previous row left, so each branch below resets the views the
		    // other branch may have shown.
		    if (v == null) {
		        v = inflater.inflate(R.layout.fav_stop_row, null);
		        holder = new FavouriteStopViewHolder();
		        
		        holder.text_service_desc =  (TextView)v.findViewById(R.id.text_service_desc);
		        holder.text_service_desc_light =  (TextView)v.findViewById(R.id.text_service_desc_light);
		        holder.image_service_color =  (ImageView)v.findViewById(R.id.image_service_color);
		        holder.routeid = (TextView)v.findViewById(R.id.routeid);
		        holder.title = (TextView)v.findViewById(R.id.title);
		        holder.legend = (TextView)v.findViewById(R.id.legend);
		        holder.button_delete = (ImageView)v.findViewById(R.id.button_delete);		        
		        v.setTag(holder);
		    } else
		        holder = (FavouriteStopViewHolder)v.getTag();
		    
		    // The new object is discarded at once; rs ends up as the stored element.
		    FavouriteStop rs = new FavouriteStop();
		    rs = data.get(position);
		    if(rs==null)
		    	return v;
		    
		    holder.routeid.setText(rs.RouteNumber);
		    holder.title.setText(rs.StopName);	
		    // Rebinding refreshes the position tag on recycled rows, so the delete handler reads
		    // the current index.
		    holder.button_delete.setTag(position);
		    holder.button_delete.setOnClickListener(button_delete_click_event);	
		    
		    if(rs.RouteType.equals("T")){
		    	holder.routeid.setVisibility(View.GONE);
		    	holder.legend.setText(rs.RouteName);		    	
			    if(rs.RouteNumber!=null){
			    // When no TrainRoute matches, the badge shows the raw route number and the legend
			    // keeps the route name.
			    TrainRoute tr = trainDataSource.getItem(rs.RouteNumber);			    
			    	holder.text_service_desc.setVisibility(View.VISIBLE);
	        		holder.text_service_desc.setText(rs.RouteNumber);
				    if(tr!=null){
				    	holder.legend.setText(tr.Description);
				    	// The black background is immediately replaced by the circle drawable
				    	// built from the route colour.
				    	holder.image_service_color.setBackgroundColor(Color.parseColor("#FF000000"));	                	
				    	holder.image_service_color.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(tr.HexColor)));
				    	holder.image_service_color.setVisibility(View.VISIBLE);
	                	
	                	// Light colours use the second text view. Exactly one of the two service
	                	// labels is visible, and both are tinted with HexColor.
	                	if(tr.IsLightColor){
	                		holder.text_service_desc_light.setText(tr.ServiceName);
	                		holder.text_service_desc_light.setTextColor(tr.HexColor);
	                		holder.text_service_desc_light.setVisibility(View.VISIBLE);
	                		holder.text_service_desc.setVisibility(View.GONE);
	                	}
	                	else{
	                		holder.text_service_desc.setText(tr.ServiceName);
	                		holder.text_service_desc.setTextColor(tr.HexColor);
	                		holder.text_service_desc.setVisibility(View.VISIBLE);
	                		holder.text_service_desc_light.setVisibility(View.GONE);
	                	}	                	
		    		}
			    }
		    }
		    else{
		    	holder.text_service_desc.setVisibility(View.GONE);
                holder.text_service_desc_light.setVisibility(View.GONE);
                holder.image_service_color.setVisibility(View.GONE);
		    	
		    	holder.routeid.setVisibility(View.VISIBLE);	
		    	// Legend is "<direction> <route name>", empty when the direction is unknown
				holder.legend.setText(rs.RouteDirection==null?"":String.format("%1$s %2$s",rs.RouteDirection,rs.RouteName==null?"":rs.RouteName));		    	
		    }
		    return v;
	  }
	  
		static class FavouriteStopViewHolder {
		    TextView routeid,title,legend,text_service_desc,text_service_desc_light;
		    ImageView button_delete,image_service_color;		    
		}

	private OnClickListener button_delete_click_event = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// The tag holds the row position as an Integer, so toString then parseInt recovers
				// it.
				int id = Integer.parseInt(v.getTag().toString());	
				FavouriteStop item = data.get(id);
				FavouriteStopDataSource datasource = new FavouriteStopDataSource(activity.getApplicationContext());
				datasource.open();
				// The database row goes first; if that call throws, the in-memory list and the
				// preferences stay unchanged.
				datasource.deleteFavouriteStop(item.UniqueKey);
				datasource.close();
			
				remove(item);
				// The shortened list is also written to preferences, keeping both stores in step.
				PreferenceManager.saveFavouriteStops(v.getContext(),data);
				notifyDataSetChanged();
			}
			catch(Exception ex){
				Log.v(TAG_FAV_STOP_ADAPTER,"Error:"+ ex.getMessage());						
			}						
		}
	};

}
