/*
 * Holds one arrival prediction for a stop, which TrainScheduleHandler fills field by field.
 * Predictions are ordered by arrival time, so sorting puts the soonest train first.
 */
package com.ralvinia.ridechicago;

import java.util.Date;

public class TrainSchedule implements Comparable<TrainSchedule>{
	
	public int StopId;
	public int ParentStopId;
	
	public String StopName;
	public String StopNameDescription;
	
	public String RouteNumber;
	
	public boolean IsScheduled;
	public boolean IsFault;
	public boolean IsDelayed;
		
	public int DestinationStopId;
	public String DestinationStopName;
	
	public Date ScheduleTime;
	public Date CreationTime;
	
	public int RouteDirection;
	
	public float Lat;
	public float Lon;
	
	public int DistanceToTravel;
	
	@Override
    public String toString() {
        return DestinationStopName;
    }
	
	@Override
	public int compareTo(TrainSchedule other) {
		// Both objects need a non-null ScheduleTime; equal times compare as 0.
		return  this.ScheduleTime.before(other.ScheduleTime)? -1: 
				this.ScheduleTime.after(other.ScheduleTime)? 1:
				0; 
	}
	
}
