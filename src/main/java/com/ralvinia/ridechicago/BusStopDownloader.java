/*
 * Finds the stop on a route and direction that sorts first once each stop's distance from a given
 * stop has been filled in. It uses the direction's cached stop list, or, when none is cached,
 * downloads and parses the list from the bus stop service and caches it.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BusStopDownloader {

	private final static String TAG = "BUS_STOP_DOWNLOADER";

    /**
     * Returns null when anything fails, including an empty stop list, where get(0) throws and the
     * exception is caught.
     */
    public BusStop getAlternateBusStop(Context context, String routeId, String direction, BusStop current) {
    	try {
    		Location dest = null;
    		Location currLoc = new Location("curr");
    		currLoc.setLatitude(current.Lat); currLoc.setLongitude(current.Lon);
    		
        	ArrayList<BusStop> busItems = PreferenceManager.getBusStops(context, direction);
        	if (busItems == null || busItems.size() == 0) {
        		busItems = getBusStops(routeId, direction);
        		PreferenceManager.saveBusStops(context, busItems, direction);
        	}
        	BusStop item = null;
    		for(int i=0; i<busItems.size(); i++) {
    			item = busItems.get(i);
                dest = new Location("end" + i);
                dest.setLongitude(item.Lon);
                dest.setLatitude(item.Lat);
                currLoc.distanceTo(dest);
                // metres to miles
                item.DistanceFromCurrent = 0.000621371 * currLoc.distanceTo(dest);
            }
    		
        	// The order comes from BusStop's own compareTo, and the first element after sorting is
        	// returned.
        	Collections.sort(busItems);
        	return busItems.get(0);
    	} catch (Exception e) {
    		Log.v(TAG, "Error: " + e.getMessage());
    	}
    	return null;
    }
    
    /**
     * Returns an empty list when the download yields null or when fetching or parsing throws. A
     * parse that fails midway adds nothing, since items are copied only after parse returns.
     */
    private ArrayList<BusStop> getBusStops (String route, String direction) {
    	String url = AppSettings.GetBusStopUrl(route, direction);
        ArrayList<BusStop> items = new ArrayList<BusStop>();

        try {
	    	XmlParser xml = new XmlParser();
			String xmlContent = xml.getXmlFromRestUrl(url);
			
			if (xmlContent != null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser p = factory.newSAXParser();
				BusStopHandler parser = new BusStopHandler();
				p.parse(new InputSource(new StringReader(xmlContent)), parser);
				for(BusStop item : parser.getParsedItems()) { items.add(item); }
			}
        } catch (Exception e) {
        	Log.v(TAG, "Error: " + e.getMessage());
		}
		return items;
    }
}
