/*
 * Feeds TrainStop rows to a ListView, each showing the stop name, an optional distance legend and
 * a favourite star. The current list is held in data, and clear() and setItems() replace it rather
 * than empty it; both also turn the distance legend off. Tapping a star writes the change to
 * FavouriteStopDataSource and PreferenceManager, updates the matching item, sets
 * PreferenceManager.IsFavouritesModified and saves the whole list. Filtering narrows data to stops
 * whose names contain the typed text, so each pass searches whatever data holds at that moment.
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

public class TrainStopAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    private ArrayList<TrainStop> data;
    private static LayoutInflater inflater = null;
    private TrainStopFilter filter;
    private boolean showDistance = false;

    /**
     * Static, so every instance shares it, and the route of the most recently constructed adapter
     * applies to all of them.
     */
    private static String current_route_id;

    public TrainStopAdapter(Activity a, String route, ArrayList<TrainStop> items) {
        activity = a;
        data = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        current_route_id = route;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public TrainStop getItem(int position) {
        // Only a null list gives null; a position out of range still throws from ArrayList.get.
        return (data == null) ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public ArrayList<TrainStop> getAllItems() {
        return data;
    }

    public void setItems(ArrayList<TrainStop> items) {
        data = items;
        showDistance = false;
    }

    public void showDistance() {
        showDistance = true;
    }

    public void add(TrainStop item) {
        data.add(item);
    }

    public void clear() {
        // Assigns a new list instead of emptying the old one, so a list the caller still holds,
        // such as one from getAllItems or the results passed to publishResults, is left intact.
        data = new ArrayList<TrainStop>();
        showDistance = false;
    }

    /*
     * Favourite stops for the given route
     */
    public void setFavouriteFlags(String selectedRouteId, ArrayList<FavouriteStop> favs) {

        // Null favourites change nothing, and a null route is matched as "All". Only train
        // favourites (RouteType "T") whose RouteNumber equals the route id are applied, each to
        // the first item with that ParentStopId.
        if (favs == null)
            return;

        if (selectedRouteId == null)
            selectedRouteId = "All";

        for (int i = 0; i < favs.size(); i++) {

            if (selectedRouteId.equals((String) favs.get(i).RouteNumber) && favs.get(i).RouteType.equals("T")) {
                setFavouriteFlag(favs.get(i).StopId);
            }
        }
    }

    public void setFavouriteFlag(int stopid) {
        setFavouriteFlag(stopid, true);
    }

    public void setFavouriteFlag(int stopid, boolean flag) {
        // Stops at the first item with the given ParentStopId, so later duplicates keep their old
        // flag.
        for (int j = 0; j < data.size(); j++) {
            if (stopid == data.get(j).ParentStopId) {
                data.get(j).IsFavourite = flag;
                break;
            }
        }
    }

    public void clearFavouriteFlags() {
        for (int j = 0; j < data.size(); j++) {
            data.get(j).IsFavourite = false;
        }
    }

    static class TrainStopViewHolder {
        TextView title;
        TextView legend;
        ImageView buttonFav;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final TrainStopViewHolder holder;

        // Recycle existing view if passed as parameter
        if (v == null) {
            v = inflater.inflate(R.layout.train_stop_row, null);
            holder = new TrainStopViewHolder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.legend = (TextView) v.findViewById(R.id.legend);
            holder.buttonFav = (ImageView) v.findViewById(R.id.button_fav);

            v.setTag(holder);
        } else {
            holder = (TrainStopViewHolder) v.getTag();
        }

        TrainStop item = getItem(position);

        if (item == null)
            return v;

        holder.title.setText(item.StopName);

        // The row's values are copied as strings onto the star's tag, so the shared click listener
        // can rebuild the favourite without knowing the row position.
        Hashtable<String, String> h = new Hashtable<String, String>();
        h.put("parentstopid", Integer.toString(item.ParentStopId));
        h.put("stopname", item.StopName);
        h.put("routeid", current_route_id);
        h.put("lat", Float.toString(item.Lat));
        h.put("lon", Float.toString(item.Lon));

        holder.buttonFav.setTag(h);
        if (item.IsFavourite)
            holder.buttonFav.setSelected(true);
        else
            holder.buttonFav.setSelected(false);

        holder.buttonFav.setOnClickListener(button_fav_onclick_event);

        if (showDistance)
            holder.legend.setText(String.format("%.2f%n" + " miles", item.DistanceFromCurrent));
        else
            holder.legend.setText("");

        return v;
    }

    // Fav button onclick event
    private View.OnClickListener button_fav_onclick_event = new View.OnClickListener() {

        @Override
        public void onClick(View button) {
            try {
                Hashtable<String, String> h = (Hashtable<String, String>) button.getTag();

                FavouriteStopDataSource datasource = new FavouriteStopDataSource(button.getContext());
                datasource.open();

                // The star's selected state decides the action: a selected star is a favourite and
                // gets removed; otherwise a favourite is built from the tag and stored.
                if (button.isSelected()) {
                    button.setSelected(false);

                    int pstopid = Integer.parseInt(h.get("parentstopid"));

                    datasource.deleteFavouriteStop(pstopid, h.get("routeid"));
                    datasource.close();

                    setFavouriteFlag(pstopid, false);
                    PreferenceManager.deleteFavouriteStops(button.getContext(), pstopid, h.get("routeid"), "T");
                } else {
                    button.setSelected(true);

                    FavouriteStop item = new FavouriteStop();
                    item.StopId = Integer.parseInt(h.get("parentstopid"));

                    String stopName = h.get("stopname");
                    // Under route "All" the name is cut from the first "(" to the last ")",
                    // matching the name the activity passes when it opens a schedule.
                    if(current_route_id.equalsIgnoreCase("All"))
                        stopName = stopName.replaceAll("\\(.+\\)","");

                    item.StopName = stopName;

                    String temp = h.get("routeid");
                    item.RouteNumber = new String(temp);

                    item.Lat = Float.parseFloat(h.get("lat"));
                    item.Lon = Float.parseFloat(h.get("lon"));

                    item.RouteType = "T";

                    datasource.createFavouriteStop(item);
                    datasource.close();

                    setFavouriteFlag(item.StopId, true);
                    PreferenceManager.updateFavouriteStops(button.getContext(), item);
                }

                // The activity's onResume checks this flag to reload favourites.
                PreferenceManager.IsFavouritesModified = true;

                PreferenceManager.saveTrainStops(button.getContext(), data);

            } catch (Exception e) {
            }
        }
    };

    @Override
    public Filter getFilter() {
        // Created on first request, then reused for this adapter.
        if (filter == null) {
            filter = new TrainStopFilter();
        }
        return filter;
    }

    public class TrainStopFilter extends Filter {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            ArrayList<TrainStop> filtered = (ArrayList<TrainStop>) results.values;
            // clear() swaps in a new list before results are added back. So when the constraint
            // was empty and results.values is the old data itself, its items are copied rather
            // than lost.
            clear();

            if (filtered != null) {
                int l = filtered.size();

                for (int i = 0; i < l; i++) {
                    add((TrainStop) filtered.get(i));
                }
            }

            notifyDataSetChanged();

        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<TrainStop> filteredResults = getFilteredResults(constraint);
            FilterResults results = new FilterResults();
            results.values = filteredResults;
            results.count = filteredResults.size();
            return results;
        }

        private ArrayList<TrainStop> getFilteredResults(CharSequence constraint) {
            // Both sides are lower-cased, so "CLARK" matches "Clark/Lake". An empty constraint
            // returns data itself.
            CharSequence sequence = constraint.toString().toLowerCase();
            ArrayList<TrainStop> result = new ArrayList<TrainStop>();
            if (sequence != null && sequence.toString().length() > 0) {
                int l = data.size();

                for (int i = 0; i < l; i++) {
                    TrainStop m = data.get(i);
                    if (m.StopName.toLowerCase().contains(sequence)) {
                        result.add(m);
                    }
                }
            } else {
                result = data;
            }
            return result;
        }

    }
}
