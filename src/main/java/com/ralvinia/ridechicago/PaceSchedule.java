/*
 * Plain holder for one scheduled time at a stop on a route direction.
 */
package com.ralvinia.ridechicago;

import java.util.Date;

public class PaceSchedule {

	public Date CreationTime;
	public Date ScheduleTime;
	public String RouteNumber;
	public int RouteDirection;
	public int StopId;
	public String StopName;
	
}
