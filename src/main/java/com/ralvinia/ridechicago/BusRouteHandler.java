/*
 * SAX callback that turns a bus route XML response into a list of BusRoute objects. A
 * bustime-response start tag creates the list, each route element creates an item, and rt and rtnm
 * tags inside it open a text buffer that characters fills and endElement copies into RouteNumber
 * or RouteName. getParsedItems returns null until a bustime-response tag has been seen.
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BusRouteHandler extends DefaultHandler {
	private BusRoute item;
	private ArrayList<BusRoute> items;

	private StringBuffer buf;

	/**
	 * True only between a route start and end tag, so rt or rtnm text outside a route is ignored.
	 */
	private boolean inItem = false;

	public BusRouteHandler() {
    }

	public ArrayList<BusRoute> getParsedItems() {
		return items;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		if ("bustime-response".equals(name)) {
			items = new ArrayList<BusRoute>();
		} 
		else if ("route".equals(name)) {
			item = new BusRoute();
			inItem = true;
		} 
		else if ("rt".equals(name) && inItem) {
			buf = new StringBuffer();
		} 
		else if ("rtnm".equals(name) && inItem) {
			buf = new StringBuffer();
		}

	}

	@Override
	public void endElement(String uri, String name, String qName) {
		if ("route".equals(name)) {
			items.add(item);
			inItem = false;
		} 
		else if ("rt".equals(name) && inItem) {
			item.RouteNumber = buf.toString();
		} 
		else if ("rtnm".equals(name) && inItem) {
			item.RouteName = buf.toString();
		} 

		// Cleared after every end tag so characters stops collecting until the next rt or rtnm
		// opens a buffer.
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
