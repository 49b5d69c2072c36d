/*
 * Serializable bus route whose toString gives "number - name", e.g. "9 - Ashland".
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;

public class BusRoute implements Serializable {

	public String RouteNumber;
	public String RouteName;

	public String toString() {
		return RouteNumber + " - " + RouteName;
	}
}
