/*
 * Holds one bus vehicle's number, route, timestamp and position.
 */
package com.ralvinia.ridechicago;

import java.util.Date;

public class BusVehicle {
	public int VehicleId;
	public String RouteNumber;
	public Date CreationTime;
	public float Lat;
	public float Lon;
}
