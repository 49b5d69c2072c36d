/*
 * Feeds train stop rows to an Android list view: each row shows the stop name, an optional
 * distance, a favourite toggle, a wheelchair icon and coloured circles for other lines serving the
 * stop. getView reuses row views through TrainStopViewHolder and stores the stop's id, name, route
 * and coordinates as a tag on the favourite button. A shared click listener reads that tag to add
 * or remove the favourite in FavouriteStopDataSource and PreferenceManager and to update the
 * in-memory IsFavourite flags. The filter replaces data with stops whose names contain the typed
 * text.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class TrainStopWithConnectionAdapter extends BaseAdapter implements Filterable 
{
	private Activity activity;
    private ArrayList<TrainStop> data;
    private static LayoutInflater inflater=null;
    /**
     * Static, so it is shared by every instance and overwritten by each constructor call; rows and
     * the click listener read it to skip the current line's circle and to tag favourites.
     */
    private static String current_route_id;
    private TrainStopFilter filter;
    /**
     * True only after showDistance() until setItems or clear resets it; it decides whether the
     * legend shows miles.
     */
    private boolean showDistance = false;
    
    /**
     * Caches a row's child views in the row tag so recycled rows skip findViewById; the five
     * circle slots are filled from image_con5 down to image_con1.
     */
    static class TrainStopViewHolder 
    {
        TextView title;
        TextView legend;
        ImageView buttonFav;
        
        ImageView image_con1;
        ImageView image_con2;
        ImageView image_con3;
        ImageView image_con4;
        ImageView image_con5;
        ImageView image_wheelchair; 
    }
 
    public TrainStopWithConnectionAdapter(Activity a,String selected_route_id, ArrayList<TrainStop> d) 
    {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.
                  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        current_route_id = selected_route_id;
    }
 
    @Override
    public int getCount() 
    {
        // Expects data to be non-null.
        return data.size();
    }

    @Override
    public TrainStop getItem(int position) 
    {
        return data==null?null:data.get(position);
    }
    
    public ArrayList<TrainStop> getAllItems()
    {
    	return data;
    }
    
    public void setItems(ArrayList<TrainStop> items) 
    {
        data = items;
        showDistance = false;
    }
    
    public void showDistance() 
    {
        showDistance = true;
    }
    
    public void add(TrainStop item) 
    {
        data.add( item );
    }
    
    public void clear()
    {
    	// Swaps in a new list instead of emptying the old one, so the list object passed in
    	// earlier is not modified.
    	data = new ArrayList<TrainStop>();
    	showDistance = false;
    }

    @Override
    public long getItemId(int position) 
    {
        // Row ids are not used; every position reports 0.
        return 0;
    }
    
    /*
     * sets flags if given stop number is favourite.
     */
    public void setFavouriteFlags(String selectedRouteId,ArrayList<FavouriteStop> favs)
    {
    	// Only train favourites (RouteType "T") saved under the same route name are applied, and a
    	// null route is treated as "All". Flags are only set here, never cleared.
    	if(favs==null)
    		return;
    	
    	if(selectedRouteId==null)
    		selectedRouteId="All";
    	for(int i=0;i<favs.size();i++)
    	{
    		if(selectedRouteId.equals(favs.get(i).RouteNumber) && favs.get(i).RouteType.equals("T"))
    		{
    			setFavouriteFlag(favs.get(i).StopId);
    		}
    	}
    }
    
    public void setFavouriteFlag(int stopid)
    {
    	setFavouriteFlag(stopid, true);
    }
    
    public void setFavouriteFlag(int stopid,boolean flag)
    {
    	// Stops at the first stop with that ParentStopId, so later entries with the same id keep
    	// their flag.
    	for(int j=0;j<data.size();j++)
    	{
    		if(stopid == data.get(j).ParentStopId)
    		{
    			data.get(j).IsFavourite = flag;
    			break;
    		}
    	}    	
    }
    
    public void clearFavouriteFlags()
    {
    	for(int j=0;j<data.size();j++)
    	{
    		data.get(j).IsFavourite = false;
    	}    	
    }
        
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View vi=convertView;
    	TrainStopViewHolder holder;
        // A null convertView means a new row must be inflated; otherwise the holder kept in its
        // tag is reused.
        if(convertView == null)
        {
        	vi = inflater.inflate(R.layout.train_stop_row_with_conn, null);

            holder = new TrainStopViewHolder();
                        
            holder.title = (TextView)vi.findViewById(R.id.title);
            holder.legend = (TextView)vi.findViewById(R.id.legend);
            holder.buttonFav = (ImageView)vi.findViewById(R.id.button_fav);  
            
            holder.image_con1 = (ImageView)vi.findViewById(R.id.image_con1); 
            holder.image_con2 = (ImageView)vi.findViewById(R.id.image_con2); 
            holder.image_con3 = (ImageView)vi.findViewById(R.id.image_con3); 
            holder.image_con4 = (ImageView)vi.findViewById(R.id.image_con4); 
            holder.image_con5 = (ImageView)vi.findViewById(R.id.image_con5); 
            holder.image_wheelchair = (ImageView)vi.findViewById(R.id.image_wheelchair); 
            
            vi.setTag(holder);
        } 
        else 
        	holder = (TrainStopViewHolder) vi.getTag();
        
        TrainStop item = getItem(position);
        
        if( item != null ) 
        {
	        holder.title.setText( item.StopName );

	        // The tag carries everything the click listener needs, since one listener serves all
	        // rows and gets no position.
	        Hashtable<String, String> h = new Hashtable<String, String>();
        	h.put("parentstopid", Integer.toString(item.ParentStopId));
        	h.put("stopname", item.StopName);
        	h.put("routeid", current_route_id);
        	h.put("lat", Float.toString(item.Lat));
        	h.put("lon", Float.toString(item.Lon));
        	        	
	        holder.buttonFav.setTag(h);
	        
	    	// Set both ways because a recycled row still has the previous stop's selected state.
	    	if(item.IsFavourite)
	    		holder.buttonFav.setSelected(true);
	    	else
	    		holder.buttonFav.setSelected(false);
    		
	        holder.buttonFav.setOnClickListener(button_fav_onclick_event);
	        
	        // DistanceFromCurrent is printed with two decimals, e.g. 0.4567 shows "0.46 miles";
	        // otherwise the legend is blanked so a recycled row drops an old distance.
	        if(showDistance)
	        	holder.legend.setText(String.format("%.2f miles",item.DistanceFromCurrent));
	        else
	        	holder.legend.setText("");
	        
	        generateTrainStopConnection(item.connection,holder);
        }
        return vi;
    }
    
    private void generateTrainStopConnection(TrainStopConnection con,TrainStopViewHolder holder)
    {
    	if(con != null)
    	{
    		try
    		{
    			// Supplies each line's colour through GetServiceColor.
    			TrainRouteDataSource train = new TrainRouteDataSource();
	    		
    			// count numbers the circles placed so far; each matching line takes the next slot.
    			int count = 0;
    			
	    		//reset connection circles
	    		holder.image_con1.setVisibility(View.GONE);;
	    		holder.image_con2.setVisibility(View.GONE);; 
	    		holder.image_con3.setVisibility(View.GONE);; 
	    		holder.image_con4.setVisibility(View.GONE);; 
	    		holder.image_con5.setVisibility(View.GONE);;
	    		
	    		// The ada flag drives the wheelchair icon.
	    		if(con.IsWheelChar>0)
	    			holder.image_wheelchair.setVisibility(View.VISIBLE);
	    		else
	    			holder.image_wheelchair.setVisibility(View.GONE);
	    		
	    		// Lines are checked in a fixed order (brown, purple, pink, orange, green, red,
	    		// blue, yellow), skipping the line being viewed. Purple and purple express share
	    		// one circle. E.g. a stop with red, brown and blue flags on the red route gets
	    		// brown at count 1 and blue at count 2. A sixth or later match gets no circle.
	    		if(con.IsBrown>0 && !current_route_id.equalsIgnoreCase("brn")) { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("brn"), holder); } 
	    		if((con.IsPurple>0 || con.IsPurpleExpress>0) && (!current_route_id.equalsIgnoreCase("p") && !current_route_id.equalsIgnoreCase("pexp"))) { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("p"), holder); }
	    		if(con.IsPink>0 && !current_route_id.equalsIgnoreCase("pink"))  { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("pink"), holder);} 
	    		if(con.IsOrange>0 && !current_route_id.equalsIgnoreCase("org")) { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("org"), holder);} 
	    		if(con.IsGreen>0 && !current_route_id.equalsIgnoreCase("g"))  { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("g"), holder);} 
	    		if(con.IsRed>0 && !current_route_id.equalsIgnoreCase("red")) { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("red"), holder);} 
	    		if(con.IsBlue>0 && !current_route_id.equalsIgnoreCase("blue")) { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("blue"), holder);} 
	    		if(con.IsYellow>0 && !current_route_id.equalsIgnoreCase("y"))  { ++count; SetTrainConnectionCircleBackgroud(count, train.GetServiceColor("y"), holder);} 
	    		
	    		if(count==1 && !current_route_id.equalsIgnoreCase("all"))
	    			holder.image_con1.setVisibility(View.GONE);;
    		}
    		catch(Exception ex)
    		{
    			// A failure while drawing is only logged at verbose level, and the row keeps
    			// whatever circles were already set.
    			Log.v("","Error:"+ex.getMessage());
    		}
    	}
    }
    
    private void SetTrainConnectionCircleBackgroud(int count,int color,TrainStopViewHolder holder)
    {
    	// Slot order is reversed: count 1 fills image_con5 and count 5 fills image_con1. The black
    	// background set first is replaced by a circle bitmap from Helper.GetCirle in the line's
    	// colour.
    	if(count == 1)
    	{
    		holder.image_con5.setBackgroundColor(Color.parseColor("#FF000000"));
			holder.image_con5.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
    		holder.image_con5.setVisibility(View.VISIBLE);
    	}
    	if(count == 2)
    	{
    		holder.image_con4.setBackgroundColor(Color.parseColor("#FF000000"));
			holder.image_con4.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
    		holder.image_con4.setVisibility(View.VISIBLE);
    	}
    	else if(count == 3)
    	{
    		holder.image_con3.setBackgroundColor(Color.parseColor("#FF000000"));
			holder.image_con3.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
    		holder.image_con3.setVisibility(View.VISIBLE);
    	}
    	else if(count == 4)
    	{
    		holder.image_con2.setBackgroundColor(Color.parseColor("#FF000000"));
			holder.image_con2.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
    		holder.image_con2.setVisibility(View.VISIBLE);
    	}
		else if(count == 5)
    	{
    		holder.image_con1.setBackgroundColor(Color.parseColor("#FF000000"));
			holder.image_con1.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
    		holder.image_con1.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Shared by every row; it toggles the button's selected state and uses the tag map from
     * getView to delete or create the favourite.
     */
    private View.OnClickListener button_fav_onclick_event = new View.OnClickListener() 
    {
		@Override
		public void onClick(View Button) 
		{
			try
			{
				Hashtable<String, String> h = (Hashtable<String, String>)Button.getTag();
			
				FavouriteStopDataSource datasource = new FavouriteStopDataSource(Button.getContext());
				datasource.open();
			
				// Selected means the stop is already a favourite, so this branch removes it from
				// the database, the in-memory list and PreferenceManager.
				if(Button.isSelected())
				{
					Button.setSelected(false);
					int pstopid = Integer.parseInt(h.get("parentstopid"));
					datasource.deleteFavouriteStop(pstopid, h.get("routeid"));	
					datasource.close();
					setFavouriteFlag(pstopid,false);
					PreferenceManager.deleteFavouriteStops(Button.getContext(),pstopid,h.get("routeid"),"T");
				}
				else
				{
					Button.setSelected(true);
					FavouriteStop item = new FavouriteStop();
					item.StopId = Integer.parseInt(h.get("parentstopid"));
					
					// On the "All" route the greedy pattern strips everything from the first "("
					// to the last ")", e.g. "Main St (Red)" becomes "Main St " with its trailing
					// space.
					String stopname = h.get("stopname");
	    			
	    			//for All routes: Just remove route and compare train stop with only stop name.
	    			if(current_route_id.equalsIgnoreCase("All"))
	    				stopname = stopname.replaceAll("\\(.+\\)",""); //remove (red) (blue) from stop name esp for 'ALL' section
	    			
					item.StopName = stopname;
					String temp = h.get("routeid");
					item.RouteNumber = new String(temp);
					item.Lat = Float.parseFloat(h.get("lat"));
					item.Lon = Float.parseFloat(h.get("lon"));
					item.RouteType = "T";
				
					datasource.createFavouriteStop(item);
					datasource.close();
					setFavouriteFlag(item.StopId,true);
					PreferenceManager.updateFavouriteStops(Button.getContext(),item);
				}
				
				// After either branch the favourites are marked modified and the whole current
				// list, with its updated flags, is saved through PreferenceManager.
				PreferenceManager.IsFavouritesModified = true;
				PreferenceManager.saveTrainStops(Button.getContext(), data);
			}
			catch(Exception ex)
			{
			}
		}
	};
    
	@Override
	public Filter getFilter() 
	{
		// Created on first request and reused for later calls.
		if (filter == null)
            filter = new TrainStopFilter();
        
        return filter;
	}
	
	public class TrainStopFilter extends Filter 
    {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        {
        	// Runs on the UI thread after performFiltering; rebuilds data from the results and
        	// refreshes the list.
        	ArrayList<TrainStop> filtered = (ArrayList<TrainStop>) results.values;
        	// clear() swaps in a new list before re-adding, which matters when the results are the
        	// old data list itself, as with an empty constraint.
        	clear();
        	if( filtered != null ) 
        	{
	            for( int i=0, l=filtered.size(); i<l; i++ )
	                add(filtered.get(i));
        	}
            
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        {
            // Runs off the UI thread and reads data directly; count is the size of the result.
            ArrayList<TrainStop> filt = getFilteredResults(constraint);
            FilterResults f = new FilterResults();
            f.values = filt;
            f.count = filt.size();
            return f;
        }
        
        private ArrayList<TrainStop> getFilteredResults(CharSequence constraint)
        {
        	// Matching is a case-insensitive substring search on StopName, e.g. "main" matches
        	// "Main St".
        	constraint = constraint.toString().toLowerCase();
        	ArrayList<TrainStop> result = new ArrayList<TrainStop>();
        	// An empty constraint returns the current data list itself, not a copy.
        	if(constraint == null || constraint.toString().length()<=0)
        		result = data;
        	else
        	{
	        	TrainStop m;
	            // Narrows whatever data holds now, which after an earlier filter is already the
	            // filtered list.
	            for(int i = 0, l = data.size(); i < l; i++) 
	            {
	                m = data.get(i);
	                if(m.StopName.toLowerCase().contains(constraint))  
	                	result.add(m);
	            }
        	}
            return result;
        }
    }
}
