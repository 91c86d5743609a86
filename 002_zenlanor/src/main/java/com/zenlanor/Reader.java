/*
 * Serves one accepted socket as a small HTTP server for GET and HEAD requests. run reads the first
 * word byte by byte from the raw stream. A 254 marker hands the socket and the bytes read so far
 * to Transcriber. Any other stop that is not a space gets a 400 reply. Otherwise run reads request
 * lines and headers in a loop that repeats while the version is 1.1. Each path is reduced to a cgi
 * name and sent to Channel lookups, file replies or 404 replies, all written on the shared ps
 * using the httpVersion, isHead and zenlanorHost fields set by the current request.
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

public class Reader implements Runnable {

	protected static final String VERSION = "ZenlaNor/1.1";

	protected static final String STREAMIDPARAMETER = "c";

	/**
	 * Static, so it is shared by every Reader instance; each request overwrites it with its own
	 * zenlanorHost value.
	 */
	public static boolean isZenlaNor;
	
	protected Socket sock;
	
	protected PrintStream ps;
	
	/**
	 * Text after "HTTP/" in the request line. It chooses the status-line version, the header set
	 * in replyHead and whether run loops for another request.
	 */
	protected String httpVersion = "1.0";
	
	protected boolean zenlanorHost;	// the Host of the request being answered names zenlanor
	
	/**
	 * True while answering a HEAD request, so replies carry headers and Content-Length but no
	 * body.
	 */
	protected boolean isHead;

	public Reader(Socket sock) {
		this.sock = sock;
	}

	@Override
	public void run() {
		String dirtyShutdown = "";
	
		ps = null;
		
		String addr = sock.getInetAddress().getHostAddress();
		int port = sock.getPort();
		
		try {
			// A read that stalls for 20 seconds throws SocketTimeoutException, which ends the
			// connection as "(timeout)". This also limits how long a keep-alive connection waits
			// for its next request.
			sock.setSoTimeout(20*1000);
			sock.setTcpNoDelay(true);
			
			int b;
			InputStream is = sock.getInputStream();
			BufferedReader br;
				
			// The loop below reads the raw stream before any BufferedReader exists, so nothing is
			// buffered away from Transcriber. It keeps newlines and printable ASCII, stopping at a
			// space, a control byte, a byte of 128 or more, -1, or 1024 characters; b then holds
			// the stopping byte.
			StringBuilder request = new StringBuilder(Channel.CHANNEL_FULL_LENGTH);
			
			// collect the first word of the request (method) up to the first space or a marker byte
			while(((b = is.read()) == '\n' || (b > ' ' && b < 128)) && request.length() < 1024) {
				request.append((char)b);
			}
			
			// The stopping byte picks the path: 254 passes the connection on, and -1 means the
			// peer closed before sending anything.
			if(b == 254) {

				Logger.log(3,"trans connection from %s:%d",addr,port);
				
				// Oho, a transcriber!
				(new Transcriber(sock)).run(true,request);
				// Clearing sock keeps the finally block from closing the socket that Transcriber
				// now holds; ps is still null here as well.
				sock = null;
				
			} else if(b == -1) {
				// The finally block still runs and closes the socket, since ps is null.
				return;
			} else {
				ps = new PrintStream(sock.getOutputStream());
				
				// For "GET /x HTTP/1.1" the loop stops at the space. Any other stop, such as 1024
				// characters with no space, is answered 400.
				if(b != ' ') {
					Logger.log(2, "invalid HTTP from %s:%d: %s", addr,port,request);					
					reply("Invalid HTTP Request","text/plain",false,false,"400 Bad Request",false);
				} else {			
					// The space is kept so that request plus the rest of the line rebuilds the
					// full request line.
					request.append((char)b);
				
					// Wraps the same stream, so readLine continues right after the method word.
					br = new BufferedReader(new InputStreamReader(is));
					httpVersion = "1.0";
					
					// Each pass answers one request. request holds the method only on the first
					// pass and is emptied at the end, so later request lines come whole from
					// readLine.
					do {
						String req = null;
						String line;
						StringBuilder headers = new StringBuilder();
						zenlanorHost = false;
						// Reads up to the blank line that ends the headers. The first line is the
						// request line, and only later lines are headers; a Host line containing
						// zenlanor in any letter case sets zenlanorHost.
						while ((line = br.readLine()) != null && line.length() > 0) {
							if(req == null) {
								req = request + line;
							} else {
								headers.append(line);
								headers.append('\n');
								if(line.startsWith("Host:")) {
									zenlanorHost = (line.toLowerCase().indexOf("zenlanor") >= 0);
								}
							}
						}
						isZenlaNor = zenlanorHost;
						
						// End of stream with no headers ends the keep-alive loop without a reply,
						// as when a client closes after its last request.
						if(line == null && headers.length() == 0) {
							break;
						}
						
						isHead = false;
						
						int httpPos;
						// Only GET and HEAD with an HTTP/ marker are served. The assignment inside
						// the test sets isHead before the 400 reply, so a bad HEAD request still
						// gets no body.
						if(req == null || !(req.startsWith("GET") || (isHead = req.startsWith("HEAD"))) || (httpPos = req.indexOf("HTTP/")) < 0) {
							Logger.log(2, "invalid HTTP from %s:%d: %s -> %s", addr,port,req,headers);					
							reply("Invalid HTTP Request","text/plain",isHead,true,"400 Bad Request",false);
							break;
						}
	
						// Example: "GET /abc?c=1 HTTP/1.1" gives httpVersion "1.1" and uri
						// "/abc?c=1", which becomes "abc?c=1" once the text through the first
						// slash is dropped.
						httpVersion = req.substring(httpPos + 5);
						String uri = req.substring(isHead ? 5 : 4,httpPos).trim();
						if(uri.startsWith("http://")) {
							uri = uri.substring(7).trim();
						}
						int jpos;
						if((jpos = uri.indexOf('/')) >= 0) {
							uri = uri.substring(jpos+1).trim();
						}
							
						Hashtable<String,String> params = new Hashtable<String,String>();
						String cgi;
											
						// A parameter with no '=' or with '=' first is stored whole with an empty
						// value. Values are URL-decoded but names are not, and a repeated name
						// keeps its last value.
						if((jpos = uri.indexOf('?')) >= 0) {
							cgi = uri.substring(0,jpos);
							String[] spl = uri.substring(jpos+1).split("&");
							for(String q:spl) {
								if((jpos = q.indexOf('=')) <= 0) {
									params.put(q,"");
								} else {
									params.put(q.substring(0,jpos), URLDecoder.decode(q.substring(jpos+1),"UTF-8"));
								}
							}
						} else {
							cgi = uri;
						}
						
						Logger.log(4,"requested '%s' with '%s'",cgi,params);
						
						boolean playbackAlways = "1".equals(params.get("playback"));
						
						// "kaplan/" links with a numeric id are demo links played back
						if(cgi.length() > 7 && "kaplan/".equals(cgi.substring(0, 7))) {
							// Only the character right after the prefix decides. A digit maps the
							// whole path to demolink; anything else strips the prefix, so
							// kaplan/read/x then loses read/ as well.
							char ch = cgi.charAt(7);
							if(ch >= '0' && ch <= '9') {
								cgi = "demolink";
								playbackAlways = true;
							} else {
								cgi = cgi.substring(7);
							}
						}
						if(cgi.length() > 5 && "read/".equals(cgi.substring(0, 5))) {
							cgi = cgi.substring(5);
						}
						
						// internal is 8 characters with no dot, so it reaches the channel-ID
						// branch and, if unknown, gets the message asking for a channel.
						if(cgi.length() == 0) {
							cgi = "internal";
						}
						
						// Paths with parent-directory steps get a 404 before any branch can build
						// a file name from them.
						if(cgi.indexOf("../") >= 0 || cgi.indexOf("/..") >= 0) {
							replyNotFound(addr,cgi);
						} else if ("getbytes".equals(cgi)) {
							String key = params.get(STREAMIDPARAMETER);
							boolean isSecure = "1".equals(params.get("secret"));
							boolean allowQuickStart = !"1".equals(params.get("nocls"));
							
							if (key == null) {
								replyNotFound(addr, "stream#<unknown>");
							} else {
								Channel st = Channel.lookup(key,true,playbackAlways);
								if (st == null) {
									replyNotFound(addr, "invalidstream#" + key);
								} else {
								
									String pos = "";
									
									try {
										pos = params.getOrDefault("pos", "");
									} catch(Exception e) {
									}
									
									// sid stays -1 when missing or not a number, and a negative
									// sid skips getBytes and leads to the closedstream 404.
									int sid = -1;
									try {
										sid = Integer.parseInt(params.get("sid"));
									} catch(Exception e) {
									}
									
									String rid = params.get("rid");
									// Only an explicitly empty rid is refused; a missing rid
									// reaches getBytes as null.
									if("".equals(rid)) {
										Logger.log(2, "invalid getbytes");
										reply("Invalid getbytes Request","text/plain",isHead,false,"400 Bad Request",false);
									} else {
										if(pos.length() <= 1 /* logging every heartbeat otherwise */) {
											Logger.log(3,"%s %s by %s:%d", (zenlanorHost ? "Reading" : "Nologo reading"),key,addr,port);
										}
										ReaderBytes rb = (sid < 0 ? null : st.getBytes(rid,pos,sid,isSecure,allowQuickStart));
										if(rb == null) {
											// playback channels are dropped once they can no longer deliver
											if(playbackAlways) {
												Channel.remove(st);
											}
											
											replyNotFoundVerbose(addr, "closedstream#" + key); 
										} else {
											// The body is the text from generateResponse, sent
											// with keep-alive and no caching.
											reply(generateResponse(rb), "text/plain", isHead, false, false);
										}
									}
								}
							}
							Logger.log(4,"replied getbytes");
						} else if ("sendchat".equals(cgi)) {
							String key = params.get(STREAMIDPARAMETER);
							if (key == null) {
								replyNotFound(addr, "chatstream#<unknown>");
							} else {
								Channel st = Channel.lookup(key,false,false);
								if (st == null) {
									replyNotFound(addr, "chatstream#" + key);
								} else {		
									String s = params.get("msg");
									// A missing msg parameter is passed on as null, and the reply
									// is an empty 200.
									st.sendChat(s);
									reply("", "text/plain", isHead, false, false);
								}
							}
						} else if ("success.txt".equals(cgi)) {
							replyFile(addr, cgi, "text/plain", isHead);
						} else if ("reader.html".equals(cgi) || "ilOi.html".equals(cgi)) {
							String key = params.get(STREAMIDPARAMETER);
							if(key == null) {
								replyNotFound(addr, "stream#<unknown>");
							} else {
								Channel st = Channel.lookup(key,true,playbackAlways);
								if(st == null) {
									replyNotFound(addr, "loadstream#" + key);
								} else {
									replyFile(addr, cgi, "text/html", isHead);
								}
							}
						} else if ("favicon.ico".equals(cgi)) {
							if(zenlanorHost) {
								replyFile(addr,"images/favicon.ico","image/x-icon", isHead);
							} else {
								replyFile(addr,"images/favnoicon.ico","image/x-icon", isHead);
							}
						} else if ("images/c.css".equals(cgi)) {
							replyFile(addr,cgi,"text/css", isHead);
						} else if (cgi.length() >= 12 && cgi.startsWith("images/") && (cgi.endsWith(".gif") || cgi.endsWith(".png"))) {
							replyFile(addr, cgi, cgi.endsWith(".png") ? "image/png" : "image/gif", isHead);
						} else if (cgi.length() == 8 && cgi.indexOf(".") < 0) {
							if(Channel.lookup(cgi,true,playbackAlways) == null) {
								replyNotFoundChannel(addr, cgi);
							} else {
								replyFile(addr, "reader.html","text/html", isHead);
							}
						} else if (cgi.indexOf("..") < 0 && cgi.indexOf("jre6/") >= 0) {
							replyFile(addr,"files/" + cgi, cgi.endsWith(".html") ? "text/html" : cgi.endsWith(".css") ? "text/css" : cgi.endsWith(".txt") ? "text/plain" : cgi.endsWith(".jar") ? "application/java-archive" : cgi.endsWith(".js") ? "application/javascript" : cgi.endsWith(".jnlp") ? "application/x-java-jnlp-file" : cgi.endsWith(".epl2") ? "application/epl2" : cgi.endsWith(".xml") ? "application/xml" : cgi.endsWith(".ico") ? "image/x-icon" : cgi.endsWith(".png") ? "image/png" : cgi.endsWith(".pdf") ? "application/pdf" : cgi.endsWith(".jpg") ? "image/jpeg" : cgi.endsWith(".ttf") ? "application/font-sfnt" : cgi.endsWith(".gif") ? "image/gif" : "text/plain", isHead);
						} else {
							replyNotFound(addr,cgi);
						} 
						request.setLength(0);
					} while ("1.1".equals(httpVersion));
				}
			}
		} catch(SocketTimeoutException ste) {
			dirtyShutdown = "(timeout)";
		} catch(IOException ioe) {
			dirtyShutdown = "(IOExcept " + ioe.toString() + ")";
		} catch (Exception e) {
			Logger.log(1, Thread.currentThread(), e);
		} finally {
			if (Logger.DebugLogLevel >= 4) {
				Logger.log(4,"connection %s:%d closed %s",addr,port,dirtyShutdown);
			}
			// Closing ps also closes the socket stream beneath it; the socket is closed directly
			// only when no PrintStream was made.
			if(ps != null) {
				try {
					ps.close();
				} catch(Exception ee) {
					
				}
			} else if(sock != null) {
				try {
					sock.close();
				} catch(Exception ee) {
					
				}
			}
		}
	}

	/**
	 * Builds CRLF-separated lines: position, session id, active ids joined by spaces, then lines,
	 * or an empty line when lines is null. Example: position 5, session 7, ids [3,4] and null
	 * lines give "5\r\n7\r\n3 4\r\n\r\n". The capacity is only a size hint.
	 */
	protected String generateResponse(ReaderBytes rb) {
		StringBuilder sb = new StringBuilder(24 + 11 * rb.activetids.size() + 2 + (rb.lines == null ? 2 : rb.lines.length()));
		sb.append(String.format("%s\r\n%d\r\n", rb.position, rb.sessionid));
		for(int i=0;i<rb.activetids.size();i++) {
			if(i > 0) {
				sb.append(" ");
			}
			sb.append(String.format("%d",rb.activetids.get(i)));
		}
		sb.append("\r\n");
		if(rb.lines == null) {
			sb.append("\r\n");
		} else {
			sb.append(rb.lines);
		}
		
		if(Logger.DebugLogLevel >= 5) {
			Logger.log(5,"sending %d characters: %s", sb.length(), sb.toString());
		}
		
		return sb.toString();
	}

	/**
	 * Writes headers, a Content-Length taken from the byte count, and the blank line; HEAD replies
	 * stop there. Text bodies under HTTP/1.0 get an extra CRLF after the counted bytes.
	 */
	protected void reply(byte[] b, String mimeType, boolean noBody, boolean close, String status, boolean cache) throws IOException {
		replyHead(mimeType, close, status, cache);
		ps.printf("Content-Length: %d\r\n",b.length);
		ps.print("\r\n");
		if(!noBody) {
			ps.write(b, 0, b.length);
			if(mimeType.charAt(0) == 't' && ("1.0".equals(httpVersion) || "1".equals(httpVersion))) {
				ps.print("\r\n");
			}
		}
		ps.flush();
	}

	/**
	 * Encodes as UTF-8 so Content-Length counts bytes, not characters. If encoding fails, an empty
	 * body is sent.
	 */
	protected void reply(String reply, String mimeType, boolean noBody, boolean close, String status, boolean cache) throws IOException {
		byte[] b;
		try {
			b = reply.getBytes("UTF-8");
		} 
		catch (Exception e) 
		{
			b = new byte[0];
		}
		reply(b, mimeType, noBody, close, status, cache);
	}

	protected void reply(String reply, String mimeType, boolean noBody, boolean close, boolean cache) throws IOException {
		reply(reply,mimeType,noBody,close,"200 OK", cache);
	}

	/**
	 * Chunked replies are sent as 200 and uncacheable. Callers then write with replyChunk and
	 * finish with replyChunkFooter.
	 */
	protected PrintStream replyChunkedHeader(String mimeType, boolean close) throws IOException {
		replyHead(mimeType, close, "200 OK", false);
		ps.print("Transfer-Encoding: chunked\r\n");
		ps.print("\r\n");
		return ps;
	}

	protected void replyChunk(PrintStream ps, String s) throws IOException {
		// The size is the count of bytes that print(s) sends, in hex.
		ps.printf("%x\r\n", s.getBytes().length);
		ps.print(s);
		ps.print("\r\n");
		ps.flush();
	}

	protected void replyChunkFooter(PrintStream ps) throws IOException {
		// end chunked
		ps.print("0\r\n\r\n");
		ps.flush();
	}

	/**
	 * Returns null when the path is not a regular file or one read returns fewer bytes than the
	 * file length, and returns an empty array for an empty file. The stream is closed on every
	 * path after it opens.
	 */
	public static byte[] loadFile(String fname) throws IOException {
		File f = new File(fname);
		if(!f.isFile()) {
			return null;
		}
		int len;
		if((len = (int)f.length()) < 1) {
			return new byte[0];
		}
		FileInputStream fis = new FileInputStream(f);
		try {
			byte[] b = new byte[len];
			int read = fis.read(b);
			if(read != len) {
				Logger.log(2,"read only %d of %d bytes expected from %s",read,len,fname);
				return null;
			}
			return b;
		} finally {
			fis.close();
		}
	}

	/**
	 * Missing files get a 404 naming the path without its files/ prefix. Only files/ paths are
	 * logged at level 2 and marked cacheable.
	 */
	protected void replyFile(String addr, String fname, String mime, boolean noBody) throws IOException {
		byte[] b = loadFile(fname);
		if (b == null) {
			if (fname.startsWith("files/")) {
				fname = fname.substring(6);
			}
			replyNotFound(addr, fname);
		} else {
			boolean isCacheablePage = false;
			
			if (fname.startsWith("files/")) {
				Logger.log(2, "[%s] replying with %s", addr, fname);
				isCacheablePage = true;
			}
			
			// ZenlaNor hosts get the branded favicon and logo
			if(zenlanorHost && ("reader.html".equals(fname) || "ilOi.html".equals(fname))) {
				// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and
				// b is patched in place. Offset 14 is the 2 in favicon.ico?v=2, making it v=1;
				// offset 8 is the first letter of logoimg, making it nogoimg.
				String s = new String(b, "ISO-8859-1");
				int ofs = s.indexOf("favicon.ico?v=2");
				if(ofs >= 0) b[ofs + 14] = '1';
				ofs = s.indexOf("img id=\"logoimg\"");
				if(ofs >= 0) b[ofs + 8] = 'n';
			}
			reply(b, mime, noBody, false, "200 OK", isCacheablePage);
		}
	}

	protected void replyHead(String mimeType, boolean close, String status, boolean cache) throws IOException {
		// HTTP/1.1 gets cache and connection headers chosen by cache and close, plus a fixed
		// cross-origin allow header. Any other version gets Connection: close and no-cache,
		// matching run's loop, which only continues for 1.1.
		ps.printf("HTTP/%s %s\r\n",httpVersion,status);
       	ps.printf("Server: %s\r\n", VERSION);
		if("1.1".equals(httpVersion)) {
			if(cache)
				ps.print("Cache-Control: max-age=3600\r\n");
			else
				ps.print("Cache-Control: no-cache\r\n");
	        ps.print("Access-Control-Allow-Origin: http://support.portal.example\r\n");
			if(close) {
				ps.print("Connection: close\r\n");
			} else {
				ps.print("Connection: keep-alive\r\n");
			}
		} else {
			ps.print("Connection: close\r\n");
			ps.print("Pragma: no-cache\r\n");
		}
		ps.printf("Content-Type: %s\r\n",mimeType);
	}

	/**
	 * Every 404 follows the request's isHead and keeps the connection open.
	 */
	protected void replyNotFound(String addr, String link, String msg, int logLevel) throws IOException {
		Logger.log(logLevel, "[%s] replying NOT FOUND for '%s'",addr,link);			
		reply(msg, "text/plain", isHead, false, "404 Not Found", false);
	}

	protected void replyNotFound(String addr, String link) throws IOException {
		replyNotFound(addr, link, "You've reached the Web Linking server, but " + link + " is not a known page.", 2);
	}

	/**
	 * internal is the name run gives an empty path.
	 */
	protected void replyNotFoundChannel(String addr, String link) throws IOException {
		String msg = "";
		if(link.equals("internal")) {
			msg = "You've reached the Web Linking server.  Please also specify a channel.";
		} else {
			msg = "You've reached the Web Linking server, but " + link + " is not a valid channel ID.";
		}
		replyNotFound(addr, link, msg, 2);
	}
	/**
	 * Logs at level 4, so these misses are quieter than the level-2 ones above.
	 */
	protected void replyNotFoundVerbose(String addr, String link) throws IOException {
		replyNotFound(addr, link, link + " not found", 4);
	}
}
