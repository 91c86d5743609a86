package com.zenlanor;

import java.util.ArrayList;

public class Session {
	
	/** Number of bytes allotted to each line of the text buffer. */
	public final static int			HISTORY_MAX_BYTES_PER_LINE	= 80;
	
	protected BacklogBuffer			buff 						= new BacklogBuffer();
	protected boolean				finished					= false;
	protected ArrayList<Integer> 	stragglers 					= new ArrayList<Integer>(16);

	public synchronized boolean finishedAt(String handle) {
		return finished && buff.isLength(handle);
	}

	public void getBytes(ReaderBytes result, long timeout) throws InterruptedException {
		buff.getBytes(result, timeout);
	}

	public void wakeUp() {
		buff.wakeUp();
	}

	public boolean containsFileNew() {
		return buff.containsFileNew;
	}

	public synchronized void finish() {
		finished = true;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	/**
	 * Send chat message to transcriber. Does nothing here; subclasses override this method.
	 */
	public void sendChat(String msg) {
	}
}
