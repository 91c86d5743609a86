package com.zenlanor;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ServerTest {
	static final long HOUR = 3600 * 1000L;

	@Test
	public void launchBringsUpBothAcceptors() throws Exception {
		Fixture.launch();
		assertEquals("\u00fe\u0001", Fixture.talk(Server.PORT_TRANSCRIBER_INTERNAL, Fixture.bytes("CMD \u00fe"), 3000));
		assertTrue(Fixture.get("/", "localhost").startsWith("HTTP/1.0 404 Not Found\r\n"));
	}

	@Test
	public void commandsAnswerAndClose() throws Exception {
		Fixture.launch();
		// no hosted network on this machine: every command but the ping answers 0
		for (String cmd : new String[] { "CMD hn?", "CMD Start ssid=net key=secret12", "CMD Stop", "CMD What" })
			assertEquals(cmd, "\u00fe\u0000", Fixture.talk(Server.PORT_TRANSCRIBER_INTERNAL, Fixture.bytes(cmd + "\u00fe"), 3000));
	}

	@Test
	public void maintenanceRetiresIdleChannelsAndWeedsOldRetiredFiles() throws Exception {
		new File("streams/retired").mkdirs();
		Fixture.write("streams/oldchanl_abcde_0", "first", 2 * HOUR);
		Fixture.write("streams/oldchanl_abcde_1", "second", 2 * HOUR);
		Fixture.write("streams/freshchn_abcde_0", "now", 0);
		Fixture.write("streams/emptychn_abcde_0", "", 2 * HOUR);
		Fixture.write("streams/retired/weedchan_abcde_0", "old", 31 * 24 * HOUR);
		Fixture.write("streams/retired/keepchan_abcde_0", "recent", 29 * 24 * HOUR);

		new MaintenanceTimerTask(true).run();

		assertTrue(new File("streams/retired/oldchanl_abcde_0").exists());
		assertTrue(new File("streams/retired/oldchanl_abcde_1").exists());
		assertFalse(new File("streams/oldchanl_abcde_0").exists());
		assertEquals(0, new File("streams/oldchanl_abcde_1").length());	// the reservation
		assertTrue(new File("streams/oldchanl_abcde_1").exists());
		assertTrue(new File("streams/freshchn_abcde_0").exists());
		assertTrue(new File("streams/emptychn_abcde_0").exists());
		assertFalse(new File("streams/retired/weedchan_abcde_0").exists());
		assertTrue(new File("streams/retired/keepchan_abcde_0").exists());
	}
}
