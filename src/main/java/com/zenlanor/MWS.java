package com.zenlanor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Passes a command of the book site to the marketplace web service (MWS) and returns its answer.
 * The endpoint is the system property mws.endpoint.
 */
public class MWS {
	// MWS restores one request every 5 seconds to a bucket of 20; MWSGate keeps size - 1 of them.
	protected static final MWSGate gate = new MWSGate(20, 5000);

	/**
	 * Sends cmd as the MWS Action, with the other parameters, and returns the body of the answer.
	 * timeout is the number of seconds to wait for MWS.
	 */
	public static String op(Hashtable<String, String> params, int timeout) throws IOException {
		StringBuilder body = new StringBuilder("Action=").append(URLEncoder.encode(params.getOrDefault("cmd", ""), "UTF-8"));
		for (Map.Entry<String, String> e : params.entrySet())
			if (!e.getKey().equals("cmd"))
				body.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		gate.throttle();
		HttpURLConnection c = (HttpURLConnection)new URL(System.getProperty("mws.endpoint", "http://127.0.0.1:8089/")).openConnection();
		c.setConnectTimeout(timeout * 1000);
		c.setReadTimeout(timeout * 1000);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0; )
			answer.write(b, 0, n);
		c.disconnect();
		return answer.toString("UTF-8");
	}
}
