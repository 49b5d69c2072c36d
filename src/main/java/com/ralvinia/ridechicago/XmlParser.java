/*
 * Fetches a URL's body as a string, then parses such a string into a DOM Document. A caller chains
 * the two steps. Either step logs the exception message and returns null on any failure.
 */
package com.ralvinia.ridechicago;

import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches a server answer as text and reads it as a DOM document. Failures give null.
 */
public class XmlParser {
	private static final String TAG_XML_PARSER = "BUS_XML_PARSER";

	public String getXmlFromRestUrl(String url) {
		try {
			// BasicResponseHandler throws for a status of 300 or above, so an error page also ends
			// in null.
			return new DefaultHttpClient().execute(new HttpGet(url), new BasicResponseHandler());
		} catch (Exception e) {
			Log.v(TAG_XML_PARSER, "Error: " + e.getMessage());
			return null;
		}
	}

	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.v(TAG_XML_PARSER, "Error: " + e.getMessage());
			return null;
		}
	}
}
