/*
 * Runs the MWS pass-through end to end: the shared server's reader port gets /mws requests and
 * forwards them to a local HttpServer that echoes back the request body it received. It also times
 * MWSGate, checking that a burst within its kept tokens goes straight through and that the next
 * call waits for a refill.
 */
package com.zenlanor;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MWSTest {
	@Test
	public void mwsAnswersThroughReader() throws Exception {
		Fixture.launch();
		// MWS here answers with the request it was sent
		HttpServer mws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mws.createContext("/", ex -> {
			byte[] b = new String(Fixture.readAll(ex.getRequestBody()), "UTF-8").getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		mws.start();
		System.setProperty("mws.endpoint", "http://127.0.0.1:" + mws.getAddress().getPort() + "/");
		try {
			String reply = Fixture.get("/mws?cmd=getinv", "h");
			assertTrue(reply, reply.contains("Content-Type: text/plain\r\n"));
			assertTrue(reply, reply.endsWith("\r\n\r\nAction=getinv\r\n"));
			reply = Fixture.get("/mws?cmd=ListInventorySupply&sku=B%201", "h");
			assertTrue(reply, reply.contains("Content-Type: application/xml\r\n"));
			// The reader decodes sku=B%201 to "B 1", and URLEncoder re-encodes it as B+1 in the
			// forwarded body.
			assertTrue(reply, reply.endsWith("\r\n\r\nAction=ListInventorySupply&sku=B+1"));
		} finally {
			mws.stop(0);
		}
	}

	@Test
	public void gateHoldsABurstBeyondItsBucketBack() {
		MWSGate gate = new MWSGate(3, 300);	// keeps 2 tokens
		long start = System.currentTimeMillis();
		gate.throttle();
		gate.throttle();
		assertTrue(System.currentTimeMillis() - start < 300);
		// The first two calls spend both kept tokens, so this third call waits for one 300 ms
		// refill.
		gate.throttle();
		assertTrue(System.currentTimeMillis() - start >= 300);
	}
}
