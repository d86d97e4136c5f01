/*
 * Keeps the device backlight on from its own thread: run waits up to interval milliseconds on this
 * object, then sets the lights to full, until stopped. stop sets the flag and wakes the waiter,
 * but the loop still calls setLights once more before it exits.
 */
package com.evrozo.client;

import com.nokia.mid.ui.DeviceControl;

public final class BacklightKeeper
	implements Runnable
{
	private boolean stopped = false;
	private long interval = 300L;

	public BacklightKeeper(long interval)
	{
		this.interval = interval;
	}

	public final void stop()
	{
		stopped = true;

		// Waking the waiter lets run see the flag now instead of after a full interval.
		ThreadUtil.notifyWaiters(this);
	}

	// Switches the backlight on again after every interval until stopped
	public final void run()
	{
		while (!stopped)
		{
			ThreadUtil.waitOn(this, interval);

			DeviceControl.setLights(0, 100);
		}
	}
}
