package info.syronor.neeo;

import java.util.Date;

/**
 * A download event of which only the partner and the time are known, as read from an ARNO log
 * line by {@link DownloadEventBuilder}; the other fields are absent.
 */
public class SimpleDownloadEvent extends DownloadEvent {
	private Date timestamp;

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/** The time as in an Apache log, e.g. "05/May/2009:14:03:22 +0200". */
	public String getTimestamp() {
		// With no timestamp set this returns null, not a formatted string.
		return timestamp == null ? null : dateToApacheFormat(timestamp);
	}

	public String getHost() {
		// All fields other than the timestamp are null for this kind of event.
		return null;
	}

	public String getIdentity() {
		return null;
	}

	public String getUserId() {
		return null;
	}

	public String getMethod() {
		return null;
	}

	public String getResource() {
		return null;
	}

	public String getProtocol() {
		return null;
	}

	public String getStatus() {
		return null;
	}

	public String getSize() {
		return null;
	}

	public String getReferer() {
		return null;
	}

	public String getUserAgent() {
		return null;
	}
}
