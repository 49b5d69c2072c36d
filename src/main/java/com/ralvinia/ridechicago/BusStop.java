/*
 * Holds a bus stop's id, name, position, route list and distance from the current location;
 * Serializable, and ordered by DistanceFromCurrent.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;

public class BusStop implements Serializable, Comparable<BusStop> {
    
    public int StopId;
    public String StopName;
    public float Lat;
    public float Lon;
    public String Routes;
    public double DistanceFromCurrent;
    public boolean IsFavourite;
    
    @Override
    public String toString() {
        return StopName;
    } 
    
  //Making it sortable by Distance....
    public int compareTo(BusStop item) {
        // A sorted list puts the nearest stop first; equal distances compare as 0.
        return DistanceFromCurrent < item.DistanceFromCurrent ? -1 : DistanceFromCurrent > item.DistanceFromCurrent ? 1 : 0;
    }
}
