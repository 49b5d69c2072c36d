/*
 * Carries an error code and message, which BusStopHandler fills from an error response.
 */
package com.ralvinia.ridechicago;

public class CTAError {
	public int ErrorCode;
	public String ErrorMessage;
}
