package com.zenlanor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class CaptionTest {
	/** A transcriber on a socket, begun behind the licence gate: joined to its channel. */
	static Socket transcriber(String channel, int revNum) throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Transcriber t = new Transcriber(server.accept());
		server.close();
		t.revNum = revNum;
		assertTrue(t.addToChannel(channel));
		t.setState(Transcriber.STATE_EXPECTING_CODE);
		new Thread(t).start();
		client.setSoTimeout(5000);
		return client;
	}

	/** Reads from the socket until the text has arrived. */
	static String readUntil(InputStream in, String text) throws Exception {
		StringBuilder got = new StringBuilder();
		for (int c; got.indexOf(text) < 0 && (c = in.read()) != -1; )
			got.append((char)c);
		return got.toString();
	}

	/** Reads the channel from the start of session sid, until the text has arrived. */
	static ReaderBytes readChannel(Channel c, String text, int sid, boolean cls) throws Exception {
		for (int i = 0; i < 50; i++) {
			ReaderBytes rb = c.getBytes("r", "", sid, false, cls);
			if (rb.lines.indexOf(text) >= 0)
				return rb;
			Thread.sleep(100);
		}
		fail("no " + text);
		return null;
	}

	static String file(String name) throws Exception {
		return new String(Reader.loadFile("streams/" + name), "ISO-8859-1");
	}

	@Test
	public void captionsReachReadersAndTheSessionFile() throws Exception {
		String name = Channel.reserveNew("");
		Socket s = transcriber(name, 0);
		Channel c = Channel.lookup(name, false, false);
		String sent = "Hello \u00fa\u0001styled \u00fa\u0081\u0002bold \u00fb\u00f9quoted \u00ff\u0081\u0082placed\r\n";
		s.getOutputStream().write(Fixture.bytes(sent));

		ReaderBytes rb = readChannel(c, "placed", 0, true);
		assertEquals(sent, rb.lines.toString());
		assertEquals(1, rb.sessionid);
		assertEquals("[1]", rb.activetids.toString());
		assertEquals(sent, file(name + "_1"));

		// a reader waiting at the end gets new text within the long-poll
		long start = System.currentTimeMillis();
		new Thread(() -> {
			try {
				Thread.sleep(300);
				s.getOutputStream().write(Fixture.bytes("more"));
			} catch (Exception e) {
			}
		}).start();
		ReaderBytes next = c.getBytes("r", rb.position, 1, false, true);
		assertEquals("more", next.lines.toString());
		assertTrue(System.currentTimeMillis() - start < Channel.GETBYTES_TIMEOUT);

		// a reader's chat reaches the transcriber on its next refresh, with the counts
		Fixture.launch();
		assertTrue(Fixture.get("/sendchat?c=" + name + "&msg=hi%20there", "h").startsWith("HTTP/1.0 200 OK"));
		s.getOutputStream().write(0xFE);
		String refresh = readUntil(s.getInputStream(), "Reader: hi there\r\n");
		assertTrue(refresh, refresh.endsWith("Reader: hi there\r\n"));
		assertTrue(refresh, refresh.contains("Active readers: 1\r\n"));
		assertTrue(refresh, refresh.contains("Active transcribers: 1\r\n"));

		// a clear ends the connection; the next connection records the next session
		s.getOutputStream().write(0xF9);
		assertEquals(-1, s.getInputStream().read());
		for (int i = 0; i < 50 && !file(name + "_1").endsWith("\u00f9"); i++)
			Thread.sleep(100);
		assertEquals(sent + "more\u00f9", file(name + "_1"));
		Socket s2 = transcriber(name, 0);
		s2.getOutputStream().write(Fixture.bytes("again"));
		readChannel(c, "again", 2, false);
		assertEquals("again", file(name + "_2"));
		s2.close();
	}

	@Test
	public void refreshFromRevision713SendsTheCountsAsBinaryStatus() throws Exception {
		Socket s = transcriber(Channel.reserveNew(""), 713);
		assertEquals("\u00fe\u00fc\u0001\u0000\u00fc", readUntil(s.getInputStream(), "\u00fc\u0001\u0000\u00fc"));
		s.close();
	}

	@Test
	public void channelOpenedAfreshReplaysItsHistory() throws Exception {
		Fixture.launch();
		Fixture.write("streams/histchan_abcde_0", "", 0);
		Fixture.write("streams/histchan_abcde_2", "first", 0);
		Fixture.write("streams/histchan_abcde_3", "middle\u00f9", 0);
		Fixture.write("streams/histchan_abcde_4", "latest", 0);
		// the first getbytes opens the channel and starts at the latest session holding a clear
		String reply = Fixture.get("/getbytes?c=histchan&pos=&sid=0&rid=r1", "h");
		assertTrue(reply, reply.contains("\r\n\r\n07\r\n2\r\n\r\nmiddle"));
		ReaderBytes rb = Channel.lookup("histchan", false, false).getBytes("r", "", 0, false, false);	// nocls starts at the first session
		assertEquals(1, rb.sessionid);
		assertEquals("first", rb.lines.toString());
	}

	@Test
	public void demoPlaysThenCloses() throws Exception {
		Fixture.write("streams/demos/demochan_abcde_0", "demo", 0);
		Channel c = Channel.lookup("demochan", true, true);
		StringBuilder played = new StringBuilder();
		String pos = "";
		long start = System.currentTimeMillis();
		for (ReaderBytes rb; (rb = c.getBytes("r", pos, 0, false, true)) != null; pos = rb.position)
			played.append(rb.lines);
		assertEquals("demo", played.toString());
		assertTrue(System.currentTimeMillis() - start >= 4 * 1000 / InputSession.BYTES_PER_SECOND);
	}

	@Test
	public void signInReplies() throws Exception {
		Fixture.launch();
		int port = Server.PORT_TRANSCRIBER_INTERNAL;
		String reply = Fixture.talk(port, Fixture.bytes("\u00fe"), 1000);
		assertTrue(reply, reply.matches("(?s)\u00feConnected to channel [a-p]{8}_[a-p]{5}\r\n.*"));
		String name = reply.substring(22, 36);
		assertTrue(reply, reply.contains("Note: To enable Web Linking"));

		// without an instance number the text is ignored
		reply = Fixture.talk(port, Fixture.bytes(name + "\u00feignored text"), 1000);
		assertTrue(reply, reply.startsWith("\u00feConnected to channel " + name.substring(0, 8) + "\r\n"));
		for (File f : new File("streams").listFiles())
			if (f.getName().startsWith(name))
				assertEquals(0, f.length());

		reply = Fixture.talk(port, Fixture.bytes(name.substring(0, 9) + "zzzzz\u00fe"), 1000);
		assertEquals("\u00feInvalid channel " + name.substring(0, 9) + "zzzzz\r\n\u00fe", reply);
		reply = Fixture.talk(port, Fixture.bytes(name + "\n1234\u00fe"), 1000);
		assertEquals("\u00feInvalid sign-in\r\n\u00fe", reply);
	}
}
