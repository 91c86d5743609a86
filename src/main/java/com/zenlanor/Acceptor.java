/*
 * Accepts connections on one port and hands each accepted socket to a new thread running a handler
 * built by reflection. The handler class needs a public constructor taking a Socket; it is looked
 * up before any socket opens, and if it is absent the method returns without listening. Port 443
 * and the external reader SSL port get a TLS server socket keyed from a JKS keystore file, and
 * other ports get a plain one. Accepting repeats until an interrupt is seen between accepts or an
 * exception escapes, then the listening socket is closed.
 */
package com.zenlanor;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class Acceptor implements Runnable {
	protected int port;
	protected Class<? extends Runnable> handlerClass;
	
	public Acceptor(int port, Class<? extends Runnable> handlerClass) {
		this.port = port;
		if (handlerClass == null) { throw new NullPointerException(); }
		this.handlerClass = handlerClass;
	}
	
	public void run() {
		Constructor<? extends Runnable> c;
		try {
			// Finds only a public constructor whose single parameter type is exactly Socket.
			c = handlerClass.getConstructor(Socket.class);
		} catch (Exception e) {
			Logger.log(1, "couldn't find an appropriate constructor for %s: %s", handlerClass.getName(), e.toString());
			return;
		}

		ServerSocket s;
		try {
			if(port == 443||port == Server.PORT_READER_SSL_EXTERNAL) {
				String TWKEY_STORE_FILE = "twkeystore.jks";
				String TWKEY_STORE_PASSWORD = "KEYSTORE_PASSWORD";
				String TWKEY_MANAGER_PASSWORD = "KEYSTORE_PASSWORD";

				KeyStore serverKeys = KeyStore.getInstance("JKS");
		        try (FileInputStream keyStoreFile = new FileInputStream(TWKEY_STORE_FILE)) {
		            serverKeys.load(keyStoreFile, 
		                            TWKEY_STORE_PASSWORD.toCharArray());
		        }
		        
		        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		        kmf.init(serverKeys, TWKEY_MANAGER_PASSWORD.toCharArray());

		        SSLContext ctx = SSLContext.getInstance("TLS");
		        // Null trust managers and random source leave both to the provider defaults.
		        ctx.init(kmf.getKeyManagers(), null, null);
		        
		        SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
                s = ssf.createServerSocket(port);
			}
			else {
			    s = new ServerSocket(port);
			}
		} catch (Exception e) {
			Logger.log(1, "couldn't start server on port %d: %s", port, e.toString());
			return;
		}

		try {
			Logger.log(3, "Listening for %s connections on port %d", handlerClass.getSimpleName(), port);
			while (!Thread.interrupted()) {
                Socket aSocket = s.accept();
                if (Logger.DebugLogLevel >= 4) {
                    Logger.log(4, "connection from %s:%d on %d", aSocket.getInetAddress().getHostAddress(), aSocket.getPort(), port);
                }
                try {
                    Runnable r = c.newInstance(aSocket);
                    (new Thread(r)).start();
                    Thread.yield();
                } catch (InvocationTargetException e) {
                    Logger.log(1, "couldn't construct new %s:", handlerClass.getName());
                    Logger.log(1, Thread.currentThread(), e.getCause());
                    // No handler owns the socket now, so it is closed here.
                    try { aSocket.close(); } catch (Exception ce) { }
                }
			}
		} catch (Exception e) {
			Logger.log(1, "unexpected exception on port %d: %s", port, e.toString());
		}
		try { s.close(); } catch (Exception e) { }
		Logger.log(2, "no longer listening on port %d", port);
	}
}
