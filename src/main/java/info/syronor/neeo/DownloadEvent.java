/*
 * Formats a download event as a line in Apache combined log format from abstract field accessors,
 * so subclasses supply only the values. Null fields print as "-", and dateToApacheFormat renders
 * timestamps with English month abbreviations.
 */
package info.syronor.neeo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Abstract class representing a download event.
 * Implemented by {@link SimpleDownloadEvent}
 */
public abstract class DownloadEvent {
	private String partnerId;
	
	/**
	 * Static and shared by all callers of dateToApacheFormat.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z"); 	
	
	protected static String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", 
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };   	

	
	/**
	 * Field order follows the combined format: host, identity, user, [timestamp], "method resource
	 * protocol", status, size, "referer", "user agent".
	 */
	public String apacheCombinedLog()
	{
		StringBuffer retval = new StringBuffer("");
		retval.append(NVL(getHost()));
		retval.append(" "+NVL(getIdentity()));
		retval.append(" "+NVL(getUserId()));
		retval.append(" ["+NVL(getTimestamp())+"]");
		retval.append(" \""+getMethod()+" "+getResource()+" "+getProtocol()+"\"");
		retval.append(" "+NVL(getStatus()));
		retval.append(" "+NVL(getSize()));
		retval.append(" \""+NVL(getReferer())+"\"");
		retval.append(" \""+NVL(getUserAgent())+"\"");
		return retval.toString();
	}
	
	/**
	 * Replaces null with "-", the combined-format marker for a missing field.
	 */
	private String NVL(String s)
	{
		if (s == null)
		{
			return "-";
		}
		return s;
	}
	public void setPartnerId(String partnerId)
	{
		this.partnerId = partnerId;
	}
	public String getPartnerId()
	{
		return partnerId;
	}
	
	public abstract String getHost();
	public abstract String getIdentity();
	public abstract String getUserId();
	public abstract String getTimestamp();
	public abstract String getMethod();
	public abstract String getResource();
	public abstract String getProtocol();
	public abstract String getStatus();
	public abstract String getSize();
	public abstract String getReferer();
	public abstract String getUserAgent();

    public static String dateToApacheFormat(Date timestamp)
    {
       	// MMM yields the default locale's month name, so the text between the first two slashes is
       	// overwritten with the English abbreviation from MONTHS, for example month index 2 gives
       	// "Mar".
       	StringBuffer retval = new StringBuffer(dateFormatter.format(timestamp));
       	int posslash1 = retval.indexOf("/");
       	int posslash2 = retval.indexOf("/",posslash1+1);
       	Calendar calendar = Calendar.getInstance();
       	calendar.setTime(timestamp);
       	int month = calendar.get(Calendar.MONTH);
       	retval.replace(posslash1+1, posslash2, MONTHS[month]);
    	return retval.toString();
    }
}
