package com.zenlanor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Shared by the tests, which run in target/testwd: starts the server once, with the reader port
 * moved off 80, and talks to it over sockets.
 */
public class Fixture {
	static boolean launched = false;

	static synchronized void launch() throws Exception {
		if (launched)
			return;
		Server.PORT_READER_INTERNAL = freePort();
		Server.launch(true, false, 1);
		launched = true;
		for (int i = 0; i < 50; i++) {
			try {
				new Socket("127.0.0.1", Server.PORT_READER_INTERNAL).close();
				new Socket("127.0.0.1", Server.PORT_TRANSCRIBER_INTERNAL).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** An HTTP/1.0 GET; returns the status line and headers, then the body after a blank line. */
	static String get(String path, String host) throws IOException {
		Socket s = new Socket("127.0.0.1", Server.PORT_READER_INTERNAL);
		s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("ISO-8859-1"));
		return new String(readAll(s.getInputStream()), "ISO-8859-1");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		return out.toByteArray();
	}

	/** Sends bytes to a port and returns all it answers until it closes or is quiet for wait ms. */
	static String talk(int port, byte[] send, int wait) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(wait);
		s.getOutputStream().write(send);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (int c; (c = s.getInputStream().read()) != -1; )
				out.write(c);
		} catch (IOException quiet) {
		}
		s.close();
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	static byte[] bytes(String s) throws IOException {
		return s.getBytes("ISO-8859-1");
	}

	static File write(String path, String content, long age) throws IOException {
		File f = new File(path).getAbsoluteFile();
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		out.write(bytes(content));
		out.close();
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}
}
