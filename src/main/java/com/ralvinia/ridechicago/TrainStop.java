/*
 * Holds one train stop with its location, its favourite flag and its distance from the current
 * position; it is serializable and sorts by that distance, nearest first.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;

public class TrainStop implements Serializable, Comparable<TrainStop> {

	public int StopId;
	public int ParentStopId;
	public String StopName;
	
	public boolean IsFavourite;
	
	public float Lat;
	public float Lon;
	
	public double DistanceFromCurrent;
	
	public TrainStopConnection connection;
	
	@Override
    public String toString() { 
        return StopName;
    }

	@Override
	public int compareTo(TrainStop other) {
		return  this.DistanceFromCurrent < other.DistanceFromCurrent? -1: 
				this.DistanceFromCurrent > other.DistanceFromCurrent? 1:
				0; 
	}

}
