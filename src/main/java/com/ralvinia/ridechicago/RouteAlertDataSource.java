/*
 * Fetches the alert feed, parses it with RouteAlertHandler and filters the alerts by route. The
 * full list is stored through PreferenceManager and reused until thirty minutes after the last
 * successful parse, unless a caller forces a reload. lastDownload and LastServerResponseTime are
 * static, so every instance shares the cache age and the server timestamp.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RouteAlertDataSource {

	private static final String TAG_ROUTE_ALERT_DATASOURCE = "TAG_ROUTE_ALERT_DATASOURCE";
	private static Date lastDownload;
	public static Date LastServerResponseTime;
	
	public Date getLastUpdate() {
		return LastServerResponseTime;
	}
	
	// cached alerts expire after 30 minutes
	public boolean isCacheExpired() {
		Date current = new Date();
		// For example, a download at time T stays fresh until T plus 1,800,000 ms. With no
		// download yet in this process, the cache always counts as expired.
		return lastDownload == null ? true : current.getTime() - 1800000L > lastDownload.getTime();
	}
	
	/**
	 * assetType is not used. assetId is lowercased because the parser stores service ids in lower
	 * case.
	 */
	public boolean hasAlerts(Context context,String assetType,String assetId) {
		boolean hasAlerts = false;
		ArrayList<RouteAlert> items = getAllRouteAlerts(context,false);
		for (RouteAlert item : items) {
			if (item.ImpactedServices.contains(assetId.toLowerCase())) {
				hasAlerts = true;
				break;
			}
		}
		return hasAlerts;
	}
	
	public ArrayList<RouteAlert> getAllRouteAlerts(Context context,boolean loadFromServer){
		ArrayList<RouteAlert> items = null;
		
		try {
			// When the load is forced or the cache has expired, items stays null, so the download
			// branch below runs.
			if(loadFromServer == true || isCacheExpired()) {
				// do nothing here
			}
			else {
				items = PreferenceManager.getRouteAlerts(context, "");
			}
			
			// A null result from the store also triggers a download, and that result is saved
			// back. If reading the store throws, this method returns null.
			if( items == null ) {
				items = downloadAlerts(null);
				PreferenceManager.saveRouteAlerts(context, items, "");
			}
		}catch(Exception ex){
			Log.v(TAG_ROUTE_ALERT_DATASOURCE, "Error: " + ex.getMessage());
		}
		
		return items;
	
	}
	
	public ArrayList<RouteAlert> getRouteAlerts(Context context, String routeId) {
		return getRouteAlerts(context, routeId, false);
	}
	
	public ArrayList<RouteAlert> getRouteAlerts(Context context, String routeId, boolean loadFromServer) {
		ArrayList<RouteAlert> routeAlerts = new ArrayList<RouteAlert>();
		// ImpactedServices holds lowercased ids, so lowercasing the route id makes the match
		// case-insensitive.
		routeId = routeId.toLowerCase();
		
		try {
			ArrayList<RouteAlert> items = getAllRouteAlerts(context, loadFromServer);
			
			// Iterating a null list throws inside the try, so the caller gets an empty list
			// instead.
			for (RouteAlert item : items) {
				if (item.ImpactedServices.contains(routeId))
					routeAlerts.add(item);
			}
		} catch (Exception ex) {

		}
		
		return routeAlerts;
	}

	public ArrayList<RouteAlert> downloadAlerts(String routeId) {
		ArrayList<RouteAlert> routeAlerts = new ArrayList<RouteAlert>();
		try {
			if(routeId == null)
				routeAlerts = parseResponse(AppSettings.GetRouteAlertUrl(null));
			else
				routeAlerts = parseResponse(AppSettings.GetRouteAlertUrl(routeId));
		} catch (Exception ex) {
			Log.v(TAG_ROUTE_ALERT_DATASOURCE, "Error: " + ex.getMessage());
		}
		return routeAlerts;
	}
	
	private ArrayList<RouteAlert> parseResponse(String url) {
		ArrayList<RouteAlert> response = new ArrayList<RouteAlert>();
		try {
			// download xml
			XmlParser xml = new XmlParser();
			String response_xml = xml.getXmlFromRestUrl(url);
			if (response_xml != null) {
				// parse response 
				SAXParserFactory fact = SAXParserFactory.newInstance();
				SAXParser p = fact.newSAXParser();
				RouteAlertHandler handler = new RouteAlertHandler();
				InputSource inputSource = new InputSource(new StringReader( response_xml ));
				p.parse(inputSource, handler);
				// Both static fields are set only after a successful parse. A failed parse leaves
				// the cache age unchanged, so the next call downloads again.
				LastServerResponseTime = handler.serverResponseTime;
				
				lastDownload = new Date();

				for (RouteAlert record : handler.getParsedItems()) {
					response.add(record);
				}
			}
		} catch (Exception ex) {
			Log.v(TAG_ROUTE_ALERT_DATASOURCE, "Error: " + ex.getMessage());
		}
		return response;
	}
}
