package com.zenlanor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A channel is an ordered list of sessions, one per file named "name_pass_N". The static methods
 * manage those files and the table of open channels.
 */
public class Channel {
	// for sessions input to finish reading
	protected static final int       RETIRE_TIMEOUT = 1 * 60 * 60 * 1000; // 1 hour
	// for sessions to be deleted after being retired
	protected static final long      WEED_TIMEOUT = 30L * 24 * 60 * 60 * 1000; // 30 days
	// how long to block while waiting for input before sending a keep-alive
	protected static final long      GETBYTES_TIMEOUT = 5000; // 5 seconds
	// how long a reader is registered before assumed disconnected
	protected static final long      READER_TIMEOUT = 30000; // 30 seconds

	protected static final int       CHANNEL_NAME_LENGTH = 8;
	protected static final int       CHANNEL_PASS_LENGTH = 5;
	protected static final String    CHANNEL_SEPARATOR = "_";
	protected static final int       CHANNEL_MID_LENGTH = CHANNEL_NAME_LENGTH + CHANNEL_SEPARATOR.length();
	/**
	 * With these values a full name is 14 characters, such as 8 letters, "_" and 5 letters. A
	 * session file name adds a further "_" and a number.
	 */
	protected static final int       CHANNEL_FULL_LENGTH = CHANNEL_MID_LENGTH + CHANNEL_PASS_LENGTH;

	// source for generated channel names and passwords
	private static final SecureRandom RANDOM = new SecureRandom();

	protected static Hashtable< String, Channel > Channels
		= new Hashtable< String, Channel >();

	protected String id;
	protected double speed;
	protected ArrayList< Session > sessions;
	protected int playingSessionIndex; // index of current input session, or sessions.size() if not playing
	/**
	 * This is fixed when the channel is built, so only sessions loaded from files at that time are
	 * ever played.
	 */
	protected int playingSessionCount;
	protected boolean closed;
	protected Hashtable< String, Long > readers; // from reader id to timestamp of last read

	public Channel(String anId, double aSpeed) throws FileNotFoundException {
		id = anId;
		speed = aSpeed;
		closed = false;
		readers = new Hashtable< String, Long >();
		// A positive speed marks a demo channel, which is replayed from streams/demos.
		File[] files = getSessionFiles(speed > 0 ? Server.DIR_DEMO : Server.DIR_HISTORY, anId, false);
		sessions = new ArrayList< Session >(files.length);
		ArrayList< File > sortedFiles = new ArrayList< File >(files.length);
		for (int i = 0; i < files.length; i++)
			sortedFiles.add(files[i]);
		Collections.sort(sortedFiles, new SessionFileComparator());
		for (int i = 0; i < files.length; i++) {
			File f = sortedFiles.get(i);
			// Empty files after the first are deleted instead of loaded. The first file is kept
			// even when empty.
			if (i != 0 &&
				f.length() == 0) {
				f.delete();
			} else {
				sessions.add(new InputSession(f, speed));
			}
		}
		// get session ready to play
		playingSessionIndex = 0;
		playingSessionCount = sessions.size();
		// Starts the first InputSession on its own thread. Each later one is started from
		// finishedBuffering.
		if (playingSessionIndex < playingSessionCount)
			playNextSession();
	}
			
	public OutputSession addTranscriber(Transcriber t, String channelFile) throws FileNotFoundException, IOException {
		Session session;
		OutputSession os;
		synchronized (this) {
			// The last session is reused only if it is an active OutputSession. Otherwise a new
			// file is created outside the lock.
			session = sessions.size() == 0 ? null : sessions.get(sessions.size() - 1);
		}
		if (session == null ||
			session.getClass() != OutputSession.class ||
			(! (os = (OutputSession)session).active())) {
			os = new OutputSession(createNewSessionFile(channelFile));
			synchronized (this) {
				sessions.add(os);
			}
		}
		os.addTranscriber(t);
		if (session != null) session.wakeUp();
		return os;
	}

	public void removeTranscriber(Transcriber t, OutputSession os) throws IOException {
		// A true result from removeTranscriber is treated as that session having finished
		// buffering.
		if (os.removeTranscriber(t)) finishedBuffering(os);
	}
		
	/**
	 * Playback advances only when the given session is the one playing now. For any other session
	 * this just wakes it.
	 */
	public void finishedBuffering(Session session) {
		boolean needToSleep = false;
		synchronized (this) {
			if (playingSessionIndex < playingSessionCount &&
				session == sessions.get(playingSessionIndex)) {
				if (++playingSessionIndex < playingSessionCount)
					playNextSession();
				else {
					// For a demo channel, once the last session has played, the channel closes
					// after about a second. getBytes then returns null.
					needToSleep = speed > 0;
				}
			}
		}
		if (needToSleep) {
			// sleep for about a second so we still get everything playing its marks
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			synchronized (this) {
				closed = true;
			}
		}
		Logger.log(4, "finished buffering");
		session.wakeUp();
	}

	/**
	 * Returns null when the channel is closed or sessionIndex is outside 0..last. The reader's
	 * timestamp is refreshed unless alreadyLoggedIn.
	 */
	public ReaderBytes getBytes(String readerId, String readerPosition, int sessionIndex, boolean alreadyLoggedIn, boolean onlyRequestedSession) throws InterruptedException {
		int lastSession;

		synchronized (this) {
			if (!alreadyLoggedIn) readers.put(readerId, System.currentTimeMillis());
			if (closed) return null;
			lastSession = sessions.size() - 1;
			if (sessionIndex < 0 ||
				sessionIndex > lastSession)
				return null;
		}
		// A position of length 0 or 1 means "from the start". It picks the latest session whose
		// containsFileNew holds, falling back to session 0.
		if (onlyRequestedSession && sessionIndex == 0 && readerPosition.length() <= 1) {
			// seek for most recent session file

			synchronized (this) {
				for (sessionIndex = lastSession; sessionIndex > 0 && !sessions.get(sessionIndex).containsFileNew(); sessionIndex--);
			}
		}

		ReaderBytes o = new ReaderBytes(readerPosition);
		Session session;
		while (true) {
		synchronized (this) {
			session = sessions.get(sessionIndex);
		}
		o.sessionid = sessionIndex;
		// Only the last session, read from a real position, blocks up to GETBYTES_TIMEOUT for
		// input. Earlier sessions are read without waiting. lastSession is taken once on entry, so
		// sessions added later are not reached in this call.
		if (sessionIndex >= lastSession &&
			o.position.length() > 1) {
			session.getBytes(o, GETBYTES_TIMEOUT);
		} else {
			session.getBytes(o, 0);
		}
		// Moves on to the next session, from its start, only when an earlier session gave no lines
		// and wants more.
		if (sessionIndex >= lastSession ||
			!o.wantsToGrow()) break;
		// We requested from somewhere within a session which is no longer the latest.
		if (o.lines.length() > 0) break;
		// It looks like we requested from the last evt of the session and got nothing.
		// Attempt to return something from the next session.
		o.activetids.clear();
		o.position = "";
		sessionIndex++;
		}

		return o;
	}

	public int getReaderCount() {
		// Readers not seen for READER_TIMEOUT (30 s) are unregistered.
		long limit = System.currentTimeMillis() - READER_TIMEOUT;
		ArrayList< String > unregister = null;
		synchronized (this) {
		Enumeration< String > e = readers.keys();
		while (e.hasMoreElements()) {
			String readerId = e.nextElement();
			long t = readers.get(readerId);
			if (t < limit) {
				if (unregister == null) unregister = new ArrayList< String >();
				unregister.add(readerId);
			}
		}
		}
		if (unregister != null) {
			for (int i = 0; i < unregister.size(); i++)
				readers.remove(unregister.get(i));
		}
		return readers.size();
	}

	public void sendChat(String message) {
		Session session;
		synchronized (this) {
			session = sessions.size() == 0 ? null : sessions.get(sessions.size() - 1);
		}
		if (session != null) {
			session.sendChat(message);
		}
	}

	public static synchronized Channel lookup(String name, boolean autoOpen, boolean demo) {
		// Names shorter than 8 are rejected, and longer ones are cut to 8. "abcdefgh_pqrst" and
		// "abcdefgh" therefore find the same channel.
		if (name.length() < CHANNEL_NAME_LENGTH) return null;
		// Only use the first 8 letters
		name = name.substring(0, CHANNEL_NAME_LENGTH);
		
		Channel c = Channels.get(name);
		if (c == null &&
			autoOpen) {
			// With autoOpen, a channel is opened only if session files exist. A demo channel reads
			// streams/demos at speed 1.
			if (getSessionFiles(demo ? Server.DIR_DEMO : Server.DIR_HISTORY, name, false).length == 0) return null;
			try {
				c = new Channel(name, demo ? 1 : 0);
			} catch (FileNotFoundException e) {
				return null;
			}
			Channels.put(name, c);
			Logger.log(3, "Added channel %s", name);
		}

		// drop readers that have timed out
		if (c != null) c.getReaderCount();
		return c;
	}

	public static synchronized void remove(Channel c) {
		if (c != null) {
			Channels.remove(c.id);
			Logger.log(3, "Removed channel %s", c.id);
		}
	}

	// Randomly choose channel name+pass, write empty file to streams dir
	public static synchronized String reserveNew(String channelName) {
		if (channelName.equals("")) {
			do {
				StringBuilder s = new StringBuilder(CHANNEL_FULL_LENGTH);
				// r is a non-negative int. Each letter takes its low 4 bits, so letters range
				// 'a'..'p'; for example r & 15 = 11 gives 'l'.
				int r = (int)(Math.floor(RANDOM.nextDouble() * Integer.MAX_VALUE));
				for (int i = 0; i < CHANNEL_NAME_LENGTH; i++) {
					s.append((char)('a' + (r & 15)));
					r = r >> 4;
				}
				s.append(CHANNEL_SEPARATOR);
				r = (int)(Math.floor(RANDOM.nextDouble() * Integer.MAX_VALUE));
				for (int i = 0; i < CHANNEL_PASS_LENGTH; i++) {
					s.append((char)('a' + (r & 15)));
					r = r >> 4;
				}
				channelName = s.toString();
			} while (isReserved(channelName, false));
		}
		// A reservation is an empty "name_pass_0" file in streams.
		String firstFile = channelName + CHANNEL_SEPARATOR + "0";
		try {
			new File(Server.DIR_HISTORY + Server.PATH_SEPARATOR + firstFile).createNewFile();
		} catch (IOException e) { }
		return channelName;
	}

	// Create a new session file for writing.
	// Because sessions on this server are run on different threads,
	// we need to be careful creating new files.
	// So this method is static and synchronized.
	public static synchronized FileOutputStream createNewSessionFile(String requestName) throws FileNotFoundException {
		// Longer names are cut to 14 characters. The result must then be a valid 8- or
		// 14-character name, or FileNotFoundException is thrown.
		if (requestName.length() > CHANNEL_FULL_LENGTH) {
			requestName = requestName.substring(0, CHANNEL_FULL_LENGTH);
		}
		if (!isValidName(requestName)) {
			throw new FileNotFoundException("invalid channel name");
		}
		File[] files = getSessionFiles(Server.DIR_HISTORY, requestName, true);
		int next = -1;
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			// The new suffix is the highest existing one plus 1, or 0 when there are no files. For
			// example, _0 and _3 give _4.
			int suffix = Integer.parseInt(name.substring(name.lastIndexOf(CHANNEL_SEPARATOR) + 1));
			if (suffix > next) {
				next = suffix;
			}
		}
		String file = String.format("%s%s%s%s%d", Server.DIR_HISTORY, Server.PATH_SEPARATOR, requestName, CHANNEL_SEPARATOR, next + 1);
		return new FileOutputStream(file);
	}
	
	// move session files to retired directory
	// remove channel from hash table
	// must be called before any other access in this class for files from channelName
	protected static synchronized boolean retire(String channelName, File[] files, int firsti, int lasti) {
		Channel c = lookup(channelName, false, false);
		if (c != null) {
			remove(c);
			// tell Http sessions to stop listening (finish)
			// tell input session (if any) to stop listening (finish)
			ArrayList< Session > existing;
			synchronized (c) {
				existing = new ArrayList< Session >(c.sessions);
			}
			for (int i = 0; i < existing.size(); i++) {
				// If existing session is a termination session ("session length 0")
				// then any non-termination OutputSessions will have to be completely recorded before terminating.
				// This is assuming all (Http) Transcribers will wake up on finish(),
				// which is not unreasonable for a session that has buffered on to a non-writeable place.
				Session s = existing.get(i);
				s.finish();
				s.wakeUp();
			}	
		}

		// A channel whose only file is empty is left in place, and the call reports success.
		if (firsti == lasti && files[firsti].length() == 0) {
			// Don't retire empty files, just delete.
			// We may continue to write to this if it started with a reservation.
			return true;
		} else {
			Logger.log(3, "Retiring channel %s", channelName);
			// Don't rename empty files, just delete.
			// We need to create a new (empty) final file for cases where
			// a reservation exists and has never been written to.
			boolean retiredAll = false;
			int lowestEmptyIndex = -1, highestFullIndex = -1;
			String channelPass = "";
			for (int i = firsti; i <= lasti; i++) {
				File f = files[i];
				String name = f.getName();
				int separatorIndex = name.lastIndexOf(CHANNEL_SEPARATOR);
				int suffix = Integer.parseInt(name.substring(separatorIndex + 1));
				if (channelPass.length() == 0) {
					retiredAll = true;
					// The password is the 5 characters before the last separator of the first file
					// in the range.
					channelPass = name.substring(separatorIndex - CHANNEL_PASS_LENGTH, separatorIndex);
				}
				if (f.length() == 0) {
					if (lowestEmptyIndex < 0 || suffix < lowestEmptyIndex) {
						lowestEmptyIndex = suffix;
					}
					// retiredAll stays true only if every delete and rename succeeds.
					retiredAll = f.delete() && retiredAll;
				} else {
					if (suffix > highestFullIndex) {
						highestFullIndex = suffix;
					}
					retiredAll = f.renameTo(new File(Server.DIR_RETIRED + Server.PATH_SEPARATOR + name)) && retiredAll;
				}
			}

			// The re-created file takes the highest full suffix, or else the lowest empty one. For
			// example, full _2 and empty _3 re-create _2.
			int last = highestFullIndex;
			if (last < 0) last = lowestEmptyIndex;
			if (last < 0) retiredAll = false;

			if (retiredAll) {
				// just in case the last session file is full--
				// re-create it so a reservation exists
				String finalSessionFile = String.format("%s%s%s%s%s%s%d", Server.DIR_HISTORY, Server.PATH_SEPARATOR, channelName, CHANNEL_SEPARATOR, channelPass, CHANNEL_SEPARATOR, last);
				try {
					new File(finalSessionFile).createNewFile();
				} catch (IOException e) { 
					retiredAll = false;
					Logger.log(2, "Could not create next session file channel %s", channelName);
				}
			} else {
				Logger.log(1, "Could not fully retire channel %s", channelName);
			}
			return retiredAll;
		}
	}

	// Are there session files for this channel?
	public static synchronized boolean isReserved(String rootName, boolean recursive) {
		boolean yes = getSessionFiles(Server.DIR_HISTORY, rootName, recursive).length != 0;
		// With recursive set, a valid name that has no files under its 8 letters is reserved now
		// and checked again.
		if (recursive && !yes && isValidName(rootName) && getSessionFiles(Server.DIR_HISTORY, rootName, false).length == 0) {
			reserveNew(rootName);
			yes = getSessionFiles(Server.DIR_HISTORY, rootName, recursive).length != 0;
		}
		return yes;
	}
	
	protected static synchronized File[] getSessionFiles(String dir, String requestName, boolean full) {
		// When full is set, this matches exactly "name_pass_N". Otherwise it matches any
		// 5-character password under the 8-letter name.
		int truncLen = full ? CHANNEL_FULL_LENGTH : CHANNEL_NAME_LENGTH;
		if (requestName.length() < truncLen) {
			return new File[0];
		}
		requestName = requestName.substring(0, truncLen);
		if (!isValidName(requestName)) return new File[0];

		String rx;
		if (full) {
			rx = String.format("^%s%s\\d+$", requestName, CHANNEL_SEPARATOR);
		} else {
			rx = String.format("^%s%s[^%s]{%d}%s\\d+$", requestName, CHANNEL_SEPARATOR, CHANNEL_SEPARATOR, CHANNEL_PASS_LENGTH, CHANNEL_SEPARATOR);
		}
		return (new File(dir)).listFiles(new RegexFileFilter(rx));
	}

	// delete files in retired directory older than a month
	protected static synchronized void weedRetired() {
		long limit = System.currentTimeMillis() - WEED_TIMEOUT;

		String rx = String.format("^[^%s]{%d}%s[^%s]{%d}%s\\d+$", CHANNEL_SEPARATOR, CHANNEL_NAME_LENGTH, CHANNEL_SEPARATOR, CHANNEL_SEPARATOR, CHANNEL_PASS_LENGTH, CHANNEL_SEPARATOR);
		File[] files = (new File(Server.DIR_RETIRED)).listFiles(new RegexFileFilter(rx));

		for (int i = files.length - 1; i >= 0; i--) {
			File file = files[i];
			long lastModified = file.lastModified();
			if (lastModified < limit) {
				file.delete();
			}
		}
	}

	// groups session files by channel name and retires channels whose most recent file
	// is older than RETIRE_TIMEOUT, then optionally calls weedRetired()
	public static synchronized void retireOldChannels(boolean weed) {
		String rx = String.format("^[^%s]{%d}%s[^%s]{%d}%s\\d+$", CHANNEL_SEPARATOR, CHANNEL_NAME_LENGTH, CHANNEL_SEPARATOR, CHANNEL_SEPARATOR, CHANNEL_PASS_LENGTH, CHANNEL_SEPARATOR);
		File[] files = (new File(Server.DIR_HISTORY)).listFiles(new RegexFileFilter(rx));

		if (files.length > 0) {
			// Names of equal length compare as paths. Otherwise the first 15 characters decide,
			// then the shorter name comes first, so _9 sorts before _10 within a channel.
			Arrays.sort(files, new Comparator<File>() {
			    public int compare(File a, File b) {
			    	String aname = a.getName();
			    	String bname = b.getName();
			    	int alen = aname.length();
			    	int blen = bname.length();
			    	int ld = alen - blen;
			    	if (ld == 0) return a.compareTo(b);
			    	// compare name, separator, pass and the following separator
			    	int r = aname.substring(0, 15).compareTo(bname.substring(0, 15));
			    	if (r == 0) return ld;
			    	return r;
			    }
			});
			long limit = System.currentTimeMillis() - RETIRE_TIMEOUT;
			File file = null;	// first file reached of the group being scanned
			String name = "";
			int i = files.length;
			// Walks the groups of each 8-letter name from the end. The first file met in a group
			// is its highest suffix, and its age decides whether the range i+1..groupEnd is retired.
			while (i >= 0) {
				String groupName = name;
				int groupEnd = i;
				File newest = file;	// most recent file of groupName
				for (; groupName.equals(name) && --i >= 0; name = file.getName().substring(0, CHANNEL_NAME_LENGTH)) {
					file = files[i];
				}
				if (newest != null && newest.lastModified() < limit) {
					retire(groupName, files, i + 1, groupEnd);
				}
			}

			if (weed) weedRetired();
		}

		Logger.log(3, "Active channels: %d", Channels.size());
	}

	/**
	 * Valid names are 8 lowercase letters, or those followed by "_" and 5 lowercase letters.
	 */
	protected static boolean isValidName(String name) {
		int len = name.length();
		if (len != CHANNEL_NAME_LENGTH &&
			len != CHANNEL_FULL_LENGTH)
			return false;
		for (int i = 0; i < len; i++) {
			byte c = (byte)name.charAt(i);
			if (i < CHANNEL_NAME_LENGTH) {
				if (c < 'a' ||
					c > 'z')
					return false;
			} else if (i < CHANNEL_MID_LENGTH) {
				if (c != (byte)CHANNEL_SEPARATOR.charAt(i - CHANNEL_NAME_LENGTH))
					return false;
			} else {
				if (c < 'a' ||
					c > 'z')
					return false;
			}
		}
		return true;
	}

	/**
	 * The session at playingSessionIndex must be an InputSession. Only sessions loaded in the
	 * constructor are ever below playingSessionCount.
	 */
	protected void playNextSession() {
		if (Logger.DebugLogLevel >= 4)
			Logger.log(4, "channel %s playing session %d", this.id, playingSessionIndex);
		(new Thread((InputSession)sessions.get(playingSessionIndex))).start();
	}
}
