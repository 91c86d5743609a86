package com.zenlanor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints timestamped log lines up to DebugLogLevel: 0 silent, 1 errors, 2 warnings, 3 normal,
 * 4 verbose, 5 bytes.
 */
public class Logger {
	public static int DebugLogLevel = 3;
	// A Windows service has no console, so SetWindowsLogging also writes the log to this file in
	// the working directory.
	protected static final String LOG_FILE = "server.log";
	protected static PrintStream file = null;

	public static void SetWindowsLogging() {
		try {
			file = new PrintStream(new FileOutputStream(LOG_FILE, true), true);
		} catch (IOException e) {
			log(1, "could not open %s: %s", LOG_FILE, e.toString());
		}
	}

	public static void log(int level, String format, Object... args) {
		if (level > DebugLogLevel)
			return;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date())
			+ (args.length == 0 ? format : String.format(format, args));
		synchronized (Logger.class) {
			System.out.println(line);
			if (file != null)
				file.println(line);
		}
	}

	public static void log(int level, Thread t, Throwable e) {
		if (level > DebugLogLevel)
			return;
		synchronized (Logger.class) {
			log(level, "exception in thread %s:", t.getName());
			e.printStackTrace(System.out);
			if (file != null)
				e.printStackTrace(file);
		}
	}
}
