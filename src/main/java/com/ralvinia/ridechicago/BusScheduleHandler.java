/*
 * SAX callback that turns a bus prediction XML response into BusSchedule objects and captures any
 * error message. A bustime-response tag creates the list, each prd element creates an item, and
 * recognised child tags open a text buffer that characters fills; endElement then converts that
 * text into the matching field, parsing integers, floats, booleans and timestamps. An error
 * element creates a CTAError whose msg text hasError inspects after parsing.
 */
package com.ralvinia.ridechicago;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BusScheduleHandler extends DefaultHandler {
	private BusSchedule item;
	private ArrayList<BusSchedule> items;

	private StringBuffer buf;

	private boolean inItem = false;
	private boolean inErrorItem = false;
	/**
	 * Public so callers can read the message after parsing; stays null when no error element
	 * appears.
	 */
	public CTAError Error = null;

	public boolean hasError(){
		// An absent or empty message, or "no service scheduled" in any letter case, does not count
		// as an error, so that reply is not reported as a failure.
		return  (Error != null && Error.ErrorMessage != null && !Error.ErrorMessage.equals("") && !Error.ErrorMessage.equalsIgnoreCase("no service scheduled"));
	}
	
	public ArrayList<BusSchedule> getParsedItems() {
		return items;
	}
	
	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		// getParsedItems returns null until this tag has been seen.
		if ("bustime-response".equals(name)) {
			items = new ArrayList<BusSchedule>();
		} 
		else if ("prd".equals(name)) {
			item = new BusSchedule();
			inItem = true;
		}
		else if("error".equals(name)){
			// Not tied to a prd element; a later error element replaces an earlier CTAError.
			Error = new CTAError();
			inErrorItem = true; 
		}
		else if ("msg".equals(name) && inErrorItem) {
			buf = new StringBuffer();
		}
		else if ("tmstmp".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("typ".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("stpid".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("stpnm".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("vid".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("dstp".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("rt".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("rtdir".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("des".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("prdtm".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("lat".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("lon".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("dly".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		if ("prd".equals(name)) {
			items.add(item);
			inItem = false;
		} 
		else if ("error".equals(name)) {
			inErrorItem = false;
		} 

		else if ("msg".equals(name) && inErrorItem) {
			Error.ErrorMessage = buf.toString();
		} 
		
		else if ("tmstmp".equals(name) && inItem) {
			// tmstmp and prdtm text both become Date values through Helper.ParseDate.
			item.CreationTime = Helper.ParseDate(buf.toString());
		} 
		else if ("typ".equals(name) && inItem) {
			item.Type = buf.toString();
		} 
		else if ("stpnm".equals(name) && inItem) {
			item.StopName = buf.toString();
		} 
		else if ("stpid".equals(name) && inItem) {
			// Integer.parseInt throws NumberFormatException on non-numeric text, which ends the
			// parse; the only branch wrapped in a catch is dly.
			item.StopId = Integer.parseInt(buf.toString());
		} 
		else if ("vid".equals(name) && inItem) {
			item.VehicleId = Integer.parseInt(buf.toString());
		} 
		else if ("dstp".equals(name) && inItem) {
			item.DistanceToTravel = Integer.parseInt(buf.toString());
		} 
		else if ("rt".equals(name) && inItem) {
			item.RouteNumber = buf.toString();
		} 
		else if ("rtdir".equals(name) && inItem) {
			item.RouteDirection = buf.toString();
		} 
		else if ("des".equals(name) && inItem) {
			item.RouteDestination = buf.toString();
		} 
		else if ("prdtm".equals(name) && inItem) {
			item.ScheduleTime = Helper.ParseDate(buf.toString());
		} 
		else if ("lat".equals(name) && inItem) {
			// Float.parseFloat likewise throws on malformed coordinate text.
			item.Lat = Float.parseFloat(buf.toString());
		} 
		else if ("lon".equals(name) && inItem) {
			item.Lon = Float.parseFloat(buf.toString());
		} 
		else if ("dly".equals(name) && inItem) {
			try
			{
				// parseBoolean gives true only for "true" in any letter case; any other text,
				// including empty, gives false.
				item.IsDelayed = Boolean.parseBoolean(buf.toString());
			}
			catch(Exception ex){
				Log.v("BUS_SCHEDULE_HANDLER", ex.getMessage() + "");
			}
		} 
		
		// Cleared after every end tag so characters stops collecting until the next recognised
		// child tag opens a buffer.
		buf = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (buf != null) {
			// characters may be called several times for one element, so text is appended rather
			// than replaced.
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}
	}

}
