/*
 * Builds BusVehicle objects from a SAX parse of the vehicle response. The root element starts the
 * list and each vehicle element starts an item. Recognised child elements open a text buffer, and
 * their end tags convert the text into the item's fields before the buffer is closed.
 */
package com.ralvinia.ridechicago;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BusVehicleHandler extends DefaultHandler {

	private ArrayList<BusVehicle> items;
	private BusVehicle item;
	private StringBuffer buf;
	private boolean inItem = false;
	
	public ArrayList<BusVehicle> getParsedItems() { return items; }
	
	@Override
	public void startElement(String url, String name, String qname, Attributes attr) {
		if ("bustime-response".equals(name)) {
			items = new ArrayList<BusVehicle>();
		} else if ("vehicle".equals(name)) {
			item = new BusVehicle(); inItem = true;
		} else if ("tmstmp".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("vid".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("rt".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("lat".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("lon".equals(name) && inItem) {
			buf = new StringBuffer();
		}
	}
	
	@Override
	public void endElement(String url, String name, String qname) {
		if ("vehicle".equals(name)) {
			items.add(item); inItem = false;
		} else if ("tmstmp".equals(name) && inItem) {
			@SuppressWarnings("unused")
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The timestamp text is converted by Helper.ParseDate's one-argument form, not by the
			// SimpleDateFormat above it.
			item.CreationTime = Helper.ParseDate(buf.toString());
		} else if ("vid".equals(name) && inItem) {
			// A non-numeric vid makes parseInt throw, which stops the parse and passes the
			// exception to the caller of parse.
			item.VehicleId = Integer.parseInt(buf.toString());
		} else if ("rt".equals(name) && inItem) {
			item.RouteNumber = buf.toString();
		} else if ("lat".equals(name) && inItem) {
			item.Lat = Float.parseFloat(buf.toString());
		} else if ("lon".equals(name) && inItem) {
			item.Lon = Float.parseFloat(buf.toString());
		}
		buf = null;
	}

	public void characters(char[] ch, int start, int length) {
		if (buf != null) { 
			for(int i=start; i<start+length; i++) buf.append(ch[i]);
		}
	}
}
