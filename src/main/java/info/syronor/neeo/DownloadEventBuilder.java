/*
 * Turns a log line into a SimpleDownloadEvent that carries only the partner id and the parsed
 * timestamp.
 */
package info.syronor.neeo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadEventBuilder 
{
    public static DownloadEvent parseArnoLogLineV2(String partnerId, 
    		String logLine) throws ParseException
    {
       	SimpleDownloadEvent retval = new SimpleDownloadEvent();
    	retval.setPartnerId(partnerId);
    	
    	// The timestamp is the text between the first character, expected to be "[", and the first
    	// "]".
    	int pos = logLine.indexOf("]");  // timestamp field
    	String extract = logLine.substring(1, pos);
		DateFormat dateFormat = new SimpleDateFormat(
		    "yyyy-MM-dd HH:mm:ss Z");
		
		String tz;
		
		// Daylight saving time periods of 2008 and 2009.
		if (
			("2008-03-30 03:00".compareTo(extract) < 0 && "2008-10-26 03:00".compareTo(extract) > 0) ||
			("2009-03-29 03:00".compareTo(extract) < 0 && "2009-10-25 03:00".compareTo(extract) > 0)
		)
		{
			tz = "+0200";
		}
		else
		{
			tz = "+0100";
		}
		
		Date date = dateFormat.parse(extract+" "+tz);
 	  	retval.setTimestamp(date);
    	
    	return retval;
    }

    
}
