/*
 * Serves HTTP GET and HEAD requests on one accepted socket, one Reader per connection run as a
 * Runnable. run scans the first token byte by byte; if the byte that ends it equals
 * Transcriber.CODE_REFRESH, the socket goes to a Transcriber. Otherwise run parses the request
 * line, headers and query, maps the path to a page name, and dispatches to channel byte polling,
 * chat, MWS operations or files read from disk. Every reply goes through replyHead, which writes
 * to the shared PrintStream ps and uses httpVersion, so the request line must be parsed before any
 * reply is sent. While httpVersion is "1.1", the loop keeps serving further requests on the same
 * connection.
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

public class	Reader	implements Runnable
  {
    /**
     * Sent as the Server header on every reply by replyHead.
     */
    protected static final String VERSION = "ZenlaNor/1.1";
    /**
     * Query key that carries the channel id for getbytes, sendchat and the reader pages.
     */
    protected static final String STREAMIDPARAMETER = "c";
    // Host names zenlanor, set by each request; Transcriber sets it on CMD Start and TWConnect.
    public static boolean isZenlaNor;

    /**
     * Set to null once the socket is handed to a Transcriber, so the finally block in run leaves
     * it open.
     */
    protected Socket sock;
    /**
     * Stays null until the first token passes the protocol check; finally closes ps if it exists,
     * otherwise the bare socket.
     */
    protected PrintStream ps;
    protected String httpVersion = "1.0";	// "1.0" or "1.1"
    protected boolean zenlanorHost;	// the Host of the request being answered names zenlanor
    /**
     * Set for each request and read by replyNotFound, so it must be updated before any reply
     * inside the loop.
     */
    protected boolean headRequest;

    public Reader(Socket s)
      {
	sock = s;
      }
    public void run()
      {
	InputStream is;
	int ch;
	StringBuilder headers = null;
	String requestLine = null;
	boolean looklingHost;
	String afterSlashes;	// after the slashes
	String page;
	String parameters;
	String pairs[];
	Hashtable<String, String> queryParams;
	int index;
	String closeReason = "";

	ps = null;
	String hostAddr = sock.getInetAddress().getHostAddress();
	int hostPort = sock.getPort();
	
	try 
	  {
	    // A read blocked for 20 seconds throws SocketTimeoutException, caught below; this also
	    // ends idle keep-alive connections.
	    sock.setSoTimeout(20000);
	    sock.setTcpNoDelay(true);

	    is = sock.getInputStream();
	    // Reads one byte at a time until a byte that is neither a newline nor printable ASCII
	    // above space, or until sb holds 1024 chars. For "GET /x" it stops at the space, with sb =
	    // "GET" and ch = 32. A token of 1024 chars leaves a printable byte in ch, so the request
	    // gets a 400 reply.
	    StringBuilder sb = new StringBuilder(Channel.CHANNEL_FULL_LENGTH);
	    while (((ch = is.read()) == '\n' ||
	      (ch > ' ' && ch < 0x80)) && sb.length() < 1024)
	      sb.append((char)ch);

	    // The byte that ended the scan decides the protocol; the bytes read so far go to the
	    // Transcriber in sb.
	    if (ch == Transcriber.CODE_REFRESH)
	      {
		Logger.log(3,
		  "trans connection from %s:%d", hostAddr, hostPort);
		(new Transcriber(sock)).run(true, sb);
		sock = null; // don't close the socket in finally{}
		return;
	      }
	    
	    // The stream ended before any terminator, so there is no reply; finally closes the socket
	    // because ps is still null.
	    if (ch == -1)
	      {
		return;
	      }
	    
	    
	    ps = new PrintStream(sock.getOutputStream());

	    // Only a space after the first token is taken as HTTP.
	    if (ch != 32)	//ASCII blank
	      {
		Logger.log(2,
		  "invalid HTTP from %s:%d: %s", hostAddr, hostPort, sb);
		reply("Invalid HTTP Request", "text/plain",
		  false, false, "400 Bad Request", false);
		return;
	      }
	    
	    // Puts the space back, so that sb plus the rest of the first line rebuilds "GET /path
	    // HTTP/1.1".
	    sb.append((char)ch);
	    // Created once and reused for every keep-alive request, because the reader may already
	    // have buffered bytes of the next request.
	    BufferedReader br = new BufferedReader(
	      new InputStreamReader(is));

	    httpVersion = "1.0"; // prepare for "close" on timeout exception
	    do
	    {
	      headers = new StringBuilder();
	      requestLine = null;
	      String line;
	      zenlanorHost = false;
	      looklingHost = false;

	      // Reads lines up to the blank line that ends the headers; the first line becomes the
	      // request line, joined to sb.
	      while ( (line = br.readLine()) != null && line.length() > 0)
		if (requestLine == null)
		  requestLine = sb + line;
		else
		  {
		    headers.append(line).append('\n');
		    // The "Host:" prefix must match case exactly, while the host value is matched in lower
		    // case.
		    if (line.startsWith("Host:"))
		      {
			zenlanorHost = line.toLowerCase().indexOf("zenlanor")
			  >= 0;
			looklingHost = line.toLowerCase().indexOf("lookling")
			  >= 0;
		      }
		  }

	      isZenlaNor = zenlanorHost;
	      // End of stream with no header lines means the client closed an idle connection, so run
	      // returns without a reply.
	      if (line == null && headers.length() == 0)
		{
		  return;
		}
	      
	      headRequest = false;
	      // The assignment inside the condition runs only when the GET test fails. httpVersion
	      // takes all text after "HTTP/", e.g. "1.1", and index stays at that marker for the
	      // substring below.
	      if (requestLine != null &&
		(requestLine.startsWith("GET") ||
		 (headRequest = requestLine.startsWith("HEAD"))) &&
		(index = requestLine.indexOf("HTTP/")) >= 0)
		httpVersion = requestLine.substring(index + 5);
	      else
		{
		  Logger.log(2,
		    "invalid HTTP from %s:%d: %s -> %s", hostAddr, hostPort,
		    requestLine, headers);
		  reply("Invalid HTTP Request", "text/plain",
		    headRequest, true, "400 Bad Request", false);
		  return;
		}
	      // beginIndex 4 or 5 goes past "get" or "head" (and one space)
	      afterSlashes =
		requestLine.substring(headRequest ? 5 : 4, index).trim();
	      // get rid of opt indication of host for HTTP/1.1
	      if (afterSlashes.startsWith("http://"))
		afterSlashes = afterSlashes.substring(7).trim();
	      // get rid of host text (for HTTP/1.1)
	      if ((index = afterSlashes.indexOf('/')) >= 0)
		afterSlashes = afterSlashes.substring(index + 1).trim();

	      // Keys are not decoded; values are URL-decoded as UTF-8, and a repeated key keeps its
	      // last value. A pair with no '=' or with '=' first is stored whole with an empty value:
	      // "c=ab&x&pos=3%2C4" gives {c=ab, x="", pos="3,4"}.
	      queryParams = new Hashtable<String, String>();
	      if ((index = afterSlashes.indexOf('?')) >= 0)
		{
		  page = afterSlashes.substring(0, index);
		  parameters = afterSlashes.substring(index + 1);
		  pairs = parameters.split("&");
		  for (String s : pairs)
		    if ((index = s.indexOf('=')) <= 0)
		      queryParams.put(s, "");
		    else
		      queryParams.put(s.substring(0, index),
			URLDecoder.decode(s.substring(index + 1), "UTF-8"));
		}
	      else
		{
		  page  = afterSlashes;
		}
	      Logger.log(4, "requested '%s' with '%s'", page, queryParams);
	      // "kaplan/" links with a digit play the demolink demo back
	      if (page.length() > 7 && "kaplan/".equals(page.substring(0, 7)))
		if (page.charAt(7) >= '0' && page.charAt(7) <= '9')
		  {
		    page = "demolink";
		    queryParams.put("playback", "1");
		  }
		else
		  page = page.substring(7);
	      // this strips off the leading "read/" string
	      if (page.length() > 5 && "read/".equals(page.substring(0, 5)))
		page = page.substring(5);
	      // An empty path becomes "internal". That name is eight chars with no dot, so unless a
	      // channel by that name exists it reaches the channel-id branch and gets
	      // replyNotFoundChannel's "specify a channel" message.
	      if (page.length() == 0)
		page = "internal";
	      // Any page that contains "../" or "/.." gets a 404 before dispatch.
	      if (page.indexOf("../") >= 0 || page.indexOf("/..") >= 0)
		replyNotFound(hostAddr, page);
	      else if ("getbytes".equals(page))
		{
		  String id = queryParams.get(STREAMIDPARAMETER);
		  boolean playback = "1".equals(queryParams.get("playback"));
		  boolean secret = "1".equals(queryParams.get("secret"));
		  // cls defaults to true; only nocls=1 turns it off.
		  boolean cls = ! "1".equals(queryParams.get("nocls"));
		  if (id == null)
		    replyNotFound(hostAddr, "stream#<unknown>");
		  else
		    {
		      Channel channel;
		      if ((channel = Channel.lookup(id, true, playback)) == null)
			replyNotFound(hostAddr, "invalidstream#" + id);
		      else
			{
			  String pos;
			  try
			    {
			      // An absent pos becomes "", which the logging test below treats as a first poll.
			      pos = queryParams.getOrDefault("pos", "");
			    }
			  catch (Exception ex)
			    {
			      pos = "";
			    }
		      
			  int sid;	// session ID
			  try
			    {
			      // A missing sid makes parseInt(null) throw, as does a non-numeric one, so sid
			      // becomes -1; that skips getBytes and ends in a closedstream reply.
			      sid = Integer.parseInt(queryParams.get("sid"));
			    }
			  catch (Exception ex)
			    {
			      sid = -1;
			    }
			  String rid = queryParams.get("rid");
			  // Only an empty rid is rejected; a rid that is absent (null) still goes on to
			  // getBytes.
			  if ("".equals(rid))
			    {
			      Logger.log(2, "invalid getbytes");
			      reply("Invalid getbytes Request", "text/plain",
				headRequest, false, "400 Bad Request", false);
			    }
			  else
			    {
			      
			      // Logs only when pos has at most one char, so later polls of a stream do not
			      // flood the log.
			      if (pos.length() <= 1)
				Logger.log(3,
				  "%s %s by %s:%d",
				  zenlanorHost ? "Reading" : "Nologo reading",
				  id, hostAddr, hostPort);
			      
			      ReaderBytes rb = sid < 0 ?
				null : channel.getBytes(rid, pos, sid, secret, cls);
			      if (rb == null)
				{
				  // A playback channel that yields no bytes is removed from the Channel registry.
				  if (playback)
				    Channel.remove(channel);
				  replyNotFoundVerbose(hostAddr,
				    "closedstream#" + id);
				}
			      else
				{
				  // The body is the text from generateResponse, and the connection stays open.
				  reply(generateResponse(rb),
				    "text/plain", headRequest, false, false);
				}
			    }
			}
		    }
		}
	      else if ("mws".equals(page))
		{
		  // The reply type is text/plain for cmd=getinv and XML for every other cmd; close is
		  // passed as true, so an HTTP/1.1 reply carries Connection: close.
		  Logger.log(3, "[%s] %s", hostAddr, URLDecoder.decode(afterSlashes));
		  reply(MWS.op(queryParams, 10),
		    "getinv".equals(queryParams.get("cmd")) ?
		    "text/plain" : "application/xml",
		    headRequest, true, false);
		}
	      else if ("sendchat".equals(page))
		{
		  String id = queryParams.get(STREAMIDPARAMETER);
		  if (id == null)
		    replyNotFound(hostAddr, "chatstream#<unknown>");
		  else
		    {
		      Channel channel;
		      if ((channel = Channel.lookup(id, false, false)) == null)
			replyNotFound(hostAddr, "chatstream#" + id);
		      else
			{
			  channel.sendChat(queryParams.get("msg"));
			  // Acknowledges the chat with an empty 200 body.
			  reply("", "text/plain", headRequest, false, false);
			}
		    }
		}
	      else if ("success.txt".equals(page))
		replyFile(hostAddr, page, "text/plain", headRequest);
	      else if ("reader.html".equals(page) || "ilOi.html".equals(page))
		{
		  // The reader pages are served only when the channel can be looked up, with playback
		  // taken from the query.
		  String id = queryParams.get(STREAMIDPARAMETER);
		  boolean playback = "1".equals(queryParams.get("playback"));
		  if (id == null)
		    replyNotFound(hostAddr, "stream#<unknown>");
		  else if (Channel.lookup(id, true, playback) == null)
		    replyNotFound(hostAddr, "loadstream#" + id);
		  else
		    replyFile(hostAddr, page, "text/html", headRequest);
		}
	      else if ("favicon.ico".equals(page))
		{
		  // The favicon is chosen by the Host header: zenlanor, then lookling, then a default.
		  if (zenlanorHost)
		    replyFile(hostAddr, "images/favicon.ico",
		      "image/x-icon", headRequest);
		  else if (looklingHost)
		    replyFile(hostAddr, "files/favicon.ico",
		      "image/x-icon", headRequest);
		  else
		    replyFile(hostAddr, "images/favnoicon.ico",
		      "image/x-icon", headRequest);
		}
	      else if ("images/c.css".equals(page))
		replyFile(hostAddr, page, "text/css", headRequest);
	      else if (page.length() >= 12 &&
		(page.startsWith("images/") || page.startsWith("imgs/")) && 
		(page.endsWith(".gif") || page.endsWith(".png")))
		if (page.startsWith("imgs/"))
		  replyFile(hostAddr, "files/" + page, page.endsWith(".png") ? "image/png" : "image/gif", headRequest);
		else
		  replyFile(hostAddr, page, page.endsWith(".png") ? "image/png" : "image/gif", headRequest);
	      else if ("book".equals(page) || "books".equals(page) ||
		"book.html".equals(page) || "books.html".equals(page))
		replyFile(hostAddr, "files/booklook.html", "text/html", headRequest);
	      else if ("bookling".equals(page))
		replyFile(hostAddr, "files/bookling.html", "text/html", headRequest);
	      else if ("sales".equals(page) || "sold".equals(page))
		replyFile(hostAddr, "files/sold.html", "text/html", headRequest);
	      else if ("sample".equals(page) || "samples".equals(page))
		replyFile(hostAddr, "files/samples.html", "text/html", headRequest);
	      else if ("scan".equals(page) || "scanned".equals(page))
		replyFile(hostAddr, "files/scanned.html", "text/html", headRequest);
	      else if ("list".equals(page) || "listing".equals(page) || "listed".equals(page))
		replyFile(hostAddr, "files/listed.html", "text/html", headRequest);
	      else if (page.length() == 8 && !page.contains("."))
		{
		  // Any page of exactly eight chars with no dot is taken as a channel id and answered with
		  // reader.html.
		  String id = page;
		  if (Channel.lookup(id, true,
		    "1".equals(queryParams.get("playback"))) == null)
		    replyNotFoundChannel(hostAddr, id);
		  else
		    replyFile(hostAddr, "reader.html", "text/html", headRequest);
		}
	      else if (page.indexOf("..") < 0 &&
		(page.indexOf("/") < 0 || page.indexOf("jre6/") >= 0))
		replyFile(hostAddr, "files/" + page,
		  page.endsWith(".html") ? "text/html" :
		  page.endsWith(".css") ? "text/css" :
		  page.endsWith(".txt") ? "text/plain" :
		  page.endsWith(".jar") ? "application/java-archive" :
		  page.endsWith(".js") ? "application/javascript" :
		  page.endsWith(".jnlp") ? "application/x-java-jnlp-file" :
		  page.endsWith(".epl2") ? "application/epl2" :
		  page.endsWith(".xml") ? "application/xml" :
		  page.endsWith(".ico") ? "image/x-icon" :
		  page.endsWith(".png") ? "image/png" :
		  page.endsWith(".pdf") ? "application/pdf" :
		  page.endsWith(".jpg") ? "image/jpeg" :
		  page.endsWith(".ttf") ? "application/font-sfnt" :
		  page.endsWith(".gif") ? "image/gif" :
                    "text/plain",
		  headRequest);
	      else
		replyNotFound(hostAddr, page);
	      
	      // Cleared so the next request line on this connection is not prefixed with the first
	      // method token.
	      sb.setLength(0);
	    } while ("1.1".equals(httpVersion));
	  }
	catch (SocketTimeoutException ex)
	  {
	    // closeReason is used only in the close log message below.
	    closeReason = "(timeout)";
	  }
	catch (IOException ex)
	  {
	    closeReason = "(IOExcept)";
	  }
	catch (Exception ex)
	  {
	    // Exceptions other than IO are logged at level 1 with the thread; the finally block still
	    // closes the connection.
	    Logger.log(1, Thread.currentThread(), ex);
	  }
	finally
	  {
	    if (Logger.DebugLogLevel >= 4) 
	      Logger.log(4, "connection %s:%d closed %s",
		hostAddr, hostPort, closeReason);
	    // Closing the socket's output stream through ps also closes the socket.
	    if (ps != null)
	      {
		try
		  {
		    ps.close();
		  }
		catch (Exception ex2)
		  {
		  }
	      }
	    else if (sock != null)
	      {
		try
		  {
		    sock.close();
		  }
		catch (Exception ex2)
		  {
		  }
	      }
	  }
      }
    protected String generateResponse(ReaderBytes rb)
      {
	// Builds the position line, the session id line, the space-separated active ids line, then
	// lines, or an empty line when lines is null. For position "12", session 3, ids [5,7] and null
	// lines this gives "12\r\n3\r\n5 7\r\n\r\n". The capacity is only an estimate.
	int N = rb.activetids.size();
	StringBuilder sb = new StringBuilder(24 + (11 * N + 2) +
          (rb.lines == null ? 2 : rb.lines.length()));
	sb.append(String.format("%s\r\n%d\r\n", rb.position, rb.sessionid));
	for (int I = 0; I < N; I++)
	  {
	    if (I > 0)
	      sb.append(" ");
	    sb.append(String.format("%d", rb.activetids.get(I)));
	  }
	sb.append("\r\n");
	if (rb.lines == null)
	  sb.append("\r\n");
	else
	  sb.append(rb.lines);
	if (Logger.DebugLogLevel >= 5)
	  Logger.log(5, "sending %d characters: %s", sb.length(), sb.toString());
	return sb.toString();
      }
    protected void reply(byte b[], String contentType,
      boolean headRequest, boolean close, String message, boolean allowCache)
      throws IOException
      {
	// Content-Length is always the full body size, sent before the blank line that ends the
	// headers.
	replyHead(contentType, close, message, allowCache);
	ps.printf("Content-Length: %d\r\n", b.length);
	ps.print("\r\n");
	if (! headRequest)
	  {
	    ps.write(b, 0, b.length);
	    // Text content types get a trailing CRLF after the body on HTTP/1.0, whose connection
	    // closes after it. A HEAD request gets headers only, with Content-Length still giving
	    // the full body size.
	    if (contentType.charAt(0) == 't' &&	//text/...
	      ("1.0".equals(httpVersion) || "1".equals(httpVersion)))
	      ps.print("\r\n");
	  }
	ps.flush();
      }
    protected void reply(String s, String contentType,
      boolean headRequest, boolean close, String message, boolean allowCache)
      throws IOException
      {
	byte b[];

	try
	  {
	    // The text is sent as UTF-8 bytes; if encoding fails, an empty body is sent.
	    b = s.getBytes("UTF-8");
	  }
	catch (Exception ex)
	  {
	    b = new byte[0];
	  }
	reply(b, contentType, headRequest, close, message, allowCache);
      }
    protected void reply(String s, String contentType,
      boolean headRequest, boolean close, boolean allowCache)
      throws IOException
      {
	// Shorthand for a 200 OK reply.
	reply(s, contentType, headRequest, close, "200 OK", allowCache);
      }
    protected PrintStream replyChunkedHeader(String contentType, boolean close)
      throws IOException
      {
	// Callers must send this header first, then any number of replyChunk calls, then
	// replyChunkFooter; a chunked body has no Content-Length.
	replyHead(contentType, close, "200 OK", false);
	ps.print("Transfer-Encoding: chunked\r\n");
	ps.print("\r\n");
	return ps;
      }
    protected void replyChunk(PrintStream ps, String sb)
      throws IOException
      {
        // The chunk size is the count of bytes that print(sb) sends, in hex, e.g. 26 -> "1a".
        ps.printf("%x\r\n", sb.getBytes().length);
	ps.print(sb);
	ps.print("\r\n");
	ps.flush();
      }
    protected void replyChunkFooter(PrintStream ps)
      throws IOException
      {
        // A zero-size chunk followed by an empty line ends the chunked body.
        ps.print("0\r\n\r\n");
	ps.flush();
      }
    public static byte[] loadFile(String fn)
      throws IOException
      {
	// Relative names resolve against the process working directory. The result is null when fn is
	// not a regular file, or when one read call returns fewer bytes than the file length; a
	// zero-length file gives an empty array.
	File webFile = new File(fn);
	if (! webFile.isFile())
	  return null;
	int fileLength;
	if ((fileLength = (int)webFile.length()) < 1)
	  return new byte[0];
	FileInputStream fis = new FileInputStream(webFile);
	try
	  {
	    byte b[] = new byte[fileLength];
	    int bytesRead;
	    if ((bytesRead = fis.read(b)) != fileLength)
	      {
		Logger.log(2,
		  "read only %d of %d bytes expected from %s",
		  bytesRead, fileLength, fn);
		return null;
	      }
	    return b;
	  }
	finally
	  {
	    fis.close();
	  }
      }
    protected void replyFile(String hostAddr, String page,
      String contentType, boolean headRequest) throws IOException
      {
	byte b[];
	
	// On a miss the "files/" prefix is removed, so the 404 names the page as the client asked for
	// it.
	if ((b = loadFile(page)) == null)
	  {
	    if (page.startsWith("files/"))
	      page = page.substring(6);
	    replyNotFound(hostAddr, page);
	  }
	else
	  {
	    boolean allowCache = false;
	    // Only files under "files/" may be cached by clients, and their replies are logged at
	    // level 2.
	    if (page.startsWith("files/"))
	      {
		Logger.log(2, "[%s] replying with %s", hostAddr, page);
		allowCache = true;
	      }
	    // ZenlaNor hosts get the branded favicon and logo
	    if (zenlanorHost && ("reader.html".equals(page) || "ilOi.html".equals(page)))
	      {
		// ISO-8859-1 keeps string offsets equal to byte offsets in b.
		String s = new String(b, "ISO-8859-1");
		// Offset 14 past "favicon.ico?v=2" is the '2', so the link becomes "?v=1". Offset 8 past
		// "img id=\"logoimg\"" is the 'l' of logoimg, so the id becomes "nogoimg". Only the first
		// match of each is patched, and the patch goes into the bytes just loaded for this reply.
		int ofs = s.indexOf("favicon.ico?v=2");
		if (ofs >= 0)
		  b[ofs + 14] = '1';
		ofs = s.indexOf("img id=\"logoimg\"");
		if (ofs >= 0)
		  b[ofs + 8] = 'n';
	      }
	    reply(b, contentType, headRequest, false, "200 OK", allowCache);
	  }
      }
    protected void replyHead(String contentType,
      boolean close, String message, boolean allowCache)
      throws IOException
      {
	ps.printf("HTTP/%s %s\r\n", httpVersion, message);
	ps.printf("Server: %s\r\n", VERSION);
	if ("1.1".equals(httpVersion))
	  {
	    if (allowCache)
	      // one hour in seconds
	      ps.print("Cache-Control: max-age=3600\r\n");
	    else
	      ps.print("Cache-Control: no-cache\r\n");
	      
	    ps.print("Access-Control-Allow-Origin: http://support.example\r\n");
	    if (close)
	      ps.print("Connection: close\r\n");
	    else
	      ps.print("Connection: keep-alive\r\n");
	  }
	else
	  {
	    ps.print("Connection: close\r\n");
	    ps.print("Pragma: no-cache\r\n");
	  }
	ps.printf("Content-Type: %s\r\n", contentType);
      }
    // dbgLevel is the log level used for the not-found message
    protected void replyNotFound(String hostAddr,
      String page, String message, int dbgLevel) throws IOException
      {
	// The 404 reply leaves the connection open, and it uses the current request's headRequest.
	Logger.log(dbgLevel, "[%s] replying NOT FOUND for '%s'", hostAddr, page);
	reply(message, "text/plain", headRequest, false, "404 Not Found", false);
      }
    protected void replyNotFound(String hostAddr,
      String page) throws IOException
      {
	replyNotFound(hostAddr, page,
	  "You've reached the Web Linking server, but " + page +
	  " is not a known page.", 2);
      }
    protected void replyNotFoundChannel(String hostAddr, String page)
      throws IOException
      {
	String message =  "";
	// "internal" is the page name given to an empty path.
	if (page.equals("internal"))
	  message = "You've reached the Web Linking server.  " +
	    "Please also specify a channel.";
	else
	  message = "You've reached the Web Linking server, but " +
	    page + " is not a valid channel ID.";
	
	replyNotFound(hostAddr, page, message, 2);
      }
    protected void replyNotFoundVerbose(String hostAddr,
      String page) throws IOException
      {
	// Used for streams that are closed or invalid; it logs at level 4 and keeps the body short.
	replyNotFound(hostAddr, page, page + " not found", 4);
      }
  }
