/*
 * Serves one accepted TCP connection. It first peeks at the opening bytes to tell a transcriber
 * connection from an HTTP client, and hands transcriber connections to Transcriber. Otherwise it
 * answers GET and HEAD requests in a loop. Each request path is mapped either to a channel action
 * (fetching text through Channel.getBytes, posting chat) or to a file read from the working
 * directory. The reply helpers rely on the ps stream, httpVersion and headRequest fields that run
 * sets while parsing a request. HTTP/1.1 connections stay open for further requests, and all
 * others end after one reply.
 */
package com.zenlanor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * HTTP requests: either retrieve files or fetch text
 */
public class Reader implements Runnable {
	/**
	 * Sent in the Server header of each reply.
	 */
	protected static final String VERSION = "ZenlaNor/1.1";
	/**
	 * Query parameter naming the stream id in getbytes, sendchat and reader page requests.
	 */
	protected static final String STREAMIDPARAMETER = "c";

	protected Socket sock;
	protected PrintStream ps;
	/**
	 * Echoed in every status line; reply and replyFile also check it before adding a trailing CRLF
	 * to text bodies.
	 */
	protected String httpVersion = "1.0";
	/**
	 * Reset for each request; when true the reply helpers send headers without a body.
	 */
	protected boolean headRequest;
	
	public Reader(Socket sock) {
		this.sock = sock;
	}

	public void run() {
		String reason = "";
		ps = null;
		try {
			// Reads block for at most 20 seconds; a silent client then ends in
			// SocketTimeoutException, which is logged as "(timeout)".
			sock.setSoTimeout(20000);
			sock.setTcpNoDelay(true);
			// read first line to see if this is a transcriber or a reader
			InputStream socketInputStream;
			StringBuilder firstLine = new StringBuilder(Channel.CHANNEL_FULL_LENGTH);
			int ch;
			// Collects the method token byte by byte and stops at the first byte that is neither a
			// newline nor printable ASCII above space, or once 1024 bytes are held. For "GET /x
			// HTTP/1.1" it stops at the space with firstLine holding "GET".
			for (socketInputStream = sock.getInputStream(); true; ) {
				if (((ch = socketInputStream.read()) == 10 || (ch>32 && ch<128))
						&& firstLine.length() < 1024) {
					firstLine.append((char)ch);
					continue;
				}
				break;
			}

			// Byte 254 marks a transcriber; sock is cleared so the finally block does not close
			// the socket the Transcriber now owns.
			if (ch == 254) {
				Logger.log(3, "trans connection from %s:%d", sock.getInetAddress().getHostAddress(), sock.getPort());
				(new Transcriber(sock)).run(true, firstLine);
				sock = null;
				return;
			}
			// The stream ended before any terminator, so there is nothing to answer and finally
			// closes the socket.
			if (ch == -1) return;
			ps = new PrintStream(sock.getOutputStream());
			if (ch != 32) {
				Logger.log(2, "invalid HTTP from %s:%d: %s", sock.getInetAddress().getHostAddress(), sock.getPort(), firstLine);
				reply("Invalid HTTP Request", "text/plain", false, false, "400 Bad Request");
				return;
			}
			// Puts back the space consumed by the peek loop, so the rebuilt request line reads
			// "GET /x HTTP/1.1".
			firstLine.append((char)ch);
			BufferedReader br = new BufferedReader(new InputStreamReader(socketInputStream));
			
			String url, line;
			Hashtable<String,String> cgi;
			httpVersion = "1.0";
			do {
				StringBuilder headers = new StringBuilder();
				String httpget = null;
				boolean fromZenlaNor = false;

				// The first line read completes the request line; on later keep-alive requests
				// firstLine is empty, so that line is the whole request line. Reading stops at the
				// blank line that ends the headers.
				while ((line = br.readLine()) != null && line.length() > 0) {
					if (httpget == null)
						httpget = firstLine + line;
					else {
						headers.append(line).append('\n');
						if (line.startsWith("Host:"))
							fromZenlaNor = (line.toLowerCase().indexOf("zenlanor") >= 0);
					}
				}
				// The client closed the connection without sending another request.
				if (line == null && headers.length() == 0)
					return; // all done
		
				int i;
				headRequest = false;
				// headRequest is set only when the method is not GET, and it then marks a HEAD
				// request.
				if (httpget ==  null ||
					!httpget.startsWith("GET") && !(headRequest = httpget.startsWith("HEAD")) ||
					(i = httpget.indexOf("HTTP/")) < 0) {
					Logger.log(2, "invalid HTTP from %s:%d: %s -> %s", sock.getInetAddress().getHostAddress(), sock.getPort(), httpget, headers);
					reply("Invalid HTTP Request", "text/plain", headRequest, true, "400 Bad Request");
					return;
				}
		
				// Everything after "HTTP/" becomes the version, e.g. "1.1"; only an exact "1.1"
				// keeps the connection open.
				httpVersion = httpget.substring(i + 5);
				url = httpget.substring(headRequest ? 5 : 4, i).trim();
				if (url.startsWith("http://"))
					url = url.substring(7).trim();
				if ((i = url.indexOf('/')) >= 0)
					url = url.substring(i + 1).trim();
				cgi = new Hashtable<String,String>();
				if ((i = url.indexOf('?')) >= 0) {
					httpget = url.substring(0, i);
					// A pair with no '=' or with '=' first is stored whole as a key with an empty
					// value; otherwise the value is URL-decoded as UTF-8 while the key stays raw.
					// A later duplicate key overwrites an earlier one.
					for (String pair : url.substring(i + 1).split("&")) {
						if ((i = pair.indexOf('=')) <= 0)
							cgi.put(pair, "");
						else
							cgi.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
					}
				} else
					httpget = url;
				Logger.log(4, "requested '%s' with '%s'", httpget, cgi);
				// "read/" is an optional prefix, so "read/abcdefgh" and "abcdefgh" reach the same
				// handler; an empty path becomes "internal".
				if (httpget.length() > 5 && "read/".equals(httpget.substring(0, 5)))
					httpget = httpget.substring(5);
				if (httpget.length() == 0)
					httpget = "internal";
				// Paths that climb directories get a 404 before the name is used anywhere.
				if (httpget.indexOf("../") >= 0 || httpget.indexOf("/..") >= 0)
					replyNotFound(httpget);
				else if ("getbytes".equals(httpget)) {
					// getbytes returns the next text slice of a channel: c picks the stream, pos
					// the position, sid the session and rid the reader id.
					String streamid = cgi.get(STREAMIDPARAMETER);
					boolean playback = "1".equals(cgi.get("playback"));
					boolean secret = "1".equals(cgi.get("secret"));
					boolean clearScreenOnFlip = ! "1".equals(cgi.get("nocls"));
					if (streamid == null)
						replyNotFound("stream#<unknown>");
					else {
						Channel channel = Channel.lookup(streamid, true, playback);
						if (channel == null)
							replyNotFound("stream#"+streamid);
						else {
							ReaderBytes rb;
							try {
								url = cgi.getOrDefault("pos", "");
							} catch (Exception e){
								url = "";
							}
							try {
								line = cgi.get("sid");
								// A missing or non-numeric sid becomes -1, which leaves rb null
								// below and so yields a 404.
								i = Integer.parseInt(line);
							} catch (Exception e){
								i = -1;
							}
							httpget = cgi.get("rid");
							// Only an empty rid is rejected here; an absent rid is passed on as
							// null.
							if ("".equals(httpget)) {
								Logger.log(2, "invalid getbytes");
								reply("Invalid getbytes Request", "text/plain", headRequest, false, "400 Bad Request");
							} else {
								// log only the initial request of a reader
								if (url.length() <= 1)
									Logger.log(3, "%s %s by %s:%d", fromZenlaNor ? "Reading" : "Nologo reading", streamid, sock.getInetAddress().getHostAddress(), sock.getPort());
								rb = i < 0 ? null : channel.getBytes(httpget, url, i, secret, clearScreenOnFlip);
								if (rb == null) {
									// A failed read on a playback channel also removes that
									// channel.
									if (playback)
										Channel.remove(channel);
									replyNotFound("stream#"+streamid);
							    } else
									reply(generateResponse(rb), "text/plain", headRequest, false);
							}
						}
					}
				} else if ("sendchat".equals(httpget)) {
					String streamid = cgi.get(STREAMIDPARAMETER);
					if (streamid == null)
						replyNotFound("stream#<unknown>");
					else {
						// Unlike getbytes and the page requests, this lookup passes false for both
						// flags.
						Channel channel = Channel.lookup(streamid, false, false);
						if (channel == null)
							replyNotFound("stream#"+streamid);
						else {
							channel.sendChat(cgi.get("msg"));
							reply("", "text/plain", headRequest, false);
						}
					}
				} else if ("success.txt".equals(httpget))
					replyFile(httpget, "text/plain", headRequest);
				else if ("reader.html".equals(httpget) || "ilOi.html".equals(httpget)) {
					String streamid = cgi.get(STREAMIDPARAMETER);
					boolean playback = "1".equals(cgi.get("playback"));
					if (streamid == null)
						replyNotFound("stream#<unknown>");
					else if (Channel.lookup(streamid, true, playback) == null)
						replyNotFound("stream#"+streamid);
					else {
						replyFile(httpget, "text/html", headRequest);
					}
				}
				else if ("favicon.ico".equals(httpget)) {
					// The Host header picks the icon file: "favicon.ico" when it mentions
					// zenlanor, "favicon.ico.ico" otherwise.
					if (fromZenlaNor)
						replyFile(httpget, "image/x-icon", headRequest);
					else
						replyFile(httpget + ".ico", "image/x-icon", headRequest);
				} else if ("images/c.css".equals(httpget))
					replyFile(httpget, "text/css", headRequest);
				else if (httpget.length() >= 12 && "images/".equals(httpget.substring(0, 7)) && ".gif".equals(httpget.substring(httpget.length() - 4, httpget.length())))
					replyFile(httpget, "image/gif", headRequest);
	            else if (httpget.length() == 8) {
	            	if (Channel.lookup(httpget, true, "1".equals(cgi.get("playback"))) == null)
	            		replyNotFound("stream#"+httpget);
	            	else
	            		replyFile("reader.html", "text/html", headRequest);
	            } else
					replyNotFound(httpget);
				// Cleared so that readLine returns the next request line on this connection in
				// full.
				firstLine.setLength(0);
		   		// HTTP 1.1 persists; HTTP 1.0 closes
			} while ("1.1".equals(httpVersion));
		} catch (java.net.SocketTimeoutException e) {
			reason = "(timeout)";
		} catch (java.io.IOException e) {
			reason = "(IOExcept)";
		} catch (Exception e) {
			Logger.log(1, Thread.currentThread(), e);
		} finally {
			if (Logger.DebugLogLevel >= 4 && sock != null)
				Logger.log(4, "connection %s:%d closed %s", sock.getInetAddress().getHostAddress(), sock.getPort(), reason);
			// Closing the PrintStream closes the socket's output stream and with it the socket;
			// without ps the socket is closed directly.
			if (ps != null){
				try { ps.close(); } catch (Exception closeException) {};
			} else if (sock != null) {
				try { sock.close(); } catch (Exception closeException) {};
			}
		}
	}

	/**
	 * generateResponse
	 * @param rb ReaderBytes
	 * @return String
	 */
	protected String generateResponse(ReaderBytes rb) {
		// Sizes the buffer as 24 chars for the position and session lines, 11 per active id plus a
		// CRLF, and the text or an empty line.
		int capacity = 24 + (11 * rb.activetids.size() + 2) + (rb.lines == null ? 2 : rb.lines.length());
		StringBuilder res = new StringBuilder(capacity);
		// The body is the position, the session id and the space-separated active ids, each on its
		// own CRLF-ended line, then the text. Position "12", session 7, ids [3,5] and text "ab"
		// give "12\r\n7\r\n3 5\r\nab".
		res.append(String.format("%s\r\n%d\r\n", rb.position, rb.sessionid));
		for (int i = 0; i < rb.activetids.size(); ++i) {
			if (i > 0)
				res.append(" ");
			res.append(String.format("%d", rb.activetids.get(i)));
		}
		res.append("\r\n");
		// With no text, an empty line keeps the four-part layout.
		if (rb.lines == null)
			res.append("\r\n");
		else
			res.append(rb.lines);
		
		if (Logger.DebugLogLevel >= 5)
			Logger.log(5, "sending %d characters: %s", res.length(), res.toString());
		
		return res.toString();
	}
	
	protected void reply(String s, String contentType, boolean headOnly, boolean close, String return_code) throws IOException {
		replyHead(contentType, close, return_code);
		// The length counts bytes in the platform default charset, the same encoding PrintStream
		// uses for print.
		ps.printf("Content-Length: %d\r\n", s.getBytes().length);
		ps.print("\r\n");
		// For HEAD, the headers with the real Content-Length are sent and the body is left out.
		if (! headOnly) {
			ps.print(s);
			// add two extra bumps for text on HTTP/1.0, whose connection closes after it
			if (contentType.charAt(0) == 't' && ("1.0".equals(httpVersion) || "1".equals(httpVersion)))
				ps.print("\r\n");
		}
		ps.flush();
    }
	protected void reply(String s, String contentType, boolean headOnly, boolean close) throws IOException {
		reply(s, contentType, headOnly, close, "200 OK");
    }
	/**
	 * Starts a chunked reply; callers then make any number of replyChunk calls and must finish
	 * with replyChunkFooter.
	 */
	protected PrintStream replyChunkedHeader(String contentType, boolean close) throws IOException {
		replyHead(contentType, close, "200 OK");
		ps.print("Transfer-Encoding: chunked\r\n");
		ps.print("\r\n");
		return ps;
    }
	protected void replyChunk(PrintStream ps, String s) throws IOException {
		// Each chunk is its byte length in hex, CRLF, the data and CRLF, so "hello" goes out as
		// "5\r\nhello\r\n". An empty string writes a zero-size chunk, which marks the end of the
		// body.
		ps.printf("%x\r\n", s.getBytes().length);
		ps.print(s);
		ps.print("\r\n");
		ps.flush();
    }
	protected void replyChunkFooter(PrintStream ps) throws IOException {
		ps.print("0\r\n\r\n"); // no trailing headers
		ps.flush();
	}
	protected void replyFile(String filename, String contentType, boolean headOnly) throws IOException {
		// The path is relative to the working directory; a missing file reports length 0, so both
		// missing and empty files get a 404.
		File f = new File(filename);
		int size;
		if ((size = (int)f.length()) < 1)
			replyNotFound(filename);
		else {
			FileInputStream fs = new FileInputStream(f);
			byte[] b = new byte[size];
			int i;
			try {
				// A single read must fill the whole buffer; a short read is answered with 404
				// instead of a partial file.
				i = fs.read(b);
			} finally {
				fs.close();
			}
			if (i != size) {
				Logger.log(2, "read only %d of %d bytes expected from %s", i, size, filename);
				replyNotFound(filename);
			} else {
				// File replies always ask HTTP/1.1 clients to keep the connection alive.
				replyHead(contentType, false, "200 OK");
				ps.printf("Content-Length: %d\r\n", size);
				ps.print("\r\n");
				if (! headOnly) {
					ps.write(b, 0, size);
					// add two extra bumps for text on HTTP/1.0, whose connection closes after it
					if (contentType.charAt(0) == 't' && ("1.0".equals(httpVersion) || "1".equals(httpVersion)))
						ps.print("\r\n");
				}
				ps.flush();
			}
		}
    }
	protected void replyHead(String contentType, boolean close, String return_code) throws IOException {
		// Writes the status line and the headers up to Content-Type; callers must add a length or
		// transfer encoding and the blank line.
		ps.printf("HTTP/%s %s\r\n", httpVersion, return_code);
		ps.printf("Server: %s\r\n", VERSION);
		if ("1.1".equals(httpVersion))
			{
				ps.print("Cache-Control: no-cache\r\n");
				if (close)
					ps.print("Connection: close\r\n");
				else
					ps.print("Connection: keep-alive\r\n");
			}
		else {
			// assume 1.0, close connection
			ps.print("Connection: close\r\n");
			ps.print("Pragma: no-cache\r\n");
		}
	    ps.printf("Content-Type: %s\r\n", contentType);
    }
	protected void replyNotFound(String filename, String s) throws IOException {
    	Logger.log(2, "replying NOT FOUND for '%s'", filename);
		// Not-found replies keep the connection open and honour HEAD.
		reply(s, "text/plain", headRequest, false, "404 Not Found");
	}
	protected void replyNotFound(String filename) throws IOException {
		replyNotFound(filename, filename+" not found");
	}
}
