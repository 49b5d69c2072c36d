/*
 * Holds one favourite group's id, name and stops, and orders groups by a case-sensitive comparison
 * of their names.
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;

public class FavouriteStopGroup implements Comparable<FavouriteStopGroup>
{
 	public int GroupID;
	public String GroupName;
	public ArrayList<FavouriteStop> StopList;
 	
	@Override
	public int compareTo(FavouriteStopGroup other)
	{
		return this.GroupName.compareTo(other.GroupName);
	}
}
