/*
 * Downloads a bus route's direction list as XML through XmlParser and returns the text of each dir
 * element in document order. A null response yields an empty list.
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BusDirectionHandler {
	private ArrayList<String> directions;

	public ArrayList<String> getRouteDirections(String route) {
		directions = new ArrayList<String>();
		XmlParser parser = new XmlParser();
		String xml = parser.getXmlFromRestUrl(AppSettings
				.GetBusRouteDirectionUrl(route));
		if (xml != null) {
			Document doc = parser.getDomElement(xml);
			NodeList nl = doc.getElementsByTagName("dir");
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Element e = (Element) nl.item(i);
				// Reads the value of the first child node of each dir element.
				directions.add(e.getChildNodes().item(0).getNodeValue());
			}
		}
		return directions;
	}
}
