/*
 * Holds one train line for display: a short service id used for lookups, a display name, an ARGB
 * colour, a description, and a flag that sends the name to the light-colour title views in the
 * adapters.
 */
package com.ralvinia.ridechicago;

public class TrainRoute {

	public String ServiceId;
	public String ServiceName;
	public int HexColor;
	public String Description;
	public boolean IsLightColor;

	public TrainRoute() {
	}
		
	public TrainRoute(String serviceId, String serviceName) {
		this.ServiceId = serviceId;
		this.ServiceName = serviceName;
	}
	
	/**
	 * IsLightColor stays false here; only the five-argument form sets it.
	 */
	public TrainRoute(String serviceId, String serviceName, int hexColor, String desc) {
		this.ServiceId = serviceId;
		this.ServiceName = serviceName;
		this.HexColor = hexColor;
		this.Description = desc;
	}
	
	public TrainRoute(String serviceId, String serviceName, int hexColor, String desc, boolean isLight) {
		this.ServiceId = serviceId;
		this.ServiceName = serviceName;
		this.HexColor = hexColor;
		this.Description = desc;
		this.IsLightColor = isLight;
	}
	
	/**
	 * Returns only the display name, so text shows "Blue Line" rather than the id.
	 */
	@Override
    public String toString() {
        return ServiceName;
    }
}
