/*
 * Serves one transcriber socket per instance. It first reads a sign-in line ended by byte 254,
 * which is either a "CMD " control command or a channel name, optionally followed by a newline and
 * an instance number. A control command gets a one-byte reply and the connection is closed. A
 * channel sign-in joins the channel, and later bytes go through a state machine that copies
 * caption bytes and their operands into outbytes. Those bytes are flushed to the session history
 * each time the 128-byte input buffer is drained. Refresh replies (byte 254, then counts and
 * queued chat) go out on request and at most about every two seconds as input arrives. Other
 * threads queue chat with sendChat.
 */
package com.zenlanor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Transcriber implements Runnable
{
	// Regular protocol
	protected static final int CODE_UNUSED = 248;
	/**
	 * Bytes 248 to 255 are control codes; in STATE_EXPECTING_CODE any lower byte is treated as
	 * text and copied to history.
	 */
	protected static final int CODE_CLEAR = 249;
	protected static final int CODE_STYLE = 250;
	protected static final int CODE_QUOTE = 251;
	protected static final int CODE_STATUS = 252;
	protected static final int CODE_NOOP2 = 253;
	protected static final int CODE_REFRESH = 254;	// refresh request, answered by writeRefresh
	protected static final int CODE_POSITION = 255;
	/**
	 * Only run sets this after construction, and the loop switches on it once per input byte.
	 */
	protected static final int STATE_EXPECTING_CHANNEL = 0;
	protected static final int STATE_EXPECTING_CODE = 1;
	protected static final int STATE_SKIP_BYTE = 2;		// skip byte after CODE_QUOTE
	protected static final int STATE_SKIP_VARNUM1 = 3;	// skip first part of var-num after CODE_POSITION
	protected static final int STATE_SKIP_VARNUM2 = 4;	// skip second part of var-num after CODE_POSITION
	protected static final int STATE_SKIP_STYLE1 = 5;	// skip first style byte after CODE_STYLE
	protected static final int STATE_SKIP_STYLE2 = 6;	// skip second style byte after CODE_STYLE
	protected static final int STATE_IGNORE_REST = 7;	// ignore further input after the license note
	
	protected Socket sock;
	/**
	 * Reader chat lines waiting to be sent, guarded by this; writeRefresh takes and clears them.
	 */
	protected String chatMessage;
	protected Channel channelObj;
	protected OutputSession session;
	/**
	 * The counts last sent to the transcriber. They start at -1, so the first refresh after
	 * joining always reports both counts.
	 */
	int lastReaderCount;
	int lastTranscriberCount;
	protected int state;
	/**
	 * Time the last refresh was written, guarded by this; run compares it against 2000 ms.
	 */
	protected long lastRefreshTime;
	/**
	 * Input buffer: bytes from inbytesPos up to inbytesLen have not been consumed yet.
	 */
	protected byte[] inbytes;
	protected int inbytesLen;
	protected int inbytesPos;
	/**
	 * Caption bytes waiting for history. It has the same length as inbytes and is only filled once
	 * a channel is joined.
	 */
	protected byte[] outbytes;
	protected int outbytesLen;
	/**
	 * Text after the newline in the sign-in line; it stays "" when no newline was sent.
	 */
	protected String instNum;
	/**
	 * Taken from characters 20 to 22 of a 24-character instNum; 0 when absent or not numeric. It
	 * chooses between binary and text counts in writeRefresh.
	 */
	protected int revNum;
	
	/**
	 * Shared by every Transcriber. It holds the helper process started by a Windows 10 "CMD Start"
	 * so that a later "CMD Stop", possibly on another connection, can destroy it.
	 */
	protected static Process win10AdhocProcess = null;

	/**
	 * Only sets up the buffers and starts in the sign-in state; no socket I/O happens here.
	 */
	public Transcriber(Socket sock) throws FileNotFoundException
	{
		this.sock = sock;
		chatMessage = "";
		instNum = "";
		revNum = 0;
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
	
	/**
	 * Called from other threads; the text reaches the transcriber on the next writeRefresh.
	 */
	public synchronized void sendChat(String text)
	{
		chatMessage += "Reader: " + text + "\r\n";
	}

	/**
	 * Needs session set whenever bytes are pending. That holds because bytes are only buffered
	 * when channelObj is set, and addToChannel sets session together with it.
	 */
	public synchronized void flushHistory() throws IOException
	{
		if (outbytesLen > 0)
		{
			session.addToHistory(this, outbytes, outbytesLen, false);
			outbytesLen = 0;
		}
	}
	
	public void run()
	{
		// No sign-in has been read yet, so the builder starts empty.
		run(false, new StringBuilder(Channel.CHANNEL_FULL_LENGTH));
	}
	
	/**
	 * When channelLineRead is true, the caller has already put the whole sign-in into lastCmd, so
	 * the loop begins as if the closing 254 had just arrived.
	 */
	public void run(boolean channelLineRead, StringBuilder lastCmd)
	{
		String logCompletionMsg = "";
		try
		{
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();			
			// Send a refresh before reading anything from the transcriber.
			writeRefresh(out);
			int inbyte = channelLineRead ? CODE_REFRESH : bufferedRead(in);
			// The finished check happens only between bytes, so a finished session is noticed only
			// when the next byte arrives or the stream ends.
			while (inbyte != -1 && (session == null || !session.isFinished()))
			{
				boolean doRefresh = false;
				synchronized (this) {
					if (System.currentTimeMillis() - lastRefreshTime > 2000)
						doRefresh = true;
				}
				// When the current byte is itself a refresh request in code state, that case
				// writes the refresh below, so the timed one is skipped to avoid sending two in a
				// row.
				if (doRefresh && (state != STATE_EXPECTING_CODE || inbyte != CODE_REFRESH))
					writeRefresh(out);
				Logger.log(5, "handling byte 0x%02X (%c)", (byte)inbyte, (char)inbyte);
				switch (state)
				{
				case STATE_EXPECTING_CHANNEL:
					if (inbyte == CODE_REFRESH)	// end of the channel line
					{
						String signIn;
						
						// channel, optionally followed by a newline and the instance number
						int lineLen = lastCmd.indexOf("\n");
						if (lineLen >=0 )
						{
							signIn = lastCmd.substring(0, lineLen);
							instNum = lastCmd.substring(lineLen+1);
							if (instNum.length() == 24)
							{
								try {
									revNum = Integer.parseInt(instNum.substring(20, 20+3));
								} catch (NumberFormatException e) {
									revNum = 0;
								}
							}
						}
						else
						{
							signIn = lastCmd.toString();
						}

						// A "CMD " line is answered with a single byte, 1 or 0, except
						// "TWConnect", which gets no reply. "CMD " on its own is a ping and gets 1
						// even when hosted networks are unsupported.
						if ((signIn.length() >= 4) && (signIn.substring(0,4).equals("CMD ")))
						{
							if (signIn.length()==4)
							{
								Logger.log(3, "CMD Ping");
								out.write(1);
							}
							else if (!Server.supportsHostedNetworks )
							{
								out.write(0);
							}
							else
							{
								if (signIn.substring(4).equals("Stop"))
								{
									if (win10AdhocProcess!=null)
									{
										Logger.log(3, "Shutting down Win10 adhoc.");
										win10AdhocProcess.destroy();
										win10AdhocProcess=null;
									}
									else
									{
										Logger.log(3, "Stopping hostednetwork");
										Server.runCommand("netsh wlan stop hostednetwork", true);
									}
									out.write(1);
								}
								else if (signIn.substring(4).equals("TWConnect"))
								{
									Reader.isZenlaNor=false;
								}
								else if ((signIn.length() >= 10) && (signIn.substring(4,10).equals("Start ")))
								{
									Reader.isZenlaNor=true;
									Logger.log(4,"Matching start command");
									// Only letters, digits, '=', '_' and spaces get through here,
									// because the text is passed into command lines. For "CMD
									// Start ssid=Net1 key=pw", the Windows 10 path takes
									// passphrase "pw" and SSID "Net1", which lies between the '='
									// before the last space and that space. The other path hands
									// "ssid=Net1 key=pw" to netsh.
									if (signIn.matches("[=a-zA-Z0-9_ ]+"))
									{
										if (Server.IsWin10() )
										{
											String passphrase = signIn.substring(signIn.lastIndexOf("=")+1);
											int indexSpaceBeforeSSID=signIn.lastIndexOf(" ");
											String SSID = signIn.substring(signIn.lastIndexOf("=",indexSpaceBeforeSSID)+1, indexSpaceBeforeSSID);
											Logger.log(3, "Starting Win10 Network: " + SSID);
											win10AdhocProcess=Runtime.getRuntime().exec("c:\\program files\\captionrelayserver\\twln " + SSID +" " + passphrase);
											if (win10AdhocProcess==null)
												Logger.log(3, "Error getting process.");
										}
										else
										{
											Logger.log(3, "Starting win7 hostednetwork");
											Server.runCommand("netsh wlan set hostednetwork mode=allow " + signIn.substring(10), true);
											Server.runCommand("netsh wlan start hostednetwork", true);
										}
										out.write(1);
									}
									else
										out.write(0);
									
								}
								else if (signIn.substring(4).equals("hn?"))
								{
									Logger.log(3, "CMD hn?");
									out.write(Server.supportsHostedNetworks ? 1 : 0);
								}
								else 
								{
									Logger.log(2, "Unrecognized command "+ signIn.substring(4));
									out.write(0);
								}
							}
							
							// commands always close the connection
							logCompletionMsg = "cmd";
							// Throwing here leaves the loop through the IOException handler. The
							// "cmd" marker makes the finally block close the socket without
							// logging.
							throw new IOException();
						}
						// An empty channel name asks for a newly reserved channel.
						boolean newChannel = signIn.length()==0;
						// An instance number that does not match the 24-character pattern rejects
						// the sign-in even when the channel is valid. channelObj then stays null,
						// so the code state below only answers refreshes and drops caption bytes.
						if (instNum.length() > 0 && !instNum.matches("([A-Z0-9]{4}-){4}[0-9]{3}[A-Z]"))
						{
							out.write(String.format("Invalid sign-in\r\n").getBytes());
							Logger.log(2, "Ignoring transcriber with sign-in %s", instNum);
							signIn = "";
						}
						else if (newChannel)
						{
							signIn=Channel.reserveNew("");
						}
						else if (!Channel.isReserved(signIn, true)) 
						{
							out.write(String.format("Invalid channel %s\r\n", signIn).getBytes());
							Logger.log(2, "Ignoring transcriber with channel %s", signIn);
							signIn = "";
						}
						if (signIn.length() != 0)
						{
							if (instNum.length() > 0)
								Logger.log(3, "Transcriber ID %s, channel %s", instNum, signIn);
							else
								Logger.log(3, "Transcriber channel %s", signIn);

							if (!addToChannel(signIn))
							{
								out.write(String.format("Could not find channel %s\r\n", signIn).getBytes());
								Logger.log(2, "Could not add transcriber to channel %s", signIn);
							}
							else
							{
								if (!newChannel)
									signIn = signIn.substring(0, Channel.CHANNEL_NAME_LENGTH);	// report only the first 8 characters of an existing channel
								Logger.log(4, "transcriber connected");
								String connectMsg = String.format("Connected to channel %s\r\n", signIn);
								out.write(connectMsg.getBytes());
							}
						}
						// Sent right after joining so the transcriber gets the reader and
						// transcriber counts at once.
						writeRefresh(out);

						if (channelObj == null || instNum.length() != 0)
						{
							setState(STATE_EXPECTING_CODE);
						}
						else
						{
							// Connected without an instance number: show the license note and
							// only answer refresh requests from now on.
							out.write(String.format(
									"\r\nNote: To enable Web Linking, you must add months to your license.  See http://user.vendor.example/oldversion.\r\n\r\n"
							).getBytes());
							setState(STATE_IGNORE_REST);
						}
					}
					else
					{
						lastCmd.append((char)inbyte);
					}
					break;
				case STATE_EXPECTING_CODE:
					switch (inbyte)
					{
					case CODE_CLEAR:
						bufferToHistory(inbyte);
						// The return leaves through the finally block, which closes the socket and
						// removes this transcriber from its channel.
						return;	// a clear ends the transcriber's connection
					case CODE_STYLE:
						bufferToHistory(inbyte);
						setState(STATE_SKIP_STYLE1);
						break;
					case CODE_QUOTE:
						bufferToHistory(inbyte);
						setState(STATE_SKIP_BYTE);
						break;
					case CODE_POSITION:
						bufferToHistory(inbyte);
						setState(STATE_SKIP_VARNUM1);
						break;
					case CODE_REFRESH:
						writeRefresh(out);
						break;
					case CODE_STATUS:
					case CODE_NOOP2:
					case CODE_UNUSED:
						// ignored
						break;
					default:
						bufferToHistory(inbyte);
						break;
					}
					break;
				// The quoted byte is copied verbatim even when it is a control code.
				case STATE_SKIP_BYTE:
					bufferToHistory(inbyte);
					setState(STATE_EXPECTING_CODE);
					break;
				// Bytes are copied until one has its high bit set, then copying goes on until the
				// next such byte. For example, 0x05 0x81 0x02 0x83 stays in VARNUM1 for 0x05,
				// moves to VARNUM2 on 0x81, stays there for 0x02 and returns to code state on
				// 0x83.
				case STATE_SKIP_VARNUM1:
					bufferToHistory(inbyte);
					if ((inbyte & 0x80) != 0)
						setState(STATE_SKIP_VARNUM2);
					break;
				case STATE_SKIP_VARNUM2:
					bufferToHistory(inbyte);
					if ((inbyte & 0x80) != 0)
						setState(STATE_EXPECTING_CODE);
					break;
				// A style is one byte when its high bit is clear and two bytes when it is set.
				case STATE_SKIP_STYLE1:
					bufferToHistory(inbyte);
					if ((inbyte & 0x80) == 0)
						setState(STATE_EXPECTING_CODE);
					else
						setState(STATE_SKIP_STYLE2);
					break;
				case STATE_SKIP_STYLE2:
					bufferToHistory(inbyte);
					setState(STATE_EXPECTING_CODE);
					break;
				case STATE_IGNORE_REST:
					// Every other byte is dropped in this state.
					if (inbyte == CODE_REFRESH)
						writeRefresh(out);
					break;
				}
				inbyte = bufferedRead(in);
			}
		}
		catch (SocketTimeoutException err)
		{
			// Only reached when a read timeout has been set on the socket.
			logCompletionMsg = "(timeout)";
		}
		catch (IOException err)
		{
			// connection closed, or a command was handled
		}
		catch (Exception err)
		{
			Logger.log(1, Thread.currentThread(), err);
		}
		finally
		{
			// Runs on every exit path. The transcriber is removed from its channel together with
			// its session, and errors during cleanup are ignored so the rest still runs.
			try {
				sock.close();
			} catch (Exception ignored) {}
			if (channelObj != null)
			{
				try { channelObj.removeTranscriber(this, session); } catch (Exception ignored) {}
				channelObj = null;
			}
			session = null;
			if (!logCompletionMsg.equals("cmd"))
				Logger.log(3, "trans connection %s:%d closed %s", sock.getInetAddress().getHostAddress(), sock.getPort(), logCompletionMsg);
		}
	}

	/**
	 * Returns the next byte as 0 to 255, or -1 at end of stream. Each refill first flushes pending
	 * history, so caption bytes reach history in batches matching the received chunks. If the bulk
	 * read returns 0, a blocking single-byte read follows and the rest of the buffer is filled
	 * after that byte.
	 */
	protected int bufferedRead(InputStream in) throws IOException
	{
		int inbyte = 0;
		if (inbytesLen > 0 && inbytesPos < inbytesLen)
			inbyte = (inbytes[inbytesPos++] & 0xFF);
		else
		{
			flushHistory();
			inbytesPos = 0;
			inbytesLen = in.read(inbytes, 0, inbytes.length);
			if (inbytesLen > 0)
				inbyte = (inbytes[inbytesPos++] & 0xFF);
			else
			{
				inbyte = in.read();
				if (inbyte != -1)
				{
					inbytes[0] = (byte)inbyte;
					inbyte = (inbytes[inbytesPos++] & 0xFF);
					inbytesLen = in.read(inbytes, 1, inbytes.length - 1);
					if (inbytesLen > 0)
						++inbytesLen;
					else
						inbytesLen = 1;
				}
			}
			Logger.log(5, "bytes received = %d", inbytesLen);
		}
		return inbyte;
	}

	/**
	 * Always writes 254, then the counts if a channel is joined, then any queued chat. When revNum
	 * is 713 or more, changed counts go out as 252, transcribers, readers, 252, each count written
	 * as one byte, so only the low 8 bits are sent. For example, 3 transcribers and 300 readers
	 * give the bytes 252 3 44 252. Lower revisions get a text line for each count that changed.
	 */
	protected void writeRefresh(OutputStream out) throws IOException
	{
		Logger.log(5, "writing refresh");
		out.write(CODE_REFRESH);	// actual status will follow
		if (channelObj != null)
		{
			int readerCount = channelObj.getReaderCount();
			int transcriberCount = session.getTranscriberCount();
			boolean writeReaders = false;
			boolean writeTranscribers = false;
			synchronized (this)
			{
				if (readerCount != lastReaderCount) {
					writeReaders = true;
					lastReaderCount = readerCount;
				}
				if (transcriberCount != lastTranscriberCount) {
					writeTranscribers = true;
					lastTranscriberCount = transcriberCount;
				}
			}
			if (revNum >= 713)
			{
					// Only send the counts when one of them has changed.
					if (writeReaders || writeTranscribers)
					{
						out.write(CODE_STATUS);
						out.write(transcriberCount);
						out.write(readerCount);
						out.write(CODE_STATUS);
					}
				}
			else
			{
				if (writeReaders)
					out.write(String.format("Active readers: %d\r\n", readerCount).getBytes());
				if (writeTranscribers)
					out.write(String.format("Active transcribers: %d\r\n", transcriberCount).getBytes());
			}
		}
		String chatMessage = "";
		synchronized (this)
		{
			lastRefreshTime = System.currentTimeMillis();
			chatMessage = this.chatMessage;
			this.chatMessage="";
		}
		if (chatMessage.length() != 0) {
			out.write(chatMessage.getBytes());
		}
		out.flush();
	}

	protected boolean addToChannel(String name) throws FileNotFoundException, IOException
	{
		// channelObj and session are set together here, which flushHistory and writeRefresh rely
		// on.
		channelObj = Channel.lookup(name, true, false);
		if (channelObj != null)
		{
			session = channelObj.addTranscriber(this, name);
			return true;
		}
		return false;
	}

	protected synchronized void bufferToHistory(int byteToBuffer) throws IOException
	{
		// The buffer is flushed when full before the byte is stored, so at most 128 bytes are ever
		// pending.
		if (channelObj == null) //buffer not needed until channel active
			return;
		if (outbytesLen == outbytes.length)
			flushHistory();
		outbytes[outbytesLen++] = (byte)byteToBuffer;
	}

	protected void setState(int state)
	{
		this.state = state;
		// State names are only looked up when byte-level logging (level 5) is on.
		if (Logger.DebugLogLevel >= 5)
		{
			switch (this.state)
			{
			case STATE_EXPECTING_CHANNEL:	Logger.log(5, "state = EXPECTING_CHANNEL"); break;
			case STATE_EXPECTING_CODE:		Logger.log(5, "state = EXPECTING_CODE"); break;
			case STATE_SKIP_BYTE:			Logger.log(5, "state = SKIP_BYTE"); break;
			case STATE_SKIP_VARNUM1:		Logger.log(5, "state = SKIP_VARNUM1"); break;
			case STATE_SKIP_VARNUM2:		Logger.log(5, "state = SKIP_VARNUM2"); break;
			case STATE_SKIP_STYLE1:			Logger.log(5, "state = SKIP_STYLE1"); break;
			case STATE_SKIP_STYLE2:			Logger.log(5, "state = SKIP_STYLE2"); break;
			default:						Logger.log(5, "state = UNKNOWN"); break;
			}
		}
	}
}
