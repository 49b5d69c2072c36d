/*
 * Fetches Pace bus departure pages and pulls times out of their HTML. getPaceSchedules builds the
 * page address from route, stop and direction ids, collects the listed times and the page's update
 * stamp, then turns the times into Dates placed before or after noon relative to that stamp. The
 * stamp is kept in serverResponseTime, which stays set between calls and is only assigned when a
 * stamp parses. The other three methods read fixed pages and mostly write what they find to the
 * log; getPaceSchedules2 works on raw response text instead of a cleaned tag tree.
 */
package com.ralvinia.ridechicago;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class PaceScheduleHandler {
	/**
	 * Update stamp read from the page, or null until one has parsed; getPaceSchedules uses its
	 * hour to decide which branch converts the listed times.
	 */
	public Date serverResponseTime;

    public ArrayList<Date> getPaceSchedules(int routeId , int stopId, int directionId) throws MalformedURLException, IOException{
        // create an instance of HtmlCleaner
        HtmlCleaner cleaner = new HtmlCleaner();
        ArrayList<Date> times = new ArrayList<Date>();
        ArrayList<String> values = new ArrayList<String>();
        String url = AppSettings.GetPaceBusPredictionUrl(routeId, stopId, directionId);
        
        // Clean pace bus html taken from site, url is some html
        TagNode rootNode = cleaner.clean(new URL(url));
        TagNode[] linkElements = rootNode.getElementsByName("table", true);
        
        // Only the first table is scanned, since the i < 1 bound keeps i at 0; inside it, each td
        // cell's direct anchor children are examined, not deeper ones.
        for (int i = 0; linkElements != null && i < linkElements.length && i < 1; i++) {
            
        	TagNode[] divs = linkElements[i].getElementsByName("td", true);
        	for (int j = 0; divs != null && j < divs.length; j++) {
        	
	        	TagNode[] tags = divs[j].getElementsByName("a",false);

		        for (int k = 0; k < tags.length; k++) {
		            TagNode divElement = tags[k];
		            String text = divElement.getText().toString().trim();
		            
		            String className = divElement.getAttributeByName("class");
		            // Anchors with class adatime hold the departure times as text, such as "1:05";
		            // they are kept as strings and converted only after the stamp is known.
		            if ("adatime".equalsIgnoreCase(className) ) {
		            	values.add(text);
		            } else if ("ada".equalsIgnoreCase(className)) {
		            	// An ada anchor holds either a notice or the update stamp; notices about
		            	// no further buses or the next vehicle are skipped and only other text is
		            	// parsed as a date.
		            	if ( !text.equalsIgnoreCase("No further buses scheduled for this stop") 
		            			&& !text.contains("No further buses")
		            			&& !(text.contains("Next") && text.contains("Vehicle"))) {
			            	// With the label removed, the rest is parsed with the pattern h:mm:ss
			            	// a MM/dd/yyyy; a failed parse is dropped and serverResponseTime keeps
			            	// its previous value.
			            	text = text.replace("Times last updated", "").trim();
			            	try {
				            	serverResponseTime = Helper.ParseDate(text, "h:mm:ss a MM/dd/yyyy");
			            	} catch (Exception e) {
			            		
			            	}
		            	}
		            	// The first ada anchor in a cell ends the scan of that cell, whether or
		            	// not a stamp was read from it.
		            	break;
		            }
		        }
        	}
        	
        }
        
        boolean isPM = false; 
        // Stamp hours 12 to 23 select the afternoon branch; a null stamp always takes the other
        // branch, where the times stay as listed.
        if (serverResponseTime != null && serverResponseTime.getHours() > 11) {
        	isPM = true;
        }
        for (String value : values) {
                // Only hour and minute come from the text, as the pattern h:mm holds nothing else.
                Date temp = Helper.ParseDate(value, "h:mm");
                if (isPM) {
                	if (temp.getHours() < serverResponseTime.getHours() - 12) {
                		temp.setHours(temp.getHours() + 12);
                	}

            		// In the afternoon branch a listed hour at or above the stamp's hour minus 12
            		// gets 12 added: with a stamp at 14:30, "3:10" has hour 3, not below 2, and
            		// becomes 15:10.
            		temp.setHours(temp.getHours() + 12);

                	times.add(temp);
                } else {
                	
                	// Before noon, a listed hour below the stamp's hour is taken as afternoon.
                	// With a stamp at 10:xx, "1:05" parses to hour 1, and 1 < 10, so it becomes
                	// 13:05. Without a stamp the times stay as listed.
                	if (serverResponseTime != null && temp.getHours() < serverResponseTime.getHours()) {
                		temp.setHours(temp.getHours() + 12);
                	}
                	times.add(temp);
                }
        }
        
        // Dates come out in the order their anchors appear on the page.
        return times;
    }
    
    /**
     * Logs the name, text and class of each direct anchor child of each td cell in the first table
     * of a fixed departure page; nothing is added to the list, so it returns empty.
     */
    public ArrayList<String> getPaceSchedulesPrint(int routeId , int stopId, int directionId) throws MalformedURLException, IOException{
        // create an instance of HtmlCleaner
        HtmlCleaner cleaner = new HtmlCleaner();
        ArrayList<String> directions = new ArrayList<String>();
        AppSettings.GetPaceBusPredictionUrl(routeId, stopId, directionId);

        String url = "http://tmweb.pacebus.com/TMWebWatch/LiveADADepartureTimes?r=65&d=1&s=9104";
        // Clean pace bus html taken from site, url is some html
        TagNode rootNode = cleaner.clean(new URL(url));
        TagNode[] linkElements = rootNode.getElementsByName("table", true);
        
        for (int i = 0; linkElements != null && i < linkElements.length && i < 1; i++) {
            
            Log.d("TAGS","Item #" + Integer.toString(i));
            TagNode[] divs = linkElements[i].getElementsByName("td", true);
            for (int j = 0; divs != null && j < divs.length; j++) {
	        
	        	TagNode[] tags = divs[j].getElementsByName("a",false);
	
		        for (int k = 0; k < tags.length; k++) {
		            TagNode divElement = tags[k];
		            Log.d("TAGS", divElement.getName() + ',' + divElement.getText().toString() + ',' +
		            		divElement.getAttributeByName("class") );
		        }
            }
        }
        
        return directions;
    }
    
    /**
     * Reads a fixed mobile page as raw text and returns lines containing "P.M." from its first
     * left-aligned div.
     */
    public ArrayList<String> getPaceSchedules2(String route, int directionId, int stopId){
        
        ArrayList<String> directions = new ArrayList<String>();

        XmlParser parser = new XmlParser();
        
        String url = AppSettings.GetBusRouteDirectionUrl(route);
        url = "http://gis.pacebus.com/webwatch/MobileAda.aspx?r=223&d=4&s=939";
        String response = parser.getXmlFromRestUrl(url);
        Log.d("TAG XmlParser","" + response);
        if (response != null) {
            String startDivTag = "<div align=\"left\">";
            String endDivTag = "</div>";
            
            // The opening tag is found case-insensitively by lowering the whole response; the
            // closing tag is then searched in the original text from that position, and the
            // substring keeps the closing tag itself.
            int start = response.toLowerCase().indexOf(startDivTag,0);
            if (start > -1) {
                int end = response.indexOf(endDivTag,start);
                String innerHtml = response.substring(start + startDivTag.length(), end + endDivTag.length());
                // The div content splits into lines at each <br>; collection stops at the first
                // line mentioning last updated or go back, and only lines containing P.M. are
                // kept.
                String[] directionsTemp = innerHtml.split("<br>");
                Log.d("NNER HTML",innerHtml);
                for (String direction : directionsTemp) {
                	direction = direction.trim();
                	if (direction.toLowerCase().contains("last updated")) {
                		direction.toLowerCase().replace("last updated", "");
                		break;
                	} else if (direction.contains("P.M.")) {
                		directions.add(direction);
                	} else if (direction.toLowerCase().contains("go back")) {
                		break;
                	}
                }
            }
        }
        
        
        return directions;
    }
    
    /**
     * Logs the root text of a fixed page, then, once for each div in the page, the name and text
     * of every element under the first div.
     */
    public void getPaceSchedules3(String route, int directionId, int stopId) throws MalformedURLException, IOException{
        // create an instance of HtmlCleaner
        HtmlCleaner cleaner = new HtmlCleaner();
        AppSettings.GetBusRouteDirectionUrl(route);
        String url = "http://gis.pacebus.com/webwatch/MobileAda.aspx?r=223&d=4&s=9392";

        // Clean pace bus html taken from site, url is some html
        TagNode rootNode = cleaner.clean(new URL(url));
        ArrayList<String> directions = new ArrayList<String>();

        Log.d("TAGS ROOT",rootNode.getName() + ',' + rootNode.getText().toString() );
        
        TagNode[] linkElements = rootNode.getElementsByName("div", true);
        
        for (int i = 0; linkElements != null && i < linkElements.length; i++) {
            
            TagNode[] divs = rootNode.getElementsByName("div", true);
            if (divs.length > 0) {
	            TagNode[] tags = divs[0].getAllElements(true);
	
		        for (int j = 0; j < tags.length; j++) {
		            
		            TagNode divElement = tags[j];
		            Log.d("TAGS", divElement.getName() + ',' + divElement.getText().toString() );
		        }
            }
        }
        
    }

}
