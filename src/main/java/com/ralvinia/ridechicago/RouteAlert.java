/*
 * Serializable holder for one service alert's fields, with event times and severity colour kept as
 * plain strings and affected services as a list.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteAlert implements Serializable {
	public int AlertId;
	public String TBD;
	public String RouteId;
	public String ServiceTypeDescription;
	public String EventStart;
	public String EventEnd;
	public String Headline;
	public String ShortDescription;
	public String AlertUrl;
	public String Impact;
	public String SeverityColor;
	public ArrayList<String> ImpactedServices;
}
