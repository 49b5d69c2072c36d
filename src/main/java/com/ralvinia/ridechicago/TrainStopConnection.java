/*
 * Serializable record of a stop id with byte fields for each train line, parking and wheelchair
 * access.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;

public class TrainStopConnection implements Serializable {

	public int StopId;
	public byte IsRed;
	public byte IsBlue;
	public byte IsBrown;
	public byte IsGreen;
	public byte IsOrange;
	public byte IsPink;
	public byte IsPurple;
	public byte IsPurpleExpress;
	public byte IsYellow;
	public byte IsParking;
	public byte IsWheelChar;
}
