package com.zenlanor;

/**
 * A session's bytes in memory, one char per byte so that the transcriber's codes 0xF8-0xFF come
 * through the reader's reply unchanged. A reader's position is a handle: the number of bytes it
 * has read, written with at least two digits, since a position of length 0 or 1 means "from the
 * start".
 */
public class BacklogBuffer {
	protected StringBuilder text = new StringBuilder();
	// true once the transcriber's clear code has been recorded
	public boolean containsFileNew = false;

	public synchronized void append(byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			int c = b[i] & 0xFF;
			if (c == Transcriber.CODE_CLEAR)
				containsFileNew = true;
			text.append((char)c);
		}
		notifyAll();
	}

	protected int offset(String handle) {
		if (handle == null || handle.length() <= 1)
			return 0;
		return Math.min(Integer.parseInt(handle), text.length());
	}

	public synchronized boolean isLength(String handle) {
		return offset(handle) == text.length();
	}

	/**
	 * Appends at most result.growBy() characters after result.position to result.lines. A reader
	 * already at the end waits up to timeout ms for new bytes or wakeUp().
	 */
	public synchronized void getBytes(ReaderBytes result, long timeout) throws InterruptedException {
		int start = offset(result.position);
		if (start == text.length() && timeout > 0)
			wait(timeout);
		int end = Math.min(text.length(), start + result.growBy());
		result.lines.append(text, start, end);
		result.position = String.format("%02d", end);
	}

	public synchronized void wakeUp() {
		notifyAll();
	}
}
