/*
 * Starts the relay server and exposes hooks for a service wrapper. The mode chosen in main
 * ("local", "mactest" or "multichannel") selects the ports, and serviceInit always uses local
 * mode. launch then sets the log level, creates the history directories and, in local mode only,
 * works out whether hosted Wi-Fi networks can be used. It runs the maintenance task, starts one
 * acceptor thread per listening port, and registers a shutdown hook that interrupts those threads.
 * runCommand runs an external command and captures its output, and both this class and Transcriber
 * use it for the netsh and ver calls.
 */
package com.zenlanor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Timer;

import javax.swing.JOptionPane;

public class Server
{
	/**
	 * Local mode listens on the internal ports and the other modes on the external ones; the three
	 * reader ports are not final, so other code may change them before launch reads them.
	 */
	protected static final int PORT_TRANSCRIBER_INTERNAL = 6903;
	protected static final int PORT_TRANSCRIBER_EXTERNAL = 6904;
	protected static       int PORT_READER_INTERNAL      =   80;
	protected static       int PORT_READER_EXTERNAL      = 5000;
	protected static       int PORT_READER_SSL_EXTERNAL  = 5001;
	public static final String PATH_SEPARATOR = "/";
	public static final String DIR_HISTORY = "streams";
	public static final String DIR_RETIRED = DIR_HISTORY + PATH_SEPARATOR + "retired";
	public static final String DIR_DEMO = DIR_HISTORY + PATH_SEPARATOR + "demos";
	// Delay between maintenance tasks, in milliseconds.
	protected static final int MAINTENANCE_INTERVAL = 3600000;	// 1 hour
	/**
	 * The timer thread is a daemon, so pending maintenance runs never keep the JVM alive.
	 */
	protected static final Timer maintenance = new Timer(true);
	
	/**
	 * Only launch sets this, and only in local mode; Transcriber reads it to decide whether "CMD"
	 * network commands are carried out or answered with 0.
	 */
	public static boolean supportsHostedNetworks = false;
	
	/**
	 * Prints the usage line and ends the JVM with status 1.
	 */
	private static void show_usage() {
		System.out.println("usage: java com.zenlanor.Server local [errorlevel:normal,warnings,errors,silent]");
		System.exit(1);
	}
	
	/**
	 * The parent directory is created first because File.mkdir makes only the last path element,
	 * so the two subdirectories depend on this order.
	 */
	protected static void ensureDirectories() {
		File dir = new File(DIR_HISTORY);
		if (!dir.exists()) {
			Logger.log(2, "Creating \"%s\" directory", DIR_HISTORY);
			dir.mkdir();
		}
		dir = new File(DIR_RETIRED);
		if (!dir.exists()) {
			Logger.log(2, "Creating \"%s\" directory", DIR_RETIRED);
			dir.mkdir();
		}
		dir = new File(DIR_DEMO);
		if (!dir.exists()) {
			Logger.log(2, "Creating \"%s\" directory", DIR_DEMO);
			dir.mkdir();
		}
	}
	
	
	
	/**
	 * Holds the process from the most recent runCommand call, or null when exec threw.
	 */
	public static Process lastProcessCreated=null;
	
	
    /**
     * Runtime.exec splits the command on whitespace, so arguments cannot contain spaces. Standard
     * output is read in full before standard error is touched. At most 10000 characters are kept,
     * because once the buffer is full a zero-length read returns 0 and ends the loop. If any step
     * throws, the exception is logged and "" is returned, since s is only assigned after the read
     * loop.
     */
    public static String runCommand(String command, boolean logErrorsOnFailure) {  
        String s = ""; 
        Process process = null; 
        try {  
            process = Runtime.getRuntime().exec(command);  
            BufferedReader in =new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader err =new BufferedReader(new InputStreamReader(process.getErrorStream()));
            char [] sarray =new char[10000];
            int curpos = 0;
            int count = 0;
            while  ((count= in.read(sarray, curpos, sarray.length - curpos))>0)  
            { 
            	curpos += count;
            }  
            s = new String(sarray, 0, curpos);
            // Standard error is read only when the caller asks for it; otherwise it is left
            // unread.
            if (logErrorsOnFailure)
            {
                String errLine;
                while  ((errLine = err.readLine()) != null)  
                { 
                	Logger.log(1, errLine);
                }  
            }
            in.close();
            err.close();
            process.getOutputStream().close();
        } catch (Exception e) {
        	Logger.log(1, Thread.currentThread(), e);
        }  
        lastProcessCreated = process;
        return s; 
    }  

	/**
	 * Always reports success and does nothing else.
	 */
	public static boolean serviceControl_Stop()
	{
		return true;
	}
	/**
	 * Shutdown our service, from any thread, in an orderly fashion.
	 */
	public static void cleanUp()
	{
		// Interrupts only the threads that exist. The SSL reader thread stays null in local and
		// mactest modes. This method can run twice, once from serviceFinish and again from the
		// shutdown hook that System.exit triggers.
		Logger.log(2, "Exiting...");
		if (transcriberThread != null)
			transcriberThread.interrupt();
		if (readerThread != null)
			readerThread.interrupt();
		if (readerSSLThread != null)
			readerSSLThread.interrupt();
	}
	
	/**
	 * Looks for "[Version 10" in the output of "cmd /c ver". If cmd cannot be run, runCommand
	 * returns "" and the result is false.
	 */
	public static boolean IsWin10()
	{
		// e.g. [Version 10.0.19041.1415]
		String s = runCommand("cmd /c ver", false);
		
		return s.indexOf("[Version 10")>-1; 
	}

	/**
	 * We must explicitly force the call to System.exit, since non-daemon
	 * threads may still exist.  If we didn't, our service wouldn't stop.
	 */
	public static void serviceFinish()
	{
		cleanUp();
		System.exit(0);
	}
	
	private static Thread transcriberThread;
	private static Thread readerThread;
	private static Thread readerSSLThread;
	
	public static void launch(boolean local, boolean macAppTest, int errorLevel)
	{
		Logger.log(3, "Starting...");
		Logger.DebugLogLevel = errorLevel;
		
		
		// Each exception in the cause chain is logged as its own entry, starting with the
		// outermost.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				while (e != null) {
					Logger.log(1, t, e);
					e = e.getCause();
				}
			}
		});
		ensureDirectories();
		
		
		
		if (local)
		{
			// On Windows 10 support is assumed without asking netsh. Otherwise the netsh driver
			// report is searched, and (?s) lets ".*" span the report's many lines.
			if (IsWin10())
			{
				supportsHostedNetworks=true;
			}
			else
			{
				supportsHostedNetworks = runCommand("netsh wlan show drivers", false).matches("(?s).*Hosted network supported\\s*:\\s*Yes.*");
			}
		}
		MaintenanceTimerTask mtt = new MaintenanceTimerTask(local);
		// Timer.schedule waits one full interval before its first run, so this direct call on the
		// launching thread is what makes maintenance happen at startup.
		mtt.run();	// run once now, then on every interval
		maintenance.schedule(mtt, MAINTENANCE_INTERVAL, MAINTENANCE_INTERVAL);
		Acceptor transcriberAcceptor;
		if (local)
			transcriberAcceptor = new Acceptor(PORT_TRANSCRIBER_INTERNAL, Transcriber.class);
		else
			transcriberAcceptor = new Acceptor(PORT_TRANSCRIBER_EXTERNAL, Transcriber.class);
		transcriberThread = new Thread(transcriberAcceptor);
		Acceptor readerAcceptor;
		Acceptor readerSSLAcceptor;
		// Local and mactest modes listen on the internal reader port only; multichannel listens on
		// both external reader ports.
		if (local || macAppTest)
		{
			readerAcceptor = new Acceptor(PORT_READER_INTERNAL, Reader.class);
			readerSSLAcceptor = null;
		}
		else
		{
			readerAcceptor = new Acceptor(PORT_READER_EXTERNAL, Reader.class);
			readerSSLAcceptor = new Acceptor(PORT_READER_SSL_EXTERNAL, Reader.class);
		}
		readerThread = new Thread(readerAcceptor);
		readerSSLThread = readerSSLAcceptor == null ? null : new Thread(readerSSLAcceptor);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			public void run() {
				cleanUp();
			}
		}));
		if (transcriberThread != null)
			transcriberThread.start();
		readerThread.start();
		if (readerSSLThread != null)
			readerSSLThread.start();
		Logger.log(3, "Running...");
	}
	
	/**
	 * Here is where we actually launch our service.
	 */
	public static boolean serviceInit()
	{
		// Always starts in local mode at log level 2.
		Logger.SetWindowsLogging();
		launch(true, false, 2);
		return true;
	}
	
	public static boolean serviceIsCreate() { return true; }
	public static boolean serviceIsLaunch() { return true; }
	
	
	public static void main(String[] args)
	{
		// The dialog is modal, so startup waits until it is dismissed.
		JOptionPane.showMessageDialog(null, "Started", "InfoBox: ", JOptionPane.INFORMATION_MESSAGE);
		
		
		// The level defaults to 3; for example "java com.zenlanor.Server local errors" gives 1,
		// and an unknown second word prints the usage and exits.
		int errorLevel=3;
		if (args.length >= 2)
		{
			if (args[1].equals("normal"))
				errorLevel = 3;
			else if (args[1].equals("warnings"))
				errorLevel = 2;
			else if (args[1].equals("errors"))
				errorLevel = 1;
			else if (args[1].equals("silent"))
				errorLevel = 0;
			else if (args[1].equals("verbose"))
				errorLevel = 4;
			else if (args[1].equals("bytes"))
				errorLevel = 5; // more verbose
			else {
				show_usage();
				return;
			}
		}
		
		// Exactly one or two arguments are accepted, and the first one picks the mode.
		if (args.length == 0 || args.length > 2)
		{
			show_usage();
		}
		else if (args[0].equals("local"))
		{
			Logger.SetWindowsLogging();
			launch(true, false, errorLevel);	// local server
		}
		else if (args[0].equals("mactest"))
		{
			launch(false, true, errorLevel);	// remote server for Mac test
		}
		else if (args[0].equals("multichannel"))
		{
			launch(false, false, errorLevel);	// remote server
		}
		else
			show_usage();
	}
	
	
	public static String[] serviceGetInfo()
	{
		// A new twelve-entry array of fixed strings is built on every call.
		String[] info = new String[12];
		info[0] = "CaptionRelay Internal Server";
		info[1] = "Provides a CaptionRelay service hosted on this machine, for reader devices that require a web interface.";
		info[2] = "1";
		info[3] = "1";
		info[4] = "";
		info[5] = "";
		info[6] = "";
		
		info[7] = "RESTART";
		info[8] = "10";
		info[9] = "3600";

		info[10] = "";
		info[11] = "1";
		return info;
	}
}
