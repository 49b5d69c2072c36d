/*
 * Static helpers for parsing and formatting dates, time-zone conversion, distance text, stop-name
 * trimming, a coloured circle bitmap, dp to pixel conversion and int array resizing. Parsing and
 * formatting build a new SimpleDateFormat on each call and return null or an empty string when
 * they fail, instead of throwing.
 */
package com.ralvinia.ridechicago;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Helper {

	final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Uses the pattern "yyyyMMdd HH:mm", for example "20110615 14:30", and returns null if the
	 * text does not parse.
	 */
	public static Date ParseDate(String strDate) {
		return ParseDate(strDate, "yyyyMMdd HH:mm");
	}

	public static Date ParseDate(String strDate, String format) {

		SimpleDateFormat dateformat = new SimpleDateFormat(format);
		Date dt = null;

		try {
			dt = dateformat.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}

	
	/**
	 * Chooses a pattern from the text's shape. With a slash, "15/06/2011" (length 10) uses
	 * dd/MM/yyyy and "1/6/11" uses dd/MM/yy. With a space after position 6, "20110615 14:30" uses
	 * HH:mm and "20110615 14:30:00" uses HH:mm:ss. Otherwise the length picks the pattern: 6 gives
	 * yyMMdd, 8 gives yyyyMMdd, and anything else gives yyyyMMddHHmmss.
	 */
	public static Date ParseUnknownFormatDate(String strDate){
		
		  try{
			  SimpleDateFormat df= null;
			  int len=strDate.length();
			  int space=strDate.indexOf(" ");
				  
				  if(strDate.indexOf("/")!=-1)
				  {
					  //dd/MM/yy 
					  // dd/MM/yyyy, also with a one-digit day or month
					  if(len>=9)
					  {
						  df= new SimpleDateFormat("dd/MM/yyyy");
					  }
					  else
					  {
						  df= new SimpleDateFormat("dd/MM/yy");
					  }
					  
					  
				  }
				  else if(space>6)
				  {
					  //yyyyMMdd HH:mm
					  //yyyyMMdd HH:mm:ss
					  if(strDate.substring(space).length()>6)
					  {
						  df= new SimpleDateFormat("yyyyMMdd HH:mm:ss");
					  }
					  else
					  {
						  df= new SimpleDateFormat("yyyyMMdd HH:mm");
					  }
				  }
				  else
				  {
					  // 20110615 => yyyyMMdd
					  // 110615 => yyMMdd
					  if(strDate.length()==6)
					  {
					  df= new SimpleDateFormat("yyMMdd");
					  }
					  else if(strDate.length()==8)
					  {
						  df= new SimpleDateFormat("yyyyMMdd"); 
					  }
					  else
					  {
						  df= new SimpleDateFormat("yyyyMMddHHmmss");  
					  }
				  }
				     
				  return df.parse(strDate); 
			  
			  }
			  catch(ParseException ex)
			  {
				 ex.printStackTrace();
			  }
			  
			  // Reached only when parsing fails.
			  return null;
	}

	
	/**
	 * Returns the whole minutes ahead, hours included, and "0" for under a minute or past times.
	 */
	public static String GetDifferenceInMinutes(Date currDate,
			Date scheduledDate) {
		String mDate = "";
		long difference = scheduledDate.getTime() - currDate.getTime();
		int days = (int) (difference / (1000 * 60 * 60 * 24));
		int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
		int min = (int) (difference - (1000 * 60 * 60 * 24 * days)
				- (1000 * 60 * 60 * hours)) / (1000 * 60);
		int sec = (int) (difference - (1000 * 60 * 60 * 24 * days)
				- (1000 * 60 * 60 * hours) - (1000 * 60 * min)) / (1000);

		if (hours > 0 || min > 0) {
			mDate = Integer.toString((hours * 60) + min);
		} else {
			mDate = "0";
		}
		return mDate;
	}

	/**
	 * Works like the countdown in the adapter: over 30 leftover seconds round up a minute, and a
	 * gap under a minute gives "1 min".
	 */
	private String GetDifferenceInMinutes2(Date currDate, Date scheduledDate) {
		String mDate = "";

		long difference = scheduledDate.getTime() - currDate.getTime();
		int days = (int) (difference / (1000 * 60 * 60 * 24));
		int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
		int min = (int) (difference - (1000 * 60 * 60 * 24 * days)
				- (1000 * 60 * 60 * hours)) / (1000 * 60);
		int sec = (int) (difference - (1000 * 60 * 60 * 24 * days)
				- (1000 * 60 * 60 * hours) - (1000 * 60 * min)) / (1000);

		if (hours > 0 || min > 0) {

			min = (hours * 60) + min + ((sec > 30) ? 1 : 0);

			mDate = mDate + Integer.toString(min) + " min";
		} else {
			if (sec > 0) {
				mDate = mDate + "1 min";
			}
		}

		return mDate;
	}

	public static String GetDateString(Date dt) {
		return GetDateString(dt, "yyyyMMdd HH:mm:ss");
	}

	public static String GetDateString(Date dt, String format) {
		String strDate = "";
		try {
			SimpleDateFormat dateformat = new SimpleDateFormat(format);
			strDate = dateformat.format(dt);
		} catch (Exception e) {
			Log.e("TAG_HELPER", "Error:" + e.getMessage());
		}

		return strDate;
	}

	public static String GetTimeString(Date dt) {
		return GetDateString(dt, "hh:mm a");
	}

	public static String GetCurrentTimeString() {
		Time t = new Time();
		t.setToNow();
		// Uses the 24-hour hour together with an AM/PM marker.
		return t.format("%H:%M %p");
	}

	/**
	 * Formats now in UTC, then parses that text in the default zone, so the Date carries UTC
	 * wall-clock time read as local time.
	 */
	public static Date GetUTCdatetimeAsDate() {
		// note: doesn't check for null
		return ParseDate(GetUTCdatetimeAsString(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String GetUTCdatetimeAsString() {
		return GetTimeZoneDateString(new Date(), "UTC");
	}

	public static Date GetTimeZoneDate(Date dt, String timeZoneName) {
		return ParseDate(GetTimeZoneDateString(dt, timeZoneName),
				"yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Returns null when formatting throws.
	 */
	public static String GetTimeZoneDateString(Date dt, String timeZoneName) {
		String utcTime = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(timeZoneName));
			utcTime = sdf.format(dt);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return utcTime;

	}

	public static String GetDistanceToTavel(int feets) {
		String distanceToTravel = "";

		// Anything up to 200 feet gets the fixed text. Beyond that, %.2g keeps two significant
		// digits: 1000 feet gives "is 0.19 mile away" and 10000 feet gives "is 1.9 miles away".
		if (feets <= 200) {
			distanceToTravel = "is 200 feets away";
		} else {
			double feetToMileValue = 0.000189394;
			double milesToTravel = feets * feetToMileValue;

			if (milesToTravel > 1) {
				distanceToTravel = String.format("is %.2g miles away",
						milesToTravel);
			} else {
				distanceToTravel = String.format("is %.2g mile away",
						milesToTravel);
			}
		}

		return distanceToTravel;

	}

	/**
	 * Draws an anti-aliased circle centred at (23, 23) with radius 23 on a transparent 50 by 50
	 * bitmap.
	 */
	public static Bitmap GetCirle(int color) {

		int width = 50;
		int height = 50;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(color);
		c.drawCircle(width / 2 - 2f, height / 2 - 2f, width / 2 - 2f, p);

		return bmp;

	}

	public static float GetPixels(float density, int dp) {
		// The added 0.5 rounds when the caller truncates. For example, 10 dp at density 1.5 gives
		// 15.5, which becomes 15 when cast.
		return dp * density + 0.5f;
	}

	/**
	 * The removals are case-sensitive, and "loop" is shortened wherever it appears. For example,
	 * "Service at Clark platform" becomes "Clark".
	 */
	public static String GetTrimmedStopName(String stopDesc) {

		String strReturn = "";

		stopDesc = stopDesc.replace("Service at", "");

		stopDesc = stopDesc.replace("Elevated service toward", "");
		stopDesc = stopDesc.replace("Service toward", "");
		stopDesc = stopDesc.replace("Subway service toward", "");
		stopDesc = stopDesc.replace("platform", "");
		stopDesc = stopDesc.replace("loop", "lp");

		stopDesc = stopDesc.trim();

		strReturn = stopDesc;
		
		return strReturn;
	}
	
	/**
	 * Copies the shared prefix and zero-fills the rest. For example, [1,2,3] resized to 5 gives
	 * [1,2,3,0,0], and resized to 2 gives [1,2].
	 */
	public static int[] resizeArray (int[] oldArray, int newSize) {
		   int oldSize = oldArray.length;
		   int[] newArray = new int[newSize];
		   int preserveLength = Math.min(oldSize,newSize);
		   if (preserveLength > 0)
		      System.arraycopy (oldArray,0,newArray,0,preserveLength);
		   return newArray; 
		}

}
