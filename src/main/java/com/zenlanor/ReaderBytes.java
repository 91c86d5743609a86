/*
 * Holds one getbytes reply for Reader.generateResponse: position, session id, active ids, and a
 * text buffer whose growth is capped near THROTTLE_BYTES.
 */
package com.zenlanor;

import java.util.ArrayList;

/**
 * response to a reader.html browser
 */
public class ReaderBytes {
	public StringBuilder lines = new StringBuilder(5100);
	public String position;
	public int sessionid;

	public ArrayList<Integer> activetids;

	protected static final int THROTTLE_BYTES = 5000;
	
	public ReaderBytes(String position) {
		this.position = position;
		activetids = new ArrayList<Integer>(10);
		sessionid = 0;
	}

	/**
	 * Room left below 5000 chars, but at least 10: holding 4000 gives 1000, and holding 4995 gives
	 * 10.
	 */
	public int growBy() {
		return Math.max(10, THROTTLE_BYTES-lines.length());
	}
	
	public boolean wantsToGrow() {
		return THROTTLE_BYTES-lines.length() > 10;
	}
}
