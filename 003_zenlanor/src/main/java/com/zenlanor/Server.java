package com.zenlanor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Timer;

public class Server {
	protected final static int	PORT_TRANSCRIBER_INTERNAL	= 6903,
								PORT_TRANSCRIBER_EXTERNAL	= 6904;
	protected static int		PORT_READER_INTERNAL		= 80,
								PORT_READER_EXTERNAL		= 5000;

	public static final String	PATH_SEPARATOR	= "/",
								DIR_HISTORY		= "streams",
								DIR_RETIRED		= DIR_HISTORY + PATH_SEPARATOR + "retired",
								DIR_DEMO		= DIR_HISTORY + PATH_SEPARATOR + "demos";
	
	protected final static int	MAINTENANCE_INTERVAL = 60 * 60 * 1000;			// run maintenance task every hour (value is in ms)
	protected final static Timer maintenance = new Timer(true);		// "true" = run timer in daemon thread

	public static boolean 		supportsHostedNetworks = false;
	
	private static Thread		transcriberThread, readerThread;
	
	static private void show_usage() {
		System.out.println("usage: java com.zenlanor.Server local [errorlevel:normal,warnings,errors,silent]");
		System.exit(1);
	}
	
	protected static void ensureDirectories() {
		File fileObj = new File(DIR_HISTORY);
    	if (!fileObj.exists()) {
			Logger.log(2, "Creating \"%s\" directory", DIR_HISTORY);
    		fileObj.mkdir();
    	}
    	fileObj = new File(DIR_RETIRED);
    	if (!fileObj.exists()) {
			Logger.log(2, "Creating \"%s\" directory", DIR_RETIRED);
    		fileObj.mkdir();
    	}
    	fileObj = new File(DIR_DEMO);
    	if (!fileObj.exists()) {
			Logger.log(2, "Creating \"%s\" directory", DIR_DEMO);
    		fileObj.mkdir();
    	}
	}
	
	public static String runCommand(String cmd, boolean errorOutput) {
		String ret = "";
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

			char[] buff = new char[10000];
			int idx = 0, bytesRead;
			while ((bytesRead=stdInput.read(buff, idx, buff.length-idx)) > 0)
				idx += bytesRead;
			ret = new String(buff, 0, idx);
			
			if (errorOutput) {
				String errLine;
				while ((errLine=stdError.readLine()) != null)
					Logger.log(1, errLine);
			}
			stdInput.close();
			stdError.close();
			proc.getOutputStream().close();
		}
		catch (Exception e) { Logger.log(1, Thread.currentThread(), e); }
		return ret;
	}
	
	public static boolean serviceControl_Stop() {
		return true;
	}

	public static void cleanUp() {
		Logger.log(2, "Exiting...");
		if (transcriberThread != null)
			transcriberThread.interrupt();
		if (readerThread != null)
			readerThread.interrupt();
	}
	
	public static void serviceFinish() {
		cleanUp();
		System.exit(0);		// stops all threads
	}
	
	public static void launch(boolean local, boolean macAppTest, int debugLogLevel) {
		Logger.log(3, "Starting...");
		Logger.DebugLogLevel = debugLogLevel;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable exc){
				// We don't want to just produce a stack dump, so we delve into nested exceptions to
				// find the root cause.
				while (exc != null) {
					Logger.log(1, thread, exc);
					exc = exc.getCause();
				}
			}
		});

		ensureDirectories();
		
		if (local)
			supportsHostedNetworks = runCommand("netsh wlan show drivers", false).matches("(?s).*Hosted network supported\\s*:\\s*Yes.*");

		// start maintenance task and schedule it to run every hour
		MaintenanceTimerTask timerTask = new MaintenanceTimerTask(local);
		timerTask.run();
		maintenance.schedule(timerTask, MAINTENANCE_INTERVAL, MAINTENANCE_INTERVAL);		// run it an hour from now
		
		Acceptor accThread;
		if (local)
			accThread = new Acceptor(PORT_TRANSCRIBER_INTERNAL, Transcriber.class);
		else
			accThread = new Acceptor(PORT_TRANSCRIBER_EXTERNAL, Transcriber.class);
		transcriberThread = new Thread(accThread);
			
		// Logic: normally readers connect to the internal port if on mac.
		//        If not mac, use external port, unless on local.
		if (!macAppTest && !local) {
			// choose external port
			accThread = new Acceptor(PORT_READER_EXTERNAL, Reader.class);
		}
		else {
			// choose internal port
			accThread = new Acceptor(PORT_READER_INTERNAL, Reader.class);
		}
		readerThread = new Thread(accThread);
		
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() { 
				Server.cleanUp();
			}
		}));
		
		if (transcriberThread != null)
			transcriberThread.start();
		readerThread.start();
		
		Logger.log(3, "Running...");
	}
	
	public static boolean serviceInit() {
		Logger.SetWindowsLogging();
		launch(true, false, 2);
		return true;			
	}
	
	/**
	 * Return true if you expect this service to be locally installed.
	 */
	public static boolean serviceIsCreate() {
		return true;
	}
	
	/**
	 * Return true if you expect the service to be launched on start.
	 */
	public static boolean serviceIsLaunch() {
		return true;
	}
	
	public static void main(String[] args) {
		int LOG_LEVEL = 3;

		if (args.length >= 2) {
			if (args[1].equals("normal"))
				LOG_LEVEL = 3;
			else if (args[1].equals("warnings"))
				LOG_LEVEL = 2;
			else if (args[1].equals("errors"))
				LOG_LEVEL = 1;
			else if (args[1].equals("silent"))
				LOG_LEVEL = 0;
			else if (args[1].equals("verbose"))
				LOG_LEVEL = 4;
			else if (args[1].equals("bytes"))
				LOG_LEVEL = 5;
			else
				{ show_usage(); return; }
		}

		if (args.length == 0 || args.length > 2) {
			show_usage();
		}
		else if (args[0].equals("local")) {
			Logger.SetWindowsLogging();
			launch(true, false, LOG_LEVEL);
		}
		else if (args[0].equals("mactest")) {
			launch(false, true, LOG_LEVEL);
		}
		else if (args[0].equals("multichannel")) {
			launch(false, false, LOG_LEVEL);
		}
		else
			show_usage();
	}
	
	/**
	 * @return
	 * 		Service info for Windows, as 12 entries: name, description, run as Local System,
	 * interact with desktop, user name, password, module name, action on exit, restart interval,
	 * stop timeout, fail count and maximum number of instances.
	 */
	public static String[] serviceGetInfo() {
		return new String[] { "ZenlaNor Internal Server", 
				"Provides a ZenlaNor service hosted on this machine, for reader devices that require a web interface.", 
				"1", 
				"1", 
				"", 
				"", 
				"", 
				"RESTART",
				"10",
				"3600",
				"",
				"1",
			};
	}

}
