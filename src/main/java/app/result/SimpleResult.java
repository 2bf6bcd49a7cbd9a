/*
 * Holds one arriving result's key, raw data and timestamp, with a text form built on first use and
 * cached.
 */
package app.result;

import java.util.Date;

public class SimpleResult {
	private boolean present;
	private ResultKey key;
	private String text;
	private Object data;
	private Date date;
	
	public SimpleResult(ResultKey key, Object data, Date date) {
		this.key = key;
		setData(data, date);
	}
	
	public Date getDate() {
		return date;
	}
	
	/**
	 * Null data marks the result absent and dates it at the epoch, so a stored one is expired at
	 * the next cleanup; any new data clears the cached text.
	 */
	public void setData(Object data, Date date) {
		this.data = data;
		this.text = null;
		if (data != null) {
			this.present = true;
			this.date = date;
		} else {
			this.present = false;
			this.date = new Date(0);
		}
	}
	
	public String getText() {
		if (text != null) {
			return text;
		}
		text = data != null ? data.toString() : "";
		return text;
	}
	
	/**
	 * Valid only when data is a byte array, as for image results; other data types throw
	 * ClassCastException.
	 */
	public byte[] getBytes() {
		return (byte[]) data;
	}
	
	public ResultKey getKey() {
		return key;
	}
	
	public boolean isPresent() {
		return present;
	}
}
