/*
 * Orders favourite stops by applying a sequence of sort parameters in turn. The first parameter
 * that gives a nonzero comparison decides, and later ones only break ties.
 */
package com.ralvinia.ridechicago;

import java.util.Comparator;

public class FavouriteStopComparator implements Comparator<FavouriteStop> {
	
	private FavouriteStop.SortParameter[] parameters;
	
	public FavouriteStopComparator(FavouriteStop.SortParameter[] parameters) {
		this.parameters = parameters;
	}
	
	private String getRoute(FavouriteStop s) {
		// Type "M" stops sort by route name and all others by route number.
		return s.RouteType.equalsIgnoreCase("M") ? s.RouteName : s.RouteNumber;
	}
	
	private int getRouteTypeCode(FavouriteStop s) {
		// Ascending order puts unlisted types (1) first, then "T" (2), then "P" (3), then "M" (4).
		// For example, a "T" stop against an "M" stop gives 2 - 4 = -2.
		return s.RouteType.equalsIgnoreCase("M") ? 4 : s.RouteType.equalsIgnoreCase("P") ? 3 : s.RouteType.equalsIgnoreCase("T") ? 2 : 1;
	}
	
	@Override
	public int compare(FavouriteStop lhs, FavouriteStop rhs) {

		int diff = 0;
		
		for (FavouriteStop.SortParameter p : this.parameters) {
			switch (p) {

				case RouteNumber_ASCENDING:
					String lhsRouteNumber = getRoute(lhs);
					String rhsRouteNumber = getRoute(rhs);
					
					diff = SortHelper.compareAlphaNumberic(lhsRouteNumber, rhsRouteNumber);
					if (diff != 0)
						return diff;
					
					break;
			
				case RouteName_ASCENDING:
					diff = (rhs.RouteName == null) ? 0 : lhs.RouteName.compareTo(rhs.RouteName);
					if (diff != 0)
						return diff;
					
					break;
	
				case RouteType_ASCENDING:
					diff = getRouteTypeCode(lhs) - getRouteTypeCode(rhs);
					if (diff != 0)
						return diff;
					
					break;
			
				case RouteType_DESCENDING:
					// Compares the raw type strings in reverse rather than by the codes above.
					diff = rhs.RouteType.compareTo(lhs.RouteType);
					if (diff != 0)
						return diff;
					
					break;
	
				case StopName_ASCENDING:
					diff = lhs.StopName.compareTo(rhs.StopName);
					if (diff != 0)
						return diff;
					
					break;
			}
		}
		
		// Returns 0 when every parameter ties or the array is empty.
		return diff;
	}
}
