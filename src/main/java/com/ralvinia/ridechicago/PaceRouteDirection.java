/*
 * Plain holder pairing a route direction's numeric id with its name.
 */
package com.ralvinia.ridechicago;

public class PaceRouteDirection {

	public int DirectionId;
	public String DirectionName;
	
}
