/* Stand-in for the phone's Nokia UI device control: no backlight here, the last level asked for is kept. */
package com.nokia.mid.ui;

/**
 * This stub has only setLights; the Nokia UI class also has flashLights, startVibra and stopVibra.
 */
public class DeviceControl {

	private static int lightLevel = 100;

	/** How many times the backlight was switched on (a level above 0 asked for). */
	private static int switchedOn;

	private DeviceControl() {
	}

	/** Sets the backlight num (0 = display) to level, 0 (off) to 100 (brightest). */
	public static void setLights(int num, int level) {
		if (level < 0 || level > 100) {
			throw new IllegalArgumentException("level " + level);
		}
		lightLevel = level;
		if (level > 0) {
			switchedOn++;
		}
	}
}
