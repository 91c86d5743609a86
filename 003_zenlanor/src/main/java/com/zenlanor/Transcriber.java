package com.zenlanor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Transcriber implements Runnable {

	protected final static int	CODE_UNUSED			= 0xf8,					// ignored
								CODE_CLEAR			= 0xf9,					// clear; ends this connection
								CODE_STYLE			= 0xfa,					// style bytes follow
								CODE_QUOTE			= 0xfb,					// next byte follows as plain text
								CODE_NOOP1			= 0xfc,					// ignored
								CODE_NOOP2			= 0xfd,					// ignored
								CODE_REFRESH		= 0xfe,					// refresh; also ends the channel line
								CODE_POSITION		= 0xff;					// 2 varnums follow
	
	protected final static int	STATE_EXPECTING_CHANNEL = 0,
								STATE_EXPECTING_CODE = 1,
								STATE_SKIP_BYTE = 2,
								STATE_SKIP_VARNUM1 = 3,
								STATE_SKIP_VARNUM2 = 4,
								STATE_SKIP_STYLE1  = 5,
								STATE_SKIP_STYLE2  = 6;
	
	protected Socket				sock;						// Socket passed into constructor
	protected String				chatMessage;
	protected Channel				channelObj;					// ZenlaNor channel (assigned w/ reserved name in run())
	protected OutputSession			session;					// Session
	int lastReaderCount, lastTranscriberCount;					// @see writeRefresh()
	protected int					state;						// use setState() to be sure output works
	protected long					lastRefreshTime;			// in ms, used to trigger write if too much time elapses since last refresh
	protected byte[]				inbytes;					// incoming bytes
	protected int					inbytesLen;
	protected int					inbytesPos;
	protected byte[]				outbytes;					// outgoing bytes - passed to the session history
	protected int					outbytesLen;
	
	public Transcriber(Socket sock) throws FileNotFoundException {
		this.sock = sock;
		chatMessage = "";
		channelObj = null;
		session = null;
		lastReaderCount = -1;
		lastTranscriberCount = -1;
		lastRefreshTime = 0;
		inbytes = new byte[128];
		inbytesLen = 0;
		inbytesPos = 0;
		outbytes = new byte[inbytes.length];
		outbytesLen = 0;
		setState(STATE_EXPECTING_CHANNEL);
	}
	
	public synchronized void sendChat(String msg) { 
		chatMessage += "Reader: " + msg + "\r\n";
	}

	/**
	 * Passes the buffered outbytes[] to the session history.
	 * @throws IOException
	 */
	public synchronized void flushHistory() throws IOException {
		if (outbytesLen > 0) {
			session.addToHistory(this, outbytes, outbytesLen, false);
			outbytesLen = 0;
		}
	}

	/**
	 * Handles the transcriber connection until it closes or the session finishes.
	 */
	public void run() {
		run(false, new StringBuilder(Channel.CHANNEL_FULL_LENGTH));
	}
	public void run(boolean transcriberFirst, StringBuilder sbLine) {
		String closeReason = "";
		int i;
		try {
			InputStream bis = sock.getInputStream();				// using BufferedReader.read() causes reader to lock when BufferedReader discards bytes
			OutputStream bos = sock.getOutputStream();
			writeRefresh(bos);
			
			for (i = transcriberFirst ? CODE_REFRESH : bufferedRead(bis);
					i != -1 && (session == null || !session.isFinished());
					i = bufferedRead(bis)
				)
			{
				boolean bTimeout = false;
				synchronized (this) {
					if (System.currentTimeMillis() - lastRefreshTime > 2000)
						bTimeout = true;
				}
				if (bTimeout && !(state==STATE_EXPECTING_CODE && i==CODE_REFRESH))
					writeRefresh(bos);
				
				Logger.log(5, "handling byte 0x%02X (%c)", (byte)i, (char)i);
				switch (state) {
					case STATE_EXPECTING_CHANNEL:
						if (i == CODE_REFRESH) {
							int colonIdx = sbLine.indexOf("\n");
							String desiredChannel = "";
							String sign_in_credentials = "";
							if (colonIdx >= 0) {
								desiredChannel = sbLine.substring(0, colonIdx);
								sign_in_credentials  = sbLine.substring(colonIdx+1);
							}
							else {
								desiredChannel = sbLine.toString();
							}
							if (desiredChannel.length() >= 4 && desiredChannel.substring(0, 4).equals("CMD ")) {
								// This is actually a command, don't do a channel lookup
								if (desiredChannel.length() == 4) {
									Logger.log(3, "CMD Ping");
									bos.write(1);
								}
								else if (!Server.supportsHostedNetworks) {
									bos.write(0);
								}
								else if (desiredChannel.substring(4).equals("Stop")) {
									Logger.log(3, "Stopping hostednetwork");
									Server.runCommand("netsh wlan stop hostednetwork", true);
									bos.write(1);
								}
								else if (desiredChannel.length() >= 10 && desiredChannel.substring(4, 10).equals("Start ")) {
									Logger.log(4, "Matching " + desiredChannel);
									if (desiredChannel.matches("[=a-zA-Z0-9_ ]+")) {
										Logger.log(3, "Starting hostednetwork " + desiredChannel.substring(10));
										Server.runCommand("netsh wlan set hostednetwork mode=allow " + desiredChannel.substring(10), true);
										Server.runCommand("netsh wlan start hostednetwork", true);
										bos.write(1);
									}
									else {
										bos.write(0);
									}
								}
								else if (desiredChannel.substring(4).equals("hn?")) {
									Logger.log(3, "CMD hn?");
									bos.write(Server.supportsHostedNetworks ? 1 : 0);
								}
								else {
									Logger.log(2, "Unrecognized command " + desiredChannel.substring(4));
									bos.write(0);
								}
								closeReason = "cmd";
								throw new IOException();
							}
							boolean random_channel = (desiredChannel.length() == 0);
							if (sign_in_credentials.length() > 0 && !sign_in_credentials.matches("([A-Z0-9]{4}-){4}[0-9]{3}[A-Z]")) {
								bos.write(String.format("Invalid sign-in\r\n").getBytes());
								Logger.log(2, "Ignoring transcriber with sign-in %s", sign_in_credentials);
								desiredChannel = "";
							}
							else if (random_channel) {
								desiredChannel = Channel.reserveNew("");
							}
							else if (!Channel.isReserved(desiredChannel, true)) {
								bos.write(String.format("Invalid channel %s\r\n", desiredChannel).getBytes());
								Logger.log(2, "Ignoring transcriber with channel %s", desiredChannel);
								desiredChannel = "";
							}
							if (desiredChannel.length() != 0) {
								if (sign_in_credentials.length() > 0)
									Logger.log(3, "Transcriber ID %s, channel %s", sign_in_credentials, desiredChannel);
								else
									Logger.log(3, "Transcriber channel %s", desiredChannel);
								if (addToChannel(desiredChannel)) {
									// show 8-char version if random_channel switch not set
									if (random_channel == false)
										desiredChannel = desiredChannel.substring(0, 8);
									Logger.log(4, "transcriber connected");
									bos.write(String.format("Connected to channel %s\r\n", desiredChannel).getBytes());
								}
								else {
									bos.write(String.format("Could not find channel %s\r\n", desiredChannel).getBytes());
									Logger.log(2, "Could not add transcriber to channel %s", desiredChannel);
								}
							}
							writeRefresh(bos);
							
							setState(STATE_EXPECTING_CODE);
						}
						else {
							sbLine.append((char)i);
						}
						break;
					case STATE_EXPECTING_CODE:
						switch (i) {
							case CODE_CLEAR:
								bufferToHistory(i);
								// a clear ends this connection
								return;
							case CODE_STYLE:
	                			bufferToHistory(i);
								setState(STATE_SKIP_STYLE1);
								break;
							case CODE_QUOTE:
	                			bufferToHistory(i);
								setState(STATE_SKIP_BYTE);
								break;
							case CODE_POSITION:
	                			bufferToHistory(i);
								setState(STATE_SKIP_VARNUM1);
								break;
							case CODE_UNUSED:
							case CODE_NOOP1:
							case CODE_NOOP2:
								break;
							case CODE_REFRESH:
								writeRefresh(bos);
								break;
	                		default:
	                			bufferToHistory(i);
	                			break;
						}
						break;
				case STATE_SKIP_STYLE1:
					bufferToHistory(i);
					if ((i & 0x80) == 0)
						setState(STATE_EXPECTING_CODE);
					else
						setState(STATE_SKIP_STYLE2);
					break;
				case STATE_SKIP_STYLE2:
					bufferToHistory(i);
					setState(STATE_EXPECTING_CODE);
					break;
	            case STATE_SKIP_VARNUM1:
	            	bufferToHistory(i);
					if ((int)(i & 0x80) != 0)
						setState(STATE_SKIP_VARNUM2);
					break;
				case STATE_SKIP_VARNUM2:
					bufferToHistory(i);
					if ((int)(i & 0x80) != 0)
						setState(STATE_EXPECTING_CODE);
					break;
				case STATE_SKIP_BYTE:
					bufferToHistory(i);
					setState(STATE_EXPECTING_CODE);
					break;
				}
			}
		}
		catch (SocketTimeoutException ex) {
			closeReason = "(timeout)";
		}
		catch (IOException e) { }
		catch (Exception e) {
			Logger.log(1, Thread.currentThread(), e);
		}
		finally {
			try { sock.close(); } catch (Exception e) { }
			if (channelObj != null) {
				try { channelObj.removeTranscriber(this, session); } catch (Exception e) { }
				channelObj = null;
			}
			session = null;
			if (!closeReason.equals("cmd"))
				Logger.log(3, "trans connection %s:%d closed %s", sock.getInetAddress().getHostAddress(), sock.getPort(), closeReason);
		}
	}

	protected int bufferedRead(InputStream bis) throws IOException {
		int bytesRead;
		if (inbytesLen > 0 && inbytesPos < inbytesLen)
			return inbytes[inbytesPos++] & 0xFF;
		flushHistory();
		inbytesPos = 0;
		inbytesLen = bis.read(inbytes, 0, inbytes.length);
		if (inbytesLen > 0)
			bytesRead = inbytes[inbytesPos++] & 0xFF;
		else if ((bytesRead = bis.read()) != -1)
		{
			inbytes[0] = (byte)bytesRead;
			bytesRead = inbytes[inbytesPos++] & 0xFF;
			inbytesLen = bis.read(inbytes, 1, inbytes.length-1);
			// toss the -1 or 0
			if (inbytesLen > 0)
				inbytesLen++;
			else
				inbytesLen = 1;    // only the single byte read so far
		}
		Logger.log(5, "bytes received = %d", inbytesLen);
		return bytesRead;
	}
	
	/**
	 * Internal method to send a refresh code to the transcriber, along with changed reader and transcriber counts
	 * and any pending chat messages.
	 * @param bos
	 * 		OutputStream for transcriber socket
	 * @throws IOException
	 */
	protected void writeRefresh(OutputStream bos) throws IOException {
		Logger.log(5, "writing refresh");
		bos.write(CODE_REFRESH);
		if (channelObj != null) {
			int readerCount = channelObj.getReaderCount();
			int transcriberCount = session.getTranscriberCount();
			boolean readersChanged = false, transcribersChanged = false;
			synchronized (this) {
				if (readerCount != lastReaderCount) {
					readersChanged = true;
					lastReaderCount = readerCount;
				}
				if (transcriberCount != lastTranscriberCount) {
					transcribersChanged = true;
					lastTranscriberCount = transcriberCount;
				}
			}
			if (readersChanged)
				bos.write(String.format("Active readers: %d\r\n", readerCount).getBytes());
			if (transcribersChanged)
				bos.write(String.format("Active transcribers: %d\r\n", transcriberCount).getBytes());
		}

		String s = "";
		synchronized (this) {
			lastRefreshTime = System.currentTimeMillis();
			s = chatMessage;

			// clear chat buffer
			chatMessage = "";
		}
		if (s.length() != 0)
			bos.write(s.getBytes());
		bos.flush();					// flush socket output after refresh
	}

	/**
	 * Internal method called by run() to join the passed channel.
	 * @param channel
	 * 		Channel to join
	 * @return false if the channel could not be found
	 */
	protected boolean addToChannel(String channel) throws FileNotFoundException, IOException {
		channelObj = Channel.lookup(channel, true, false);
		if (channelObj != null) {
			session = channelObj.addTranscriber(this, channel);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Internal method to append the passed byte to the outgoing history buffer, flushing the buffer
	 * to the session first when it is full. Does nothing if not joined to a channel.
	 * @param s
	 * 		incoming character to append
	 */
	protected synchronized void bufferToHistory(int s) throws IOException {
		if (channelObj == null)
			return;
		if (outbytesLen == outbytes.length)                   // if outbytes full
			flushHistory();
		outbytes[outbytesLen++] = (byte)s;
	}

	/**
	 * Sets the parser state and logs it at the byte-level debug level.
	 * @param state
	 * 		new state
	 */
	protected void setState(int state) {
		this.state = state;
		if (Logger.DebugLogLevel >= 5) {
			switch (this.state) {
				case STATE_EXPECTING_CHANNEL:
					Logger.log(5, "state = EXPECTING_CHANNEL");
					break;
				case STATE_EXPECTING_CODE:
					Logger.log(5, "state = EXPECTING_CODE");
					break;
				case STATE_SKIP_BYTE:
					Logger.log(5, "state = SKIP_BYTE");
					break;
				case STATE_SKIP_VARNUM1:
					Logger.log(5, "state = SKIP_VARNUM1");
					break;
				case STATE_SKIP_VARNUM2:
					Logger.log(5, "state = SKIP_VARNUM2");
					break;
				case STATE_SKIP_STYLE1:
					Logger.log(5, "state = SKIP_STYLE1");
					break;
				case STATE_SKIP_STYLE2:
					Logger.log(5, "state = SKIP_STYLE2");
					break;
				default:
					Logger.log(5, "state = UNKNOWN");
					break;
			}
		}
	}
}
