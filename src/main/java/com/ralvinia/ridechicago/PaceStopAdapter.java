/*
 * Backs a list of Pace stops for one route and direction. Each stop's name and a favourite toggle
 * are bound into reused train_stop_row views, and the adapter offers a filter on stop names.
 * Callers load stops with setItems, set the direction with setDirection, and then mark favourites
 * with setFavouriteFlags before the list draws. The favourite button carries its PaceStop as its
 * tag. Tapping the button writes or removes the favourite in FavouriteStopDataSource and in the
 * PreferenceManager copy, updates the stop's IsFavourite flag and raises
 * PreferenceManager.IsFavouritesModified. The filter replaces the data list with the matches and
 * notifies the list view.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class PaceStopAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    private ArrayList<PaceStop> data;
    /**
     * Static and reassigned by every constructor, so all adapter instances share whichever
     * inflater was set last.
     */
    private static LayoutInflater inflater = null;
    private boolean showDistance = false;
    private PaceStopFilter filter;
    /**
     * Both fields are static, so another adapter's constructor or setDirection call changes the
     * route and direction that every instance's getView and click handler read.
     */
    private static PaceRoute current_route; // This can be one route at a time
    private static PaceRouteDirection current_direction;

    /**
     * One listener is shared by all rows. It identifies the stop only through the PaceStop that
     * getView stores as the button's tag, and it treats the button's selected state as "is
     * currently a favourite".
     */
    private View.OnClickListener button_fav_onclick_event = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                PaceStop stop = (PaceStop)v.getTag();
                FavouriteStopDataSource dbhlpr = new FavouriteStopDataSource(v.getContext());
                dbhlpr.open();
                // A selected button means the stop is already a favourite, so this tap removes it.
                // The removal matches on stop id, route number as text, direction id and type "P"
                // in both stores.
                if (v.isSelected()) {
                    // Remove from favourite db
                    v.setSelected(false);
                    dbhlpr.deleteFavouriteStop(stop.StopId, Integer.toString(current_route.RouteNumber), current_direction.DirectionId);
                    dbhlpr.close();
                    // Updating the in-memory flag keeps the row correct when a recycled view is
                    // rebound, because getView sets the selection from IsFavourite.
                    setFavouriteFlag(stop.StopId, false);
                    PreferenceManager.deleteFavouriteStops(v.getContext(),stop.StopId, Integer.toString(current_route.RouteNumber), current_direction.DirectionId, "P");
                } else {
                    // Add to favourite db
                    v.setSelected(true);
                    FavouriteStop newStop = new FavouriteStop();
                    newStop.StopId = stop.StopId;
                    newStop.StopName = stop.StopName;
                    newStop.RouteNumber = Integer.toString(current_route.RouteNumber);
                    newStop.RouteName = current_route.RouteName;
                    newStop.RouteDirection = current_direction.DirectionName;
                    newStop.RouteDirectionID = current_direction.DirectionId;
                    newStop.RouteType = "P";
                    dbhlpr.createFavouriteStop(newStop);
                    dbhlpr.close();
                    setFavouriteFlag(newStop.StopId, true);
                    PreferenceManager.updateFavouriteStops(v.getContext(),newStop);
                }
                // Set in both branches so that screens showing favourites can tell the stored list
                // changed.
                PreferenceManager.IsFavouritesModified = true;
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Only the route is taken here. setDirection must run before setFavouriteFlags or any
     * favourite tap, because both dereference current_direction.
     */
    public PaceStopAdapter(Activity a, PaceRoute route) {
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        current_route = route;
    }

    public int getCount() {
        return data==null?0:data.size();
    }

    public PaceStop getItem(int position) {
        // A missing list or an out-of-range position gives null, which getView treats as nothing
        // to bind.
        return data!=null && position < data.size()?data.get(position):null;
    }

    public ArrayList<PaceStop> getAllItems() { return data; }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public void setDirection(PaceRouteDirection item) {
        current_direction = item;
    }

    /**
     * The list is kept by reference, so filtering and favourite flags act on the caller's list and
     * its PaceStop objects.
     */
    public void setItems(ArrayList<PaceStop> items) {
        data = items;
        showDistance = false;
    }

    public void showDistance() { showDistance = true; }

    /**
     * Needs data to be non-null, which means setItems or clear must have run first.
     */
    public void add(PaceStop item) {
        data.add(item);
    }

    public void clear() {
        data = new ArrayList<PaceStop>();
        showDistance = false;
    }

    public void setFavouriteFlags(String selectedRouteId, ArrayList<FavouriteStop> favs) {
        if (favs != null) {
            // A null route id is compared as "All". For example, a favourite with RouteNumber
            // "All", type "P" and the current direction id is marked when selectedRouteId is null.
            String routenumber = selectedRouteId == null ? "All":selectedRouteId;
            for (int i=0;i<favs.size();i++) {
                if (routenumber.equals(favs.get(i).RouteNumber) && favs.get(i).RouteType.equals("P") && current_direction.DirectionId == favs.get(i).RouteDirectionID) {
                    // The single-argument overload always sets the flag to true.
                    setFavouriteFlag(favs.get(i).StopId);
                }
            }
        }
    }

    public void setFavouriteFlag(int stopid) {
        setFavouriteFlag(stopid, true);
    }

    public void setFavouriteFlag(int stopid, boolean flag) {
        // Stops at the first stop with this id. An id not in the list changes nothing.
        for (int j=0;j<data.size();j++) {
            if (stopid == data.get(j).StopId) {
                data.get(j).IsFavourite = flag;
                break;
            }
        }
    }

    public void clearFavouriteFlags() {
        for (int j=0;j<data.size();j++) {
            data.get(j).IsFavourite = false;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        PaceStopViewHolder holder;

        // A new row is inflated only when there is no view to recycle. Its child views are looked
        // up once and cached in a holder kept as the row's tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.train_stop_row, null);
            holder = new PaceStopViewHolder();
            holder.title = (TextView)vi.findViewById(R.id.title);
            holder.legend = (TextView)vi.findViewById(R.id.legend);
            holder.buttonFav = (ImageView)vi.findViewById(R.id.button_fav);
            vi.setTag(holder);
        } else {
            holder = (PaceStopViewHolder)vi.getTag();
        }

        PaceStop stop = getItem(position);
        if (stop != null) {
            holder.title.setText(stop.StopName);
            Hashtable<String, String> legends = new Hashtable<String, String>();
            legends.put("stopid", Integer.toString(stop.StopId));
            legends.put("stopname", stop.StopName);
            legends.put("routeid", Integer.toString(current_route.RouteNumber));

            // Tagging the button with this stop is how the shared click listener knows which stop
            // was tapped.
            holder.buttonFav.setTag(stop);
            // Selection is set in both directions because a recycled view still shows the previous
            // row's state.
            if (stop.IsFavourite) {
                holder.buttonFav.setSelected(true);
            } else {
                holder.buttonFav.setSelected(false);
            }
            holder.buttonFav.setOnClickListener(button_fav_onclick_event);
        }
        return vi;
    }

    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new PaceStopFilter();
        }

        return filter;
    }

    public class PaceStopFilter extends Filter {

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {

            // Runs on the UI thread. clear() swaps data for a new empty list before the matches
            // are copied in, so later filtering searches only the current matches and not the list
            // first given to setItems.
            ArrayList<PaceStop> filteredList = (ArrayList<PaceStop>) results.values;
            clear();
            if (filteredList != null) {
                int l = filteredList.size();
                for (int i=0;i<l;i++) {
                    add(filteredList.get(i));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            // Runs on the Filter's worker thread and reads data directly.
            ArrayList<PaceStop> filteredList = getFilteredResults(prefix);
            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();

            return results;

        }

        private ArrayList<PaceStop> getFilteredResults(CharSequence constraint) {
            // Both sides are lowercased, so "oak" matches a stop name containing "Oak". An empty
            // constraint returns the data list itself.
            constraint = constraint.toString().toLowerCase();
            ArrayList<PaceStop> result = new ArrayList<PaceStop>();

            if (constraint != null && constraint.toString().length() > 0 ) {
                int l = data.size();
                PaceStop item = null;
                for (int i=0;i<l;i++) {
                    item = data.get(i);
                    if (item.StopName.toLowerCase().contains(constraint)) result.add(item);
                }
            } else {
                // With no text, the same list comes back. publishResults then re-adds those same
                // stops into the fresh list, leaving the contents unchanged.
                result = data;
            }
            return result;
        }

    }

    /**
     * Cached in each row's tag so that getView skips findViewById on recycled rows.
     */
    static class PaceStopViewHolder {
        TextView title;
        TextView legend;
        ImageView buttonFav;
    }
}
