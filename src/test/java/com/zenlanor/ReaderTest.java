/*
 * Checks the reader port's HTTP answers against the server that Fixture launches once. files()
 * writes a page, a file tree, three icons, a demo and a channel stream into the working directory.
 * Each test then sends requests with a chosen Host and compares the status, headers or body.
 */
package com.zenlanor;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderTest {
	/**
	 * The server is expected to rewrite this page for zenlanor hosts: favicon.ico?v=2 becomes v=1
	 * and logoimg becomes nogoimg.
	 */
	static final String PAGE = "<link rel=\"icon\" href=\"favicon.ico?v=2\"><img id=\"logoimg\" src=\"images/logo.gif\">";

	@BeforeClass
	public static void files() throws Exception {
		Fixture.launch();
		Fixture.write("reader.html", PAGE, 0);
		Fixture.write("success.txt", "success\n", 0);
		Fixture.write("files/samples.html", "samples page", 0);
		Fixture.write("files/guide.pdf", "pdf", 0);
		Fixture.write("files/jre6/app.jar", "jar", 0);
		Fixture.write("files/imgs/cover.gif", "gif", 0);
		// Three icons with distinct contents, so faviconFollowsTheHost can tell which file each
		// Host gets.
		Fixture.write("images/favicon.ico", "zenlanor icon", 0);
		Fixture.write("files/favicon.ico", "lookling icon", 0);
		Fixture.write("images/favnoicon.ico", "plain icon", 0);
		Fixture.write("streams/demos/demolink_abcde_0", "demo", 0);
		// Nine bytes, so a reader starting from the beginning of this channel is answered with
		// position 09.
		Fixture.write("streams/readchan_abcde_0", "some text", 0);
	}

	static String body(String reply) {
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	@Test
	public void kaplanDigitPlaysTheDemolinkDemoAndOtherPagesDropThePrefix() throws Exception {
		assertEquals(PAGE + "\r\n", body(Fixture.get("/kaplan/1", "localhost")));
		// The kaplan digit path is expected to open demolink at a nonzero speed, so the demo plays
		// byte by byte instead of loading all at once.
		assertTrue(Channel.lookup("demolink", false, false).speed > 0);
		assertEquals("samples page\r\n", body(Fixture.get("/kaplan/samples.html", "localhost")));
	}

	@Test
	public void zenlanorPatchFollowsEachRequestsHostWithReadersOfBothAtOnce() throws Exception {
		String patched = "<link rel=\"icon\" href=\"favicon.ico?v=1\"><img id=\"nogoimg\" src=\"images/logo.gif\">\r\n";
		ExecutorService readers = Executors.newFixedThreadPool(8);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		// 300 requests alternate between two hosts across 8 threads, so any host state shared
		// between requests would show up as a wrong page. The mixed-case host is still expected to
		// get the patch.
		for (int i = 0; i < 300; i++) {
			String host = i % 2 == 0 ? "www.ZenlaNor.test" : "other.test";
			answers.add(readers.submit(() -> host + " " + body(Fixture.get("/reader.html?c=readchan", host))));
		}
		for (int i = 0; i < answers.size(); i++)
			assertEquals(i % 2 == 0 ? "www.ZenlaNor.test " + patched : "other.test " + PAGE + "\r\n", answers.get(i).get());
		readers.shutdown();
	}

	@Test
	public void faviconFollowsTheHost() throws Exception {
		assertEquals("zenlanor icon", body(Fixture.get("/favicon.ico?v=2", "zenlanor.test")));
		assertEquals("lookling icon", body(Fixture.get("/favicon.ico", "lookling.test")));
		assertEquals("plain icon", body(Fixture.get("/favicon.ico", "other.test")));
	}

	static void assertFile(String path, String type, String content) throws Exception {
		String reply = Fixture.get(path, "h");
		assertTrue(reply, reply.contains("Content-Type: " + type + "\r\n") && body(reply).equals(content));
	}

	@Test
	public void filesAreServedByExtension() throws Exception {
		assertFile("/guide.pdf", "application/pdf", "pdf");
		assertFile("/jre6/app.jar", "application/java-archive", "jar");
		assertFile("/imgs/cover.gif", "image/gif", "gif");
		assertTrue(Fixture.get("/book", "h").startsWith("HTTP/1.0 404 "));	// no booklook.html here
	}

	@Test
	public void notFoundAndRefusedRequests() throws Exception {
		assertTrue(Fixture.get("/", "h").endsWith("Please also specify a channel.\r\n"));
		assertTrue(Fixture.get("/zzzzzzzz", "h").endsWith("zzzzzzzz is not a valid channel ID.\r\n"));
		assertTrue(Fixture.get("/reader.html", "h").startsWith("HTTP/1.0 404 "));
		assertTrue(Fixture.get("/reader.html?c=zzzzzzzz", "h").startsWith("HTTP/1.0 404 "));
		// A path that climbs out of files/ with .. must get a 404, not the project's file.
		assertTrue(Fixture.get("/files/../../pom.xml", "h").startsWith("HTTP/1.0 404 "));
		assertTrue(Fixture.get("/getbytes?c=zzzzzzzz&pos=&sid=0&rid=a", "h").startsWith("HTTP/1.0 404 "));
		assertEquals("Invalid getbytes Request\r\n", body(Fixture.get("/getbytes?c=readchan&pos=&sid=0&rid=", "h")));
		assertTrue(Fixture.talk(Server.PORT_READER_INTERNAL, Fixture.bytes("POST / HTTP/1.0\r\n\r\n"), 3000)
			.endsWith("Invalid HTTP Request\r\n"));
	}

	@Test
	public void getbytesAnswersPositionSessionTidsAndTextAndCountsReaders() throws Exception {
		Channel c = Channel.lookup("readchan", true, false);
		// The body is the position 09, session 0, an empty line and then the nine bytes.
		assertEquals("09\r\n0\r\n\r\nsome text\r\n", body(Fixture.get("/getbytes?c=readchan&pos=&sid=0&rid=one", "h")));
		Fixture.get("/getbytes?c=readchan&pos=09&sid=0&rid=two&secret=1", "h");
		// Two rids have read, yet the count is 1: the request carrying secret is expected not to
		// be counted.
		assertEquals(1, c.getReaderCount());
		// Without sid, the reply is expected to report the channel as a closed stream.
		assertTrue(Fixture.get("/getbytes?c=readchan&pos=&rid=one", "h").endsWith("closedstream#readchan not found\r\n"));
	}

	@Test
	public void http11RepliesEndAtTheirContentLengthAndKeepTheConnectionOpen() throws Exception {
		Socket s = new Socket("127.0.0.1", Server.PORT_READER_INTERNAL);
		s.setSoTimeout(1000);
		// Both requests go out in one write, so the second answer can only arrive if the
		// connection stays open after the first.
		s.getOutputStream().write(Fixture.bytes("GET /success.txt HTTP/1.1\r\nHost: h\r\n\r\nGET /success.txt HTTP/1.1\r\nHost: h\r\n\r\n"));
		DataInputStream in = new DataInputStream(s.getInputStream());
		for (int i = 0; i < 2; i++) {
			String head = CaptionTest.readUntil(in, "\r\n\r\n");
			assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n") && head.contains("Connection: keep-alive\r\n"));
			// The body length comes from Content-Length, so readFully stops exactly at the body's
			// end and leaves the next reply's head for readUntil.
			byte[] b = new byte[Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))];
			in.readFully(b);
			assertEquals("success\n", new String(b, "ISO-8859-1"));
		}
		s.close();
	}
}
