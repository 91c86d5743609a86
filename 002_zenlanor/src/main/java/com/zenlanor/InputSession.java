package com.zenlanor;

import java.io.File;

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
	}

	public void run() {
		try {
			byte[] b = Reader.loadFile(file.getPath());
			if (b == null)
				b = new byte[0];
			if (speed == 0)
				buff.append(b, b.length);
			else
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
