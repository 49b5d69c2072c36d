/*
 * Holds one favourite stop as public fields and builds comparators that sort stops by a list of
 * keys the caller chooses. The comparator checks the keys in the order given and returns the first
 * non-zero result. Stops that tie on every key compare as equal.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;
import java.util.Comparator;

public class FavouriteStop implements Serializable {
	/**
	 * The adapter passes this value to deleteFavouriteStop to remove the stored row.
	 */
	public int UniqueKey;
	public int StopId;
	public String StopName;
	public String RouteNumber;
	public String RouteName;
	public String RouteDirection;
	public String RouteType;
	public int RouteDirectionID;
	/**
	 * A value of exactly 0.0f is treated by FavouriteStopActivity as missing coordinates.
	 */
	public float Lat;
	public float Lon;
	public int GroupID;
	
	/**
	 * Example: getComparator(RouteType_ASCENDING, StopName_ASCENDING) puts a "B" stop before a "T"
	 * stop and orders two "T" stops by stop name. Passing no keys makes every pair equal.
	 */
	public static Comparator<FavouriteStop> getComparator(SortParameter... sortParameters) {
        return new FavouriteStopComparator(sortParameters);
    }
	 private static class FavouriteStopComparator implements Comparator<FavouriteStop>
	    {
	        private SortParameter[] parameters;

	        private FavouriteStopComparator(SortParameter[] parameters)
	        {
	            this.parameters = parameters;
	        }

	        public int compare(FavouriteStop o1, FavouriteStop o2)
	        {
	            int comparison;
	            // String.compareTo is case-sensitive and throws NullPointerException when the
	            // compared field of either stop is null.
	            for ( SortParameter parameter : parameters )
	            {
	                switch ( parameter )
	                {
		                case RouteNumber_ASCENDING:
		                    comparison = o1.RouteNumber.compareTo(o2.RouteNumber);
		                    if ( comparison != 0 ) { return comparison; }
		                    break;		                
		                case RouteNumber_DESCENDING:
		                    comparison = o2.RouteNumber.compareTo(o1.RouteNumber);
		                    if ( comparison != 0 ) { return comparison; }
		                    break;
		                case RouteType_ASCENDING:
		                    comparison = o1.RouteType.compareTo(o2.RouteType);
		                    if ( comparison != 0 ) { return comparison; }
		                    break;
		                case RouteType_DESCENDING:
		                    comparison = o2.RouteType.compareTo(o1.RouteType);
		                    if ( comparison != 0 ) { return comparison; }
		                    break;
		                case RouteName_ASCENDING:
		                    comparison = o1.RouteName.compareTo(o2.RouteName);
		                    if ( comparison != 0 ) { return comparison; }
		                    break;
		                case StopName_ASCENDING:
		                    comparison = o1.StopName.compareTo(o2.StopName);
		                    if ( comparison != 0 ) { return comparison; }
		                    break;		                
	                }
	            }
	            // Reached when every key ties, or when no keys were given.
	            return 0;
	        }
	    }

	    public enum SortParameter
	    {
	    	RouteNumber_ASCENDING,RouteNumber_DESCENDING,RouteType_ASCENDING,RouteType_DESCENDING,RouteName_ASCENDING,StopName_ASCENDING
	    }

}
