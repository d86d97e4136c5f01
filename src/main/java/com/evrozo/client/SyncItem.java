/*
 * Holds the sync status, access level and timestamp of a synchronized item, setting the status and
 * access level from the protocol's text values.
 */
package com.evrozo.client;

public class SyncItem {

	protected int accessLevel = ACCESS_PRIVATE;

	public static final int UNKNOWN_STATUS = 0;

	public static final int ADDED_STATUS = 1;

	public static final int UPDATED_STATUS = 2;

	public static final int DELETED_STATUS = 3;

	protected int state = UNKNOWN_STATUS;

	protected long timestamp = 0;

	public static final int ACCESS_PRIVATE = 0;

	public static final int ACCESS_PROTECTED = 1;

	public static final int ACCESS_PUBLIC = 2;

	/**
	 * Unrecognised strings leave the current level unchanged; a null argument throws
	 * NullPointerException.
	 */
	public final void setAccessLevel(String access) {
		if (access.equals("private")) {
			accessLevel = ACCESS_PRIVATE;
		} else if (access.equals("protected")) {
			accessLevel = ACCESS_PROTECTED;
		} else if (access.equals("public")) {
			accessLevel = ACCESS_PUBLIC;
		}
	}

	public final boolean isDeleted() {
		return state == DELETED_STATUS;
	}

	public final void markAdded(int luid) {
		state = ADDED_STATUS;
	}

	public final int getState() {
		return state;
	}

	/**
	 * ondevice maps to UNKNOWN_STATUS, and any other unrecognised text leaves the state unchanged.
	 */
	public final void parseState(String sv) {
		if (sv.equals("added")) {
			state = ADDED_STATUS;
		} else if (sv.equals("updated")) {
			state = UPDATED_STATUS;
		} else if (sv.equals("deleted")) {
			state = DELETED_STATUS;
		} else if (sv.equals("ondevice")) {
			state = UNKNOWN_STATUS;
		}
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long ts) {
		timestamp = ts;
	}                                               
}
