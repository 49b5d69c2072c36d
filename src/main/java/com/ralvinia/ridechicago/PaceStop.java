/*
 * Serializable record of one Pace stop: id, name and favourite flag, listed by its name.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;

public class PaceStop implements Serializable {
	
    public int StopId;
    public String StopName;
    public boolean IsFavourite;
    
	@Override
	public String toString() {
		return StopName;
	}

}
