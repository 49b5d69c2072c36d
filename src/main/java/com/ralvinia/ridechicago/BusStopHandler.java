/*
 * Collects bus stops from a SAX parse of the bus stop response. The root element starts a new
 * list, each stop element starts a BusStop that its child elements fill, and the stop's end tag
 * appends it. Text is gathered only while buf is open: startElement opens it for recognised
 * fields, and endElement closes it after every element. An error element instead fills Error from
 * its msg child.
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BusStopHandler extends DefaultHandler {

	private ArrayList<BusStop> items;
	private BusStop item;
	private StringBuffer buf;
	private boolean inItem = false;
	private boolean inErrorItem = false;
	public CTAError Error = null;
	
	/**
	 * True only for an error whose message is non-empty.
	 */
	public boolean hasError() { return (Error != null && Error.ErrorMessage != null && !Error.ErrorMessage.equals("")) ? true : false; }
	
	/**
	 * Null until the root response element has been seen.
	 */
	public ArrayList<BusStop> getParsedItems() { return items; }
	
	@Override
	public void startElement(String url, String name, String qname, Attributes attr) {
		if ("bustime-response".equals(name)) {
			items = new ArrayList<BusStop>();
		} else if ("stop".equals(name)) {
			item = new BusStop(); inItem = true;
		} else if ("error".equals(name)) {
			Error = new CTAError(); inErrorItem = true;
		} else if ("msg".equals(name) && inErrorItem) {
			buf = new StringBuffer();
		} else if ("stpid".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("stpnm".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("lat".equals(name) && inItem) {
			buf = new StringBuffer();
		} else if ("lon".equals(name) && inItem) {
			buf = new StringBuffer();
		}
	}
	
	@Override
	public void endElement(String url, String name, String qname) {
		if ("stop".equals(name)) {
			items.add(item); inItem = false;
		} else if ("error".equals(name)) {
			inErrorItem = false;
		} else if ("msg".equals(name) && inErrorItem) {
			Error.ErrorMessage = buf.toString();
		} else if ("stpid".equals(name) && inItem) {
			item.StopId = Integer.parseInt(buf.toString());
		} else if ("stpnm".equals(name) && inItem) {
			item.StopName = buf.toString();
		} else if ("lat".equals(name) && inItem) {
			item.Lat = Float.parseFloat(buf.toString());
		} else if ("lon".equals(name) && inItem) {
			item.Lon = Float.parseFloat(buf.toString());
		}
		buf = null;
	}

	/**
	 * SAX may deliver one element's text in several calls, so each piece is appended rather than
	 * assigned.
	 */
	public void characters(char[] ch, int start, int length) {
		if (buf != null) { 
			for(int i=start; i<start+length; i++) buf.append(ch[i]);
		}
	}
}
