package com.zenlanor;

import java.io.File;
import java.io.IOException;

/**
 * Plays a recorded session file into its buffer, then tells its channel so that the next session
 * plays or a demo channel closes.
 */
public class InputSession extends Session implements Runnable {
	// At speed 1 a demo plays 20 bytes a second, about 200 words a minute, the pace of live
	// captioning; speed 0 loads the whole file at once.
	protected static final int BYTES_PER_SECOND = 20;
	protected File file;
	protected double speed;

	public InputSession(File file, double speed) {
		this.file = file;
		this.speed = speed;
		// A history session has nothing to wait for: it holds its file's bytes as soon as it is
		// made, so that its channel knows which sessions hold a clear before its first getBytes.
		if (speed == 0) {
			byte[] b = load();
			buff.append(b, b.length);
		}
	}

	protected byte[] load() {
		try {
			byte[] b = Reader.loadFile(file.getPath());
			if (b != null)
				return b;
		} catch (IOException e) {
			Logger.log(1, Thread.currentThread(), e);
		}
		return new byte[0];
	}

	public void run() {
		try {
			byte[] b = speed == 0 ? new byte[0] : load();
			for (int i = 0; i < b.length && !isFinished(); i++) {
				Thread.sleep((long)(1000 / (BYTES_PER_SECOND * speed)));
				buff.append(new byte[] { b[i] }, 1);
			}
		} catch (Exception e) {
			Logger.log(1, Thread.currentThread(), e);
		}
		Channel c = Channel.lookup(file.getName(), false, false);
		if (c != null)
			c.finishedBuffering(this);
	}
}
