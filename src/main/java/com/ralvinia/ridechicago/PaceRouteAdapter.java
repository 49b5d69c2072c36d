/*
 * Feeds PaceRoute rows to a ListView and filters them by route name or number. The filter computes
 * matches from the current list and then replaces that list with them, so callers must restore the
 * full list before each new pass. setItems and clear swap the list reference rather than copying
 * or emptying it.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class PaceRouteAdapter extends BaseAdapter implements Filterable {

	private Activity activity;
    private ArrayList<PaceRoute> data;
    /**
     * Static, so every adapter shares the inflater set by the most recently constructed one.
     */
    private static LayoutInflater inflater = null;
	private PaceRouteFilter filter;
	
    public PaceRouteAdapter(Activity a) {
        activity = a;
        data = new ArrayList<PaceRoute>();
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public ArrayList<PaceRoute> getAllItems() {
    	return data;
    }
    
    public void setItems(ArrayList<PaceRoute> values) {
    	// Keeps the caller's list itself, so later add calls write into it.
    	data = values;
    }

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public PaceRoute getItem(int position) {
		return  data == null ? null : data.get(position);
	}
	
	public void add(PaceRoute value) {
		data.add(value);
	}
	
	public void clear() {
		// Swaps in a new list instead of emptying the old one, so a filter result that is the old
		// list can still be copied after this call.
		data = new ArrayList<PaceRoute>();
	}

	public long getItemId(int position) {
		// Ids are positions, so they change whenever filtering drops rows.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		PaceRouteViewHolder holder;
		
		// Only a fresh row inflates and looks up its views; recycled rows reuse the holder in
		// their tag.
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.bus_route_row, null);
			
			holder = new PaceRouteViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.routeid = (TextView) convertView.findViewById(R.id.routeid);
			convertView.setTag(holder);
			
		} else	{
			holder = (PaceRouteViewHolder)convertView.getTag();
		}

		PaceRoute item = getItem(position);

		if (item != null) {
			holder.title.setText(item.RouteName);
			holder.routeid.setText(Integer.toString(item.RouteNumber));
		}

		return convertView;
	}

	public Filter getFilter() {
		
		if(filter == null) {
			filter = new PaceRouteFilter();
		}
		
		return filter;
	}
	
	public class PaceRouteFilter extends Filter {
		
    protected void publishResults(CharSequence constraint, FilterResults results) {		
    	
    	ArrayList<PaceRoute> filtered = (ArrayList<PaceRoute>)results.values;
    	// With an empty constraint, results.values is the old data list itself; clear swaps the
    	// reference, so the loop below still copies every route back.
    	PaceRouteAdapter.this.clear();
    	
        if(filtered != null) {
        	
        	int count = filtered.size();
        	
            for (int i = 0; i < count; i++) {
            	PaceRouteAdapter.this.add(filtered.get(i));
        	}
        	
        }

    	PaceRouteAdapter.this.notifyDataSetChanged();
    
    }

    protected FilterResults performFiltering(CharSequence constraint) {
    	
    	ArrayList<PaceRoute> filtered = getFilteredResults(constraint);
    	FilterResults results = new FilterResults();
    	results.values = filtered;
    	results.count = filtered.size();
    	return results;
    	
    }
    
    // Matches on route name or route number; an empty text keeps every route
    private ArrayList<PaceRoute> getFilteredResults(CharSequence constraint) {
    	
        // Both sides are lowercased, so "ha" matches a RouteName containing "HA" or "Ha".
        CharSequence text = constraint.toString().toLowerCase();
        ArrayList<PaceRoute> results = new ArrayList<PaceRoute>();
        
        if(text != null && text.toString().length() > 0)  {
        	
        	int count = data.size();
        	PaceRoute item;
            
        	for (int i = 0; i < count; i++) {
        		
        		item = data.get(i);
        		
        		// else-if adds a route once even when name and number both match; text "2" keeps
        		// route 208 through its number.
        		if (item.RouteName.toLowerCase().contains(text))
        			results.add(item);
        		else if(Integer.toString(item.RouteNumber).contains(text))
        			results.add(item);
        			
        		
	        }
            
        } else {
        	results = data;
        }

        return results;

    }
  }  
    
    static class PaceRouteViewHolder {
    	TextView title;
    	TextView routeid;
    }

}
