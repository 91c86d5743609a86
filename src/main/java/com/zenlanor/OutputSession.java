package com.zenlanor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The live session of the transcribers connected to a channel: their bytes are recorded, as
 * received, to the session file and served to readers from the buffer.
 */
public class OutputSession extends Session {
	protected FileOutputStream file;
	// connected transcribers and their ids, numbered from 1 in the order they joined
	protected LinkedHashMap<Transcriber, Integer> transcribers = new LinkedHashMap<Transcriber, Integer>();
	protected int lastTid = 0;

	public OutputSession(FileOutputStream file) {
		this.file = file;
	}

	public synchronized void addTranscriber(Transcriber t) {
		transcribers.put(t, ++lastTid);
	}

	/**
	 * Returns true when the last transcriber has left; the session then ends and its file is
	 * closed.
	 */
	public boolean removeTranscriber(Transcriber t) throws IOException {
		t.flushHistory();
		synchronized (this) {
			transcribers.remove(t);
			if (!transcribers.isEmpty())
				return false;
			finish();
			file.close();
		}
		return true;
	}

	public boolean active() {
		return !isFinished();
	}

	public synchronized int getTranscriberCount() {
		return transcribers.size();
	}

	// Transcriber passes false for the last argument; the flag is not used here.
	public synchronized void addToHistory(Transcriber t, byte[] b, int len, boolean unused) throws IOException {
		file.write(b, 0, len);
		buff.append(b, len);
	}

	public void getBytes(ReaderBytes result, long timeout) throws InterruptedException {
		super.getBytes(result, timeout);
		synchronized (this) {
			result.activetids.addAll(transcribers.values());
		}
	}

	public void sendChat(String msg) {
		Transcriber[] list;
		synchronized (this) {
			list = transcribers.keySet().toArray(new Transcriber[0]);
		}
		for (Transcriber t : list)
			t.sendChat(msg);
	}
}
