/*
 * Feeds a list view with one row per bus stop on a route, showing the stop name, an optional
 * distance and a favourite toggle, and narrows the rows by name through its filter. The owning
 * screen fills data with setItems or add, marks favourites with setFavouriteFlags, and calls
 * showDistance after distances are set, because setItems and clear turn distances off again. Each
 * row's favourite button carries its stop's details in a Hashtable tag. The shared click listener
 * reads that tag to add or remove the favourite in the database, in PreferenceManager and in data,
 * then re-saves the direction's stop list.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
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

public class BusStopAdapter extends BaseAdapter implements Filterable {
	private Activity activity;
    /**
     * Static, so the inflater from the most recently constructed adapter serves every instance.
     */
    private static LayoutInflater inflater=null;
    private static String TAG_BUS_STOP_ADAPTER = "BUS_STOP_ADAPTER";

    private ArrayList<BusStop> data;
    private boolean showDistance = false;

    /**
     * Route and direction are static too, so constructing an adapter or calling setRouteDirection
     * changes them for all adapters. Every row's favourite tag reads them.
     */
    private static BusRoute currentRoute;
    private static String currentRouteDirection;

    private BusStopFilter filter;
    
    public BusStopAdapter(Activity a, BusRoute route) {
    	activity = a;
    	data = new ArrayList<BusStop>();
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentRoute = route;
    }

    public BusStopAdapter(Activity a, BusRoute route, String routedirection) {
    	activity = a;
    	data = new ArrayList<BusStop>();
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentRoute = route;
        currentRouteDirection = routedirection;
    }
    
    /**
     * A null list, which setItems(null) can leave, counts as empty, and getItem then returns null
     * instead of throwing.
     */
    public int getCount() { return data == null ? 0 : data.size(); }

    public BusStop getItem(int position) { return data == null ? null : data.get(position); }

    public ArrayList<BusStop> getAllItems () { return this.data; }
    
    /**
     * Keeps the caller's list itself, not a copy, and hides distances until showDistance is called
     * again.
     */
    public void setItems(ArrayList<BusStop> items) {
    	data = items;
    	showDistance = false;
    }

    public void setRouteDirection(String direction) { currentRouteDirection = direction; }

    public void add(BusStop item) { data.add(item); }
    
    public void showDistance() { showDistance = true; }
    
    /**
     * Replaces data with a fresh list rather than emptying the old one, so a list handed in
     * through setItems or returned by getAllItems keeps its contents.
     */
    public void clear() { data = new ArrayList<BusStop>(); showDistance = false; }
    
    public long getItemId(int position) { return position; }

    /**
     * A row is marked only for favourites on this adapter's route (compared case-insensitively)
     * whose RouteType is not "P". Flags already true are never cleared here, so call
     * clearFavouriteFlags first to rebuild them.
     */
    public void setFavouriteFlags(ArrayList<FavouriteStop> favs) {
    	if (favs != null) {
        	for (int i = 0; i < favs.size(); i++) {
        		if (!currentRoute.RouteNumber.equalsIgnoreCase(favs.get(i).RouteNumber)) continue;
        		if (!favs.get(i).RouteType.equals("P"))
        			setFavouriteFlag(favs.get(i).StopId);        			
        	}
    	}
    }

    public void setFavouriteFlag(int stopid) {
    	setFavouriteFlag(stopid, true);
    }
    
    /**
     * Sets the flag on the first stop with a matching StopId and stops there; a stop not in data
     * is ignored.
     */
    public void setFavouriteFlag(int stopid, boolean flag) {
    	for(int j=0; j< data.size(); j++) {
    		if (stopid == data.get(j).StopId) {
    			data.get(j).IsFavourite = flag;
    			break;
    		}
    	}
    }
    
    public void clearFavouriteFlags() {
    	for (int j = 0; j < data.size(); j++) { data.get(j).IsFavourite = false; }
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        BusStopViewHolder holder;
        // Rows are recycled. A new view has its child views looked up once and stored in a holder
        // tag; a reused view gets that holder back.
        if (convertView == null) {
	        vi = inflater.inflate(R.layout.train_stop_row, null);
	        holder = new BusStopViewHolder();
	        holder.title = (TextView) vi.findViewById(R.id.title); // stop name
	        holder.legend = (TextView) vi.findViewById(R.id.legend); // distance
	        holder.button_fav = (ImageView) vi.findViewById(R.id.button_fav);

	        vi.setTag(holder);
        } else {
            holder = (BusStopViewHolder) vi.getTag();
        }

        BusStop item = getItem(position);
        if (item != null)
        {
        	holder.title.setText(item.StopName);

        	// Hashtable rejects null values, so the stop name, route number, route name and
        	// direction must all be non-null here or drawing the row throws.
        	Hashtable<String, String> h = new Hashtable<String, String>();
        	h.put("stopid", Integer.toString(item.StopId));
        	h.put("stopname", item.StopName);
        	h.put("routeid", currentRoute.RouteNumber);
        	h.put("routename", currentRoute.RouteName);
        	h.put("routedirection", currentRouteDirection);
        	h.put("lat", Float.toString(item.Lat));
        	h.put("lon", Float.toString(item.Lon));
        	holder.button_fav.setTag(h);
        	// The selection state is set from the favourite flag on every bind, because a recycled
        	// button may still show the previous stop's state.
        	if (item.IsFavourite)
        		holder.button_fav.setSelected(true);
        	else
        		holder.button_fav.setSelected(false);

        	holder.button_fav.setOnClickListener(button_fav_onclick_event);
        	
	        if (showDistance)
	        	holder.legend.setText(String.format("%.2f miles", item.DistanceFromCurrent));
	        else
	        	holder.legend.setText("");
        }
        return vi;
    }

    /**
     * A selected button means the stop is a favourite, so a click removes it; otherwise the click
     * creates a bus ("B") favourite from the tag. The database is closed before the adapter flag
     * and preferences are updated, and any exception is logged and swallowed.
     */
    private View.OnClickListener button_fav_onclick_event = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
        		@SuppressWarnings("unchecked")
				Hashtable<String, String> h = (Hashtable<String, String>)v.getTag();
				
        		FavouriteStopDataSource datasource = new FavouriteStopDataSource(v.getContext());
        		datasource.open();
        		
        		if (v.isSelected()) {
        			v.setSelected(false);
					int pstopid = Integer.parseInt(h.get("stopid"));
					datasource.deleteFavouriteStop(pstopid, h.get("routeid"));
        			datasource.close();
        			
        			setFavouriteFlag(pstopid, false);
        			PreferenceManager.deleteFavouriteStops(v.getContext(), pstopid, h.get("routeid"), "B");
        		
        		} else {
        			v.setSelected(true);
        			FavouriteStop item = new FavouriteStop();
        			int stopid = Integer.parseInt(h.get("stopid"));
        			item.StopId = stopid; item.StopName = h.get("stopname");
        			item.RouteNumber = h.get("routeid");
        			item.RouteName = h.get("routename");
        			item.RouteDirection = h.get("routedirection");
        			item.Lat = Float.parseFloat(h.get("lat"));
        			item.Lon = Float.parseFloat(h.get("lon"));
        			item.RouteType = "B";
        			
        			datasource.createFavouriteStop(item);
            		datasource.close();

            		setFavouriteFlag(stopid, true);
        			PreferenceManager.updateFavouriteStops(v.getContext(), item);
        		}
        		
        		// Both branches end here: the favourites-changed flag is raised, and data, with
        		// its updated flag, is saved under the tag's direction.
        		PreferenceManager.IsFavouritesModified = true;
        		PreferenceManager.saveBusStops(v.getContext(), data, h.get("routedirection"));
			} catch(Exception e) {
				Log.v(TAG_BUS_STOP_ADAPTER, "Error: " + e.getMessage());
			}
		}    	
    };

	@Override
	public Filter getFilter() {
		if (filter == null) filter = new BusStopFilter();
		return filter;
	}
    
    static class BusStopViewHolder {
		TextView title;
		TextView legend;
		ImageView button_fav;
	}

	/**
	 * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so only
	 * publishResults changes data.
	 */
	public class BusStopFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			Log.d("PREM", "**** PERFORM FILTERING for: " + constraint);
			ArrayList<BusStop> filteredResults = getFilteredResults(constraint);
			FilterResults results = new FilterResults();
			results.values = filteredResults;
			results.count = filteredResults.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			ArrayList<BusStop> filtered = (ArrayList<BusStop>) results.values;
			// clear swaps in a new list before the results are copied in, so this still works when
			// the results are the old data list itself.
			clear();
			if (filtered != null) {
				int l = filtered.size();
				for(int i=0; i<l; i++) add(filtered.get(i));
			}
			notifyDataSetChanged();
			Log.i("Prem_PublishFilter", "**** PUBLISHING RESULTS for: " + String.valueOf(data.size()));
		}
		
		/**
		 * Matches a case-insensitive substring of the stop name against whatever data currently
		 * holds, which after an earlier filter is that filter's result. For example, "ash" keeps
		 * "Ashland" but not "Lake". An empty constraint returns data itself, unchanged.
		 */
		private ArrayList<BusStop> getFilteredResults(CharSequence constraint) {
			String filterString = constraint.toString().toLowerCase();
			ArrayList<BusStop> result = new ArrayList<BusStop>();
				
			if( filterString != null && filterString.toString().length() > 0) {
				BusStop m;
					int l = data.size();
					for(int i=0; i<l; i++)
					{
						m = data.get(i);
						if (m.StopName.toLowerCase().contains(filterString)) result.add(m);
					}
					Log.i("Prem_PerformFilter", String.valueOf(result.size()));
					return result;
			}
			result = data;
			return result;
		}
	}
}
