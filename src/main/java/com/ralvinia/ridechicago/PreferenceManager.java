/*
 * Persists the app's lists and flags through PreferenceHelper under fixed string keys, some
 * suffixed with an asset type or a direction number. The getters cast the stored object to the
 * expected list type and return null when it is absent or unreadable; getTrainStops instead
 * returns an empty list. The save methods return PreferenceHelper's result and turn IOException
 * into false. Favourite edits read the whole favourites list, change it in memory and write it
 * back through saveFavouriteStops, which sets the shared IsFavouritesModified flag. The class also
 * maps direction names to key suffixes and deletes the app's cache directory recursively.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PreferenceManager {
    /**
     * Public and static, so any screen can read or set it. The favourite save and the
     * stop-clearing methods here set it to true, and saveFavouriteStops sets it to false when
     * PreferenceHelper reports the write failed.
     */
    public static  boolean IsFavouritesModified = false;
    private static final String TAG_LOCAL_STORE = "BUS_LOCAL_STORE";
    private static final String KEY_FIRST_RUN = "FIRST_RUN";
    private static final String KEY_LIST_ROUTE_ALERTS = "LIST_ROUTE_ALERTS";
    private static final String KEY_LIST_FAVOURITE = "LIST_FAVOURITE_STOPS";
    private static final String KEY_LIST_TRAIN_STOPS = "LIST_TRAIN_STOPS";
    private static final String KEY_LIST_TRAIN_ROUTES = "LIST_TRAIN_ROUTES";
    private static final String KEY_LIST_BUS_ROUTES = "LIST_BUS_ROUTES";
    private static final String KEY_LIST_PACE_ROUTES = "LIST_PACE_ROUTES";
    private static final String KEY_LIST_PACE_STOPS = "LIST_PACE_STOPS";
    private static final String KEY_LIST_BUS_STOPS = "LIST_BUS_STOPS";

    /**
     * setFirstRun stores false. The stored object is read back through toString and parsed, and a
     * missing key or a read error counts as a first run.
     */
    public static boolean isFirstRun(Context context) {
        try {
            Object temp = PreferenceHelper.getObject(KEY_FIRST_RUN, context);
            if (temp != null) return Boolean.parseBoolean(temp.toString());
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return true;
    }

    public static void setFirstRun(Context context) {
        try {
            PreferenceHelper.saveObject(KEY_FIRST_RUN, false, context);
        } catch (IOException e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        }
    }

    public static boolean saveRouteAlerts(Context context, ArrayList<RouteAlert> items, String assetType) {
        boolean isSaved = false;
        try {
            // The asset type is appended to the key, so each type keeps a separate alert list. For
            // example, "P" gives "LIST_ROUTE_ALERTSP".
            isSaved = PreferenceHelper.saveObject(KEY_LIST_ROUTE_ALERTS + assetType, items, context);
        } catch (IOException e) {
        }
        return isSaved;
    }

    public static ArrayList<RouteAlert> getRouteAlerts(Context context, String assetType) {
        ArrayList<RouteAlert> items = null;
        try {
            Object temp = PreferenceHelper.getObject(KEY_LIST_ROUTE_ALERTS + assetType, context);
            if (temp != null) items = (ArrayList<RouteAlert>) temp;
            return items;
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return items;
    }

    public static boolean updateFavouriteStops(Context context, FavouriteStop item) {
        try {
            // Read-modify-write of the whole list. When nothing is stored it starts from an empty
            // list, and it performs no duplicate check, so adding the same stop twice stores two
            // entries.
            ArrayList<FavouriteStop> items = new ArrayList<FavouriteStop>();
            Object temp = PreferenceHelper.getObject(KEY_LIST_FAVOURITE, context);
            if (temp != null) items = (ArrayList<FavouriteStop>) temp;
            items.add(item);
            saveFavouriteStops(context, items);
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This overload ignores direction and removes only the first entry whose stop id, route
     * (case-insensitive) and type (exact) match. Nothing is written when no entry matches or no
     * list is stored.
     */
    public static boolean deleteFavouriteStops(Context context, int stopid, String routeid, String type) {
        try {
            ArrayList<FavouriteStop> items = new ArrayList<FavouriteStop>();
            Object temp = PreferenceHelper.getObject(KEY_LIST_FAVOURITE, context);
            if (temp != null) {
                items = (ArrayList<FavouriteStop>) temp;
                int num=-1;
                for (int i=0;i<items.size();i++) {
                    if (items.get(i).StopId == stopid && items.get(i).RouteNumber.equalsIgnoreCase(routeid) && items.get(i).RouteType.equals(type)) {
                        num=i;
                        break;
                    }
                }
                if (num > -1) {
                    items.remove(num);
                    saveFavouriteStops(context, items);
                }
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as the overload above but also requires an equal direction id. The Pace adapter uses
     * this form so that the same stop on the other direction stays a favourite.
     */
    public static boolean deleteFavouriteStops(Context context, int stopid, String routeid, int directionId, String type) {
        try {
            ArrayList<FavouriteStop> items = new ArrayList<FavouriteStop>();
            Object temp = PreferenceHelper.getObject(KEY_LIST_FAVOURITE, context);
            if (temp != null) {
                items = (ArrayList<FavouriteStop>) temp;
                int num=-1;
                for (int i=0;i<items.size();i++) {
                    if (items.get(i).StopId == stopid && items.get(i).RouteNumber.equalsIgnoreCase(routeid) && items.get(i).RouteDirectionID == directionId && items.get(i).RouteType.equals(type)) {
                        num=i;
                        break;
                    }
                }
                if (num > -1) {
                    items.remove(num);
                    saveFavouriteStops(context, items);
                }
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveFavouriteStops(Context context, ArrayList<FavouriteStop> items) {
        try {
            // The modified flag follows the outcome of the write: true after a successful save and
            // false after a save that returns false.
            if (PreferenceHelper.saveObject(KEY_LIST_FAVOURITE, items, context)) {
                IsFavouritesModified = true;
                return true;
            } else {
                IsFavouritesModified = false;
            }
        } catch (IOException e) {
        }
        return false;
    }

    public static ArrayList<FavouriteStop> getFavouriteStops(Context context) {
        ArrayList<FavouriteStop> items = null;

        try {
            Object temp = PreferenceHelper.getObject(KEY_LIST_FAVOURITE, context);
            if (temp != null) items = (ArrayList<FavouriteStop>) temp;
            return items;
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return items;
    }

    public static boolean saveTrainStops(Context context, ArrayList<TrainStop> items) {
        boolean isSaved = false;
        try {
            isSaved = PreferenceHelper.saveObject(KEY_LIST_TRAIN_STOPS, items, context);
        } catch (IOException e) {
        }
        return isSaved;
    }

    public static ArrayList<TrainStop> getTrainStops(Context context) {
        ArrayList<TrainStop> items = null;
        try {
            Object temp = PreferenceHelper.getObject(KEY_LIST_TRAIN_STOPS, context);
            if (temp != null) items = (ArrayList<TrainStop>) temp;
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        // Unlike the other getters, this one never returns null, so callers can iterate the result
        // straight away.
        if (items == null) items = new ArrayList<TrainStop>();
        return items;
    }

    public static boolean saveBusRoutes(Context context, ArrayList<BusRoute> items) {
        boolean isSaved = false;
        try {
            isSaved = PreferenceHelper.saveObject(KEY_LIST_BUS_ROUTES, items, context);
        } catch (IOException e) {
        }
        return isSaved;
    }

    public static ArrayList<BusRoute> getBusRoutes(Context context) {
        ArrayList<BusRoute> items = null;
        try {
            Object temp = PreferenceHelper.getObject(KEY_LIST_BUS_ROUTES, context);
            if (temp != null) items = (ArrayList<BusRoute>) temp;
            return items;
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return items;
    }

    public static boolean clearPaceRoutes(Context context) {
        try {
            // Storing null under the key is how the cached route list is cleared.
            return PreferenceHelper.saveObject(KEY_LIST_PACE_ROUTES, null, context);
        } catch (IOException e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        } catch (Exception e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        }
        return false;
    }

    public static boolean savePaceRoutes(Context context, ArrayList<PaceRoute> items) {
        boolean isSaved = false;
        try {
            isSaved = PreferenceHelper.saveObject(KEY_LIST_PACE_ROUTES, items, context);
        } catch (IOException e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        }
        return isSaved;
    }

    public static ArrayList<PaceRoute> getPaceRoutes(Context context) {
        ArrayList<PaceRoute> items = null;
        try {
            Object temp = PreferenceHelper.getObject(KEY_LIST_PACE_ROUTES, context);
            if (temp != null) items = (ArrayList<PaceRoute>) temp;
            return items;
        } catch (IOException e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        } catch (ClassNotFoundException e) {
        }
        return items;
    }

    public static ArrayList<BusStop> getBusStops(Context context, String direction) {
        ArrayList<BusStop> items = null;
        try {
            Object temp = PreferenceHelper.getObject(KEY_LIST_BUS_STOPS + GetBusdirectionKey(direction), context);
            if (temp != null) items = (ArrayList<BusStop>) temp;
            return items;
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return items;
    }

    public static boolean saveBusStops(Context context, ArrayList<BusStop> items, String direction) {
        boolean isSaved = false;
        try {
            isSaved = PreferenceHelper.saveObject(KEY_LIST_BUS_STOPS + GetBusdirectionKey(direction), items, context);
        } catch (IOException e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        }
        return isSaved;
    }

    public static boolean clearBusStops(Context context, ArrayList<String> directions) {
        boolean isCleared = false;
        for (int i=0;i<directions.size();i++) {
            // Each direction maps to its own key, e.g. "North Bound" and "South Bound" clear
            // LIST_BUS_STOPS1 and LIST_BUS_STOPS2. The result reflects only the last direction,
            // and an empty list returns false.
            isCleared = PreferenceHelper.saveString(KEY_LIST_BUS_STOPS + GetBusdirectionKey(directions.get(i)), null, context);
        }
        IsFavouritesModified = true;
        return isCleared;
    }

    public static int GetBusdirectionKey(String direction) {
        // Case-insensitive. North, south and east forms, with or without a space or the word
        // "bound", map to 1, 2 and 3. Everything else, e.g. "Westbound", maps to 4, so west and
        // any unrecognised name share a key.
        return (direction.toLowerCase().equals("north") || direction.toLowerCase().equals("north bound") || direction.toLowerCase().equals("northbound"))?1:(direction.toLowerCase().equals("south") || direction.toLowerCase().equals("south bound") || direction.toLowerCase().equals("southbound"))?2:(direction.toLowerCase().equals("east") || direction.toLowerCase().equals("east bound") || direction.toLowerCase().equals("eastbound"))?3:4;
    }

    /*
    Name - GetBusAlternateDirection
    Description - Returns the opposite direction name.
    */
    public static String GetBusAlternateDirection(String direction) {
        // Only the spaced forms "north bound", "south bound" and "east bound" are matched. Any
        // other input, including "west bound" or "northbound", yields "East Bound".
        return  (direction.toLowerCase().equals("north bound"))? "South Bound":(direction.toLowerCase().equals("south bound"))?"North Bound":(direction.toLowerCase().equals("east bound"))?"West Bound":"East Bound";
    }

    public static ArrayList<PaceStop> getPaceStops(Context context, int direction) {
        ArrayList<PaceStop> items = null;
        try {
            // The numeric direction is appended to the key, e.g. direction 1 reads
            // "LIST_PACE_STOPS1".
            Object temp = PreferenceHelper.getObject(KEY_LIST_PACE_STOPS + Integer.toString(direction), context);
            if (temp != null) items = (ArrayList<PaceStop>) temp;
            return items;
        } catch (IOException e) {
            Log.v(TAG_LOCAL_STORE, "" + e.getMessage());
        } catch (ClassNotFoundException e) {
        }
        return items;
    }

    public static boolean savePaceStops(Context context, ArrayList<PaceStop> items, int direction) {
        boolean isSaved = false;
        try {
            isSaved = PreferenceHelper.saveObject(KEY_LIST_PACE_STOPS + Integer.toString(direction), items, context);
        } catch (IOException e) {
        }
        return isSaved;
    }

    /**
     * Clears only direction keys 0 and 1. Each call also raises the favourites-modified flag.
     */
    public static void clearPaceStops(Context context) {
        clearPaceStops(context, 0);
        clearPaceStops(context, 1);
    }

    public static void clearPaceStops(Context context, int direction) {
        PreferenceHelper.saveString(KEY_LIST_PACE_STOPS + Integer.toString(direction), null, context);
        IsFavouritesModified = true;
    }

    public static void ClearCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            // deleteDirectory removes the cache directory itself along with everything inside it.
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDirectory(cacheDir);
            }
        } catch (Exception ex) {
            Log.v(TAG_LOCAL_STORE, "" + ex.getMessage());
        }
    }

    public static boolean deleteDirectory(File path) {
        if( path != null && path.isDirectory() ) {
            String[] files = path.list();
            for(int i=0; i<files.length; i++) {
                // Depth-first: the contents are removed before the directory. The first entry that
                // fails to delete stops the walk and returns false, leaving the remaining entries
                // and the directory in place.
                boolean cleared = deleteDirectory(new File(path, files[i]));
                if (!cleared) return false;
            }
            return path.delete();
        }
        // A plain file is deleted directly, and a null path returns false.
        return path != null && path.delete();
    }

}
