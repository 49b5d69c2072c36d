/*
 * Parses the alert XML as a SAX stream into RouteAlert objects plus the feed's timestamp.
 * startElement opens a StringBuffer for each wanted field, characters appends text only while a
 * buffer is open, and endElement stores that text on the current alert. inItem marks that parsing
 * is inside a TimeStamp or Alert element, so field tags outside them are ignored. items exists
 * only once the CTAAlerts root has started.
 */
package com.ralvinia.ridechicago;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RouteAlertHandler extends DefaultHandler {

	private ArrayList<RouteAlert> items;
	private boolean inItem = false;
	private StringBuffer buf;
	private RouteAlert item;

	public Date serverResponseTime;
	
	public ArrayList<RouteAlert> getParsedItems() {
		return items;
	}

	// external entities are never resolved
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every entity lookup gets an empty reader, so the parser reads no outside content.
		return new InputSource(new StringReader(""));
	}

	/**
	 * Alert fields open a buffer only while inItem is true, but ImpactedService and ServiceId are
	 * matched anywhere. Each ImpactedService replaces the current alert's service list.
	 */
	public void startElement(String uri, String name, String qName,
			Attributes atts) {

		// <CTAAlerts>
		if ("CTAAlerts".equals(name))
			items = new ArrayList<RouteAlert>();
		// <TimeStamp>
		else if ("TimeStamp".equals(name)) {
			// Timestamp text is collected like a field. inItem is set here too, so the timestamp
			// end tag is accepted.
			buf = new StringBuffer();
			inItem = true;
		}
		// <Alert>
		else if ("Alert".equals(name)) {
			// The new alert is filled field by field until its end tag adds it to items, which
			// must already exist from the CTAAlerts start.
			item = new RouteAlert();
			inItem = true;
		}
		// <AlertId>
		else if ("AlertId".equals(name) && inItem)
			buf = new StringBuffer();
		// <Headline>
		else if ("Headline".equals(name) && inItem)
			buf = new StringBuffer();
		// <ShortDescription>
		else if ("ShortDescription".equals(name) && inItem)
			buf = new StringBuffer();
		// <SeverityColor>
		else if ("SeverityColor".equals(name) && inItem)
			buf = new StringBuffer();
		// <EventStart>
		else if ("EventStart".equals(name) && inItem)
			buf = new StringBuffer();
		// <EventEnd>
		else if ("EventEnd".equals(name) && inItem)
			buf = new StringBuffer();
		// <TBD>
		else if ("TBD".equals(name) && inItem)
			buf = new StringBuffer();
		// <AlertURL>
		else if ("AlertURL".equals(name) && inItem)
			buf = new StringBuffer();
		// <ImpactedService> 
		else if ("ImpactedService".equals(name))
			item.ImpactedServices = new ArrayList<String>();
		// <ServiceId>
		else if ("ServiceId".equals(name))
			buf = new StringBuffer();
	}

	/**
	 * Each field's text is copied onto the current alert. AlertId goes through Integer.parseInt,
	 * so non-numeric text throws and ends the whole parse. ServiceId values are lowercased so that
	 * route lookups compare case-insensitively.
	 */
	public void endElement(String uri, String name, String qName) {

		// </TimeStamp>
		if ("TimeStamp".equals(name) && inItem) {
			// The text is converted with the pattern "yyyyMMdd HH:mm", then inItem is cleared
			// until the next Alert starts.
			serverResponseTime = Helper.ParseDate(buf.toString(), "yyyyMMdd HH:mm");
			inItem = false;
		}
		// </Alert>
		else if ("Alert".equals(name)) {
			// The alert is added only at its end tag, so a parse that fails mid-alert leaves that
			// alert out.
			items.add(item);
			inItem = false;
		}
		// </AlertId>
		else if ("AlertId".equals(name) && inItem)
			item.AlertId = Integer.parseInt(buf.toString());
		// </Headline>
		else if ("Headline".equals(name) && inItem)
			item.Headline = buf.toString();
		// </ShortDescription>
		else if ("ShortDescription".equals(name) && inItem)
			item.ShortDescription = buf.toString();
		// </SeverityColor>
		else if ("SeverityColor".equals(name) && inItem)
			item.SeverityColor = buf.toString();
		// </EventStart>
		else if ("EventStart".equals(name) && inItem)
			item.EventStart = buf.toString();
		// </EventEnd>
		else if ("EventEnd".equals(name) && inItem)
			item.EventEnd = buf.toString();
		// </TBD>
		else if ("TBD".equals(name) && inItem)
			item.TBD = buf.toString();
		// </AlertURL>
		else if ("AlertURL".equals(name) && inItem)
			item.AlertUrl = buf.toString();
		// </ServiceId>
		else if ("ServiceId".equals(name) && buf != null)
			item.ImpactedServices.add(buf.toString().toLowerCase());

		// Clearing after every end tag leaves no buffer for text between elements, so characters
		// drops that text.
		buf = null;
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so characters are appended rather than
		// assigned.
		if (buf != null)
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
	}
}
