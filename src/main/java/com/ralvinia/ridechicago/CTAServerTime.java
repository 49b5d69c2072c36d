/*
 * Fetches the bus service's server time, reads the text of the first tm element and parses it with
 * the pattern yyyyMMdd HH:mm:ss. It returns null when the response is missing, has no tm element,
 * or any step throws.
 */
package com.ralvinia.ridechicago;

import android.util.Log;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CTAServerTime {
	public static Date getServerTime() {
		Date serverTime = null;
		try {
			XmlParser parser = new XmlParser();
			String xml = parser.getXmlFromRestUrl(AppSettings.GetBusServerTimeUrl());

			if (xml != null) {
					NodeList nl = parser.getDomElement(xml).getElementsByTagName("tm");
					if (nl.getLength() > 0) {
						Element e = (Element) nl.item(0);
						String tm = e.getChildNodes().item(0).getNodeValue();
						serverTime = Helper.ParseDate(tm, "yyyyMMdd HH:mm:ss");
					}
		        }
		} catch (Exception e) {
			Log.v("BUS_SERVER_TIME_TAG", "Error: " + e.getMessage());
			serverTime = null;
		}
		return serverTime;
	}
}
