/*
 * Turns an XML arrival-prediction response into TrainSchedule objects as a SAX handler.
 * startElement opens a fresh buffer for each tag that carries text, and characters collects the
 * text into it. endElement turns that text into a field of the current prediction, the response
 * timestamp or an error message, then drops the buffer. The root ctatt must open before any eta
 * closes, because it creates the result list.
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TrainScheduleHandler extends DefaultHandler{
	
	/**
	 * True from eta start to eta end and from tmst start to tmst end, so field tags outside those
	 * elements are ignored.
	 */
	private boolean inItem = false;
	
	private boolean inErrorItem = false;
	
	/**
	 * Non-null only while a recognised tag is open; text that arrives while it is null, such as
	 * whitespace between tags, is dropped.
	 */
	private StringBuffer buf;
	
	private ArrayList<TrainSchedule> items;
	
	private TrainSchedule item;
	
	public CTAError Error = null;

    public ArrayList<TrainSchedule> getParsedItems() {
        return items;
    }
    
    public Date serverResponseTime;
    
    public boolean hasError(){
    	// True only when an errNm element gave non-empty text; an empty errNm leaves Error set but
    	// returns false here.
    	return Error != null && Error.ErrorMessage != null && !Error.ErrorMessage.equals("");
    }
    
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
    	// Tags are compared by the SAX local name, which a parser that is not namespace aware may
    	// leave empty, and then nothing matches.
    	if ("ctatt".equals(name)) {
        	
        	items = new ArrayList<TrainSchedule>();
        }
        else if ("tmst".equals(name)) 
        {
            buf = new StringBuffer();
            inItem = true;
        }
        else if ("eta".equals(name)) 
        {
            item = new TrainSchedule();
            inItem = true;
        }
        else if ("errNm".equals(name)) 
        {            
            buf = new StringBuffer();
            Error = new CTAError();
            inErrorItem = true;
        }
        else if ("staId".equals(name) && inItem) 
        {            
            buf = new StringBuffer();
        }
        else if ("stpId".equals(name) && inItem) 
        {
            buf = new StringBuffer();
        }
        else if ("staNm".equals(name) && inItem) 
        {
            buf = new StringBuffer();
        }
        else if ("stpDe".equals(name) && inItem) 
        {
            buf = new StringBuffer();
        }
        else if ("rt".equals(name) && inItem) 
        {
            buf = new StringBuffer();
        }
        else if ("destSt".equals(name) && inItem) 
        {
            buf = new StringBuffer();
        }
        else if ("destNm".equals(name) && inItem) 
        {
            buf = new StringBuffer();
        }
        else if ("trDr".equals(name) && inItem) 
        {
        	buf = new StringBuffer();
        }
        else if ("prdt".equals(name) && inItem) 
        {
        	buf = new StringBuffer();
        }
        else if ("arrT".equals(name) && inItem) 
        {
      	
        	buf = new StringBuffer();
        }
        else if ("isSch".equals(name) && inItem) 
        {
      	
        	buf = new StringBuffer();
        }
        else if ("isFlt".equals(name) && inItem) 
        {
      	
        	buf = new StringBuffer();
        }
        else if ("isDly".equals(name) && inItem) 
        {
        	buf = new StringBuffer(); 	
        }
    } 
    @Override
    public void endElement(String uri, String name, String qName) 
    {
    	if ("eta".equals(name)) 
        {
        	items.add(item);
            inItem = false;
        }
    	else if ("tmst".equals(name) && inItem) 
        {
        	serverResponseTime = Helper.ParseDate(buf.toString(), "yyyyMMdd HH:mm:ss");
            inItem = false;
        }
    	else if ("errNm".equals(name) && inErrorItem) 
        {
    		Error.ErrorMessage = buf.toString();
    		inErrorItem = false;
        }
    	else if ("staId".equals(name) && inItem) 
        {
    		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
    		// ends the parse; the same is true for stpId, destSt and trDr.
    		item.ParentStopId = Integer.parseInt(buf.toString());
        }
    	else if ("stpId".equals(name) && inItem) 
        {
    		item.StopId = Integer.parseInt(buf.toString());
        }
    	else if ("staNm".equals(name) && inItem) 
        {
    		item.StopName = buf.toString();
        }
    	else if ("stpDe".equals(name) && inItem) 
        {
    		item.StopNameDescription = buf.toString();
        }
    	else if ("rt".equals(name) && inItem) 
        {
    		// Kept as text; the schedule adapter matches it against TrainRoute ids such as "G" or
    		// "Brn".
    		item.RouteNumber = buf.toString();
        }
    	else if ("destSt".equals(name) && inItem) 
        {
    		item.DestinationStopId = Integer.parseInt(buf.toString());
        }
    	else if ("destNm".equals(name) && inItem) 
        {
    		item.DestinationStopName = buf.toString();
        }
    	else if ("trDr".equals(name) && inItem) 
        {
    		item.RouteDirection = Integer.parseInt(buf.toString());
        }
    	else if ("prdt".equals(name) && inItem) 
        {
    		item.CreationTime = Helper.ParseDate(buf.toString(), "yyyyMMdd HH:mm:ss");
        }
    	else if ("arrT".equals(name) && inItem) 
        {
    		item.ScheduleTime = Helper.ParseDate(buf.toString(), "yyyyMMdd HH:mm:ss");
        }
    	else if ("isSch".equals(name) && inItem) 
        {
    		// Boolean.parseBoolean returns true only for the text "true" in any letter case; every
    		// other value, including empty text, gives false.
    		item.IsScheduled = Boolean.parseBoolean(buf.toString()); 
        }
    	else if ("isFlt".equals(name) && inItem) 
        {
    		item.IsFault = Boolean.parseBoolean(buf.toString());
        }
    	else if ("isDly".equals(name) && inItem) 
        {
    		item.IsDelayed = Boolean.parseBoolean(buf.toString()); 	
        }
        // Reset after every closing tag so that text between elements never reaches the next
        // field.
        buf=null;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        if (buf != null) {
            // SAX may deliver an element's text in several chunks, so each call appends instead of
            // replacing.
            for (int i=start; i<start+length; i++) {
                buf.append(ch[i]);
            }
        }
    }  
}
