package com.zenlanor;

import java.util.TimerTask;

/**
 * Retires idle channels; Server runs it at start and then every MAINTENANCE_INTERVAL.
 */
public class MaintenanceTimerTask extends TimerTask {
	// Server passes true for the local server, whose retired files are then weeded (deleted after
	// Channel.WEED_TIMEOUT) as well.
	protected boolean weed;

	public MaintenanceTimerTask(boolean weed) {
		this.weed = weed;
	}

	public void run() {
		Channel.retireOldChannels(weed);
	}
}
