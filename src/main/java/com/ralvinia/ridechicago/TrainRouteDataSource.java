/*
 * Supplies the fixed catalogue of train lines and lookups keyed by short service ids such as "Brn"
 * or "G". The no-argument constructor fills the list through init, which creates ten routes with
 * colours parsed from hex text. getItem searches that list, while GetDescription and
 * GetServiceColor map ids directly without using it.
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;

public class TrainRouteDataSource {
	
	private final String LINE_RED = "Red Line";
	private final String LINE_GREEN = "Green Line";
	private final String LINE_YELLOW = "Yellow Line";
	private final String LINE_BLUE = "Blue Line";
	private final String LINE_BROWN = "Brown Line";
	private final String LINE_ORANGE = "Orange Line";
	private final String LINE_PURPLE = "Purple Line";
	private final String LINE_PINK = "Pink Line";
	
	private ArrayList<TrainRoute> data;
	
	public TrainRouteDataSource(){
		init();
	}
	
	public ArrayList<TrainRoute> getAllTrainRoutes(){
		return data;
	}
	
	/**
	 * Case-insensitive linear search that returns the first route whose ServiceId matches, so
	 * "brn" or "BRN" both find the Brown Line; null input or no match returns null.
	 */
	public TrainRoute getItem(String serviceId){
		if(serviceId != null){
			serviceId = serviceId.toLowerCase();
			for(int i = 0; i < data.size(); i++){
				TrainRoute item = data.get(i);
				if(item.ServiceId != null && serviceId.equals(item.ServiceId.toLowerCase()))
					return item;
			}
			return null;
		}
		else
			return null;
	}
	
	/**
	 * With false, data stays null until init is called, so getAllTrainRoutes returns null until
	 * then.
	 */
	public TrainRouteDataSource(boolean initialize){
		if(initialize)
			init();
	}
	
	public void init(){
		// Each call builds a new list, so the order is reset to All first and Loop last.
		data = new ArrayList<TrainRoute>();

        TrainRoute item = new TrainRoute("All", "All Lines", GetColor("000000"), "All Routes");
        data.add(item);
        
        item = new TrainRoute("Blue", "Blue Line", GetColor("00a1de"), "O'Hare-Forest Park Service");
        data.add(item);
        item = new TrainRoute("Brn", "Brown Line", GetColor("62361b"), "Kimball-Loop Service");
        data.add(item);
        item = new TrainRoute("G", "Green Line", GetColor("009b3a"), "Harlem/Lake-Ashland/63rd-Cottage Grove Service");
        data.add(item);
        item = new TrainRoute("Org", "Orange Line", GetColor("f9461c"), "Midway-Loop Service" );
        data.add(item);
        item = new TrainRoute("Pink", "Pink Line", GetColor("e27ea6"), "54th/Cermak-Loop Service" );
        data.add(item);
        item = new TrainRoute("P", "Purple Line", GetColor("522398"), "Linden-Howard Shuttle Service" );
        data.add(item);
        item = new TrainRoute("Red", "Red Line", GetColor("c60c30"), "Howard-95th/Dan Ryan Service" );
        data.add(item);
        // Yellow is the only route marked light, so its name goes to the adapters' light title
        // views.
        item = new TrainRoute("Y", "Yellow Line", GetColor("FFF200"), "Skokie-Howard Shuttle Service", true );
        data.add(item);
        item = new TrainRoute("Loop", "Loop Stops", GetColor("000000"), "Loop Routes" );
        data.add(item);
	}
	
	// Turns an RRGGBB hex string into an opaque ARGB colour value
	private int GetColor(String hex){
		
		int longColr = Integer.parseInt( hex, 16 );
		// Subtracting 2^24 sets the alpha byte to FF: 0x00a1de is 41438, and 41438 - 16777216 =
		// -16735778, whose bits are 0xFF00A1DE.
		int finalColr = longColr - (256 * 256 * 256);
		return finalColr;
	}
	
	public String GetDescription(String route){
		
		// Ids that match no branch come back lowercased rather than as given, so "Loop" returns
		// "loop"; a null route throws.
		route = route.toLowerCase(); 
		if(route.equals("red"))
		{
			route =LINE_RED;
		}
		else if(route.equals("blue"))
		{
			route =LINE_BLUE;
		}
		else if(route.equals("brn"))
		{
			route =LINE_BROWN;
		}
		else if(route.equals("g"))
		{
			route =LINE_GREEN;
		}
		else if(route.equals("org"))
		{
			route =LINE_ORANGE;
		}
		else if(route.equals("p"))
		{
			route =LINE_PURPLE;
		}
		else if(route.equals("pink"))
		{
			route =LINE_PINK;
		}
		else if(route.equals("y"))
		{
			route =LINE_YELLOW;
		}
		return route;
	}
	
	public int GetServiceColor(String route){
		
		route = route.toLowerCase(); 
		
		// Ids with no branch, such as "all" and "loop", return 0, which is a fully transparent
		// colour.
		return route.equals("red")? GetColor("c60c30"): 
			route.equals("blue")? GetColor("00a1de"): 
			route.equals("red")? GetColor("c60c30"): 
			route.equals("brn")? GetColor("62361b"):
			route.equals("g")? GetColor("009b3a"): 
			route.equals("org")? GetColor("f9461c"):
			route.equals("p")? GetColor("522398"): 
			route.equals("pink")? GetColor("e27ea6"): 
			route.equals("y")? GetColor("FFF200"):
			0;
	}
}
